/*
 * Stand-in for the merchant server's invoices and its cash and cheque payments (part of
 * MerchantServer). It keeps each merchant's invoices as they are sent, numbers them, and computes
 * their totals from the items, quantities, unit prices, tax rates (in percent), discount, shipping
 * and its tax; a cash or cheque payment is taken only against a saved invoice whose total it
 * matches. REST: POST /invoices (and /invoices/), PUT, GET and DELETE /invoices/{id}. Envelope:
 * CreateInvoice, UpdateInvoice, GetInvoiceDetails, DeleteInvoice, SendInvoice, CancelInvoice, and
 * MerchantTakePayment with paymentType cash or check.
 */
package stub.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;

/**
 * Envelope calls go to envelope by the operation name after the adapter prefix, and REST calls go
 * by method and the id in the path. A call this class does not take returns false. find sends the
 * 404 itself, so its callers only return on null. Each merchant's invoices live in that merchant's
 * state. save numbers a new invoice from a per-merchant counter as a four-digit string and builds
 * its id from the merchant id and that number. total rounds each line's tax and the subtotal to
 * cents, half up. For example, 2 × 9.99 at 8.25% gives 19.98 plus 1.65 (1.64835 rounded), which is
 * 21.63 with no discount or shipping. summary reports that total in cents.
 */
final class InvoiceRoutes implements MerchantServer.Routes {

    private static final String REST = "/webapps/hereapi/merchant/v1/invoices";
    private static final String ENVELOPE = "/GMAdapter/";

    /** One merchant's invoices, by id. */
    static final class Invoices {
        final Map<String, Invoice> byId = new HashMap<>();
        int next = 1;
    }

    static final class Invoice {
        String id;
        String number;
        JSONObject body;
        String status = "Draft";
        int payments;
    }

    @Override
    public boolean handle(MerchantServer.Call call) throws Exception {
        if (call.isEnvelope()) {
            return envelope(call, call.path.substring(ENVELOPE.length()));
        }
        if (call.is("POST", REST) || call.is("POST", REST + "/")) {
            Invoice invoice = save(call, null, call.json());
            call.reply(200, new JSONObject().put("invoiceID", invoice.id).put("number", invoice.number)
                    .put("total", total(invoice.body)));
            return true;
        }
        Matcher id = call.match(call.method, REST + "/([^/]+)");
        if (id == null) {
            return false;
        }
        Invoice invoice = find(call, id.group(1));
        if (invoice == null) {
            return true;
        }
        if (call.method.equals("PUT")) {
            save(call, invoice, call.json());
            call.reply(200, new JSONObject().put("invoiceID", invoice.id).put("number", invoice.number)
                    .put("total", total(invoice.body)));
        } else if (call.method.equals("GET")) {
            call.reply(200, new JSONObject(invoice.body.toString()).put("invoiceID", invoice.id)
                    .put("number", invoice.number).put("status", invoice.status).put("total", total(invoice.body)));
        } else if (call.method.equals("DELETE")) {
            invoices(call).byId.remove(invoice.id);
            call.reply(200, new JSONObject());
        } else {
            call.error(405, "405", "No route for " + call.method + " " + call.path);
        }
        return true;
    }

    private boolean envelope(MerchantServer.Call call, String operation) throws Exception {
        JSONObject json = call.json();
        if (operation.equals("CreateInvoice")) {
            Invoice invoice = save(call, null, json.getJSONObject("invoice"));
            call.envelope(summary(invoice).put("invoiceURL", url(invoice)));
            return true;
        }
        if (operation.equals("MerchantTakePayment")) {
            String type = json.optString("paymentType");
            if (!type.equals("cash") && !type.equals("check")) {
                return false;
            }
            takePayment(call, json);
            return true;
        }
        if (!operation.matches("UpdateInvoice|GetInvoiceDetails|DeleteInvoice|SendInvoice|CancelInvoice")) {
            return false;
        }
        Invoice invoice = find(call, json.optString("invoiceID"));
        if (invoice == null) {
            return true;
        }
        switch (operation) {
            case "UpdateInvoice":
                save(call, invoice, json.getJSONObject("invoice"));
                call.envelope(summary(invoice));
                break;
            case "GetInvoiceDetails":
                call.envelope(new JSONObject()
                        .put("invoice", new JSONObject(invoice.body.toString()).put("number", invoice.number))
                        .put("invoiceDetails", new JSONObject().put("status", invoice.status)));
                break;
            case "DeleteInvoice":
                invoices(call).byId.remove(invoice.id);
                call.envelope(new JSONObject());
                break;
            case "SendInvoice":
            case "CancelInvoice":
                if (invoice.status.equals("Paid") || invoice.status.equals("Canceled")) {
                    call.error(200, "600018", "The invoice is " + invoice.status);
                    break;
                }
                invoice.status = operation.equals("SendInvoice") ? "Sent" : "Canceled";
                call.envelope(new JSONObject().put("invoiceID", invoice.id).put("invoiceURL", url(invoice))
                        .put("invoiceNumber", invoice.number));
                break;
            default:
                break;
        }
        return true;
    }

    /** A cash or cheque payment of a saved invoice, for exactly its total in its currency. */
    private void takePayment(MerchantServer.Call call, JSONObject json) throws Exception {
        Invoice invoice = find(call, json.optString("invoiceId"));
        if (invoice == null) {
            return;
        }
        BigDecimal total = total(invoice.body);
        BigDecimal paid = new BigDecimal(json.get("total").toString()).setScale(2, RoundingMode.HALF_UP);
        if (invoice.status.equals("Paid")) {
            call.error(200, "600037", "The invoice is already paid");
        } else if (invoice.status.equals("Canceled")) {
            call.error(200, "600018", "The invoice is canceled");
        } else if (paid.compareTo(total) != 0 || !json.optString("currency").equals(invoice.body.optString("currencyCode"))) {
            call.error(200, "600018", "Payment of " + paid + " " + json.optString("currency")
                    + " does not match the invoice total " + total + " " + invoice.body.optString("currencyCode"));
        } else {
            invoice.status = "Paid";
            invoice.payments++;
            call.envelope(new JSONObject().put("responseCode", "0000").put("txnHandle", invoice.id + "-H" + invoice.payments)
                    .put("txn_num", invoice.number + "-" + invoice.payments));
        }
    }

    private static Invoices invoices(MerchantServer.Call call) {
        return call.merchant().state(Invoices.class, Invoices::new);
    }

    /** Stores a new invoice (invoice null) or replaces what one holds; a body it cannot total throws. */
    private static Invoice save(MerchantServer.Call call, Invoice invoice, JSONObject body) throws Exception {
        Invoices invoices = invoices(call);
        synchronized (invoices) {
            if (invoice == null) {
                invoice = new Invoice();
                invoice.number = String.format("%04d", invoices.next++);
                invoice.id = "INV-" + call.merchant().id + "-" + invoice.number;
                invoices.byId.put(invoice.id, invoice);
            }
            total(body);
            invoice.body = body;
            return invoice;
        }
    }

    /** The invoice of that id, or null after refusing the call. */
    private static Invoice find(MerchantServer.Call call, String id) throws Exception {
        Invoice invoice = invoices(call).byId.get(id);
        if (invoice == null) {
            call.error(404, "600036", "Unknown invoice " + id);
        }
        return invoice;
    }

    private static JSONObject summary(Invoice invoice) throws Exception {
        return new JSONObject().put("invoiceID", invoice.id).put("invoiceNumber", invoice.number)
                .put("totalAmount", total(invoice.body).movePointRight(2).toBigInteger().toString());
    }

    private static String url(Invoice invoice) {
        return REST + "/" + invoice.id;
    }

    /**
     * Items (REST "items", envelope "itemList.item") at quantity times unit price, each line's tax
     * at its rate in percent, less the discount (an amount, or a percentage of the items before
     * the Gratuity line that carries the tip), plus shipping and the shipping tax.
     */
    static BigDecimal total(JSONObject invoice) throws Exception {
        JSONArray items = invoice.has("items") ? invoice.getJSONArray("items")
                : invoice.getJSONObject("itemList").getJSONArray("item");
        BigDecimal subtotal = BigDecimal.ZERO;
        BigDecimal goods = BigDecimal.ZERO;
        BigDecimal tax = BigDecimal.ZERO;
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            BigDecimal line = money(item, "unitPrice").multiply(money(item, "quantity"));
            subtotal = subtotal.add(line);
            if (!item.getString("name").equals("Gratuity")) {
                goods = goods.add(line);
            }
            tax = tax.add(percentOf(round(line), money(item, "taxRate")));
        }
        BigDecimal discount = invoice.has("discountAmount") ? money(invoice, "discountAmount")
                : percentOf(goods, money(invoice, "discountPercent"));
        BigDecimal shipping = money(invoice, "shippingAmount");
        return round(subtotal).add(tax).subtract(discount).add(shipping)
                .add(percentOf(shipping, money(invoice, "shippingTaxRate")));
    }

    private static BigDecimal money(JSONObject json, String key) {
        return json.has(key) ? new BigDecimal(json.opt(key).toString()) : BigDecimal.ZERO;
    }

    private static BigDecimal percentOf(BigDecimal amount, BigDecimal percent) {
        return round(amount.multiply(percent).movePointLeft(2));
    }

    private static BigDecimal round(BigDecimal amount) {
        return amount.setScale(2, RoundingMode.HALF_UP);
    }
}
