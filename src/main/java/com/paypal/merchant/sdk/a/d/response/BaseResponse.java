/*
 * Holds the outcome shared by response handlers: a success flag, starting false, that subclasses
 * set directly, and a list of ServiceException entries that addError grows. The flag and the list
 * are independent, so success can be true while errors exist.
 */
package com.paypal.merchant.sdk.a.d.response;

import com.paypal.merchant.sdk.exception.ServiceException;
import com.paypal.merchant.sdk.service.ResponseState;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseResponse implements ResponseState {
    protected boolean success = false;
    private List<ServiceException> errors = new ArrayList<>();

    @Override
    public boolean isSuccess() {
        return this.success;
    }

    @Override
    public void addError(ServiceException error) {
        this.errors.add(error);
    }

    @Override
    public boolean hasErrors() {
        return this.errors.size() > 0;
    }

    @Override
    public List<ServiceException> getErrors() {
        // Returns the list itself, so entries a caller adds also change what hasErrors reports.
        return this.errors;
    }
}
