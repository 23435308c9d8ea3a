package com.paypal.merchant.sdk.domain;

import com.paypal.merchant.sdk.domain.shopping.Discount;
import com.paypal.merchant.sdk.domain.shopping.Shipping;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * An invoice holds items mapped to quantities. save, send and cancel report their outcome through
 * the handler rather than by return value.
 */
public interface Invoice {

    BigDecimal getGrandTotal();

    BigDecimal getSubTotal();

    Discount getDiscount();

    /**
     * Set the Discount object
     */
    void setDiscount(Discount discount);

    BigDecimal getDiscountedAmount();

    BigDecimal getTipAmount();

    void setTipAmount(BigDecimal amount);

    boolean getTaxEnabled();

    void setTaxEnabled(boolean taxEnabled);

    BigDecimal getTaxAmount();

    List<InvoiceItem> getItems();

    String getId();

    /**
     * Get the hashmap of items to quantity holder
     */
    HashMap<InvoiceItem, Long> getItemQuantities();

    /**
     * Quantities are keyed by item in a HashMap, so the item's equals and hashCode decide which
     * entries count as the same item.
     */
    long getQuantityForItem(InvoiceItem item);

    void clearAllItems();

    long getTotalOfAllQuantities();

    /**
     * set the quantity of items to the specified amount
     */
    void setQuantityForItem(InvoiceItem item, long quantity);

    void addItem(InvoiceItem item, long defaultQuantity);

    void addItem(InvoiceItem item, long quantity, boolean replace);

    void removeItem(InvoiceItem item);

    void recalculate();

    /**
     * Make a copy of the Invoice instance.
     *
     */
    Invoice getCopy();

    Shipping getShipping();

    /**
     * The shipping outlined on the invoice
     *
     * @param shipping - The Shipping object
     */
    void setShipping(Shipping shipping);

    /**
     * Get the buyer information for the buyer
     *
     */
    BuyerInfo getBuyerInfo();

    void setBuyerInfo(BuyerInfo buyerInfo);

    String getBuyerEmail();

    /**
     * Set the buyers email address.
     */
    void setBuyerEmail(String email);

    /**
     * Get the merchant information for the invoice
     *
     */
    Merchant getSeller();

    /**
     * Set the referrer for the invoice
     */
    void setReferrer(String referrer);

    /**
     * Set a custom amount and memo for the invoice
     *
     * @param customAmount Total invoice amount
     * @param memo         Total invoice description
     */
    void setCustomAmount(BigDecimal customAmount, String memo);

    /**
     * The memo text on an invoice.  This is the 'description' of the invoice and is used to make
     * reference to it.
     *
     */
    String getMemo();

    String getCardLastFour();

    /**
     * The payment method for this invoice object.
     */
    PaymentMethod getPaymentMethod();

    /**
     * The due date for the invoice.
     *
     * @param dueDate - the due date for the invoice
     */
    void setDueDate(Date dueDate);

    Date getDueDate();

    Date getInvoiceDate();

    String getAsJSON();

    /**
     * Save the current state of the invoice.
     *
     */
    void save(DefaultResponseHandler<Boolean, PPError<PPError.BasicErrors>> handler);

    /**
     * Send the invoice to the buyer.
     *
     */
    void send(DefaultResponseHandler<Boolean, PPError<PPError.BasicErrors>> handler);

    /**
     * Cancel an invoice.
     *
     */
    void cancel(DefaultResponseHandler<Boolean, PPError<PPError.BasicErrors>> handler);

    /**
     * Formatter Helper class for Invoice
     *
     */
    public static class InvoiceFormatter {
        public static String formatGrandTotal(Invoice invoice) {
            // With a BigDecimal, %.2f rounds half up to two places, e.g. 10.005 becomes "10.01".
            // The default locale sets the decimal separator, so the result may read "10,01".
            return String.format("%.2f", invoice.getGrandTotal());
        }
    }

}
