/*
 * Base for every result handler: the request code adds errors and sets success, then calls
 * onResult, as InitReaderApi does in that order.
 */
package com.paypal.merchant.sdk.service;

import com.paypal.merchant.sdk.exception.ServiceException;

import java.util.ArrayList;
import java.util.List;

/** Abstract callback that collects errors and receives the result of a request. **/

public abstract class ResultCallback<T> implements ResponseState {
    /**
     * Errors accumulate across calls and are never cleared, so a reused callback still carries
     * earlier errors.
     */
    private List<ServiceException> errors = new ArrayList<ServiceException>();
    /**
     * Starts as true. Only setSuccess(false) marks a failure.
     */
    protected boolean success = true;

    /**
     * Each call overwrites the flag, so setSuccess(true) after setSuccess(false) clears the
     * failure.
     */
    public void setSuccess(boolean success){
        this.success = success;
    }

    public abstract void onResult(T object);

    @Override
    public boolean isSuccess() {
        return success;
    }

    @Override
    public void addError(ServiceException exception) {
        errors.add(exception);
    }

    @Override
    public List<ServiceException> getErrors() {
        return errors;
    }

    @Override
    public boolean hasErrors() {
        // A result handler should check this, not just isSuccess, because failure paths may carry
        // no errors.
        return errors != null && !errors.isEmpty();
    }
}
