/*
 * Defines the success flag and the list of ServiceException errors that a service response
 * carries.
 */
package com.paypal.merchant.sdk.service;

import com.paypal.merchant.sdk.exception.ServiceException;

import java.util.List;

public interface ResponseState {

    boolean isSuccess();
    void addError(ServiceException error);
    List<ServiceException> getErrors();
    boolean hasErrors();
}
