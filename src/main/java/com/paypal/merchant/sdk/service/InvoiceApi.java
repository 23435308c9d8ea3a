/*
 * Every invoice operation returns nothing and reports through the ResultCallback it is given, so
 * callers read results and errors there. Create, save, send and cancel all yield an
 * InvoiceSaveResult summary, delete a Boolean, find the whole invoice and search a list.
 */
package com.paypal.merchant.sdk.service;

import com.paypal.merchant.sdk.impl.data.InvoiceImpl;
import com.paypal.merchant.sdk.impl.data.InvoiceSaveResult;

import java.util.List;

/**
 * The merchant's invoices on the server (InvoiceServiceImpl): create, save (as create or
 * update), delete, find, send, cancel and search.
 */
public interface InvoiceApi {

    void createInvoice(InvoiceImpl invoice, ResultCallback<InvoiceSaveResult> callback);

    void saveInvoice(InvoiceImpl invoice, ResultCallback<InvoiceSaveResult> callback);

    void deleteInvoice(InvoiceImpl invoice, ResultCallback<Boolean> callback);

    void findInvoice(String invoiceID, ResultCallback<InvoiceImpl> callback);

    void sendInvoice(String invoiceID, ResultCallback<InvoiceSaveResult> callback);

    void cancelInvoice(String invoiceID, ResultCallback<InvoiceSaveResult> callback);

    void searchInvoices(String searchTerm, String status, int pageOffset, int pageSize,
                         ResultCallback<List<InvoiceImpl>> callback);
}
