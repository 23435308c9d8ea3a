/*
 * Exercises invoices against the Session's server in two ways. One is the Invoice's own save, send
 * and cancel, which report through a Session.Outcome. The other is the invoice service singleton's
 * create, find, cancel and delete, which report through a Session.Result. Each call is awaited,
 * and then both the local invoice and what the server reads back are checked. The first test runs
 * under the default credentials and the second under the envelope ones, which decides whether
 * sending is allowed.
 */
package com.paypal.merchant.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.paypal.merchant.sdk.Session.Result;
import com.paypal.merchant.sdk.domain.DomainFactory;
import com.paypal.merchant.sdk.domain.Invoice;
import com.paypal.merchant.sdk.domain.InvoiceItem;
import com.paypal.merchant.sdk.domain.PPError;
import com.paypal.merchant.sdk.domain.credentials.Credentials.AuthMethod;
import com.paypal.merchant.sdk.impl.data.InvoiceImpl;
import com.paypal.merchant.sdk.impl.data.InvoiceSaveResult;
import com.paypal.merchant.sdk.service.InvoiceServiceImpl;
import com.paypal.merchant.sdk.service.InvoiceApi;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigDecimal;

/** An invoice's save, send and cancel, and the invoice service's create, get and delete. */
@RunWith(RobolectricTestRunner.class)
public class InvoiceTest {

    private Session session;
    /**
     * The service is one object shared by every test; only the Session is rebuilt for each test.
     */
    private final InvoiceApi invoices = InvoiceServiceImpl.getInstance();

    @Before
    public void start() throws Exception {
        session = new Session();
    }

    @After
    public void stop() {
        session.server.stop();
    }

    @Test
    public void savedInvoiceIsUpdatedReadAndDeleted() {
        Invoice invoice = DomainFactory.newEmptyInvoice();
        InvoiceItem tea = DomainFactory.newInvoiceItem("Tea", new BigDecimal("3.10"),
                DomainFactory.newTaxRate("VAT", new BigDecimal("0.081")));
        // One tea at 3.10 with an 8.1% rate.
        invoice.addItem(tea, 1);
        assertEquals(Boolean.TRUE, saved(invoice).success);
        // The first save gives the invoice its id.
        String id = invoice.getId();

        // Adding the same item again raises its quantity to 3, as the read-back below shows.
        invoice.addItem(tea, 2);
        assertEquals(Boolean.TRUE, saved(invoice).success);
        // The second save updates the stored invoice instead of creating another, so the id stays
        // the same.
        assertEquals(id, invoice.getId());

        Result<InvoiceImpl> read = new Result<>();
        invoices.findInvoice(id, read);
        InvoiceImpl copy = read.await().value;
        assertEquals(3, copy.getQuantityForItem(copy.getItems().get(0)));
        // Tax is 8.1% of 3 × 3.10 = 9.30, which is 0.7533, rounded to 0.75; compareTo is used so a
        // scale difference such as 0.750 still passes.
        assertEquals(0, new BigDecimal("0.75").compareTo(copy.getTaxAmount()));
        // read back as sent: no binary fraction in the price, the rate or the totals
        assertEquals(0, new BigDecimal("9.30").compareTo(copy.getSubTotal()));
        assertEquals(0, new BigDecimal("0.081").compareTo(copy.getItems().get(0).getTaxRate().getRate()));

        Result<Boolean> deleted = new Result<>();
        // The service deletes by the invoice object, cast to its implementation type.
        invoices.deleteInvoice((InvoiceImpl) invoice, deleted);
        assertTrue(deleted.await().value);
        Result<InvoiceImpl> gone = new Result<>();
        invoices.findInvoice(id, gone);
        // Finding a deleted id yields a null value plus a server error, whose code is checked
        // next.
        assertNull(gone.await().value);
        assertEquals("600036", gone.getErrors().get(0).getErrorCode());

        // sending is done with the envelope credentials only, and OAUTH answers as the service says
        Session.Outcome<Boolean, PPError<PPError.BasicErrors>> send = new Session.Outcome<>();
        // Send is tried on the deleted invoice, and the refusal concerns the credentials rather
        // than the missing invoice.
        invoice.send(send);
        assertEquals("SendInvoice is not supported with the authentication method you are using.",
                send.await().error.getDetailedMessage());
    }

    @Test
    public void envelopeInvoiceIsCreatedSentAndCanceled() {
        // These are the envelope credentials, under which sending is allowed.
        session.use(AuthMethod.GMADAPTER);
        Invoice invoice = DomainFactory.newInvoiceWithFixedAmountItem(new BigDecimal("20.10"));
        Result<InvoiceSaveResult> created = new Result<>();
        invoices.createInvoice((InvoiceImpl) invoice, created);
        // createInvoice writes the server's new id into the invoice it was given, so the two ids
        // agree.
        assertEquals(created.await().value.getInvoiceId(), invoice.getId());
        Result<InvoiceImpl> read = new Result<>();
        invoices.findInvoice(invoice.getId(), read);
        InvoiceImpl copy = read.await().value;
        // The fixed-amount factory gives its single item this name.
        assertEquals("Fixed Amount Item", copy.getItems().get(0).getName());
        assertEquals(0, new BigDecimal("20.10").compareTo(copy.getSubTotal()));

        Session.Outcome<Boolean, PPError<PPError.BasicErrors>> send = new Session.Outcome<>();
        invoice.send(send);
        assertTrue(send.await().success);
        // A successful send also marks the local invoice SENT.
        assertEquals(InvoiceImpl.Status.SENT, ((InvoiceImpl) invoice).getStatus());

        Session.Outcome<Boolean, PPError<PPError.BasicErrors>> cancel = new Session.Outcome<>();
        invoice.cancel(cancel);
        assertTrue(cancel.await().success);
        // Canceling leaves the invoice inactive.
        assertFalse(((InvoiceImpl) invoice).isActive());

        Session.Outcome<Boolean, PPError<PPError.BasicErrors>> again = new Session.Outcome<>();
        invoice.cancel(again);
        // A second cancel of the same invoice is refused with an error.
        assertNotNull(again.await().error);
        Result<Boolean> deleted = new Result<>();
        invoices.deleteInvoice((InvoiceImpl) invoice, deleted);
        // Deleting still works on a canceled invoice.
        assertTrue(deleted.await().value);

        // the service's cancel answers the invoice's number as its token
        Invoice other = DomainFactory.newInvoiceWithFixedAmountItem(new BigDecimal("5.00"));
        Result<InvoiceSaveResult> made = new Result<>();
        invoices.createInvoice((InvoiceImpl) other, made);
        // The number from the create answer is compared with the one cancel returns.
        String number = made.await().value.getInvoiceNumber();
        Result<InvoiceSaveResult> canceled = new Result<>();
        invoices.cancelInvoice(other.getId(), canceled);
        assertEquals(number, canceled.await().value.getInvoiceNumber());
        // The URL in the cancel answer ends with the invoice id.
        assertTrue(canceled.value.getInvoiceUrl().endsWith(other.getId()));
    }

    /**
     * Saves the invoice and waits, then returns the finished outcome so callers can read success
     * or error.
     */
    private static Session.Outcome<Boolean, PPError<PPError.BasicErrors>> saved(Invoice invoice) {
        Session.Outcome<Boolean, PPError<PPError.BasicErrors>> outcome = new Session.Outcome<>();
        invoice.save(outcome);
        return outcome.await();
    }
}
