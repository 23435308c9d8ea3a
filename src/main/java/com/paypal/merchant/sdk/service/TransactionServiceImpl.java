/*
 * Turns invoice, card, token and finalize operations into request objects and submits each one
 * through the service interface together with a response holder. Each response is then translated
 * into setSuccess, addError and onResult calls on the caller's ResultCallback. Every public method
 * branches on the auth method. Card and token payments and both finalize calls build different
 * request and response classes for OAUTH and GMADAPTER, cash and check payments run only under
 * GMADAPTER, and refunds only under OAUTH. Records produced by chargeCard carry the handle and
 * response code that capturePayment and finalizeEmvPayment send back. createRiskToken submits
 * nothing and only returns a request body.
 */
package com.paypal.merchant.sdk.service;

import com.paypal.merchant.sdk.core.ErrorCodeMapper;
import com.paypal.merchant.sdk.core.SDKCore;
import com.paypal.merchant.sdk.core.TransactionRecordImpl;
import com.paypal.merchant.sdk.exception.ServiceException;
import com.paypal.merchant.sdk.impl.data.InvoiceImpl;
import com.paypal.merchant.sdk.a.d.response.api.PayRequest;
import com.paypal.merchant.sdk.a.d.response.api.RefundRequest;
import com.paypal.merchant.sdk.a.d.response.api.RefundResponse;
import com.paypal.merchant.sdk.a.d.response.api.PaymentFinalizeRequest;
import com.paypal.merchant.sdk.a.d.response.api.TakePaymentResponseHandler;
import com.paypal.merchant.sdk.a.d.response.api.TransactionNumberHandler;
import com.paypal.merchant.sdk.invoice.api.CheckRefundEligibilityRequest;
import com.paypal.merchant.sdk.invoice.api.CheckRefundEligibilityResponse;
import com.paypal.merchant.sdk.invoice.api.FinalizePaymentRequest;
import com.paypal.merchant.sdk.invoice.api.TxnNumberResponse;
import com.paypal.merchant.sdk.invoice.api.AcknowledgeResponse;
import com.paypal.merchant.sdk.invoice.api.TakePaymentRequest;
import com.paypal.merchant.sdk.invoice.api.TakePaymentResponse;
import com.paypal.merchant.sdk.domain.SecureCreditCard;
import com.paypal.merchant.sdk.domain.TransactionRecord;
import com.paypal.merchant.sdk.domain.credentials.Credentials;

import java.math.BigDecimal;
import java.util.Date;

/**
 * Singleton that sends payment operations through serviceInterface. Each call reads the current
 * credentials from SDKCore and picks a request type by auth method, either OAUTH or GMADAPTER.
 * Results arrive through the ResultCallback: setSuccess is called before onResult, and a
 * failure passes null unless noted otherwise.
 */
public class TransactionServiceImpl implements PaymentApi {
    /**
     * Created when the class loads. Every caller shares this object, including its credentials
     * field.
     */
    private static PaymentApi INSTANCE = new TransactionServiceImpl();
    /**
     * Set once to VolleyServiceImpl's shared instance, and every request in this class is
     * submitted through it.
     */
    private ServiceInterface serviceInterface = VolleyServiceImpl.getInstance();
    /**
     * Shared by all callers of the singleton and overwritten by most methods. capturePayment and
     * finalizeEmvPayment use a local variable instead and leave this field as it is.
     */
    private Credentials credentials;

    /**
     * Private, so INSTANCE stays the only object of this class.
     */
    private TransactionServiceImpl() {

    }

    public static PaymentApi getInstance() {
        return INSTANCE;
    }

    /**
     * Charges a card against the invoice. SDKCore.getCredentials must return non-null, or the
     * first getAuthMethod call throws. When the auth method is neither OAUTH nor GMADAPTER,
     * ServiceException 01046 is thrown on the calling thread, nothing is submitted and the
     * callback is never called.
     */
    @Override
    public void chargeCard(final InvoiceImpl invoice, SecureCreditCard creditCard, String signature, final ResultCallback<TransactionRecord> callback) {
        credentials = SDKCore.getCredentials();

        if (credentials.getAuthMethod() == Credentials.AuthMethod.OAUTH) {
            // On the OAUTH path the invoice and card go into a PayRequest, and the reply is typed
            // as TakePaymentResponseHandler.
            PayRequest request = new PayRequest(invoice, creditCard);
            request.setSignature(signature);
            // Exposed to the service interface through getResponse. onResponse works on its own
            // parameter, which shadows this variable.
            final TakePaymentResponseHandler response = new TakePaymentResponseHandler();

            ResponseCallback<TakePaymentResponseHandler> localcallback = new ResponseCallback<TakePaymentResponseHandler>() {
                @Override
                public TakePaymentResponseHandler getResponse() {
                    return response;
                }

                @Override
                public void onResponse(TakePaymentResponseHandler response) {
                    // There are three outcomes. Success records the payment on the invoice. A
                    // failure with errors maps each error. A failure without errors adds one
                    // generic -1 UnknownError, so this branch always reports at least one error.
                    if (response.isSuccess()) {
                        //Get transaction Number and update the invoice
                        callback.setSuccess(true);
                        // Stores the transaction number, handle, auth code and response code on
                        // the invoice. capturePayment and finalizeEmvPayment later read the handle and
                        // response code from a TransactionRecord.
                        callback.onResult(invoice.recordPayment(response.getTransactionNumber(), response.getTransactionHandle(), response.getAuthCode(), response.getResponseCode()));

                    } else if (!response.isSuccess() && response.hasErrors()) {
                        // Each server error passes through ErrorCodeMapper before it reaches the
                        // caller, in the order getErrors returns them.
                        for (ServiceException exception : response.getErrors()) {
                            callback.addError(ErrorCodeMapper.mapError(exception));
                        }
                        callback.setSuccess(false);
                        callback.onResult(null);
                    } else {
                        callback.addError(
                                new ServiceException("-1",
                                        "The response indicates a failure but provided no message.",
                                        null, ErrorCodeMapper.ErrorType.UnknownError));
                        callback.setSuccess(false);
                        callback.onResult(null);
                    }
                }
            };
            // Returns once the request is handed over. The caller learns the outcome only through
            // callback.
            serviceInterface.submit(request, localcallback);
        } else if (credentials.getAuthMethod() == Credentials.AuthMethod.GMADAPTER) {
            // The GMADAPTER path uses TakePaymentRequest and TakePaymentResponse, whose getters
            // are named getTxnNum and getTxnHandle instead of the OAUTH handler's names.
            final TakePaymentRequest takePaymentRequest = new TakePaymentRequest(invoice, creditCard);
            takePaymentRequest.setSignature(signature);
            final TakePaymentResponse response = new TakePaymentResponse();

            ResponseCallback<TakePaymentResponse> localcallback = new ResponseCallback<TakePaymentResponse>() {
                @Override
                public TakePaymentResponse getResponse() {
                    return response;
                }

                @Override
                public void onResponse(TakePaymentResponse response) {
                    if (response.isSuccess()) {
                        //Get transaction Number and update the invoice
                        callback.setSuccess(true);
                        // Records the same four values as the OAUTH branch, read through this
                        // response's getters.
                        callback.onResult(invoice.recordPayment(response.getTxnNum(), response.getTxnHandle(), response.getAuthCode(), response.getResponseCode()));

                    } else if (!response.isSuccess() && response.hasErrors()) {

                        for (ServiceException exception : response.getErrors()) {
                            callback.addError(ErrorCodeMapper.mapError(exception));
                        }
                        callback.setSuccess(false);
                        callback.onResult(null);
                    } else {
                        // Unlike the OAUTH branch, no generic -1 error is added here. Only what
                        // getErrors returns is mapped, and setSuccess(false) comes before the
                        // errors are added.
                        callback.setSuccess(false);
                        for (ServiceException exception : response.getErrors() ) {
                            callback.addError(ErrorCodeMapper.mapError(exception));
                        }
                        callback.onResult(null);
                    }
                }
            };
            // The request and response types differ from the OAUTH branch, but the same caller
            // callback receives the result.
            serviceInterface.submit(takePaymentRequest, localcallback);
        } else {
            // Thrown on the caller's thread before any request is built, so the callback is not
            // told.
            throw new ServiceException("01046", "You are attempting to use a method with no authentication method specified.", null, ErrorCodeMapper.ErrorType.NoTokenError);
        }
    }

    /**
     * Pays with a token instead of card data. OAUTH passes the token to PayRequest in place of a
     * card. GMADAPTER builds a TakePaymentRequest from the invoice alone and sends the token as
     * its check-in id. Auth methods other than these two throw 01046 as chargeCard does.
     */
    @Override
    public void payWithToken(final InvoiceImpl invoice, String token, String signature, final ResultCallback<TransactionRecord> callback) {
        credentials = SDKCore.getCredentials();
        if (credentials.getAuthMethod() == Credentials.AuthMethod.OAUTH) {
            PayRequest request = new PayRequest(invoice, token);
            request.setSignature(signature);
            // Uses the same handler type as chargeCard, but only the transaction number is read
            // from it on success.
            final TakePaymentResponseHandler response = new TakePaymentResponseHandler();

            ResponseCallback<TakePaymentResponseHandler> localcallback = new ResponseCallback<TakePaymentResponseHandler>() {
                @Override
                public TakePaymentResponseHandler getResponse() {
                    return response;
                }

                @Override
                public void onResponse(TakePaymentResponseHandler response) {
                    if (response.isSuccess()) {
                        callback.setSuccess(true);
                        // Only the transaction number goes to newTransactionRecord. The handle,
                        // auth code and response code that chargeCard records are not read from
                        // this response.
                        callback.onResult(invoice.newTransactionRecord(response.getTransactionNumber()));

                    } else if (!response.isSuccess() && response.hasErrors()) {
                        for (ServiceException exception : response.getErrors()) {
                            callback.addError(ErrorCodeMapper.mapError(exception));
                        }
                        callback.setSuccess(false);
                        callback.onResult(null);
                    } else {
                        // A failure with no errors still reports one generic -1 UnknownError, as
                        // chargeCard does.
                        callback.addError(
                                new ServiceException("-1",
                                        "The response indicates a failure but provided no message.",
                                        null, ErrorCodeMapper.ErrorType.UnknownError));
                        callback.setSuccess(false);
                        callback.onResult(null);
                    }
                }
            };
            serviceInterface.submit(request, localcallback);
        } else if (credentials.getAuthMethod() == Credentials.AuthMethod.GMADAPTER) {
            // Built without a card. setCheckinId below carries the token instead.
            final TakePaymentRequest takePaymentRequest = new TakePaymentRequest(invoice);
            takePaymentRequest.setSignature(signature);
            takePaymentRequest.setCheckinId(token);
            final TakePaymentResponse response = new TakePaymentResponse();
            ResponseCallback<TakePaymentResponse> localcallback = new ResponseCallback<TakePaymentResponse>() {
                @Override
                public TakePaymentResponse getResponse() {
                    return response;
                }

                @Override
                public void onResponse(TakePaymentResponse response) {
                    if (response.isSuccess()) {
                        callback.setSuccess(true);
                        // As on the OAUTH side, only the transaction number is used to build the
                        // record.
                        callback.onResult(invoice.newTransactionRecord(response.getTxnNum()));

                    } else if (!response.isSuccess() && response.hasErrors()) {
                        for (ServiceException exception : response.getErrors()) {
                            callback.addError(ErrorCodeMapper.mapError(exception));
                        }
                        callback.setSuccess(false);
                        callback.onResult(null);
                    } else {
                        // As in chargeCard's GMADAPTER branch, no generic error is added when
                        // getErrors has nothing to map.
                        callback.setSuccess(false);
                        for (ServiceException exception : response.getErrors()) {
                            callback.addError(ErrorCodeMapper.mapError(exception));
                        }
                        callback.onResult(null);
                    }
                }
            };
            // Submitted through the same service interface as the OAUTH request. Only the request
            // and response classes differ.
            serviceInterface.submit(takePaymentRequest, localcallback);
        } else {
            throw new ServiceException("01046", "You are attempting to use a method with no authentication method specified.", null, ErrorCodeMapper.ErrorType.NoTokenError);
        }

    }

    @Override
    public void payWithCash(final InvoiceImpl invoice, String signature, final ResultCallback<TransactionRecord> callback) {
        // Shares executeGmAdapterOnly with payWithCheck.
        executeGmAdapterOnly(invoice, signature, callback);
    }

    /**
     * Makes the same call with the same arguments as payWithCash. This method adds nothing of its
     * own to the invoice or the request.
     */
    @Override
    public void payWithCheck(final InvoiceImpl invoice, String signature, final ResultCallback<TransactionRecord> callback) {
        executeGmAdapterOnly(invoice, signature, callback);
    }

    /**
     * Records a payment that needs no card or token. OAUTH is rejected with 01045 and any other
     * non-GMADAPTER method with 01046, both thrown to the caller before anything is submitted.
     * Only GMADAPTER sends a request.
     */
    private void executeGmAdapterOnly(final InvoiceImpl invoice, String signature, final ResultCallback<TransactionRecord> callback) {
        credentials = SDKCore.getCredentials();

        if (credentials.getAuthMethod() == Credentials.AuthMethod.OAUTH) {
            throw new ServiceException("01045", "Your authentication method does not support this operation.", null, ErrorCodeMapper.ErrorType.UnSupportedOperationError);

        } else if (credentials.getAuthMethod() == Credentials.AuthMethod.GMADAPTER) {

            // Built from the invoice alone, with no card and no check-in id set.
            final TakePaymentRequest takePaymentRequest = new TakePaymentRequest(invoice);
            takePaymentRequest.setSignature(signature);
            final AcknowledgeResponse response = new AcknowledgeResponse();
            ResponseCallback<AcknowledgeResponse> localcallback = new ResponseCallback<AcknowledgeResponse>() {
                @Override
                public AcknowledgeResponse getResponse() {
                    return response;
                }

                @Override
                public void onResponse(AcknowledgeResponse response) {
                    if (response.isSuccess()) {
                        callback.setSuccess(true);
                        // Passes an empty string as the transaction number, because this branch
                        // reads no number from the response.
                        callback.onResult(invoice.newTransactionRecord(""));

                    } else if (!response.isSuccess() && response.hasErrors()) {
                        for (ServiceException exception : response.getErrors()) {
                            callback.addError(ErrorCodeMapper.mapError(exception));
                        }
                        callback.setSuccess(false);
                        callback.onResult(null);
                    } else {
                        // Failure without errors adds no generic error here, unlike the OAUTH
                        // paths of chargeCard and payWithToken.
                        callback.setSuccess(false);
                        for (ServiceException exception : response.getErrors()) {
                            callback.addError(ErrorCodeMapper.mapError(exception));
                        }
                        callback.onResult(null);
                    }
                }
            };
            // Returns right away. Cash and check results arrive later through the same callback
            // handling.
            serviceInterface.submit(takePaymentRequest, localcallback);
        } else {
            throw new ServiceException("01046", "You are attempting to use a method with no authentication method specified.", null, ErrorCodeMapper.ErrorType.NoTokenError);
        }

    }

    /**
     * Asks whether the transaction on invoiceId can be refunded, using card fields read from the
     * card's secure data. Under OAUTH the unsupported error is delivered through the callback
     * rather than thrown, unlike the other methods. Any non-OAUTH method, not just GMADAPTER,
     * sends the request.
     */
    @Override
    public void checkRefundEligibility(SecureCreditCard creditCard, String invoiceId, final ResultCallback<Boolean> callback) {
        // optString gives an empty string for a missing key, so absent emv or serial data is sent
        // as empty rather than null. The secure data is read four times, once per field.
        String secureData = creditCard.getSecureData().optString("emv");
        String deviceRefId = creditCard.getSecureData().optString("serial");
        String signaturePresent = creditCard.getSecureData().optString("signaturePresent");
        String pinPresent = creditCard.getSecureData().optString("pinPresent");

        credentials = SDKCore.getCredentials();
        // A request is sent only for non-OAUTH credentials. Under OAUTH the callback hears that
        // the operation is not supported.
        if (credentials.getAuthMethod() == Credentials.AuthMethod.OAUTH) {
            // The caller gets the error, setSuccess(false) and a null result synchronously, before
            // this method returns.
            callback.addError(new ServiceException("01045", "Your authentication method does not support this operation.", null, ErrorCodeMapper.ErrorType.UnSupportedOperationError));
            callback.setSuccess(false);
            callback.onResult(null);
        } else {
            // Only the exact lowercase string true counts as true. For example, TRUE, 1 or a
            // missing key all give false.
            Boolean signaturePresentBool = (signaturePresent == null) ? false : signaturePresent.equals("true");
            Boolean pinPresentBool = (pinPresent == null) ? false : pinPresent.equals("true");

            // Stamps the request with the current time, formatted the same way as invoice JSON
            // dates.
            final String date = InvoiceServiceImpl.InvoiceJson.formatDate(new Date());
            // Argument order is invoice id, emv data, signature flag, PIN flag, date, then the
            // serial as device reference.
            final CheckRefundEligibilityRequest checkRefundEligibilityRequest = new CheckRefundEligibilityRequest(invoiceId, secureData, signaturePresentBool, pinPresentBool, date, deviceRefId);
            final CheckRefundEligibilityResponse checkRefundEligibilityResponse = new CheckRefundEligibilityResponse();
            ResponseCallback<CheckRefundEligibilityResponse> localcallback = new ResponseCallback<CheckRefundEligibilityResponse>() {
                @Override
                public CheckRefundEligibilityResponse getResponse() {
                    return checkRefundEligibilityResponse;
                }

                @Override
                public void onResponse(CheckRefundEligibilityResponse response) {
                    if (response.isSuccess()) {
                        callback.setSuccess(true);
                        // The eligibility flag itself is the result. setSuccess(true) means only
                        // that the call succeeded, so a success can still deliver false.
                        callback.onResult(response.isEligible());

                    } else if (!response.isSuccess() && response.hasErrors()) {
                        for (ServiceException exception : response.getErrors()) {
                            callback.addError(ErrorCodeMapper.mapError(exception));
                        }
                        callback.setSuccess(false);
                        callback.onResult(null);
                    } else {
                        // This failure branch passes false to onResult, not null as the other
                        // failure branch does. A null result therefore does not cover every
                        // failure here.
                        callback.setSuccess(false);
                        for (ServiceException exception : response.getErrors()) {
                            callback.addError(ErrorCodeMapper.mapError(exception));
                        }
                        callback.onResult(false);
                    }
                }
            };
            // Only the non-OAUTH branch reaches this submit.
            serviceInterface.submit(checkRefundEligibilityRequest, localcallback);
        }
    }

    /**
     * Refunds total against saleId. Only OAUTH sends a request, and GMADAPTER throws 01045 to the
     * caller.
     */
    @Override
    public void refundTransaction(String saleId, BigDecimal total, final ResultCallback<TransactionRecord> callback) {
        credentials = SDKCore.getCredentials();

        if (credentials.getAuthMethod() == Credentials.AuthMethod.OAUTH) {
            RefundRequest refundRequest = new RefundRequest(saleId, total);
            final RefundResponse refundResponse = new RefundResponse();

            ResponseCallback<RefundResponse> localcallback = new ResponseCallback<RefundResponse>() {
                @Override
                public RefundResponse getResponse() {
                    return refundResponse;
                }

                @Override
                public void onResponse(RefundResponse response) {
                    if (response.isSuccess()) {
                        callback.setSuccess(true);
                        // The refund id becomes the record's transaction number, and the other
                        // three constructor arguments are null.
                        callback.onResult(new TransactionRecordImpl(response.getRefundId(), null, null, null));

                    } else if (!response.isSuccess() && response.hasErrors()) {
                        for (ServiceException exception : response.getErrors()) {
                            callback.addError(ErrorCodeMapper.mapError(exception));
                        }
                        callback.setSuccess(false);
                        callback.onResult(null);
                    } else {
                        // A failure with no errors still reports one generic -1 UnknownError.
                        callback.addError(
                                new ServiceException("-1",
                                        "The response indicates a failure but provided no message.",
                                        null, ErrorCodeMapper.ErrorType.UnknownError));
                        callback.setSuccess(false);
                        callback.onResult(null);
                    }
                }
            };
            // The refund result arrives through callback after this method returns.
            serviceInterface.submit(refundRequest, localcallback);
        } else if (credentials.getAuthMethod() == Credentials.AuthMethod.GMADAPTER) {
            throw new ServiceException("01045", "SearchInvoice is not supported with the authentication method you are using.", null, ErrorCodeMapper.ErrorType.UnSupportedOperationError);
        }
    }

    /**
     * Completes a purchase recorded by chargeCard, sending back the invoice id, handle and
     * response code stored on purchaseRecord together with the signature. Auth methods other than
     * OAUTH and GMADAPTER throw 01046 before anything is sent.
     */
    @Override
    public void capturePayment(TransactionRecord purchaseRecord, String signature, final ResultCallback<TransactionRecord> callback) {
        final Credentials credentials = SDKCore.getCredentials();

        if (Credentials.AuthMethod.OAUTH == credentials.getAuthMethod()) {
            // Finalizes using the invoice id, transaction handle and response code kept on the
            // purchase record, plus the signature.
            PaymentFinalizeRequest request = new PaymentFinalizeRequest(purchaseRecord.getPayPalInvoiceId(), purchaseRecord.getTransactionHandle(), purchaseRecord.getResponseCode(), signature);
            // TransactionNumberHandler parses the reply. Only its transaction number is used.
            final TransactionNumberHandler transactionNumberHandler = new TransactionNumberHandler();
            ResponseCallback<TransactionNumberHandler> localCallback = new ResponseCallback<TransactionNumberHandler>() {
                @Override
                public void onResponse(TransactionNumberHandler response) {
                    if (response.isSuccess()) {
                        callback.setSuccess(true);
                        // Only the new transaction number is set. The invoice id, handle and
                        // response code are null on the returned record.
                        callback.onResult(new TransactionRecordImpl(response.getTxnNum(), null, null, null));

                    } else if (!response.isSuccess() && response.hasErrors()) {
                        for (ServiceException exception : response.getErrors()) {
                            callback.addError(ErrorCodeMapper.mapError(exception));
                        }
                        callback.setSuccess(false);
                        callback.onResult(null);
                    } else {
                        // A failure with no errors still reports one generic -1 UnknownError.
                        callback.addError(
                                new ServiceException("-1",
                                        "The response indicates a failure but provided no message.",
                                        null, ErrorCodeMapper.ErrorType.UnknownError));
                        callback.setSuccess(false);
                        callback.onResult(null);
                    }
                }

                @Override
                public TransactionNumberHandler getResponse() {
                    return transactionNumberHandler;
                }
            };
            // Submitted through the same service interface as every other request in this class.
            this.serviceInterface.submit(request, localCallback);
        } else if (Credentials.AuthMethod.GMADAPTER == credentials.getAuthMethod()) {
            // GMADAPTER sends a fixed action of Sign between the handle and the response code.
            // finalizeEmvPayment passes its own action in that slot.
            FinalizePaymentRequest request = new FinalizePaymentRequest(purchaseRecord.getPayPalInvoiceId(), purchaseRecord.getTransactionHandle(), "Sign", purchaseRecord.getResponseCode(), signature);
            final TxnNumberResponse txnNumberResponse = new TxnNumberResponse();
            ResponseCallback<TxnNumberResponse> localCallback = new ResponseCallback<TxnNumberResponse>() {
                @Override
                public void onResponse(TxnNumberResponse response) {
                    if (response.isSuccess()) {
                        callback.setSuccess(true);
                        // Builds the same single-field record as the OAUTH branch, from
                        // TxnNumberResponse.
                        callback.onResult(new TransactionRecordImpl(response.getTxnNum(), null, null, null));

                    } else if (!response.isSuccess() && response.hasErrors()) {
                        for (ServiceException exception : response.getErrors()) {
                            callback.addError(ErrorCodeMapper.mapError(exception));
                        }
                        callback.setSuccess(false);
                        callback.onResult(null);
                    } else {
                        // Unlike the GMADAPTER failures in the payment methods, this branch does
                        // add the generic -1 error.
                        callback.addError(
                                new ServiceException("-1",
                                        "The response indicates a failure but provided no message.",
                                        null, ErrorCodeMapper.ErrorType.UnknownError));
                        callback.setSuccess(false);
                        callback.onResult(null);
                    }
                }

                @Override
                public TxnNumberResponse getResponse() {
                    return txnNumberResponse;
                }
            };
            this.serviceInterface.submit(request, localCallback);
        } else {
            // Thrown before any request is built, so the callback is not called.
            throw new ServiceException("01046", "No token provided.", null, ErrorCodeMapper.ErrorType.NoTokenError);
        }
    }

    /**
     * Builds the same requests as capturePayment with the emv data added. On GMADAPTER it also
     * sends the caller's action where capturePayment sends Sign. Both failure branches report
     * errors the same way capturePayment does.
     */
    @Override
    public void finalizeEmvPayment(TransactionRecord purchaseRecord, String emv, String signature, String action, final ResultCallback<TransactionRecord> callback) {
        final Credentials credentials = SDKCore.getCredentials();

        if (Credentials.AuthMethod.OAUTH == credentials.getAuthMethod()) {
            // The action argument is not used on the OAUTH path. Only signature and emv are sent.
            PaymentFinalizeRequest request = new PaymentFinalizeRequest(purchaseRecord.getPayPalInvoiceId(), purchaseRecord.getTransactionHandle(), purchaseRecord.getResponseCode(), signature, emv);
            final TransactionNumberHandler transactionNumberHandler = new TransactionNumberHandler();
            ResponseCallback<TransactionNumberHandler> localCallback = new ResponseCallback<TransactionNumberHandler>() {
                @Override
                public void onResponse(TransactionNumberHandler response) {
                    if (response.isSuccess()) {
                        callback.setSuccess(true);
                        // Returns only the new transaction number, as capturePayment does.
                        callback.onResult(new TransactionRecordImpl(response.getTxnNum(), null, null, null));

                    } else if (!response.isSuccess() && response.hasErrors()) {
                        for (ServiceException exception : response.getErrors()) {
                            callback.addError(ErrorCodeMapper.mapError(exception));
                        }
                        callback.setSuccess(false);
                        callback.onResult(null);
                    } else {
                        // A failure with no errors still reports one generic -1 UnknownError.
                        callback.addError(
                                new ServiceException("-1",
                                        "The response indicates a failure but provided no message.",
                                        null, ErrorCodeMapper.ErrorType.UnknownError));
                        callback.setSuccess(false);
                        callback.onResult(null);
                    }
                }

                @Override
                public TransactionNumberHandler getResponse() {
                    return transactionNumberHandler;
                }
            };
            // Returns right away, and the finalize result reaches the caller through callback.
            this.serviceInterface.submit(request, localCallback);
        } else if (Credentials.AuthMethod.GMADAPTER == credentials.getAuthMethod()) {
            // action takes the slot where capturePayment passes Sign, and emv is added as the last
            // argument.
            FinalizePaymentRequest request = new FinalizePaymentRequest(purchaseRecord.getPayPalInvoiceId(), purchaseRecord.getTransactionHandle(), action, purchaseRecord.getResponseCode(), signature, emv);
            final TxnNumberResponse txnNumberResponse = new TxnNumberResponse();
            ResponseCallback<TxnNumberResponse> localCallback = new ResponseCallback<TxnNumberResponse>() {
                @Override
                public void onResponse(TxnNumberResponse response) {
                    if (response.isSuccess()) {
                        callback.setSuccess(true);
                        // Builds the same single-field record as the OAUTH branch.
                        callback.onResult(new TransactionRecordImpl(response.getTxnNum(), null, null, null));

                    } else if (!response.isSuccess() && response.hasErrors()) {
                        for (ServiceException exception : response.getErrors()) {
                            callback.addError(ErrorCodeMapper.mapError(exception));
                        }
                        callback.setSuccess(false);
                        callback.onResult(null);
                    } else {
                        // Both finalize branches add this generic error, so a failure here always
                        // carries at least one error.
                        callback.addError(
                                new ServiceException("-1",
                                        "The response indicates a failure but provided no message.",
                                        null, ErrorCodeMapper.ErrorType.UnknownError));
                        callback.setSuccess(false);
                        callback.onResult(null);
                    }
                }

                @Override
                public TxnNumberResponse getResponse() {
                    return txnNumberResponse;
                }
            };
            // Submitted through the same service interface as the OAUTH request.
            this.serviceInterface.submit(request, localCallback);
        } else {
            // Thrown before anything is submitted, so the callback is not called.
            throw new ServiceException("01046", "No token provided.", null, ErrorCodeMapper.ErrorType.NoTokenError);
        }
    }

    /**
     * Builds the same payment request that chargeCard would send for this auth method and returns
     * its body without submitting it. When the auth method is neither OAUTH nor GMADAPTER,
     * requestBody keeps its initial null and that null is returned; unlike chargeCard, nothing is
     * thrown.
     */
    @Override
    public String createRiskToken(final InvoiceImpl invoice, SecureCreditCard creditCard, String signature) {
        credentials = SDKCore.getCredentials();

        String requestBody = null;
        if (credentials.getAuthMethod() == Credentials.AuthMethod.OAUTH) {
            PayRequest request = new PayRequest(invoice, creditCard);
            // Signature is optional here, and a null value leaves the request's signature unset.
            if (null != signature)
                request.setSignature(signature);
            // Read after setSignature, so the body reflects the signature when one is given.
            requestBody = request.getBody();

        } else if (credentials.getAuthMethod() == Credentials.AuthMethod.GMADAPTER) {
            final TakePaymentRequest takePaymentRequest = new TakePaymentRequest(invoice, creditCard);
            if (null != signature)
                takePaymentRequest.setSignature(signature);
            // Same request class and constructor arguments as chargeCard's GMADAPTER branch.
            requestBody = takePaymentRequest.getBody();

        }
        return requestBody;
    }
}
