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

    void getMerchantDetails(InvoiceImpl invoice, ResponseCallback2<InvoiceSaveResult> callback);

    void updateMerchantDetails(InvoiceImpl invoice, ResponseCallback2<InvoiceSaveResult> callback);

    void deleteMerchant(InvoiceImpl invoice, ResponseCallback2<Boolean> callback);

    void findMerchant(String invoiceID, ResponseCallback2<InvoiceImpl> callback);

    void fetchMerchantById(String invoiceID, ResponseCallback2<InvoiceSaveResult> callback);

    void fetchMerchantStatus(String invoiceID, ResponseCallback2<InvoiceSaveResult> callback);

    void searchMerchants(String searchTerm, String status, int pageOffset, int pageSize,
                         ResponseCallback2<List<InvoiceImpl>> callback);
}
