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

    void chargeCard(InvoiceImpl invoice, SecureCreditCard creditCard, String signature, ResponseCallback2<TransactionRecord> callback);

    void payWithToken(InvoiceImpl invoice, String token, String signature, ResponseCallback2<TransactionRecord> callback);

    void payWithCash(InvoiceImpl invoice, String signature, ResponseCallback2<TransactionRecord> callback);

    void payWithCheck(InvoiceImpl invoice, String signature, ResponseCallback2<TransactionRecord> callback);

    void checkRefundEligibility(SecureCreditCard creditCard, String invoiceId, ResponseCallback2<Boolean> callback);

    void refundTransaction(String saleId, BigDecimal total, ResponseCallback2<TransactionRecord> callback);

    void capturePayment(TransactionRecord purchaseRecord, String signature, ResponseCallback2<TransactionRecord> callback);

    void finalizeEmvPayment(TransactionRecord purchaseRecord, String emv, String signature, String action, ResponseCallback2<TransactionRecord> callback);

    String createRiskToken(InvoiceImpl invoice, SecureCreditCard creditCard, String signature);
}
