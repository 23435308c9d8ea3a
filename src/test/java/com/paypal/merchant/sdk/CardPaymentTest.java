/*
 * Signs in a merchant on the server held by a Session, then drives the TransactionManager through
 * await, which turns a handler call into an Outcome with either success or error set. Each test
 * adds its own merchant token, and Session.use switches between the envelope (GMADAPTER) and REST
 * (OAUTH) flavours, which these tests show differ in what they support. The Controller records
 * what the manager passes to onPreAuthorize and onPostAuthorize.
 */
package com.paypal.merchant.sdk;

import static com.paypal.merchant.sdk.Session.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.paypal.merchant.sdk.MerchantManager.MerchantErrors;
import com.paypal.merchant.sdk.Session.Outcome;
import com.paypal.merchant.sdk.TransactionManager.PaymentErrors;
import com.paypal.merchant.sdk.TransactionManager.PaymentResponse;
import com.paypal.merchant.sdk.TransactionManager.PaymentType;
import com.paypal.merchant.sdk.domain.CheckedInClient;
import com.paypal.merchant.sdk.domain.DomainFactory;
import com.paypal.merchant.sdk.domain.Invoice;
import com.paypal.merchant.sdk.domain.Merchant;
import com.paypal.merchant.sdk.domain.PPError;
import com.paypal.merchant.sdk.domain.PPError.BasicErrors;
import com.paypal.merchant.sdk.domain.SecureCardPlaceholder;
import com.paypal.merchant.sdk.domain.TransactionRecord;
import com.paypal.merchant.sdk.domain.credentials.Credentials;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigDecimal;
import java.util.List;

/** Card and tab payments, their capture, refunds and refund eligibility through the TransactionManager. */
@RunWith(RobolectricTestRunner.class)
public class CardPaymentTest {

    private Session session;
    private TransactionManager payments;

    @Before
    public void start() throws Exception {
        session = new Session("");
        payments = PayPalHereSDK.getTransactionManager();
    }

    @After
    public void stop() {
        // Stopping the server after each test frees it for the next test's new Session.
        session.server.stop();
    }

    @Test
    public void keyedCardSaleWithSignatureIsCapturedAndRefundedNoFurtherThanWasPaid() {
        session.addMerchantAndSignIn("token-k");
        payments.beginPayment(new BigDecimal("40.00"));
        // an image the app decoded is immutable; above the merchant's 25.00 the capture needs it
        int[] stroke = new int[20 * 10];
        stroke[105] = Color.BLACK;
        // createBitmap from an int array returns an immutable bitmap, matching the app-decoded
        // case.
        payments.provideSignature(Bitmap.createBitmap(stroke, 20, 10, Bitmap.Config.ARGB_8888));
        Controller controller = new Controller();

        // Passing the Controller lets the test see the risk token in onPreAuthorize and the
        // outcome in onPostAuthorize.
        Outcome<PaymentResponse, PPError<PaymentErrors>> paid = await(h -> payments.authorizePayment(
                DomainFactory.newManualEntryCardData("4111111111111111", "1230", "123"), controller, h));
        TransactionRecord sale = paid.success.getTransactionRecord();
        // The risk token carries the keyed card number as JSON, so its exact field text is
        // checked.
        assertTrue(controller.riskToken.contains("\"accountNumber\":\"4111111111111111\""));
        assertTrue(controller.transactionSucceeded);

        // the record is kept and the sale finalized later; the signature went with the payment, so the capture carries none
        TransactionRecord restored = payments.reconstructTransactionRecord(payments.serializeTransactionRecord(sale));
        Outcome<PaymentResponse, PPError<PaymentErrors>> captured = await(h -> payments.finalizePayment(restored, null, h));
        // Matching ids show the rebuilt record names the same sale.
        assertEquals(sale.getTransactionId(), captured.success.getTransactionRecord().getTransactionId());

        // Refunds count against the 40.00 paid: after 25.00 only 15.00 remain, so 15.01 is refused
        // and exactly 15.00 is accepted.
        Outcome<TransactionRecord, PPError<BasicErrors>> part = await(h -> payments.doRefund(sale, new BigDecimal("25.00"), h));
        assertNotNull(part.success);
        Outcome<TransactionRecord, PPError<BasicErrors>> overTheRest = await(h -> payments.doRefund(sale, new BigDecimal("15.01"), h));
        assertNotNull(overTheRest.error);
        Outcome<TransactionRecord, PPError<BasicErrors>> theRest = await(h -> payments.doRefund(sale, new BigDecimal("15.00"), h));
        assertNotNull(theRest.success);
    }

    @Test
    public void cardLimitsHoldForEveryCardAttemptAndForCardsOnly() {
        // The card maximum is set to 30.00 before sign-in, so the 40.00 invoice is over it.
        session.server.addMerchant("token-l", "token-l@shop.example").maximum = "30.00";
        Session.signIn("token-l");
        Invoice invoice = DomainFactory.newInvoiceWithFixedAmountItem(new BigDecimal("40.00"));
        // Three attempts on the same invoice show the limit is checked each time and none gets
        // through after earlier refusals.
        for (int attempt = 1; attempt <= 3; attempt++) {
            payments.beginPayment(invoice);
            Outcome<PaymentResponse, PPError<PaymentErrors>> refused = await(h -> payments.authorizePayment(
                    DomainFactory.newManualEntryCardData("4111111111111111", "1230", "123"), null, h));
            // An over-limit card payment is refused with BadConfiguration.
            assertEquals(PaymentErrors.BadConfiguration, refused.error.getErrorCode());
        }
        // cash below the card minimum of 1.00 is taken
        Session.use(Credentials.AuthMethod.GMADAPTER, "token-l");
        payments.beginPayment(new BigDecimal("0.50"));
        Outcome<PaymentResponse, PPError<PaymentErrors>> cash = await(h -> payments.authorizePayment(PaymentType.Cash, null, h));
        assertNull(cash.error);
    }

    @Test
    public void checkedInClientPaysWithTheirTab() throws Exception {
        session.addMerchantAndSignIn("token-t");
        // Check-in is started first and its Outcome awaited only after the fix at latitude 0,
        // longitude 0 is simulated, so the check-in can use that position.
        Session.grantLocationAndEnableGps();
        Outcome<Merchant, PPError<MerchantErrors>> checkedIn = new Outcome<>();
        // The Outcome itself is the handler, awaited further down.
        PayPalHereSDK.getMerchantManager().checkinMerchant("bar", checkedIn);
        Session.simulateLocationFix(0, 0);
        // The tab is opened on the server under the checked-in location id, for client C7 named
        // Cleo.
        session.openTab(checkedIn.await().success.getCheckedInMerchant().getLocationId(), "C7", "Cleo");
        Outcome<List<CheckedInClient>, PPError<MerchantErrors>> clients = await(
                PayPalHereSDK.getMerchantManager()::getCheckedInClientsList);
        // The tab just opened is the first listed client.
        CheckedInClient client = clients.success.get(0);
        // the envelope flavour pays the tab by its check-in id
        Session.use(Credentials.AuthMethod.GMADAPTER, "token-t");

        Invoice invoice = payments.beginPayment(new BigDecimal("12.50"));
        Outcome<PaymentResponse, PPError<PaymentErrors>> paid = await(h -> payments.authorizePayment(client, null, h));

        assertNull(paid.error);
        // The transaction record names the invoice begun above, tying the tab payment to it.
        assertEquals(invoice.getId(), paid.success.getTransactionRecord().getPayPalInvoiceId());
        // the invoice is paid: it takes no second payment
        payments.beginPayment(invoice);
        // The same client and invoice are used again, so only the invoice's paid state can refuse
        // it.
        Outcome<PaymentResponse, PPError<PaymentErrors>> again = await(h -> payments.authorizePayment(client, null, h));
        assertNotNull(again.error);
    }

    @Test
    public void aCardMayBeRefundedOnlyForAnInvoiceItPaid() throws Exception {
        session.addMerchantAndSignIn("token-e");
        Session.use(Credentials.AuthMethod.GMADAPTER, "token-e");
        // chipCard wraps an emv string in a placeholder; the second card below uses a different
        // string.
        SecureCardPlaceholder chip = chipCard("5A0841111111111111115F24032812319F2608A1B2C3D4E5F60718");
        payments.beginPayment(new BigDecimal("18.00"));

        Outcome<PaymentResponse, PPError<PaymentErrors>> paid = await(h -> payments.authorizePayment(chip, null, h));
        TransactionRecord sale = paid.success.getTransactionRecord();

        // The card used for the sale is eligible for its refund, and any other card is not.
        Outcome<Boolean, PPError<BasicErrors>> sameCard = await(h -> payments.checkRefundEligibility(chip, sale, h));
        assertTrue(sameCard.success);
        SecureCardPlaceholder other = chipCard("5A0855555555555544445F24032812319F2608FFEEDDCCBBAA9988");
        Outcome<Boolean, PPError<BasicErrors>> otherCard = await(h -> payments.checkRefundEligibility(other, sale, h));
        assertFalse(otherCard.success);
        // the REST flavour has no eligibility check: the handler hears so
        Session.use(Credentials.AuthMethod.OAUTH, "token-e");
        Outcome<Boolean, PPError<BasicErrors>> rest = await(h -> payments.checkRefundEligibility(chip, sale, h));
        // The REST flavour's refusal arrives as an error on the handler, not as a false result.
        assertNotNull(rest.error);
    }

    /**
     * Builds a card placeholder from the JSON fields a chip read supplies: emv data, reader
     * serial, read time and signature flag.
     */
    private static SecureCardPlaceholder chipCard(String emv) throws Exception {
        return new SecureCardPlaceholder(new JSONObject().put("emv", emv).put("serial", "RDR-1")
                .put("datetime", "2026-03-01T10:15:00").put("signaturePresent", "true"));
    }

    /**
     * Records what the manager passes in and lets every authorization go ahead.
     */
    private static final class Controller implements TransactionController {
        String riskToken;
        boolean transactionSucceeded;

        @Override
        public TransactionControlAction onPreAuthorize(Invoice invoice, SecureCardPlaceholder card, String riskToken) {
            this.riskToken = riskToken;
            // CONTINUE lets authorization proceed, with the risk token already stored for the test
            // to check.
            return TransactionControlAction.CONTINUE;
        }

        @Override
        public Bitmap onPostAuthorize(boolean transactionSucceeded, boolean receiptDataUrlIfAny) {
            this.transactionSucceeded = transactionSucceeded;
            // The returned Bitmap is null; the tests do not look at it.
            return null;
        }
    }
}
