package com.paypal.merchant.sdk.service;

import android.content.Context;

/**
 * Interface for executing the service requests
 */
public interface ServiceInterface {
    /**
     * ServiceExecutor creates its thread pool here. Until initialize is called, submit and isBusy on
     * it throw NullPointerException.
     */
    void initialize(Context context);
    void submit(ServiceRequest request, ResponseCallback callback);
    boolean isBusy();
}
