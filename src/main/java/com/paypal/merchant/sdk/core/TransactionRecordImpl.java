/*
 * Holds the fields of one completed transaction as a mutable bean behind the TransactionRecord
 * interface. The two constructors fill the identifiers, date and invoice the caller gives. Every
 * other field, such as seller, buyer, currency, card and response codes, starts null
 * (paidWithPayPal starts false) and is filled through setters afterwards. The constructors and
 * setters assign the references they receive directly, without validation.
 */
package com.paypal.merchant.sdk.core;

import com.paypal.merchant.sdk.impl.data.InvoiceImpl;
import com.paypal.merchant.sdk.domain.BuyerInfo;
import com.paypal.merchant.sdk.domain.Invoice;
import com.paypal.merchant.sdk.domain.Merchant;
import com.paypal.merchant.sdk.domain.SecureCreditCard;
import com.paypal.merchant.sdk.domain.TransactionRecord;

import java.util.Currency;
import java.util.Date;

public class TransactionRecordImpl
        implements TransactionRecord
{
    private Merchant seller = null;
    private BuyerInfo buyerInfo;
    /**
     * Not set by either constructor, so it stays null until setCurrency runs; no fallback such as
     * SDKCore.getMerchantCurrency applies here.
     */
    private Currency currency = null;
    private String transactionId = null;
    private String payPalInvoiceId = null;
    private boolean paidWithPayPal = false;
    private Date transactionDate = null;
    private String authCode = null;
    private String transactionHandle = null;
    /**
     * Not set by any constructor; setSecureCreditCard is the only way to attach the card.
     */
    private SecureCreditCard secureCreditCard = null;
    /**
     * Has no setter, so the invoice given to the constructor stays for the record's life, and it
     * stays null when the no-argument constructor was used.
     */
    private InvoiceImpl invoice;
    private String responseCode = null;
    private String correlationId = null;

    /**
     * Leaves transactionHandle and authCode null; use the six-argument form or the setters when
     * those values are known.
     */
    public TransactionRecordImpl(String transactionId, String payPalInvoiceId, Date transactionDate, InvoiceImpl invoice)
    {
        this.transactionId = transactionId;
        this.transactionDate = transactionDate;
        this.payPalInvoiceId = payPalInvoiceId;
        this.invoice = invoice;
    }

    /**
     * The String parameters are positional: transaction id, handle, auth code, then PayPal invoice
     * id. Swapping two of them still compiles, since all are Strings.
     */
    public TransactionRecordImpl(String transactionId, String transactionHandle, String authCode, String payPalInvoiceId, Date transactionDate,
            InvoiceImpl invoice)
    {
        this.transactionId = transactionId;
        this.transactionHandle = transactionHandle;
        this.transactionDate = transactionDate;
        this.payPalInvoiceId = payPalInvoiceId;
        this.invoice = invoice;
        this.authCode = authCode;
    }

    /**
     * Every field keeps its default, null or false, until a setter runs.
     */
    public TransactionRecordImpl()
    {
    }

    public Invoice getInvoice()
    {
        return invoice;
    }

    public BuyerInfo getBuyerInfo()
    {
        return buyerInfo;
    }

    public void setBuyerInfo(BuyerInfo buyerInfo)
    {
        this.buyerInfo = buyerInfo;
    }

    public Merchant getSeller()
    {
        return seller;
    }

    public void setSeller(Merchant seller)
    {
        this.seller = seller;
    }

    public Currency getCurrency()
    {
        return currency;
    }

    public void setCurrency(Currency currency)
    {
        this.currency = currency;
    }

    public String getTransactionId()
    {
        return transactionId;
    }

    public void setTransactionId(String transactionId)
    {
        this.transactionId = transactionId;
    }

    public String getPayPalInvoiceId()
    {
        return payPalInvoiceId;
    }

    public void setPayPalInvoiceId(String payPalInvoiceId)
    {
        this.payPalInvoiceId = payPalInvoiceId;
    }

    public Date getTransactionDate()
    {
        return transactionDate;
    }

    public void setTransactionDate(Date transactionDate)
    {
        this.transactionDate = transactionDate;
    }

    /**
     * False unless setPaidWithPayPal(true) has been called, since neither constructor sets it.
     */
    public boolean getPaidWithPayPal()
    {
        return paidWithPayPal;
    }

    public void setPaidWithPayPal(boolean paidWithPayPal)
    {
        this.paidWithPayPal = paidWithPayPal;
    }

    public String getCorrelationId()
    {
        return correlationId;
    }

    public void setCorrelationId(String correlationId)
    {
        this.correlationId = correlationId;
    }

    public String getAuthCode()
    {
        return authCode;
    }

    public void setAuthCode(String authCode)
    {
        this.authCode = authCode;
    }

    public String getTransactionHandle()
    {
        return transactionHandle;
    }

    public void setTransactionHandle(String transactionHandle)
    {
        this.transactionHandle = transactionHandle;
    }

    public SecureCreditCard getSecureCreditCard()
    {
        return secureCreditCard;
    }

    public void setSecureCreditCard(SecureCreditCard secureCreditCard)
    {
        this.secureCreditCard = secureCreditCard;
    }

    public String getResponseCode()
    {
        return responseCode;
    }

    public void setResponseCode(String responseCode)
    {
        this.responseCode = responseCode;
    }

}
