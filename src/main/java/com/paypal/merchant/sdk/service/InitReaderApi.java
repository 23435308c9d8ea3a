/*
 * Sends one InitReaderRequest built from the caller's keys through the shared Volley service and
 * copies the parsed InitReaderResponse into the caller's ResultCallback. The holder is made per
 * call and handed over by getResponse, so it is filled before onResponse reads it.
 */
package com.paypal.merchant.sdk.service;

import com.paypal.merchant.sdk.exception.ServiceException;
import com.paypal.merchant.sdk.impl.data.EmvKeysTransport;
import com.paypal.merchant.sdk.invoice.api.InitReaderRequest;
import com.paypal.merchant.sdk.invoice.api.InitReaderResponse;

/**
 * Singleton for the card reader's server call: the exchange of the terminal's key files for the
 * keys it imports. The result reaches the caller through the ResultCallback; a failure passes
 * null with the errors added.
 */
public class InitReaderApi {

    private static final InitReaderApi INSTANCE = new InitReaderApi();
    private final ServiceInterface serviceInterface = VolleyServiceImpl.getInstance();

    private InitReaderApi() {
    }

    public static InitReaderApi getInstance() {
        return INSTANCE;
    }

    public void initReader(EmvKeysTransport keys, final ResultCallback<EmvKeysTransport> callback) {
        // A new holder per call keeps two initReader calls in flight from sharing one reply.
        final InitReaderResponse response = new InitReaderResponse();
        serviceInterface.submit(new InitReaderRequest(keys), new ResponseCallback<InitReaderResponse>() {
            @Override
            public InitReaderResponse getResponse() {
                return response;
            }

            @Override
            public void onResponse(InitReaderResponse response) {
                // Errors are copied before setSuccess and onResult run, so the result handler
                // already sees them; they add to any errors the callback held from earlier calls.
                for (ServiceException error : response.getErrors()) {
                    callback.addError(error);
                }
                callback.setSuccess(response.isSuccess());
                callback.onResult(response.isSuccess() ? response.getReaderConfig() : null);
            }
        });
    }
}
