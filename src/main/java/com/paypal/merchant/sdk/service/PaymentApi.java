/*
 * Every payment call reports its TransactionRecord or Boolean through a ResultCallback, except
 * createRiskToken, which returns its String directly and takes no callback. Sales take the
 * InvoiceImpl being paid plus a signature, while refunds and the eligibility check work from a
 * sale id or an invoice id instead.
 */
package com.paypal.merchant.sdk.service;

import com.paypal.merchant.sdk.domain.SecureCreditCard;
import com.paypal.merchant.sdk.domain.TransactionRecord;
import com.paypal.merchant.sdk.impl.data.InvoiceImpl;

import java.math.BigDecimal;

/**
 * Payments on the server (TransactionServiceImpl): card, tab, cash and cheque payments, refunds,
 * refund eligibility, capture and finalize, and the risk token.
 */
public interface PaymentApi {

    void chargeCard(InvoiceImpl invoice, SecureCreditCard creditCard, String signature, ResultCallback<TransactionRecord> callback);

    void payWithToken(InvoiceImpl invoice, String token, String signature, ResultCallback<TransactionRecord> callback);

    void payWithCash(InvoiceImpl invoice, String signature, ResultCallback<TransactionRecord> callback);

    void payWithCheck(InvoiceImpl invoice, String signature, ResultCallback<TransactionRecord> callback);

    void checkRefundEligibility(SecureCreditCard creditCard, String invoiceId, ResultCallback<Boolean> callback);

    void refundTransaction(String saleId, BigDecimal total, ResultCallback<TransactionRecord> callback);

    void capturePayment(TransactionRecord purchaseRecord, String signature, ResultCallback<TransactionRecord> callback);

    /**
     * Like capturePayment it works on an earlier purchase record, adding the card's emv data and
     * an action string.
     */
    void finalizeEmvPayment(TransactionRecord purchaseRecord, String emv, String signature, String action, ResultCallback<TransactionRecord> callback);

    String createRiskToken(InvoiceImpl invoice, SecureCreditCard creditCard, String signature);
}
