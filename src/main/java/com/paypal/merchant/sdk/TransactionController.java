package com.paypal.merchant.sdk;

import android.graphics.Bitmap;

import com.paypal.merchant.sdk.domain.Invoice;
import com.paypal.merchant.sdk.domain.SecureCardPlaceholder;

/**
 * TransactionController is an optional interface allowing you to specify operations that can
 * be inserted in the transaction process; even up to changing how the transaction flow is controlled.<p>
 *
 * For instance, you can set this as a transaction controller in authorizePayment and return a TransactionControlAction
 * which instructs the SDK to call the given response handler instead of the SDKs transaction code.  i.e.
 * your own method performs the transaction v.s. the SDK.
 */
public interface TransactionController {

    /**
     * Returned by onPreAuthorize. HANDLED makes the SDK stop its own flow and call the response
     * handler given to authorizePayment. CONTINUE lets the SDK authorize as usual.
     */
    public static enum TransactionControlAction {
        HANDLED,    // SDK will abandon it's control loop and your ResponseHandler will be called.
        CONTINUE    // SDK will carry on
    };

    /**
     * Called before a payment is authorized.
     *
     * @param invoiceForTransaction
     * @param credentialData
     * @param cvv2
     */
    TransactionControlAction onPreAuthorize(Invoice invoiceForTransaction, SecureCardPlaceholder credentialData, String cvv2);

    /**
     * called upon completion of a transaction so that you may apply any post processing required.
     *
     * @param transactionSucceeded true if the payment was issued successfully, false if it was not
     * @param receiptDataUrlIfAny
     */
    Bitmap onPostAuthorize(boolean transactionSucceeded, boolean receiptDataUrlIfAny);
}
