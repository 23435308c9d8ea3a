package com.paypal.merchant.sdk.impl.data;

/**
 * Values returned by the invoice service after a save. InvoiceImpl.save copies the id, number and
 * URL onto the invoice and does not read amount.
 */
public class InvoiceSaveResult {

    private String invoiceId;
    private String invoiceNumber;
    private String invoiceUrl;
    private double amount;

    public String getInvoiceId() {
        return invoiceId;
    }

    public void setInvoiceId(String invoiceId) {
        this.invoiceId = invoiceId;
    }

    public void setInvoiceNumber(String invoiceNumber) {
        this.invoiceNumber = invoiceNumber;
    }

    public String getInvoiceNumber() {
        return invoiceNumber;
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
