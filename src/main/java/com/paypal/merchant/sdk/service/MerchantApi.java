package com.paypal.merchant.sdk.service;

import com.paypal.merchant.sdk.impl.data.InvoiceImpl;
import com.paypal.merchant.sdk.impl.data.InvoiceSaveResult;

import java.util.List;

/**
 * The merchant's invoices on the server (InvoiceServiceImpl): create (getMerchantDetails), save
 * as create or update (updateMerchantDetails), delete, get (findMerchant), send
 * (fetchMerchantById), cancel (fetchMerchantStatus) and search.
 */
public interface MerchantApi {

    void getMerchantDetails(InvoiceImpl invoice, ResultCallback<InvoiceSaveResult> callback);

    void updateMerchantDetails(InvoiceImpl invoice, ResultCallback<InvoiceSaveResult> callback);

    void deleteMerchant(InvoiceImpl invoice, ResultCallback<Boolean> callback);

    void findMerchant(String invoiceID, ResultCallback<InvoiceImpl> callback);

    void fetchMerchantById(String invoiceID, ResultCallback<InvoiceSaveResult> callback);

    void fetchMerchantStatus(String invoiceID, ResultCallback<InvoiceSaveResult> callback);

    void searchMerchants(String searchTerm, String status, int pageOffset, int pageSize,
                         ResultCallback<List<InvoiceImpl>> callback);
}
