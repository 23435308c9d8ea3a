package com.paypal.merchant.sdk.domain;

import java.math.BigDecimal;

/**
 * Card charge amount limits, reached through Merchant.getPaymentLimits.
 */
public interface PaymentLimits {

    /**
     * The minimum amount that is allowed to be charged for this payment type.
     *
     */
    BigDecimal getMinCardChargeAllowed();


    /**
     * The maximum amount that is allowed to be charged for this payment type.
     *
     */
    BigDecimal getMaxCardChargeAllowed();

    /**
     * An amount above which the merchant needs to get a signature from the buyer.
     *
     */
    BigDecimal getSignatureRequiredAbove();

}
