package com.paypal.merchant.sdk.service;

import com.paypal.merchant.sdk.a.d.response.api.CardReaderInfoHandler;
import com.paypal.merchant.sdk.a.d.response.api.CardReaderKeysRequest;
import com.paypal.merchant.sdk.a.d.response.api.GetDeviceUpdateInstructionRequest;
import com.paypal.merchant.sdk.a.d.response.api.ModuleListResponse;
import com.paypal.merchant.sdk.emv.ApiPayload;
import com.paypal.merchant.sdk.emv.ReaderSoftware;
import com.paypal.merchant.sdk.exception.ServiceException;
import com.paypal.merchant.sdk.impl.data.EmvKeysTransport;

import java.util.ArrayList;

/**
 * Singleton for the card reader's server calls: the list of software modules the terminal should
 * load, and the exchange of its key files for the keys to import. Results reach the caller through
 * the ResponseCallback2; a failure passes null with the errors added.
 */
public class TransactionApiImpl {

    private static final TransactionApiImpl INSTANCE = new TransactionApiImpl();
    private final ServiceInterface serviceInterface = VolleyServiceImpl.getInstance();

    private TransactionApiImpl() {
    }

    public static TransactionApiImpl getInstance() {
        return INSTANCE;
    }

    public void loadTransactions(ApiPayload device, final ResponseCallback2<ArrayList<ReaderSoftware>> callback) {
        final ModuleListResponse response = new ModuleListResponse();
        serviceInterface.submit(new GetDeviceUpdateInstructionRequest(device, null), new ResponseCallback<ModuleListResponse>() {
            @Override
            public ModuleListResponse getResponse() {
                return response;
            }

            @Override
            public void onResponse(ModuleListResponse response) {
                deliver(response, response.getModules(), callback);
            }
        });
    }

    public void submitTransaction(EmvKeysTransport keys, final ResponseCallback2<EmvKeysTransport> callback) {
        final CardReaderInfoHandler response = new CardReaderInfoHandler();
        serviceInterface.submit(new CardReaderKeysRequest(keys), new ResponseCallback<CardReaderInfoHandler>() {
            @Override
            public CardReaderInfoHandler getResponse() {
                return response;
            }

            @Override
            public void onResponse(CardReaderInfoHandler response) {
                deliver(response, response.getCardReaderInfo(), callback);
            }
        });
    }

    private static <T> void deliver(ResponseHolder response, T result, ResponseCallback2<T> callback) {
        for (ServiceException error : response.getErrors()) {
            callback.addError(error);
        }
        callback.setSuccess(response.isSuccess());
        callback.onResult(response.isSuccess() ? result : null);
    }
}
