package com.paypal.merchant.sdk;

/**
 * Registered with MerchantManager.registerMerchantListener.
 */
public interface MerchantListener {
}
