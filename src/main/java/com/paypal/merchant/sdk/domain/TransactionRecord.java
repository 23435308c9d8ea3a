/*
 * Because this extends Serializable, an implementation's fields, including its SecureCreditCard,
 * must be serializable for the record to be written out.
 */
package com.paypal.merchant.sdk.domain;

import java.io.Serializable;

/**
 * The record of a payment; TransactionManager serializes and reconstructs it.
 */
public interface TransactionRecord extends Serializable {

    String getTransactionId();

    String getPayPalInvoiceId();

    String getAuthCode();

    String getTransactionHandle();

    String getResponseCode();

    SecureCreditCard getSecureCreditCard();
}
