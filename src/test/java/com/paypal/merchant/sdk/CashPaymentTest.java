/*
 * Drives the transaction manager through whole cash and cheque payments against the server that
 * Session runs. A cart is built on the active invoice, and authorizePayment is called with a
 * Session.Outcome as its handler. The test then blocks in await until that handler is called. Each
 * test gets a fresh Session in start and stops its server in stop. The transaction manager comes
 * from the SDK rather than being built here, so every test opens its own payment with beginPayment
 * before authorizing it.
 */
package com.paypal.merchant.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.paypal.merchant.sdk.TransactionManager.CancelPaymentErrors;
import com.paypal.merchant.sdk.TransactionManager.PaymentErrors;
import com.paypal.merchant.sdk.TransactionManager.PaymentResponse;
import com.paypal.merchant.sdk.TransactionManager.PaymentType;
import com.paypal.merchant.sdk.TransactionListener.PaymentEventType;
import com.paypal.merchant.sdk.domain.DomainFactory;
import com.paypal.merchant.sdk.domain.Invoice;
import com.paypal.merchant.sdk.domain.PPError;
import com.paypal.merchant.sdk.domain.SecureCardPlaceholder;
import com.paypal.merchant.sdk.domain.TransactionRecord;
import com.paypal.merchant.sdk.domain.credentials.Credentials.AuthMethod;
import com.paypal.merchant.sdk.domain.shopping.Discount;
import com.paypal.merchant.sdk.domain.shopping.TaxRate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Cash and cheque payments of a shopping cart, taken by the merchant server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CashPaymentTest {

    /**
     * Rebuilt for every test; its server answers the SDK's calls until stop shuts it down.
     */
    private Session session;
    private TransactionManager payments;

    @Before
    public void start() throws Exception {
        session = new Session();
        // Fetched from the SDK and not built here, so each test starts its own payment instead of
        // relying on state left by another.
        payments = PayPalHereSDK.getTransactionManager();
    }

    @After
    public void stop() {
        // Stopping the server here frees it even when a test fails partway through.
        session.server.stop();
    }

    @Test
    public void cashSaleIsTakenAtTheInvoicesGrandTotalWithTaxDiscountAndShipping() {
        // The envelope credentials are chosen first because refusedPayments shows that cash under
        // the default credentials is refused.
        session.use(AuthMethod.GMADAPTER);
        List<PaymentEventType> events = new ArrayList<>();
        // Only the event types are kept, in arrival order, so the test can check which event came
        // first.
        TransactionListener listener = event -> events.add(event.getEventType());
        payments.registerListener(listener);

        // Without an argument, beginPayment opens an empty invoice that the lines below fill.
        Invoice invoice = payments.beginPayment();
        invoice.setTaxEnabled(true);
        TaxRate vat = DomainFactory.newTaxRate("VAT", new BigDecimal("0.0825"));
        invoice.addItem(DomainFactory.newInvoiceItem("Coffee", new BigDecimal("2.50"), vat), 2);
        // The two coffee lines differ only in the scale of their price, 2.50 and 2.5. Both carry
        // the 8.25% rate, so the three coffees share one tax figure.
        invoice.addItem(DomainFactory.newInvoiceItem("Coffee", new BigDecimal("2.5"), vat), 1);
        // Bagels carry no tax rate, so they add 6.50 to the subtotal and nothing to the tax.
        invoice.addItem(DomainFactory.newInvoiceItem("Bagel", new BigDecimal("3.25")), 2);
        // Ten percent comes off the 14.00 subtotal only. Tax stays at 0.62 (8.25% of 7.50 is
        // 0.61875, rounded) rather than being figured on discounted prices: 14.00 + 0.62 - 1.40 +
        // 4.00 + 0.20 = 17.42.
        invoice.setDiscount(DomainFactory.newDiscount(Discount.Type.PercentOff, "10"));
        invoice.setShipping(DomainFactory.newShipping(new BigDecimal("4.00"),
                DomainFactory.newTaxRate("ShipTax", new BigDecimal("0.05"))));
        // 3 coffees 7.50 + tax 0.62, 2 bagels 6.50, less 10% of 14.00, shipping 4.00 + 0.20
        assertEquals(0, new BigDecimal("17.42").compareTo(invoice.getGrandTotal()));
        // This counts units, not lines: 2 + 1 + 2 = 5, whether or not the two coffee lines are
        // merged.
        assertEquals(5, invoice.getTotalOfAllQuantities());

        // The Outcome is passed as the handler; its success and error fields are read once await
        // returns.
        Session.Outcome<PaymentResponse, PPError<PaymentErrors>> paid = new Session.Outcome<>();
        // No TransactionController is passed here, unlike the cheque test, so no callouts are
        // expected.
        payments.authorizePayment(PaymentType.Cash, null, paid);
        paid.await();
        // The test waits for Idle as well as for the handler, so every event of the payment is in
        // the list before the listener is removed and the list is checked.
        Session.await(() -> events.contains(PaymentEventType.Idle));
        payments.unregisterListener(listener);

        // The error's detailed message becomes the assertion text, so a refusal names its reason;
        // the ternary keeps a null error from being dereferenced.
        assertNull(paid.error == null ? null : paid.error.getDetailedMessage(), paid.error);
        TransactionRecord record = paid.success.getTransactionRecord();
        assertNotNull(record.getPayPalInvoiceId());
        // GettingPaymentInfo must be the very first event, while ProcessingPayment only has to
        // appear somewhere in the list.
        assertEquals(PaymentEventType.GettingPaymentInfo, events.get(0));
        assertTrue(events.contains(PaymentEventType.ProcessingPayment));

        // The record has to survive a serialize and reconstruct round trip with its invoice id and
        // transaction id unchanged.
        TransactionRecord restored = payments.reconstructTransactionRecord(payments.serializeTransactionRecord(record));
        assertEquals(record.getPayPalInvoiceId(), restored.getPayPalInvoiceId());
        assertEquals(record.getTransactionId(), restored.getTransactionId());
    }

    @Test
    public void chequeWithATipPassesTheControllersCallouts() {
        session.use(AuthMethod.GMADAPTER);
        // This is a fixed-amount invoice of 12.00; the tip raises its grand total to 13.50, which
        // is the figure the pre-authorize callout records.
        Invoice invoice = DomainFactory.newInvoiceWithFixedAmountItem(new BigDecimal("12.00"));
        invoice.setTipAmount(new BigDecimal("1.50"));
        // getCopy must give an invoice equal to the original, tip included.
        assertEquals(invoice, invoice.getCopy());
        // This invoice becomes the active payment, so its own id is the one the transaction record
        // carries at the end.
        payments.beginPayment(invoice);
        List<String> callouts = new ArrayList<>();
        TransactionController controller = new TransactionController() {
            @Override
            public TransactionControlAction onPreAuthorize(Invoice invoiceForTransaction, SecureCardPlaceholder card, String token) {
                callouts.add("pre " + invoiceForTransaction.getGrandTotal());
                // CONTINUE lets authorization go on; the post callout in the expected list shows
                // that it did.
                return TransactionControlAction.CONTINUE;
            }

            @Override
            public Bitmap onPostAuthorize(boolean transactionSucceeded, boolean receiptDataUrlIfAny) {
                callouts.add("post");
                return null;
            }
        };

        Session.Outcome<PaymentResponse, PPError<PaymentErrors>> paid = new Session.Outcome<>();
        // A cheque goes through the same authorizePayment path as cash, here with a controller
        // whose two callouts must fire in order, pre and then post.
        payments.authorizePayment(PaymentType.Cheque, controller, paid);
        paid.await();

        assertNull(paid.error == null ? null : paid.error.getDetailedMessage(), paid.error);
        assertEquals(Arrays.asList("pre 13.50", "post"), callouts);
        assertEquals(invoice.getId(), paid.success.getTransactionRecord().getPayPalInvoiceId());
    }

    @Test
    public void refusedPayments() {
        Session.Outcome<PaymentResponse, PPError<PaymentErrors>> empty = new Session.Outcome<>();
        // With no argument and no items there is nothing to charge, and the payment is refused
        // with EmptyShoppingCart.
        payments.beginPayment();
        payments.authorizePayment(PaymentType.Cash, null, empty);
        assertEquals(PaymentErrors.EmptyShoppingCart, empty.await().error.getErrorCode());

        // cash is taken with the envelope credentials only; OAUTH answers 01045 as the payment service says
        Session.Outcome<PaymentResponse, PPError<PaymentErrors>> oauth = new Session.Outcome<>();
        // No session.use call is made here, so the default credentials apply. The amount form of
        // beginPayment gives a non-empty cart, which leaves the credentials as the only cause of
        // refusal.
        payments.beginPayment(new BigDecimal("5.00"));
        payments.authorizePayment(PaymentType.Cash, null, oauth);
        assertEquals("Your authentication method does not support this operation.", oauth.await().error.getDetailedMessage());

        payments.beginPayment(new BigDecimal("5.00"));
        // The first cancel ends the open payment; the second finds none open and answers
        // IllegalState.
        assertEquals(CancelPaymentErrors.Success, payments.cancelPayment().getErrorCode());
        assertEquals(CancelPaymentErrors.IllegalState, payments.cancelPayment().getErrorCode());

        // with the server out of reach the invoice is not saved: the handler hears so
        session.server.stop();
        Session.Outcome<PaymentResponse, PPError<PaymentErrors>> unreachable = new Session.Outcome<>();
        // The payment is begun after the server has stopped, so saving its invoice fails and await
        // still returns, with an error in place of success.
        payments.beginPayment(new BigDecimal("5.00"));
        payments.authorizePayment(PaymentType.Cash, null, unreachable);
        assertNotNull(unreachable.await().error);
    }
}
