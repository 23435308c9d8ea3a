package com.paypal.merchant.sdk;

import android.graphics.Bitmap;

import com.paypal.merchant.sdk.domain.CheckedInClient;
import com.paypal.merchant.sdk.domain.DefaultResponseHandler;
import com.paypal.merchant.sdk.domain.Invoice;
import com.paypal.merchant.sdk.domain.PPError;
import com.paypal.merchant.sdk.domain.SecureCreditCard;
import com.paypal.merchant.sdk.domain.TransactionRecord;

import java.math.BigDecimal;

/**
 * TransactionManager is responsible for issuing payments and refunds.
 */
public interface TransactionManager {

    boolean isProcessingAPayment();

    /**
     * Chooses the payment source for authorizePayment(PaymentType, ...). Card and checked-in
     * client payments also have overloads that take the card or the client directly.
     */
    enum PaymentType {
        CardReader,
        UnencryptedCreditCard,
        Cash,
        Cheque,
        CheckedInPayment
    }

    /**
     * Used by the authorizePayment and finalizePayment callbacks. It includes Success, so a
     * PPError of this type need not signal failure. PaymentDeclined and TransactionDeclined are
     * separate codes.
     */
    enum PaymentErrors {
        Success,  // on a successful payment.
        NotYetImplemented,
        NetworkTimeout,
        TimeoutWaitingForSwipe, /** An expected credit card swipe did not occur in the time allocated */
        PaymentDeclined,
        NoDeviceForCardPresentPayment,
        NoPaymentInfoPresent,
        TransactionCanceled, 
        TransactionDeclined, 
        BadUserCredentials,
        EmptyShoppingCart,
        ServerError,
        NetworkError,
        BadConfiguration,
        InvalidOperation,
        Unknown,
    }

    /**
     * Result type of cancelPayment, which returns it directly rather than through a callback;
     * IllegalState is its only failure code.
     */
    enum CancelPaymentErrors {
        Success,
        IllegalState
    }

    public interface PaymentResponse {
        /**
         * Retrieve a Transaction record that may be used to forward to future methods or stored locally by
         * merchants and acting as proof-of-payment.
         *
         * @return
         */
        TransactionRecord getTransactionRecord();
    }

    /**
     * Chip-and-pin result. Callers holding a PaymentResponse must check its type to reach
     * getAuthCode.
     */
    public interface ChipAndPinAuthResponse extends PaymentResponse {
        String getAuthCode();
    }

    /**
     *
     * @param listener
     */
    void registerListener(final TransactionListener listener);

    /**
     *
     * @param listener
     */
    void unregisterListener(final TransactionListener listener);

    void setIgnoreHardwareReaders(boolean ignore);
    boolean getIgnoreHardwareReaders();

    Invoice beginPayment(final BigDecimal lastKnownSubTotal);

    /**
     * Create a new invoice and begin a new payment.
     * @return Newly created invoice that will now be operated upon.
     */
    Invoice beginPayment();

    /**
     * Begin a new payment with the given invoice.
     * @param invoice
     */
    public void beginPayment(final Invoice invoice);

    /**
     * Set an invoice that will be acted upon.
     * @param invoice
     */
    public void setActiveInvoice(final Invoice invoice);

    /**
     *
     * @return Get a reference to the invoice in use by this payment
     */
    public Invoice getActiveInvoice();

    /**
     * hasActiveTransaction can be a way for you to know if it is still possible to do work with an invoice
     * that you may have submitted to the TransactionManager class.
     *
     * @return
     */
    boolean hasActiveTransaction();

    /**
     * @return true when a card has been read for the current payment
     */
    boolean hasCardData();

    /**
     * Charge the User via a payment method.
     *
     * @param paymentType
     * @param transactionController
     * @param responseCallback
     */
    void authorizePayment(final PaymentType paymentType,
                          final TransactionController transactionController,
                          final DefaultResponseHandler<PaymentResponse, PPError<PaymentErrors>> responseCallback);

    /**
     * Takes a card already read, such as the one CardReaderListener.onCardReadSuccess delivers.
     */
    void authorizePayment(final SecureCreditCard creditCardForPayment,
                          final TransactionController transactionController,
                          final DefaultResponseHandler<PaymentResponse, PPError<PaymentErrors>> responseCallback);

    /**
     * Takes a client such as one returned by MerchantManager.getCheckedInClientsList.
     */
    void authorizePayment(final CheckedInClient clientForPayment,
                          final TransactionController transactionController,
                          final DefaultResponseHandler<PaymentResponse, PPError<PaymentErrors>> responseCallback);

    /**
     * Process a refund.
     *
     * @param transactionData
     * @param totalValueToRefund
     * @param responseHandler receives the resulting TransactionRecord on success.
     */
    void doRefund(final TransactionRecord transactionData,
                  final BigDecimal totalValueToRefund, 
                  final DefaultResponseHandler<TransactionRecord, PPError<PPError.BasicErrors>> responseHandler);

    /**
     * The answer arrives as a Boolean in the callback. Errors use BasicErrors, like doRefund, not
     * PaymentErrors.
     */
    void checkRefundEligibility(final SecureCreditCard encryptedCard,
                                final TransactionRecord transactionData,
                                final DefaultResponseHandler<Boolean, PPError<PPError.BasicErrors>> responseCallback);

    PPError<CancelPaymentErrors> cancelPayment();

    void provideSignature(final Bitmap signatureImage);

    void provideSignature(final Bitmap signatureImage, final long optionalTxnTimeoutSeconds);

    /**
     * @param transactionRecord
     * @return
     */
    String serializeTransactionRecord(final TransactionRecord transactionRecord);

    /**
     * @param serializedPayload
     * @return
     */
    TransactionRecord reconstructTransactionRecord(final String serializedPayload);

    /**
     * Takes a TransactionRecord, so a record restored with reconstructTransactionRecord can be
     * finalized later.
     */
    void finalizePayment(final TransactionRecord transactionRecord, final Bitmap signatureImage, final DefaultResponseHandler<PaymentResponse, PPError<PaymentErrors>> responseHandler);
}
