/*
 * Runs invoice operations (create, save, delete, find, send, cancel, search) against a shared
 * service interface. Each call reads the current credentials from SDKCore and uses their auth
 * method to pick a request object and a matching response handler. The caller's ResultCallback is
 * wrapped in an anonymous ResponseCallback, whose getResponse hands the prebuilt handler to the
 * service. When a response is delivered, the generic onResponse casts it back and a typed overload
 * turns it into setSuccess, addError and onResult calls. Unsupported or missing auth methods throw
 * ServiceException before anything is submitted. The nested InvoiceJson builds an invoice's JSON
 * body (items, tip, discount, shipping, buyer) and formats dates in GMT.
 */
package com.paypal.merchant.sdk.service;

import android.text.TextUtils;

import com.paypal.merchant.sdk.core.ErrorCodeMapper;
import com.paypal.merchant.sdk.core.SDKCore;
import com.paypal.merchant.sdk.currency.CurrencyAmounts;
import com.paypal.merchant.sdk.impl.data.BuyerInfoImpl;
import com.paypal.merchant.sdk.impl.data.InvoiceImpl;
import com.paypal.merchant.sdk.impl.data.InvoiceSaveResult;
import com.paypal.merchant.sdk.model.shopping.SimpleDiscount;
import com.paypal.merchant.sdk.model.shopping.SimpleShipping;
import com.paypal.merchant.sdk.model.shopping.SimpleTaxRate;
import com.paypal.merchant.sdk.exception.ServiceException;
import com.paypal.merchant.sdk.invoice.api.CancelInvoiceRequest;
import com.paypal.merchant.sdk.invoice.api.CancelInvoiceResponse;
import com.paypal.merchant.sdk.invoice.api.CreateInvoiceRequest;
import com.paypal.merchant.sdk.invoice.api.CreateInvoiceResponse;
import com.paypal.merchant.sdk.invoice.api.DeleteInvoiceRequest;
import com.paypal.merchant.sdk.invoice.api.EmptyResponse;
import com.paypal.merchant.sdk.invoice.api.GetInvoiceDetailsRequest;
import com.paypal.merchant.sdk.invoice.api.GetInvoiceDetailsResponseHandler;
import com.paypal.merchant.sdk.invoice.api.SendInvoiceRequest;
import com.paypal.merchant.sdk.invoice.api.SendInvoiceResponse;
import com.paypal.merchant.sdk.invoice.api.UpdateInvoiceRequest;
import com.paypal.merchant.sdk.invoice.api.UpdateInvoiceResponse;
import com.paypal.merchant.sdk.a.d.response.api.BooleanResponseHandler;
import com.paypal.merchant.sdk.a.d.response.api.GetInvoiceRequest;
import com.paypal.merchant.sdk.a.d.response.api.GetInvoiceResponseHandler;
import com.paypal.merchant.sdk.a.d.response.api.InvoiceCreateHandler;
import com.paypal.merchant.sdk.a.d.response.api.InvoiceCreateRequest;
import com.paypal.merchant.sdk.a.d.response.api.InvoiceSaveHandler;
import com.paypal.merchant.sdk.a.d.response.api.SaveInvoiceRequest;
import com.paypal.merchant.sdk.domain.Address;
import com.paypal.merchant.sdk.domain.BuyerInfo;
import com.paypal.merchant.sdk.domain.InvoiceItem;
import com.paypal.merchant.sdk.domain.PaymentTerms;
import com.paypal.merchant.sdk.domain.credentials.Credentials;
import com.paypal.merchant.sdk.domain.shopping.Discount;
import com.paypal.merchant.sdk.domain.shopping.Shipping;
import com.paypal.merchant.sdk.domain.shopping.TaxRate;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Invoice operations, dispatched on the authentication method of the current credentials.
 */
public class InvoiceServiceImpl implements InvoiceApi {

    /**
     * Created eagerly when the class loads. With the constructor private, this is the only
     * instance, so every caller shares one serviceInterface.
     */
    private static InvoiceApi instance = new InvoiceServiceImpl();

    /**
     * The transport every operation submits through. It is set once in the constructor and never
     * reassigned.
     */
    private ServiceInterface serviceInterface;

    /**
     * The service interface is taken from its singleton, so every caller shares it.
     */
    private InvoiceServiceImpl() {
        serviceInterface = VolleyServiceImpl.getInstance();
    }

    /**
     * Typed as InvoiceApi, so callers only depend on the interface, not on this implementation.
     */
    public static InvoiceApi getInstance() {
        return instance;
    }


    /**
     * Creates the invoice. OAUTH sends an InvoiceCreateRequest with an InvoiceCreateHandler built
     * from the invoice; GMADAPTER sends a CreateInvoiceRequest with a CreateInvoiceResponse built
     * from it. Any other auth method throws code 01046 with NoTokenError, and the callback is
     * never invoked.
     */
    @Override
    public void createInvoice(InvoiceImpl invoice, final ResultCallback<InvoiceSaveResult> callback) {
        // The auth method is read on every call, not cached. Changing the SDK credentials between
        // calls can therefore send the next call down a different path.
        final Credentials cred = SDKCore.getCredentials();
        if(cred.getAuthMethod() == Credentials.AuthMethod.OAUTH){
            InvoiceCreateRequest request = new InvoiceCreateRequest(invoice);
            // The handler is built before submission and returned from getResponse. The service
            // fills this same object, and it comes back through onResponse, so request and handler
            // must stay paired.
            final InvoiceCreateHandler requestHandler = new InvoiceCreateHandler(invoice);
            // Maps the response onto the callback. Success sets the result. Listed errors are each
            // mapped and passed to addError in order, then success is set false and the result
            // null. A failure with no errors gets one generic UnknownError.
            ResponseCallback oauthCallback =
                    new ResponseCallback() {
                        public void onResponse(InvoiceCreateHandler response) {
                            if (response.isSuccess()) {
                                callback.setSuccess(true);
                                callback.onResult(response.getInvoiceInfo());
                            } else if (!response.isSuccess() && response.hasErrors()) {
                                for (ServiceException err : response.getErrors()) {
                                    callback.addError(ErrorCodeMapper.mapError(err));
                                }
                                callback.setSuccess(false);
                                callback.onResult(null);
                            } else {
                                callback.addError(new ServiceException("-1",
                                        "The response indicates a failure but provided no message.",
                                        null, ErrorCodeMapper.ErrorType.UnknownError));
                                callback.setSuccess(false);
                                callback.onResult(null);
                            }
                        }

                        // Returns the handler captured from the enclosing method; the generic
                        // getResponse below delegates to it.
                        public InvoiceCreateHandler handler() {
                            return requestHandler;
                        }

                        // Bridges to the untyped ResponseCallback interface. The service gets the
                        // concrete handler as a ResponseHolder.
                        @Override
                        public ResponseHolder getResponse() {
                            return handler();
                        }

                        // The cast assumes the service passes back the object it got from
                        // getResponse; any other ResponseHolder type would throw
                        // ClassCastException here.
                        @Override
                        public void onResponse(ResponseHolder response) {
                            onResponse((InvoiceCreateHandler)response);
                        }

                    };
            // Submission is the last step, so the callback is fully built before the service can
            // call it.
            serviceInterface.submit(request, oauthCallback);

        }else if(cred.getAuthMethod() == Credentials.AuthMethod.GMADAPTER){
            // GMADAPTER path: the request and response objects both take the invoice, so the
            // response can build its result against it.
            CreateInvoiceRequest request= new CreateInvoiceRequest(invoice);
            final  CreateInvoiceResponse requestHandler = new CreateInvoiceResponse(invoice);

            ResponseCallback gmCallback = new
                    ResponseCallback() {
                        // On success the caller receives getCreatedInvoice. Listed errors are
                        // mapped through ErrorCodeMapper in order, then success is set false and
                        // the result null.
                        public void onResponse(CreateInvoiceResponse response) {
                            if (response.isSuccess()) {
                                callback.setSuccess(true);
                                callback.onResult(response.getCreatedInvoice());
                            } else if (!response.isSuccess() && response.hasErrors()) {
                                for (ServiceException err : response.getErrors()) {
                                    callback.addError(ErrorCodeMapper.mapError(err));
                                }
                                callback.setSuccess(false);
                                callback.onResult(null);
                            }
                        }

                        public CreateInvoiceResponse handler() {
                            return requestHandler;
                        }

                        @Override
                        public ResponseHolder getResponse() {
                            return handler();
                        }

                        @Override
                        public void onResponse(ResponseHolder response) {
                            onResponse((CreateInvoiceResponse)response);
                        }

                    };
            // The GMADAPTER callback is submitted the same way as the OAUTH one.
            serviceInterface.submit(request, gmCallback);
        } else {
            // Thrown synchronously to the caller of createInvoice, so no request is sent and no
            // callback fires.
            throw new ServiceException("01046",
                    "You are attempting to use a method with no authentication method specified.", null,
                    ErrorCodeMapper.ErrorType.NoTokenError);
        }
    }

    /**
     * Same dispatch as createInvoice. OAUTH submits a SaveInvoiceRequest and GMADAPTER an
     * UpdateInvoiceRequest, each built from the given invoice.
     */
    @Override
    public void saveInvoice(InvoiceImpl invoice, final ResultCallback<InvoiceSaveResult> callback) {
        final Credentials cred = SDKCore.getCredentials();
        if(cred.getAuthMethod() == Credentials.AuthMethod.OAUTH){
            SaveInvoiceRequest request = new SaveInvoiceRequest(invoice);
            // Unlike the create handler, this handler is constructed without the invoice.
            final InvoiceSaveHandler requestHandler = new InvoiceSaveHandler();
            ResponseCallback oauthCallback =
                    new ResponseCallback() {
                        // Success passes getSummary to the caller. Failure maps each listed error,
                        // or adds one UnknownError with code -1 when none are listed, and then
                        // delivers null.
                        public void onResponse(InvoiceSaveHandler response) {
                            if (response.isSuccess()) {
                                callback.setSuccess(true);
                                callback.onResult(response.getSummary());
                            } else if (!response.isSuccess() && response.hasErrors()) {
                                for (ServiceException err : response.getErrors()) {
                                    callback.addError(ErrorCodeMapper.mapError(err));
                                }
                                callback.setSuccess(false);
                                callback.onResult(null);
                            } else {
                                callback.addError(new ServiceException("-1",
                                        "The response indicates a failure but provided no message.",
                                        null, ErrorCodeMapper.ErrorType.UnknownError));
                                callback.setSuccess(false);
                                callback.onResult(null);
                            }
                        }

                        public InvoiceSaveHandler handler() {
                            return requestHandler;
                        }

                        @Override
                        public ResponseHolder getResponse() {
                            return handler();
                        }

                        @Override
                        public void onResponse(ResponseHolder response) {
                            onResponse((InvoiceSaveHandler)response);
                        }

                    };
            serviceInterface.submit(request, oauthCallback);

        }else if(cred.getAuthMethod() == Credentials.AuthMethod.GMADAPTER){
            UpdateInvoiceRequest request= new UpdateInvoiceRequest(invoice);
            // The GMADAPTER response object takes the invoice, as in createInvoice.
            final UpdateInvoiceResponse requestHandler = new UpdateInvoiceResponse(invoice);

            ResponseCallback gmCallback = new ResponseCallback() {
                // Success passes getInvoiceSummary; listed errors are mapped in order before a
                // null result.
                public void onResponse(UpdateInvoiceResponse response) {
                    if (response.isSuccess()) {
                        callback.setSuccess(true);
                        callback.onResult(response.getInvoiceSummary());
                    } else if (!response.isSuccess() && response.hasErrors()) {
                        for (ServiceException err : response.getErrors()) {
                            callback.addError(ErrorCodeMapper.mapError(err));
                        }
                        callback.setSuccess(false);
                        callback.onResult(null);
                    }
                }

                public UpdateInvoiceResponse handler() {
                    return requestHandler;
                }

                @Override
                public ResponseHolder getResponse() {
                    return handler();
                }

                @Override
                public void onResponse(ResponseHolder response) {
                    onResponse((UpdateInvoiceResponse)response);
                }

            };
            serviceInterface.submit(request, gmCallback);
        }else {
            // Same synchronous NoTokenError as createInvoice when the credentials name neither
            // supported method.
            throw new ServiceException("01046",
                    "You are attempting to use a method with no authentication method specified.", null,
                    ErrorCodeMapper.ErrorType.NoTokenError);
        }
    }

    /**
     * Deletes the invoice and reports the outcome as a Boolean.
     */
    @Override
    public void deleteInvoice(InvoiceImpl invoice, final ResultCallback<Boolean> callback) {
        final Credentials cred = SDKCore.getCredentials();
        if(cred.getAuthMethod() == Credentials.AuthMethod.OAUTH){
            // Fully qualified because the GMADAPTER DeleteInvoiceRequest imported above has the
            // same simple name.
            com.paypal.merchant.sdk.a.d.response.api.DeleteInvoiceRequest request = new com.paypal.merchant.sdk.a.d.response.api.DeleteInvoiceRequest(invoice);
            final BooleanResponseHandler requestHandler = new BooleanResponseHandler();
            ResponseCallback oauthCallback =
                    new ResponseCallback() {
                        // On this path the result is always a non-null Boolean: true on success,
                        // false on both failure branches.
                        public void onResponse(BooleanResponseHandler response) {
                            if (response.isSuccess()) {
                                callback.setSuccess(true);
                                callback.onResult(Boolean.valueOf(true));
                            } else if (!response.isSuccess() && response.hasErrors()) {
                                for (ServiceException err : response.getErrors()) {
                                    callback.addError(ErrorCodeMapper.mapError(err));
                                }
                                callback.setSuccess(false);
                                callback.onResult(Boolean.valueOf(false));
                            } else {
                                callback.addError(new ServiceException("-1",
                                        "The response indicates a failure but provided no message.",
                                        null, ErrorCodeMapper.ErrorType.UnknownError));
                                callback.setSuccess(false);
                                callback.onResult(Boolean.valueOf(false));
                            }
                        }

                        public BooleanResponseHandler handler() {
                            return requestHandler;
                        }

                        @Override
                        public ResponseHolder getResponse() {
                            return handler();
                        }

                        @Override
                        public void onResponse(ResponseHolder response) {
                            onResponse((BooleanResponseHandler)response);
                        }

                    };
            serviceInterface.submit(request, oauthCallback);

        }else if(cred.getAuthMethod() == Credentials.AuthMethod.GMADAPTER){
            DeleteInvoiceRequest request= new DeleteInvoiceRequest(invoice);
            final EmptyResponse requestHandler = new EmptyResponse();

            ResponseCallback gmCallback = new ResponseCallback() {
                // On the GMADAPTER path success delivers true (autoboxed), but both failure
                // branches deliver null rather than false. A caller unboxing the result must
                // handle null.
                public void onResponse(EmptyResponse response) {
                    if (response.isSuccess()) {
                        callback.setSuccess(true);
                        callback.onResult(true);
                    } else if (!response.isSuccess() && response.hasErrors()) {
                        for (ServiceException err : response.getErrors()) {
                            callback.addError(ErrorCodeMapper.mapError(err));
                        }
                        callback.setSuccess(false);
                        callback.onResult(null);
                    } else {
                        callback.addError(new ServiceException("-1",
                                "The response indicates a failure but provided no message.",
                                null, ErrorCodeMapper.ErrorType.UnknownError));
                        callback.setSuccess(false);
                        callback.onResult(null);
                    }
                }

                public EmptyResponse handler() {
                    return requestHandler;
                }

                @Override
                public ResponseHolder getResponse() {
                    return handler();
                }

                @Override
                public void onResponse(ResponseHolder response) {
                    onResponse((EmptyResponse)response);
                }

            };
            serviceInterface.submit(request, gmCallback);
        }else {
            throw new ServiceException("01046",
                    "You are attempting to use a method with no authentication method specified.", null,
                    ErrorCodeMapper.ErrorType.NoTokenError);
        }
    }

    /**
     * Looks up one invoice by id and delivers it as an InvoiceImpl, or null on failure.
     */
    @Override
    public void findInvoice(String invoiceID, final ResultCallback<InvoiceImpl> callback) {
        final Credentials cred = SDKCore.getCredentials();
        if(cred.getAuthMethod() == Credentials.AuthMethod.OAUTH){
            // The OAUTH request carries only the id; its handler is built without it.
            GetInvoiceRequest request = new GetInvoiceRequest(invoiceID);
            final GetInvoiceResponseHandler requestHandler = new GetInvoiceResponseHandler();
            ResponseCallback oauthCallback =
                    new ResponseCallback() {
                        public void onResponse(GetInvoiceResponseHandler response) {
                            if (response.isSuccess()) {
                                callback.setSuccess(true);
                                callback.onResult(response.getInvoice());
                            } else if (!response.isSuccess() && response.hasErrors()) {
                                for (ServiceException err : response.getErrors()) {
                                    callback.addError(ErrorCodeMapper.mapError(err));
                                }
                                callback.setSuccess(false);
                                callback.onResult(null);
                            } else {
                                callback.addError(new ServiceException("-1",
                                        "The response indicates a failure but provided no message.",
                                        null, ErrorCodeMapper.ErrorType.UnknownError));
                                callback.setSuccess(false);
                                callback.onResult(null);
                            }
                        }

                        public GetInvoiceResponseHandler handler() {
                            return requestHandler;
                        }

                        @Override
                        public ResponseHolder getResponse() {
                            return handler();
                        }

                        @Override
                        public void onResponse(ResponseHolder response) {
                            onResponse((GetInvoiceResponseHandler)response);
                        }

                    };
            serviceInterface.submit(request, oauthCallback);
        }else if(cred.getAuthMethod() == Credentials.AuthMethod.GMADAPTER){
            GetInvoiceDetailsRequest request= new GetInvoiceDetailsRequest(invoiceID);
            // The GMADAPTER handler also receives the id, unlike the OAUTH handler.
            final GetInvoiceDetailsResponseHandler requestHandler= new GetInvoiceDetailsResponseHandler(invoiceID);

            ResponseCallback gmCallback = new ResponseCallback() {
                // Success passes getInvoice; failure maps listed errors, or adds one UnknownError
                // with code -1, and delivers null.
                public void onResponse(GetInvoiceDetailsResponseHandler response) {
                    if (response.isSuccess()) {
                        callback.setSuccess(true);
                        callback.onResult(response.getInvoice());
                    } else if (!response.isSuccess() && response.hasErrors()) {
                        for (ServiceException err : response.getErrors()) {
                            callback.addError(ErrorCodeMapper.mapError(err));
                        }
                        callback.setSuccess(false);
                        callback.onResult(null);
                    } else {
                        callback.addError(new ServiceException("-1",
                                "The response indicates a failure but provided no message.",
                                null, ErrorCodeMapper.ErrorType.UnknownError));
                        callback.setSuccess(false);
                        callback.onResult(null);
                    }
                }


                public GetInvoiceDetailsResponseHandler handler() {
                    return requestHandler;
                }

                @Override
                public ResponseHolder getResponse() {
                    return handler();
                }

                @Override
                public void onResponse(ResponseHolder response) {
                    onResponse((GetInvoiceDetailsResponseHandler)response);
                }

            };
            serviceInterface.submit(request, gmCallback);
        }else {
            throw new ServiceException("01046",
                    "You are attempting to use a method with no authentication method specified.", null,
                    ErrorCodeMapper.ErrorType.NoTokenError);
        }
    }

    /**
     * Sends the invoice; only supported with GMADAPTER credentials.
     *
     * @param invoiceID id of the invoice to send
     * @param callback receives the result of the request
     */
    @Override
    public void sendInvoice(String invoiceID, final ResultCallback<InvoiceSaveResult> callback) {
        // Only GMADAPTER reaches the network here.
        final Credentials cred = SDKCore.getCredentials();
        if(cred.getAuthMethod() == Credentials.AuthMethod.OAUTH){
            // OAUTH is rejected with code -1 and no ErrorType, unlike the 01046 and 01045
            // exceptions elsewhere that carry one.
            throw new ServiceException("-1",
                    "SendInvoice is not supported with the authentication method you are using.",
                    null);
        }else if(cred.getAuthMethod() == Credentials.AuthMethod.GMADAPTER){
            SendInvoiceRequest request = new SendInvoiceRequest(invoiceID);
            final SendInvoiceResponse requestHandler = new SendInvoiceResponse();
            ResponseCallback gmCallback =
                    new ResponseCallback() {
                        public void onResponse(SendInvoiceResponse response) {
                            if (response.isSuccess()) {
                                callback.setSuccess(true);
                                // Success passes getResult as the InvoiceSaveResult; both failure
                                // branches deliver null after adding errors.
                                callback.onResult(response.getResult());
                            } else if (!response.isSuccess() && response.hasErrors()) {
                                for (ServiceException err : response.getErrors()) {
                                    callback.addError(ErrorCodeMapper.mapError(err));
                                }
                                callback.setSuccess(false);
                                callback.onResult(null);
                            } else {
                                callback.addError(new ServiceException("-1",
                                        "The response indicates a failure but provided no message.",
                                        null, ErrorCodeMapper.ErrorType.UnknownError));
                                callback.setSuccess(false);
                                callback.onResult(null);
                            }
                        }

                        public SendInvoiceResponse handler() {
                            return requestHandler;
                        }

                        @Override
                        public ResponseHolder getResponse() {
                            return handler();
                        }

                        @Override
                        public void onResponse(ResponseHolder response) {
                            onResponse((SendInvoiceResponse)response);
                        }

                    };
            serviceInterface.submit(request, gmCallback);
        } else {
            throw new ServiceException("01046",
                    "You are attempting to use a method with no authentication method specified.", null,
                    ErrorCodeMapper.ErrorType.NoTokenError);
        }
    }

    /**
     * Cancels the invoice; only supported with GMADAPTER credentials.
     *
     * @param invoiceID id of the invoice to cancel
     * @param callback receives the result of the request
     */
    @Override
    public void cancelInvoice(String invoiceID, final ResultCallback<InvoiceSaveResult> callback) {
        final Credentials cred = SDKCore.getCredentials();
        if(cred.getAuthMethod() == Credentials.AuthMethod.OAUTH){
            // As in sendInvoice, OAUTH is rejected synchronously with code -1 and no ErrorType.
            throw new ServiceException("-1",
                    "CancelInvoice is not supported with the authentication method you are using.",
                    null);
        }else if(cred.getAuthMethod() == Credentials.AuthMethod.GMADAPTER){
            CancelInvoiceRequest request = new CancelInvoiceRequest(invoiceID);
            final CancelInvoiceResponse requestHandler = new CancelInvoiceResponse();
            ResponseCallback gmCallback =
                    new ResponseCallback() {
                        public void onResponse(CancelInvoiceResponse response) {
                            if (response.isSuccess()) {
                                callback.setSuccess(true);
                                // The result comes from getInvoice and is passed to a
                                // ResultCallback typed for InvoiceSaveResult.
                                callback.onResult(response.getInvoice());
                            } else if (!response.isSuccess() && response.hasErrors()) {
                                for (ServiceException err : response.getErrors()) {
                                    callback.addError(ErrorCodeMapper.mapError(err));
                                }
                                callback.setSuccess(false);
                                callback.onResult(null);
                            } else {
                                callback.addError(new ServiceException("-1",
                                        "The response indicates a failure but provided no message.",
                                        null, ErrorCodeMapper.ErrorType.UnknownError));
                                callback.setSuccess(false);
                                callback.onResult(null);
                            }
                        }

                        public CancelInvoiceResponse handler() {
                            return requestHandler;
                        }

                        @Override
                        public ResponseHolder getResponse() {
                            return handler();
                        }

                        @Override
                        public void onResponse(ResponseHolder response) {
                            onResponse((CancelInvoiceResponse)response);
                        }

                    };
            serviceInterface.submit(request, gmCallback);
        }else {
            throw new ServiceException("01046",
                    "You are attempting to use a method with no authentication method specified.", null,
                    ErrorCodeMapper.ErrorType.NoTokenError);
        }
    }

    /**
     * Searching is not supported with any authentication method; always throws.
     */
    @Override
    public void searchInvoices(String searchTerm, String status, int pageOffset, int pageSize,
                                final ResultCallback<List<InvoiceImpl>> callback) {
        // Credentials are still read so that the error code differs by case. OAUTH and GMADAPTER
        // both get 01045 (UnSupportedOperationError), any other method gets 01046 (NoTokenError).
        // The search term, status, paging values and callback are never used.
        final Credentials cred = SDKCore.getCredentials();
        if(cred.getAuthMethod() == Credentials.AuthMethod.OAUTH){
            throw new ServiceException("01045",
                    "SearchInvoice is not supported with the authentication method you are using.",
                    null, ErrorCodeMapper.ErrorType.UnSupportedOperationError);
        }else if(cred.getAuthMethod() == Credentials.AuthMethod.GMADAPTER){
            throw new ServiceException("01045",
                    "SearchInvoice is not supported with the authentication method you are using.",
                    null, ErrorCodeMapper.ErrorType.UnSupportedOperationError);
        } else {
            throw new ServiceException("01046",
                    "You are attempting to use a method with no authentication method specified.", null,
                    ErrorCodeMapper.ErrorType.NoTokenError);
        }
    }

    /**
     * Static helpers that turn an InvoiceImpl into the JSON body; no instance state is kept.
     */
    public static class InvoiceJson {

        /**
         * The pattern has a literal T and no zone field; formatDate adds the zone marker itself.
         */
        private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

        /**
         * Builds the body in a fixed order: header fields, merchantInfo, billingInfo, items with
         * an optional tip line, discount, shipping, then flags and memo. A JSONException is caught
         * and the object is returned as filled so far, so the caller cannot tell a complete body
         * from a partial one. Only JSONException is caught; a null invoice, merchant or payment
         * terms throws out of this method.
         */
        public static JSONObject toInvoiceJson(InvoiceImpl invoice) {
            JSONObject result = new JSONObject();
            try {

                // The terms are only used below to decide whether dueDate is added; getTerms is
                // called on them unguarded.
                PaymentTerms paymentTerms = invoice.getPaymentTerms();
                // The merchant must be set. Its email, logo, address and business name are all
                // read without a null check.
                result.put("merchantEmail", invoice.getMerchant().getEmail());

                // The currency comes from the SDK-wide merchant setting, not from the invoice.
                result.put("currencyCode", SDKCore.getMerchantCurrency());

                // Sent as DueOnReceipt for every invoice. The invoice's own terms only control
                // whether dueDate is added further down.
                result.put("paymentTerms", "DueOnReceipt");

                // TextUtils.isEmpty treats null and "" alike, so referrerCode is left out in both
                // cases.
                if(!TextUtils.isEmpty(invoice.getReferrer())) {
                    result.put("referrerCode", invoice.getReferrer());
                }

                if(invoice.getInvoiceDate() != null) {
                    // The date goes through formatDate, so a GMT time of 14:05:09 ends up as
                    // …T14:05:09Z in the string.
                    result.put("invoiceDate", formatDate(invoice.getInvoiceDate()));
                }

                String logoUrl = invoice.getMerchant().getLogoUrl();
                if(logoUrl != null && logoUrl.contains("https://")) {
                    result.put("logoUrl", logoUrl);
                }

                // dueDate is written only for DUE_ON_DATE_SPECIFIED terms, and getDueDate is then
                // expected to be set.
                if(paymentTerms.getTerms().equals(PaymentTerms.DUE_ON_DATE_SPECIFIED.getTerms())) {
                    result.put("dueDate", formatDate(invoice.getDueDate()));
                }

                // note is written for any non-null memo, including "". The same memo only becomes
                // merchantMemo below when non-empty: "" produces note "" and no merchantMemo.
                if(invoice.getMemoText() != null) {
                    String memo = invoice.getMemoText();
                    result.put("note", memo);
                }

                // merchantInfo is always present, even when it ends up with no address and no
                // name.
                JSONObject merchantInfo = new JSONObject();
                Address merchantAddress = invoice.getMerchant().getAddress();
                if(merchantAddress != null) {
                    merchantInfo.put("address", addressToJson(merchantAddress));
                }

                String busName = invoice.getMerchant().getBusinessName();
                // With org.json, putting a null value removes the key, so a null business name
                // leaves merchantInfo without businessName.
                merchantInfo.put("businessName", busName);

                result.put("merchantInfo", merchantInfo);

                // billingInfo and payerEmail are added only when a buyer exists. A buyer without
                // an email still gets a fixed fallback payerEmail.
                if(invoice.getBuyerInfo() != null) {
                    BuyerInfo buyer = invoice.getBuyerInfo();
                    result.put("billingInfo", buyerToJson(invoice));
                    if(null != buyer && null !=buyer.getEmail()) {
                        result.put("payerEmail", buyer.getEmail());
                    }else {
                        result.put("payerEmail", "noreply@merchant.example");
                    }
                }

                // Items are collected first and wrapped once at the end, after any tip line is
                // appended.
                JSONArray itemList = new JSONArray();
                if(invoice != null) {
                    boolean taxEnabled = invoice.getTaxEnabled();

                    // For each item: name, a quantity held by the invoice rather than the item, a
                    // unit price rounded for the default currency, optional tax and description.
                    // Tax fields appear only when tax is enabled on the invoice and the item's
                    // rate passes isValid.
                    for(InvoiceItem item : invoice.getItems()) {

                        JSONObject items = new JSONObject();
                        items.put("name", item.getName());
                        // Quantity is looked up per item on the invoice, so the same InvoiceItem
                        // has one quantity per invoice.
                        items.put("quantity", invoice.getQuantityForItem(item));
                        BigDecimal price = item.getPrice();
                        items.put("unitPrice", CurrencyAmounts.roundForDefaultCurrency(price));

                        TaxRate itemTax = item.getTaxRate();

                        if(taxEnabled && SimpleTaxRate.TaxRateChecks.isValid(itemTax)) {
                            items.put("taxName", itemTax.getName());
                            // The rate is sent as a percent value formatted to two decimals,
                            // alongside its name.
                            items.put("taxRate", CurrencyAmounts.formatTwoDecimals(itemTax.getRateAsPercent()));
                        }

                        String desc = item.getDescription();

                        if(desc != null) {
                            items.put("description", desc);
                        }
                        itemList.put(items);
                    }
                }

                // The tip goes in as an extra item named Gratuity with quantity 1. Its unitPrice
                // is the raw BigDecimal, not rounded like item prices.
                if(invoice != null && invoice.getTipAmount() != null) {
                    // add tip if tip is set and not 0
                    // jam tips into the items
                    BigDecimal tip = invoice.getTipAmount();

                    // compareTo ignores scale, so a tip of 0.00 counts as zero and is skipped,
                    // where equals(BigDecimal.ZERO) would have been false.
                    if (tip != null && tip.compareTo(BigDecimal.ZERO) != 0) {

                        JSONObject items = new JSONObject();
                        items.put("name", "Gratuity");
                        items.put("quantity", 1);
                        items.put("unitPrice", tip);
                        itemList.put(items);
                    }
                }

                // Produces the nested shape {"itemList":{"item":[...]}} rather than a bare array.
                JSONObject outerItem = new JSONObject();
                outerItem.put("item", itemList);
                result.put("itemList", outerItem);


                // don't send a discount json object.
                // need to send a discount value
                Discount discount = invoice.getDiscount();
                // Only an applied discount is sent. TotalOff sends the value as discountAmount and
                // any other type as discountPercent: a value of 5 becomes discountAmount 5 or
                // discountPercent 5.
                if(discount != null && SimpleDiscount.DiscountChecks.isApplied(discount)) {
                    if(discount.getType().equals(Discount.Type.TotalOff)) {
                        result.put("discountAmount", discount.getValue());
                    }else {
                        result.put("discountPercent", discount.getValue());
                    }
                }

                Shipping shipping = invoice.getShipping();
                // shippingAmount is sent when shipping isSet. Tax details add a fixed tax name
                // ShipTax and the rate formatted by formatRate.
                if(shipping != null && SimpleShipping.ShippingChecks.isSet(shipping)) {
                    result.put("shippingAmount", shipping.getCost());
                    if(SimpleShipping.ShippingChecks.hasTaxDetails(shipping)) {
                        shipping.getTaxRate().getName();
                        result.put("shippingTaxName", "ShipTax");
                        result.put("shippingTaxRate", SimpleTaxRate.TaxRateFormatter.formatRate(shipping.getTaxRate()));
                    }
                }

                // Always true, so the server applies tax to amounts after the discount.
                result.put("taxCalculatedAfterDiscount", true);

                String memo = invoice.getMemoText();
                if(!TextUtils.isEmpty(memo)) {
                    result.put("merchantMemo", memo);
                }


            } catch (JSONException badJSONException) {
                // The partially filled object is returned here as well, so everything put before
                // the failing put is kept.
                badJSONException.printStackTrace();
                return result;
            }
            return result;
        }

        /**
         * Both country and countryCode carry getCountryCode. Null fields such as a missing line2
         * drop out, since org.json removes keys put with null.
         */
        private static JSONObject addressToJson(Address addressToConvert) throws JSONException {
            JSONObject jo = new JSONObject();
            String city = addressToConvert.getCity();
            city = (TextUtils.isEmpty(city))?"-":city;

            // an empty city is sent as "-"
            jo.put("postalCode", addressToConvert.getPostalCode());
            jo.put("id", addressToConvert.getId());
            jo.put("city", city);
            jo.put("state", addressToConvert.getState());
            jo.put("country", addressToConvert.getCountryCode());
            jo.put("countryCode", addressToConvert.getCountryCode());
            jo.put("line1", addressToConvert.getLine1());
            jo.put("line2", addressToConvert.getLine2());
            return jo;
        }

        /**
         * A buyer with shipping info is sent with the shipping address and their names, and an
         * empty business name becomes Register Customer. With no buyer, or a buyer without
         * shipping, fixed anonymous placeholders and an empty address are sent, even if the buyer
         * has names set.
         */
        private static JSONObject buyerToJson(InvoiceImpl invoice) throws JSONException {
            JSONObject jo = new JSONObject();
            BuyerInfo buyer = invoice.getBuyerInfo();
            if(null != buyer && null != buyer.getShipping()) {
                Address addressToConvert = buyer.getShipping().getAddress();
                if(addressToConvert != null) {
                    jo.put("address", addressToJson(addressToConvert));
                }

                String bName = buyer.getBusinessName();
                if(TextUtils.isEmpty(bName)) {
                    bName = "Register Customer";
                }

                jo.put("firstName", buyer.getFirstName());
                jo.put("lastName", buyer.getLastName());
                jo.put("businessName", bName);
                jo.put("phone", buyer.getPhone());
            }else {
                // The empty address is null-checked before conversion; if it is null, billingInfo
                // has no address key.
                Address dummy = BuyerInfoImpl.createEmptyAddress();
                if(dummy != null) {
                    jo.put("address", addressToJson(dummy));

                }
                String bName = "anonymous buyer";
                jo.put("firstName", bName);
                jo.put("lastName", bName);
                jo.put("businessName", "anonymous business");
                jo.put("phone", "0000000000");
            }
            return jo;
        }

        /**
         * A new SimpleDateFormat is made per call because SimpleDateFormat is not thread-safe, so
         * sharing one instance would be unsafe under concurrent calls. The device's local zone has
         * no effect: 14:05:09 GMT is written as …T14:05:09Z however the phone is set.
         */
        public static String formatDate(Date dateToFormat) {
            // formatted in GMT with a trailing "Z"
            SimpleDateFormat s = new SimpleDateFormat(DATE_FORMAT);
            s.setTimeZone(TimeZone.getTimeZone("GMT"));
            StringBuilder result = new StringBuilder(s.format(dateToFormat));
            result.append("Z");

            return result.toString();
        }
    }

}
