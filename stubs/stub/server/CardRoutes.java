/*
 * Stand-in for the merchant server's card side (part of MerchantServer): card and tab payments of
 * the invoices the server holds (REST /pay, envelope MerchantTakePayment), their capture or void
 * (REST PUT /v1/payments/{handle}, envelope MerchantFinalizeTransaction), refunds of a sale up to
 * what is left of it (REST /v1/payments/sale/{id}/refund) and whether a card may be refunded for
 * an invoice (envelope MerchantCheckRefundEligibility: the invoice was paid with that card and is
 * not wholly refunded). A keyed card number must pass the Luhn check; a chip payment gets an
 * authorisation code for its terminal; a card payment above the merchant's signatureRequiredAbove
 * is captured only with a signature, sent with the payment or with the capture. A test reads the
 * last four digits of each card payment's card back with lastFourDigits(merchant).
 */
package stub.server;

import org.json.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

public final class CardRoutes implements MerchantServer.Routes {

    private static final String PAY = "/webapps/hereapi/merchant/v1/pay";

    /** One card or tab payment of an invoice. */
    static final class Payment {
        String saleId;
        String handle;
        InvoiceRoutes.Invoice invoice;
        /** The invoice's status before it was paid, back again after a void. */
        String invoiceStatus;
        /** "acct:<number>", "emv:<data>" or "track:<track1>"; null for a tab. */
        String card;
        String tabId;
        String signature;
        BigDecimal amount;
        BigDecimal refunded = BigDecimal.ZERO;
        boolean captured;
        boolean voided;
    }

    /** A merchant's payments, kept with the merchant (Merchant.state). */
    static final class Payments {
        final List<Payment> list = new ArrayList<>();
    }

    private int nextId = 1;

    /** The last four digits of the card of each card payment this merchant's server holds, in the order they came; null for chip data. */
    public static List<String> lastFourDigits(MerchantServer.Merchant merchant) {
        List<String> digits = new ArrayList<>();
        for (Payment payment : merchant.state(Payments.class, Payments::new).list) {
            String card = payment.card;
            if (card != null) {
                // a keyed number, or a swipe's account number between "%B" and '^'
                String number = card.startsWith("acct:") ? card.substring(5)
                        : card.startsWith("track:%B") ? card.substring(8, card.indexOf('^')) : null;
                digits.add(number == null ? null : number.substring(number.length() - 4));
            }
        }
        return digits;
    }

    @Override
    public synchronized boolean handle(MerchantServer.Call call) throws Exception {
        Matcher m;
        if (call.is("POST", PAY)) {
            JSONObject body = call.json();
            String type = body.optString("paymentType");
            pay(call, body, "tab".equals(type) ? null : body.optJSONObject("card"), body.optString("tabId", null));
        } else if (call.is("POST", "/GMAdapter/MerchantTakePayment")) {
            JSONObject body = call.json();
            String type = body.optString("paymentType");
            if (!"card".equals(type) && !"tab".equals(type)) {
                return false;
            }
            pay(call, body, "tab".equals(type) ? null : body.optJSONObject("secureData"), body.optString("checkinId", null));
        } else if ((m = call.match("PUT", "/v1/payments/([^/]+)")) != null) {
            finish(call, m.group(1), call.json(), "Sign");
        } else if (call.is("POST", "/GMAdapter/MerchantFinalizeTransaction")) {
            JSONObject body = call.json();
            finish(call, body.optString("txnHandle"), body, body.optString("action"));
        } else if ((m = call.match("POST", "/v1/payments/sale/([^/]+)/refund")) != null) {
            refund(call, m.group(1), new BigDecimal(call.json().getJSONObject("amount").getString("total")));
        } else if (call.is("POST", "/GMAdapter/MerchantCheckRefundEligibility")) {
            JSONObject body = call.json();
            String card = "emv:" + body.getJSONObject("secureData").optString("emv");
            boolean eligible = false;
            for (Payment payment : payments(call).list) {
                eligible |= payment.invoice.id.equals(body.optString("invoiceId")) && !payment.voided
                        && card.equals(payment.card) && payment.refunded.compareTo(payment.amount) < 0;
            }
            call.envelope(new JSONObject().put("status", eligible ? "ELIGIBLE" : "NOT_ELIGIBLE"));
        } else {
            return false;
        }
        return true;
    }

    private static Payments payments(MerchantServer.Call call) {
        return call.merchant().state(Payments.class, Payments::new);
    }

    /** A card (card != null) or tab payment of the invoice the body names, for the invoice's total. */
    private void pay(MerchantServer.Call call, JSONObject body, JSONObject card, String tabId) throws Exception {
        String invoiceId = body.optString("invoiceId");
        InvoiceRoutes.Invoice invoice = call.merchant().state(InvoiceRoutes.Invoices.class, InvoiceRoutes.Invoices::new)
                .byId.get(invoiceId);
        if (invoice == null) {
            call.error(404, "600036", "No invoice " + invoiceId);
            return;
        }
        if (invoice.status.equals("Paid") || invoice.status.equals("Canceled")) {
            call.error(400, invoice.status.equals("Paid") ? "600037" : "600018", "Invoice " + invoiceId + " is " + invoice.status);
            return;
        }
        Payment payment = new Payment();
        if (card != null) {
            payment.card = cardOf(card);
            if (payment.card == null) {
                call.error(400, "580031", "The card was declined");
                return;
            }
        } else if (tabId == null || tabId.isEmpty()) {
            call.error(400, "600010", "No tab given");
            return;
        }
        payment.tabId = tabId;
        payment.invoice = invoice;
        payment.invoiceStatus = invoice.status;
        payment.amount = InvoiceRoutes.total(invoice.body);
        invoice.status = "Paid";
        invoice.payments++;
        payment.signature = body.optString("signature", null);
        payment.saleId = "S" + nextId;
        payment.handle = "H" + nextId++;
        payments(call).list.add(payment);
        String authCode = payment.card != null && payment.card.startsWith("emv:") ? "A" + payment.saleId : "";
        if (call.isEnvelope()) {
            call.envelope(new JSONObject().put("txn_num", payment.saleId).put("txnHandle", payment.handle)
                    .put("responseCode", "00").put("authCode", authCode));
        } else {
            call.reply(200, new JSONObject().put("transactionNumber", payment.saleId)
                    .put("transactionHandle", payment.handle).put("responseCode", "00").put("authCode", authCode));
        }
    }

    /** Captures ("Sign", "Proceed") or voids ("Void") the payment of that handle. */
    private void finish(MerchantServer.Call call, String handle, JSONObject body, String action) throws Exception {
        Payment payment = null;
        for (Payment p : payments(call).list) {
            if (p.handle.equals(handle) && p.invoice.id.equals(body.optString("invoiceId"))) {
                payment = p;
            }
        }
        if (payment == null || payment.voided || payment.captured) {
            call.error(400, "600002", "No payment to finalize for " + handle);
            return;
        }
        String signature = body.optString("signature", payment.signature);
        if ("Void".equals(action)) {
            payment.voided = true;
            payment.invoice.status = payment.invoiceStatus;
        } else if (signature == null && payment.card != null
                && payment.amount.compareTo(new BigDecimal(call.merchant().signatureRequiredAbove)) > 0) {
            call.error(400, "600019", "A signature is required above " + call.merchant().signatureRequiredAbove);
            return;
        } else {
            payment.captured = true;
            payment.signature = signature;
        }
        JSONObject reply = new JSONObject().put("txn_num", payment.saleId);
        if (call.isEnvelope()) {
            call.envelope(reply);
        } else {
            call.reply(200, reply);
        }
    }

    /** Refunds that much of the sale, no more than is left of it. */
    private void refund(MerchantServer.Call call, String saleId, BigDecimal amount) throws Exception {
        for (Payment payment : payments(call).list) {
            if (payment.saleId.equals(saleId) && !payment.voided) {
                BigDecimal left = payment.amount.subtract(payment.refunded);
                if (amount.signum() <= 0 || amount.compareTo(left) > 0) {
                    call.restError(400, "600050", "REFUND_EXCEEDS_SALE", "Only " + left + " of " + saleId + " can be refunded");
                    return;
                }
                payment.refunded = payment.refunded.add(amount);
                call.reply(200, new JSONObject().put("id", "R" + nextId++).put("state", "completed"));
                return;
            }
        }
        call.restError(404, "600051", "SALE_NOT_FOUND", "No sale " + saleId);
    }

    /** Who the card is: a keyed number (which must pass the Luhn check), chip data or a swipe; null if declined. */
    private static String cardOf(JSONObject card) {
        String number = card.has("accountNumber") ? card.optString("accountNumber") : card.optString("acct", null);
        if (number != null) {
            int sum = 0;
            for (int i = 0; i < number.length(); i++) {
                int digit = number.charAt(number.length() - 1 - i) - '0';
                if (digit < 0 || digit > 9) {
                    return null;
                }
                sum += i % 2 == 0 ? digit : digit * 2 % 10 + digit * 2 / 10;
            }
            return number.length() >= 12 && sum % 10 == 0 ? "acct:" + number : null;
        }
        String emv = card.has("emvData") ? card.optString("emvData") : card.optString("emv");
        if (!emv.isEmpty()) {
            return "emv:" + emv;
        }
        return card.has("track1") ? "track:" + card.optString("track1") : null;
    }
}
