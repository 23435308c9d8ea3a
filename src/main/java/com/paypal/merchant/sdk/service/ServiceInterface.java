package com.paypal.merchant.sdk.service;

import android.content.Context;

/**
 * Interface for executing the service requests
 */
public interface ServiceInterface {
    /**
     * ServiceExecutor creates its thread pool here. Until start is called, execute and isBusy on
     * it throw NullPointerException.
     */
    void start(Context context);
    void execute(ServiceRequest request, ResponseCallback callback);
    boolean isBusy();
}
