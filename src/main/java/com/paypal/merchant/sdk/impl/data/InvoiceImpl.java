/*
 * Models an invoice: items with per-item quantities plus a discount, shipping, tip and tax flag,
 * from which recalculate derives subtotal, tax, discount amount and grand total through the nested
 * InvoiceCalculator. setDiscount, setShipping, setTipAmount, setQuantityForItem, clearAllItems and
 * addItem (unless told not to) call recalculate. InvoiceBuilder starts empty or copies an
 * invoice's pricing state, and build() creates a fresh instance and recalculates it. save, send
 * and cancel hand the invoice or its id to the InvoiceServiceImpl singleton and answer through a
 * completion handler; save stores the returned id, URL and number, while send and cancel set the
 * Status on success.
 */
package com.paypal.merchant.sdk.impl.data;

import com.paypal.merchant.sdk.core.MerchantManagerImpl;
import com.paypal.merchant.sdk.core.TransactionRecordImpl;
import com.paypal.merchant.sdk.currency.CurrencyAmounts;
import com.paypal.merchant.sdk.domain.BuyerInfo;
import com.paypal.merchant.sdk.domain.DefaultResponseHandler;
import com.paypal.merchant.sdk.domain.Invoice;
import com.paypal.merchant.sdk.domain.InvoiceItem;
import com.paypal.merchant.sdk.domain.Merchant;
import com.paypal.merchant.sdk.domain.PPError;
import com.paypal.merchant.sdk.domain.PaymentMethod;
import com.paypal.merchant.sdk.domain.PaymentTerms;
import com.paypal.merchant.sdk.domain.TransactionRecord;
import com.paypal.merchant.sdk.domain.shopping.Discount;
import com.paypal.merchant.sdk.domain.shopping.Shipping;
import com.paypal.merchant.sdk.exception.ErrorFormatException;
import com.paypal.merchant.sdk.exception.ServiceException;
import com.paypal.merchant.sdk.model.shopping.SimpleDiscount;
import com.paypal.merchant.sdk.model.shopping.SimpleShipping;
import com.paypal.merchant.sdk.service.InvoiceServiceImpl;
import com.paypal.merchant.sdk.service.ResultCallback;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public final class InvoiceImpl implements Invoice, Serializable {

    /**
     * items keeps insertion order and is what the calculators iterate; itemQuantities holds the
     * count for each item. addItem, removeItem and clearAllItems change both together, and lookups
     * in both rely on the item's equals and hashCode.
     */
    private List<InvoiceItem> items = new ArrayList<>();
    HashMap<InvoiceItem, Long> itemQuantities = new HashMap<InvoiceItem, Long>();

    private Discount discount = SimpleDiscount.NONE;
    private Shipping shipping = SimpleShipping.NONE;

    /**
     * subTotal and grandTotal start null; the no-arg constructor sets both to zero, while the
     * other constructors leave them null until recalculate runs, which addItem does for the
     * constructors that take an amount.
     */
    private BigDecimal subTotal = null;
    private BigDecimal taxAmount;
    private BigDecimal grandTotal = null;
    private BigDecimal discountedAmount;
    private BigDecimal tipOverride;
    private BigDecimal tipAmount;

    private boolean locked;
    private boolean taxEnabled;
    private String note;

    @Override
    public BigDecimal getGrandTotal() {
        return grandTotal;
    }

    @Override
    public BigDecimal getSubTotal() {
        return subTotal;
    }

    @Override
    public Discount getDiscount() {
        return discount;
    }

    @Override
    public void setDiscount(Discount discount) {
        this.discount = discount;
        recalculate();
    }

    @Override
    public Shipping getShipping() {
        return shipping;
    }

    @Override
    public void setShipping(Shipping shipping) {
        this.shipping = shipping;
        recalculate();
    }

    @Override
    public Merchant getSeller() {
        return merchant;
    }

    @Override
    public void setReferrer(String referrer) {

    }

    @Override
    public void setCustomAmount(BigDecimal customAmount, String label) {
        // Neither value is read by recalculate, so a custom amount does not change subTotal or
        // grandTotal.
        this.customAmount = customAmount;
        this.customAmountLabel = label;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getAsJSON() {
        return null;
    }

    @Override
    public void save(DefaultResponseHandler<Boolean, PPError<PPError.BasicErrors>> completionHandler) {
        InvoiceServiceImpl.getInstance().saveInvoice(this, new ResultCallback<InvoiceSaveResult>() {
            @Override
            public void onResult(InvoiceSaveResult result) {
                // A null result means the save failed; the first entry of the callback's own
                // getErrors() is turned into a PPError by failure, which needs at least one error
                // to be present.
                if (result == null) {
                    completionHandler.onError(failure(getErrors().get(0)));
                    return;
                }
                // On success the invoice takes the server id, which send and cancel later pass on;
                // approvalUrl receives the invoice URL and redirectUrl receives the invoice
                // number.
                InvoiceImpl.this.id = result.getInvoiceId();
                InvoiceImpl.this.approvalUrl = result.getInvoiceUrl();
                InvoiceImpl.this.redirectUrl = result.getInvoiceNumber();
                completionHandler.onSuccess(true);
            }
        });
    }

    @Override
    public void send(DefaultResponseHandler<Boolean, PPError<PPError.BasicErrors>> completionHandler) {
        try {
            // The id passed here is the one stored by a successful save or by setId, and it is
            // null before either. A ServiceException thrown while starting the call reaches the
            // handler instead of propagating; later outcomes arrive through statusChange.
            InvoiceServiceImpl.getInstance().sendInvoice(id, statusChange(Status.SENT, completionHandler));
        } catch (ServiceException unsupported) {
            completionHandler.onError(failure(unsupported));
        }
    }

    @Override
    public void cancel(DefaultResponseHandler<Boolean, PPError<PPError.BasicErrors>> completionHandler) {
        try {
            // Same flow as send, but a success moves the status to CANCELED, after which isActive
            // returns false.
            InvoiceServiceImpl.getInstance().cancelInvoice(id, statusChange(Status.CANCELED, completionHandler));
        } catch (ServiceException unsupported) {
            completionHandler.onError(failure(unsupported));
        }
    }

    /** Tells the handler how a send or cancel went, and keeps the new status when it went through. */
    private ResultCallback<InvoiceSaveResult> statusChange(final Status newStatus,
            final DefaultResponseHandler<Boolean, PPError<PPError.BasicErrors>> completionHandler) {
        return new ResultCallback<InvoiceSaveResult>() {
            @Override
            public void onResult(InvoiceSaveResult result) {
                // The result argument is not read; success and errors come from the callback's own
                // isSuccess and getErrors, and the status changes only on success.
                if (isSuccess()) {
                    setStatus(newStatus);
                    completionHandler.onSuccess(true);
                } else {
                    completionHandler.onError(failure(getErrors().get(0)));
                }
            }
        };
    }

    /**
     * Every service failure is reported as BasicErrors.Unknown, carrying the exception's error
     * code and message.
     */
    private static PPError<PPError.BasicErrors> failure(ServiceException error) {
        return new PPError<PPError.BasicErrors>(PPError.BasicErrors.Unknown, error.getErrorCode(), error.getMessage());
    }

    @Override
    public BigDecimal getDiscountedAmount() {
        // A null discountedAmount reads as zero, so calculateGrandTotal can subtract it without a
        // null check; getTipAmount and getTaxAmount below follow the same rule.
        if (discountedAmount != null) {
            return discountedAmount;
        } else {
            return BigDecimal.ZERO;
        }
    }

    @Override
    public BigDecimal getTipAmount() {
        if (tipAmount != null) {
            return tipAmount;
        } else {
            return BigDecimal.ZERO;
        }
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    @Override
    public void setTipAmount(BigDecimal tipAmount) {
        // The tip goes into grandTotal as given, with no rounding; passing null removes it, since
        // getTipAmount then reads zero.
        this.tipAmount = tipAmount;
        recalculate();
    }

    @Override
    public boolean getTaxEnabled() {
        return taxEnabled;
    }

    @Override
    public void setTaxEnabled(boolean taxEnabled) {
        // Unlike the other pricing setters this does not call recalculate, so grandTotal reflects
        // the new flag only after the next recalculate; taxAmount is computed whatever the flag.
        this.taxEnabled = taxEnabled;
    }

    @Override
    public BigDecimal getTaxAmount() {
        if (taxAmount != null) {
            return taxAmount;
        } else {
            return BigDecimal.ZERO;
        }
    }

    @Override
    public void clearAllItems() {
        // Both collections are emptied so no quantity outlives its item, then the totals are
        // rebuilt from the empty list.
        items.clear();
        itemQuantities.clear();
        recalculate();
    }

    @Override
    public long getTotalOfAllQuantities() {
        return getTotalQuantity();
    }

    @Override
    public List<InvoiceItem> getItems() {
        // Returns a copy, so callers cannot change the list behind itemQuantities; the items
        // themselves are shared, not copied.
        return new ArrayList<InvoiceItem>(items);
    }

    @Override
    public HashMap<InvoiceItem, Long> getItemQuantities() {
        // A shallow copy of the quantities; changing it does not affect this invoice.
        return new HashMap<InvoiceItem, Long>(itemQuantities);
    }

    @Override
    public void addItem(InvoiceItem item, long quantity, boolean shouldRecalculate) {
        // An item new to the invoice is appended with the given quantity; for an item already
        // present by equals, the quantity is added to the stored one, so a negative value reduces
        // it.
        if (!items.contains(item)) {
            items.add(item);
            itemQuantities.put(item, quantity);
        } else {
            // A sum of exactly zero drops the item from both collections: stored 2 plus -2 gives 0
            // and removes it, while stored 2 plus -1 leaves 1.
            long newQuantity = quantity + getQuantityForItem(item);
            if (newQuantity == 0) {
                items.remove(item);
                itemQuantities.remove(item);
            } else {
                itemQuantities.put(item, newQuantity);
            }
        }
        // Passing false lets a caller add several items and run recalculate once at the end; until
        // then the totals keep their earlier values.
        if (shouldRecalculate) recalculate();
    }

    @Override
    public void addItem(InvoiceItem item, long quantity) {
        addItem(item, quantity, true);
    }

    public long getTotalQuantity() {
        long total = 0L;
        // Iterates a copy of items and sums getQuantityForItem: quantities 2 and 3 give 5, and an
        // invoice with no items gives 0.
        for (InvoiceItem item : getItems()) {
            total += getQuantityForItem(item);
        }
        return total;
    }

    @Override
    public void removeItem(InvoiceItem item) {
        items.remove(item);
        itemQuantities.remove(item);
    }

    @Override
    public void setQuantityForItem(InvoiceItem item, long quantity) {
        // Overwrites rather than adds, unlike addItem, and a quantity of zero is stored rather
        // than removing the item; the quantity enters the totals only for an item already in
        // items, because the calculators iterate getItems().
        itemQuantities.put(item, quantity);
        recalculate();
    }

    @Override
    public long getQuantityForItem(InvoiceItem item) {
        // An item with no stored quantity counts as 0, so the unboxing on the next line runs only
        // for a key that is present.
        if (!itemQuantities.containsKey(item)) {
            return 0;
        }
        return itemQuantities.get(item);
    }


    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof InvoiceImpl)) return false;

        InvoiceImpl that = (InvoiceImpl) other;

        // Compares the locked and tax flags, discount, shipping, amounts, items and note; id,
        // status, merchant, buyer and dates are not compared.
        if (locked != that.locked) return false;
        if (taxEnabled != that.taxEnabled) return false;
        if (discount != null ? !discount.equals(that.discount) : that.discount != null) return false;
        if (discountedAmount != null ? !discountedAmount.equals(that.discountedAmount) : that.discountedAmount != null)
            return false;
        // Amounts use compareTo, so 2.0 and 2.00 count as equal despite their different scales.
        if (grandTotal != null ? grandTotal.compareTo(that.grandTotal) != 0 : that.grandTotal != null) return false;
        // containsAll ignores order, so items [A, B] match [B, A].
        if (items != null ? !items.containsAll(that.items) : that.items != null) return false;
        if (shipping != null ? !shipping.equals(that.shipping) : that.shipping != null) return false;
        if (subTotal != null ? subTotal.compareTo(that.subTotal) != 0 : that.subTotal != null) return false;
        if (taxAmount != null ? taxAmount.compareTo(that.taxAmount) != 0 : that.taxAmount != null) return false;
        if (tipOverride != null ? tipOverride.compareTo(that.tipOverride) != 0 : that.tipOverride != null)
            return false;
        if (tipAmount != null ? tipAmount.compareTo(that.tipAmount) != 0 : that.tipAmount != null) return false;
        if (note != null ? !note.equals(that.note) : that.note != null) return false;

        return true;
    }

    public InvoiceBuilder toBuilder() {
        return new InvoiceBuilder(this);
    }

    public String getNote() {
        return note;
    }

    @Override
    public Invoice getCopy() {
        // The copy carries items, quantities, discount, shipping, tip, tax flag and amounts
        // through InvoiceBuilder; id, status, dates, buyer and merchant come from the no-arg
        // constructor instead, and the totals are recalculated.
        return new InvoiceBuilder(this).build();
    }

    @Override
    public void recalculate() {
        // Order matters: the discount amount is taken from the fresh subTotal, and
        // calculateGrandTotal reads subTotal, taxAmount and discountedAmount back through the
        // getters, so all three must be updated before it runs.
        subTotal = InvoiceCalculator.calculateSubTotal(this);
        taxAmount = InvoiceCalculator.calculateTax(this);
        // The discount's amount off the items, rounded to the cent as the tax is.
        discountedAmount = SimpleDiscount.DiscountChecks.isApplied(discount) ? new BigDecimal(String.valueOf(
                SimpleDiscount.DiscountCalculator.discountAmount(discount, subTotal.doubleValue()))).setScale(2, RoundingMode.HALF_UP)
                : BigDecimal.ZERO;
        // Example: subTotal 30.00, taxAmount 2.48 with tax enabled, discount 3.00, tip 5.00 and
        // shipping cost 4.00 without tax details give 30.00 + 2.48 - 3.00 + 5.00 + 4.00 = 38.48;
        // with tax disabled the result is 36.00.
        grandTotal = InvoiceCalculator.calculateGrandTotal(this, taxEnabled);
    }


    /**
     * Static helpers that compute amounts from any Invoice through its public getters; they hold
     * no state and depend only on what the invoice reports.
     */
    public static class InvoiceCalculator {

        public static BigDecimal calculateSubTotal(Invoice invoice) {
            BigDecimal subTotal = BigDecimal.ZERO;
            // Sums price times quantity with no rounding; an invoice with no items gives 0, and an
            // item with quantity 0 adds nothing.
            for (InvoiceItem item : invoice.getItems()) {
                final BigDecimal price = item.getPrice();
                final long quantity = invoice.getQuantityForItem(item);
                subTotal = subTotal.add(price.multiply(new BigDecimal(quantity)));
            }
            return subTotal;
        }

        public static BigDecimal calculateTax(Invoice invoice) {
            BigDecimal tax = BigDecimal.ZERO;
            final RoundingMode roundingMode = RoundingMode.HALF_UP;
            int scale = 2;
            // Each item's tax is rounded to the cent on its own before being added, so the result
            // is the sum of rounded per-item amounts rather than a rounded total.
            for (InvoiceItem item : invoice.getItems()) {
                final BigDecimal price = item.getPrice();
                final long quantity = invoice.getQuantityForItem(item);
                BigDecimal itemSubTotal = BigDecimal.ZERO;
                // A zero price, as judged by CurrencyAmounts.isZero, leaves the line subtotal at
                // zero, so that item contributes no tax.
                if (!CurrencyAmounts.isZero(price)) {
                    itemSubTotal = price.multiply(new BigDecimal(quantity));
                }
                // Items with no tax rate, or with a rate whose percent form is zero, add nothing
                // to the tax.
                if (item.getTaxRate() == null || item.getTaxRate().getRateAsPercent().compareTo(BigDecimal.ZERO) == 0)
                    continue;
                final BigDecimal rate = item.getTaxRate().getRate();
                // The line subtotal is scaled to 2 places and the rate to 4 before multiplying;
                // for price 10.00, quantity 3 and a rate of 0.0825, 30.00 x 0.0825 = 2.475000,
                // which HALF_UP rounds to 2.48.
                tax = tax.add(itemSubTotal.setScale(scale, roundingMode)
                        .multiply(rate.setScale(4, roundingMode)).setScale(scale, roundingMode));

            }
            return tax;
        }

        public static BigDecimal calculateGrandTotal(Invoice invoice, boolean includeTax) {
            // Starts from the invoice's stored subTotal, so the caller must have set it first, as
            // recalculate does; tax is added only when includeTax is true.
            BigDecimal result = invoice.getSubTotal();
            if (includeTax) {
                result = result.add(invoice.getTaxAmount());
            }
            // The stored discountedAmount is subtracted only when the discount counts as applied.
            if (SimpleDiscount.DiscountChecks.isApplied(invoice.getDiscount())) {
                result = result.subtract(invoice.getDiscountedAmount());
            }
            if (invoice.getTipAmount() != BigDecimal.ZERO) {
                result = result.add(invoice.getTipAmount());
            }
            // Shipping adds its cost, plus its own tax from SimpleShipping's calculator when the
            // shipping carries tax details.
            if (SimpleShipping.ShippingChecks.isSet(invoice.getShipping())) {
                Shipping shipping = invoice.getShipping();
                result = result.add(shipping.getCost());
                if (SimpleShipping.ShippingChecks.hasTaxDetails(shipping)) {
                    result = result.add(SimpleShipping.ShippingCalculator.calculateTax(shipping));
                }
            }
            return result;
        }
    }

    /**
     * Collects pricing inputs for a new InvoiceImpl; every setter returns the builder for
     * chaining, and nothing is computed until build().
     */
    public static class InvoiceBuilder {

        private List<InvoiceItem> items = new ArrayList<>();
        HashMap<InvoiceItem, Long> itemQuantities = new HashMap<InvoiceItem, Long>();
        private Discount discount = SimpleDiscount.NONE;
        private Shipping shipping = SimpleShipping.NONE;
        private BigDecimal subTotal;
        private BigDecimal taxAmount;
        private BigDecimal grandTotal;
        private BigDecimal discountedAmount = new BigDecimal("0");
        private BigDecimal tipAmount;
        private boolean taxEnabled;

        public InvoiceBuilder() { }

        /**
         * Reads the source through the Invoice interface; for an InvoiceImpl source, getItems and
         * getItemQuantities return copies, so later builder changes do not reach the source
         * invoice.
         */
        private InvoiceBuilder(Invoice invoice) {
            this.discount = invoice.getDiscount();
            this.shipping = invoice.getShipping();
            this.grandTotal = invoice.getGrandTotal();
            this.items = invoice.getItems();
            this.itemQuantities = invoice.getItemQuantities();
            this.subTotal = invoice.getSubTotal();
            this.taxEnabled = invoice.getTaxEnabled();
            this.discountedAmount = invoice.getDiscountedAmount();
            this.tipAmount = invoice.getTipAmount();
            this.taxAmount = invoice.getTaxAmount();
        }

        /**
         * recalculate() at the end replaces the subTotal, taxAmount, discountedAmount and
         * grandTotal handed over here with those computed from the items.
         */
        public InvoiceImpl build() {
            InvoiceImpl invoice = new InvoiceImpl();
            invoice.discount = this.discount;
            invoice.discountedAmount = this.discountedAmount;
            invoice.items = this.items;
            invoice.subTotal = this.subTotal;
            invoice.taxEnabled = this.taxEnabled;
            invoice.grandTotal = this.grandTotal;
            invoice.tipAmount = this.tipAmount;
            invoice.taxAmount = this.taxAmount;
            invoice.shipping = this.shipping;
            // The builder's own list and map are handed over, not copied, so the built invoice
            // shares them with this builder, and adding items to the builder afterwards changes
            // that invoice too.
            invoice.itemQuantities = this.itemQuantities;
            invoice.recalculate();
            return invoice;
        }

        public InvoiceBuilder setTaxEnabled(boolean enabled) {
            this.taxEnabled = enabled;
            return this;
        }

        public InvoiceBuilder setSubTotal(BigDecimal subTotal) {
            this.subTotal = subTotal;
            return this;
        }

        public InvoiceBuilder setDiscount(Discount discount) {
            this.discount = discount;
            return this;
        }

        public InvoiceBuilder setGrandTotal(BigDecimal grandTotal) {
            this.grandTotal = grandTotal;
            return this;
        }

        public InvoiceBuilder setDiscountedAmount(BigDecimal amount) {
            this.discountedAmount = amount;
            return this;
        }

        public InvoiceBuilder setTipAmount(BigDecimal tipAmount) {
            this.tipAmount = tipAmount;
            return this;
        }

        /**
         * Same merge rule as InvoiceImpl.addItem: the quantities of an item already present are
         * summed, and a sum of exactly zero removes it.
         */
        public InvoiceBuilder addItem(InvoiceItem item, long quantity) {
            if (!items.contains(item)) {
                items.add(item);
                itemQuantities.put(item, quantity);
            } else {
                // Reads the map directly, so an item in items must also have a quantity in
                // itemQuantities, or unboxing the missing value throws a NullPointerException.
                long newQuantity = quantity + itemQuantities.get(item);
                if (newQuantity == 0) {
                    items.remove(item);
                    itemQuantities.remove(item);
                } else {
                    itemQuantities.put(item, newQuantity);
                }
            }
            return this;
        }

        public InvoiceBuilder setShipping(Shipping shipping) {
            this.shipping = shipping;
            return this;
        }

    }

    @Override
    public int hashCode() {
        int result = items != null ? items.hashCode() : 0;
        result = 31 * result + (itemQuantities != null ? itemQuantities.hashCode() : 0);
        result = 31 * result + (discount != null ? discount.hashCode() : 0);
        result = 31 * result + (shipping != null ? shipping.hashCode() : 0);
        result = 31 * result + (subTotal != null ? subTotal.hashCode() : 0);
        result = 31 * result + (taxAmount != null ? taxAmount.hashCode() : 0);
        result = 31 * result + (grandTotal != null ? grandTotal.hashCode() : 0);
        result = 31 * result + (discountedAmount != null ? discountedAmount.hashCode() : 0);
        result = 31 * result + (tipOverride != null ? tipOverride.hashCode() : 0);
        result = 31 * result + (tipAmount != null ? tipAmount.hashCode() : 0);
        result = 31 * result + (locked ? 1 : 0);
        result = 31 * result + (taxEnabled ? 1 : 0);
        result = 31 * result + (note != null ? note.hashCode() : 0);
        return result;
    }

    public enum Status {
        NEW("New"),
        PENDING("Pending"),
        MARKED_AS_PAID("MarkedAsPaid"),
        PAID("Paid"),
        SAVED("Saved"),
        DRAFT("Draft"),
        SENT("Sent"),
        FAILURE("Failure"),
        REFUNDED("Refunded"),
        PARTIAL_REFUNDED("PartiallyRefunded"),
        CANCELED("Canceled");

        private String label;

        Status(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }

        /**
         * Matches str case-insensitively against the constant names, not the labels:
         * "partial_refunded" gives PARTIAL_REFUNDED, while the label "PartiallyRefunded" matches
         * nothing and throws ErrorFormatException. A null str throws a NullPointerException.
         */
        public static Status fromString(String str) {
            for (Status status : values()) {
                if (str.equalsIgnoreCase(status.toString())) {
                    return status;
                }
            }
            throw new ErrorFormatException("Status.fromString(str)", new StringBuilder(str).append(" not recognized").toString());
        }
    }

    // Helper attributes for managing this particular invoice's persona

    private Merchant merchant;

    private BuyerInfo buyerInfo;

    private String id;

    private String redirectUrl;

    private String approvalUrl;

    private int version = 0;

    private BigDecimal customAmount;

    private String customAmountLabel;

    private String memo;

    private PaymentTerms paymentTerms;

    private PaymentMethod paymentMethod;

    private Date invoiceDate;

    private Date dueDate;

    private Status status;

    private boolean archived;

    private String referrer;


    /**
     * Created lazily by addTransactionRecord, so it is null until the first applyPayment.
     */
    private ArrayList<TransactionRecord> transactionRecords;


    /**
     * True unless the invoice has been canceled.
     */
    public boolean isActive() {
        // A null status, as left by the no-arg constructor, also counts as active.
        return status != Status.CANCELED;
    }

    /**
     * True if the invoice has been paid.
     */
    public boolean isPaid() {
        // PARTIAL_REFUNDED does not count as paid here, while REFUNDED does.
        return (status == Status.MARKED_AS_PAID || status == Status.REFUNDED || status == Status.PAID);
    }

    /**
     * Returns the current status of this transaction as an enum.
     */
    public Status getStatus() {
        return this.status;
    }

    /**
     * Mark invoice failed.
     *
     */
    public void markFailed() {
        this.status = Status.FAILURE;
    }

    /**
     * Sets the status for this transaction.
     */
    public void setStatus(Status status) {
        this.status = status;
    }


    /**
     * Payment terms field.
     *
     * @see PaymentTerms
     */
    public PaymentTerms getPaymentTerms() {
        return this.paymentTerms;
    }

    /**
     * Sets payment terms field.
     *
     * @see PaymentTerms
     */
    public void setPaymentTerms(PaymentTerms paymentTerms) {
        this.paymentTerms = paymentTerms;
    }

    /**
     * Sets invoice id for this transaction.
     */
    public void setId(String id) {
        this.id = id;
    }

    /**
     * Returns the approval URL
     */
    public String getApprovalUrl() {
        return this.approvalUrl;
    }

    /**
     * Sets the approval URL
     */
    public void setApprovalUrl(String approvalUrl) {
        this.approvalUrl = approvalUrl;
    }

    /**
     * Returns the redirect url for invoice.
     */
    public String getRedirectUrl() {
        return this.redirectUrl;
    }

    /**
     * Sets the redirect URL for this invoice
     */
    public void setRedirectUrl(String redirectUrl) {
        this.redirectUrl = redirectUrl;
    }

    /**
     * getPaymentMethod
     *
     * <p>
     * Returns the method of payment selected for this invoice.
     */
    @Override
    public PaymentMethod getPaymentMethod() {
        return this.paymentMethod;
    }

    /**
     * Sets the method of payment to be used for this invoice.
     */
    public void setPaymentMethod(PaymentMethod paymentMethod) {
        this.paymentMethod = paymentMethod;
    }


    /**
     * Returns date by which this invoice should be considered late.
     */
    @Override
    public Date getDueDate() {
        return this.dueDate;
    }

    /**
     * Sets the date by which this invoice should be considered late.
     */
    @Override
    public void setDueDate(Date dueDate) {
        this.dueDate = dueDate;
    }


    /**
     * Returns date of the invoice.
     */
    @Override
    public Date getInvoiceDate() {
        return this.invoiceDate;
    }

    /**
     * Sets the date of the invoice.
     */
    public void setInvoiceDate(Date invoiceDate) {
        this.invoiceDate = invoiceDate;
    }


    /**
     * Returns merchant to be used in the business element
     * of this invoice.
     */
    public Merchant getMerchant() {
        return merchant;
    }

    /**
     * Sets the seller of this invoice/transaction.
     */
    public void setMerchant(Merchant merchant) {
        this.merchant = merchant;
    }

    /**
     * Returns the memo text string.
     *
     * @inheritDoc
     */
    @Override
    public String getMemo() {
        return memo;
    }

    @Override
    public String getCardLastFour() {
        return null;
    }

    public String getMemoText() {
        return memo;
    }

    /**
     * Sets a string to appear as a memo in the invoice.
     */
    public void setMemo(String memo) {
        this.memo = memo;
    }

    /**
     * @inheritDoc
     */
    @Override
    public BuyerInfo getBuyerInfo() {
        return buyerInfo;
    }

    /**
     * @inheritDoc
     */
    @Override
    public void setBuyerInfo(BuyerInfo buyerInfo) {
        this.buyerInfo = buyerInfo;
    }

    @Override
    public String getBuyerEmail() {
        return null;
    }

    @Override
    public void setBuyerEmail(String email) {

    }

    public String getReferrer() {
        return this.referrer;
    }

    private void addTransactionRecord(TransactionRecord record) {
        if (null == this.transactionRecords) {
            this.transactionRecords = new ArrayList<TransactionRecord>();
        }
        this.transactionRecords.add(record);
    }

    public TransactionRecord newTransactionRecord(String transactionId) {
        // Builds a record tied to this invoice's current id and the present time but does not
        // store it; only applyPayment adds a record to the invoice.
        return new TransactionRecordImpl(transactionId, this.id, new Date(), this);
    }

    public TransactionRecord recordPayment(String transactionId, String transactionHandle, String authCode, String responseCode) {
        // Like newTransactionRecord, with the handle, auth code and response code filled in; the
        // record is likewise not added until applyPayment.
        TransactionRecordImpl transactionRecord = new TransactionRecordImpl(transactionId, this.id, new Date(), this);
        transactionRecord.setAuthCode(authCode);
        transactionRecord.setTransactionHandle(transactionHandle);
        transactionRecord.setResponseCode(responseCode);
        return transactionRecord;
    }

    /**
     * Fills defaults: the active merchant, a buyer with a placeholder email, due-on-receipt terms,
     * and zero subtotal and grand total; status and payment method stay null.
     */
    public InvoiceImpl() {
        super();
        this.merchant = MerchantManagerImpl.getInstance().getActiveMerchant();
        this.referrer = "ReferrerNotSupported";
        this.buyerInfo = (new BuyerInfoImpl.BuyerInfoBuilder()).setEmail("noreply@merchant.example").build();
        this.paymentTerms = PaymentTerms.DUE_ON_RECEIPT;
        this.subTotal = BigDecimal.ZERO;
        this.grandTotal = BigDecimal.ZERO;

    }

    /**
     * Wraps the amount in one item named "unnamed" with quantity 1 and SimpleTaxRate.NONE, so
     * subTotal equals the given amount once addItem recalculates.
     */
    public InvoiceImpl(String buyerEmail, BigDecimal grandTotal) {
        initDraft(buyerEmail);
        addItem(new InvoiceItemImpl("unnamed", grandTotal), 1);
    }

    public InvoiceImpl(String buyerEmail) {
        // This constructor does not chain to the no-arg one, so only the field initializers and
        // initDraft run: referrer, subTotal and grandTotal stay null until something calls
        // recalculate.
        initDraft(buyerEmail);
    }

    public InvoiceImpl(BuyerInfo buyerInfo) {
        initWithBuyer(buyerInfo);
    }

    public InvoiceImpl(BuyerInfo buyerInfo, BigDecimal grandTotal) {
        initWithBuyer(buyerInfo);
        addItem(new InvoiceItemImpl("unnamed", grandTotal), 1);
    }

    private void initDraft(String buyerEmail) {
        buyerInfo = (new BuyerInfoImpl.BuyerInfoBuilder()).setEmail(buyerEmail).build();
        this.paymentMethod = PaymentMethod.CREDITCARD;
        this.paymentTerms = PaymentTerms.DUE_ON_RECEIPT;
        setMerchant(MerchantManagerImpl.getInstance().getActiveMerchant());
        this.invoiceDate = new Date();
        // dueDate and invoiceDate share the same Date instance, so changing that object changes
        // both.
        this.dueDate = invoiceDate;
        setStatus(Status.DRAFT);
    }

    /**
     * Same defaults as initDraft, except that the given BuyerInfo is used as it is.
     */
    private void initWithBuyer(BuyerInfo buyerInfo) {
        this.buyerInfo = buyerInfo;
        this.paymentMethod = PaymentMethod.CREDITCARD;
        this.paymentTerms = PaymentTerms.DUE_ON_RECEIPT;
        setMerchant(MerchantManagerImpl.getInstance().getActiveMerchant());
        this.invoiceDate = new Date();
        this.dueDate = invoiceDate;
        setStatus(Status.DRAFT);
    }


    /**
     * Moves straight to PAID whatever the previous status was, and keeps the record in
     * transactionRecords.
     */
    public void applyPayment(TransactionRecord record) {
        setStatus(Status.PAID);
        addTransactionRecord(record);
    }

    /**
     * Clears buyer, merchant and dates and returns to DRAFT; items, totals, id and links are left
     * unchanged.
     */
    public void reset() {
        buyerInfo = null;
        this.paymentMethod = PaymentMethod.CREDITCARD;
        this.paymentTerms = PaymentTerms.DUE_ON_RECEIPT;
        merchant = null;
        this.invoiceDate = null;
        this.dueDate = null;
        setStatus(Status.DRAFT);
    }

    /**
     * Keeps an existing buyer and creates an empty one only when none is set, then refreshes
     * merchant, terms, method and dates as initDraft does, and sets DRAFT.
     */
    public void prepareDraft() {
        if (null == this.buyerInfo) {
            this.buyerInfo = (new BuyerInfoImpl.BuyerInfoBuilder()).build();
        }
        this.paymentMethod = PaymentMethod.CREDITCARD;
        this.paymentTerms = PaymentTerms.DUE_ON_RECEIPT;
        setMerchant(MerchantManagerImpl.getInstance().getActiveMerchant());
        this.invoiceDate = new Date();
        this.dueDate = invoiceDate;
        setStatus(Status.DRAFT);
    }


}
