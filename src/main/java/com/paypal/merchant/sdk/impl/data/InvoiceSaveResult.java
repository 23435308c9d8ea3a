package com.paypal.merchant.sdk.impl.data;

/**
 * Values returned by the invoice service after a save. InvoiceImpl.save copies the id, token and
 * URL onto the invoice and does not read amount.
 */
public class InvoiceSaveResult {

    private String invoiceId;
    private String invoiceToken;
    private String invoiceUrl;
    private double amount;

    public String getInvoiceId() {
        return invoiceId;
    }

    public void setInvoiceId(String invoiceId) {
        this.invoiceId = invoiceId;
    }

    public void setInvoiceToken(String invoiceToken) {
        this.invoiceToken = invoiceToken;
    }

    public String getInvoiceToken() {
        return invoiceToken;
    }

    public String getInvoiceUrl() {
        return invoiceUrl;
    }

    public void setInvoiceUrl(String invoiceUrl) {
        this.invoiceUrl = invoiceUrl;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public double getAmount() {
        return amount;
    }
}
