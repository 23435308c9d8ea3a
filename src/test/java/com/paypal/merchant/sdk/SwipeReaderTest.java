/*
 * Drives swipe readers through the CardReaderManager the way an app does: a reader is plugged into
 * the simulated headset jack, the Events listener records what the manager reports, and a card
 * swiped during a payment is authorized and later finalized with a signature against the local
 * server. Before and after each test the singleton managers are reset by reflection, so each
 * test's SDK is built afresh on the current Robolectric application. Each step that posts work is
 * followed by idling the main looper, which is where the listener callbacks arrive.
 */
package com.paypal.merchant.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.Bitmap;

import com.calnetra.client.n;
import com.paypal.merchant.sdk.Session.Outcome;
import com.paypal.merchant.sdk.core.CardReaderManagerImpl;
import com.paypal.merchant.sdk.core.TransactionManagerImpl;
import com.paypal.merchant.sdk.domain.ChipAndPinDecisionEvent;
import com.paypal.merchant.sdk.domain.Invoice;
import com.paypal.merchant.sdk.domain.PPError;
import com.paypal.merchant.sdk.domain.SecureCreditCard;
import com.paypal.merchant.sdk.domain.TransactionRecord;
import com.paypal.merchant.sdk.magtek.MagtekReaderManager;
import com.paypal.merchant.sdk.magtek.RoamSwiper;
import com.paypal.merchant.sdk.reader.CreditCardReaders;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;

import stub.device.RoamReaderStandIn;
import stub.server.CardRoutes;

/** Swipe readers on the headset jack, through the card reader manager as an app uses them, and the swiped card paid. */
@RunWith(RobolectricTestRunner.class)
public class SwipeReaderTest {
    /**
     * The card data each reader delivers on a good swipe; the tests expect the holder's name JOHN
     * DOE and the last four digits 1111 from it.
     */
    private static final String TRACK1 = "%B4111111111111111^DOE/JOHN^2512101000000000000?";
    private static final String TRACK2 = ";4111111111111111=25121010000000000000?";
    private static final List<CardReaderListener.ReaderTypes> MAGNETIC =
            Collections.singletonList(CardReaderListener.ReaderTypes.MagneticCardReader);

    private final Events events = new Events();
    private Session session;
    private Application app;
    private CardReaderManager readers;

    /**
     * Each test starts the SDK afresh, so that the reader hub listens on this test's application,
     * and leaves the next test a fresh one, with no reader plugged in.
     */
    private static void forgetTheManagers() throws Exception {
        // Nulling each class's static instance field makes the next access build a new object, so
        // no reader state from the previous test carries over.
        for (Class<?> type : new Class<?>[] {CreditCardReaders.class, CardReaderManagerImpl.class,
                TransactionManagerImpl.class, MagtekReaderManager.class, RoamSwiper.class}) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // Reset along with the instances so the next init starts the SDK again instead of finding
        // it started.
        PayPalHereSDK.sIsSDKInitialized = false;
    }

    @Before
    public void start() throws Exception {
        // Resetting first as well means the managers are made here, under this test's application,
        // whatever ran earlier in the process.
        forgetTheManagers();
        app = RuntimeEnvironment.getApplication();
        // Granted before the Session starts the SDK, so it is in place when the managers are made.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        session = new Session("");
        readers = PayPalHereSDK.getCardReaderManager();
        // Events is registered before any reader is plugged, so the connect event is seen.
        readers.registerCardReaderListener(events);
    }

    @After
    public void stop() throws Exception {
        session.server.stop();
        forgetTheManagers();
    }

    @Test
    public void aRoamSwipeIsReadAndPaid() throws Exception {
        RoamReaderStandIn roam = plug(true);
        assertEquals(MAGNETIC, readers.availableReaders());
        // beginPayment waits for the swipe
        Invoice invoice = signInAndBeginPayment();
        roam.swipe(TRACK1, TRACK2);
        // Idling delivers the read to Events before the card is checked.
        ShadowLooper.idleMainLooper();

        assertEquals("JOHN DOE", events.card.getCardHoldersName());
        assertEquals("ROAM", events.card.getSecureData().getString("type"));
        assertPaid(invoice);
    }

    @Test
    public void aMagtekSwipeIsReadAndPaid() throws Exception {
        plug(false);
        assertEquals(MAGNETIC, readers.availableReaders());
        Invoice invoice = signInAndBeginPayment();
        ShadowLooper.idleMainLooper();
        n.swipe(TRACK1, TRACK2, "");
        ShadowLooper.idleMainLooper();

        assertEquals("JOHN DOE", events.card.getCardHoldersName());
        assertEquals("MAGTEK", events.card.getSecureData().getString("type"));
        assertPaid(invoice);
    }

    @Test
    public void aSwipeAfterTheWaitIsCancelledIsNotRead() throws Exception {
        RoamReaderStandIn roam = plug(true);
        readers.waitForAuthorization();
        // The wait is started and cancelled at once, so the swipe arrives with no wait in force
        // and no card is reported.
        readers.cancelWaitForAuthorization();
        roam.swipe(TRACK1, TRACK2);
        ShadowLooper.idleMainLooper();

        assertNull(events.card);
    }

    @Test
    public void anUnreadableRoamSwipeIsAFailedReadAndTheWaitGoesOn() throws Exception {
        RoamReaderStandIn roam = plug(true);
        readers.waitForAuthorization();
        // This first track has spaces where TRACK1 has ^ separators and is cut short, and it must
        // be reported as DecodingFailed.
        roam.swipe("%B4111111111111111 DOE JOHN 2512101?", TRACK2);
        ShadowLooper.idleMainLooper();

        assertEquals(CardReaderListener.CardErrors.DecodingFailed, events.failed);
        assertNull(events.card);
        // No new waitForAuthorization call: the wait begun earlier survives the failed read, so
        // this good swipe is still read.
        roam.swipe(TRACK1, TRACK2);
        ShadowLooper.idleMainLooper();
        assertEquals("JOHN DOE", events.card.getCardHoldersName());
    }

    @Test
    public void unpluggingTheReaderTakesItOffTheList() {
        // With nothing plugged in, the list is null, not empty.
        assertNull(readers.availableReaders());
        RoamReaderStandIn roam = plug(true);
        assertEquals(MAGNETIC, readers.availableReaders());
        assertEquals(CardReaderListener.ReaderTypes.MagneticCardReader, events.connected);
        roam.unplug();
        ShadowLooper.idleMainLooper();

        assertNull(readers.availableReaders());
        assertEquals(CardReaderListener.ReaderTypes.MagneticCardReader, events.disconnected);
    }

    /** Plugs a reader into the headset jack: a ROAM, or another (the Magtek reader). */
    private RoamReaderStandIn plug(boolean roam) {
        RoamReaderStandIn reader = new RoamReaderStandIn(app, roam);
        reader.plug();
        // Idling after plugging lets the connect event and the reader list update before the
        // caller checks them.
        ShadowLooper.idleMainLooper();
        return reader;
    }

    private Invoice signInAndBeginPayment() {
        session.addMerchantAndSignIn("token-s");
        // above the merchant's 25.00 the capture needs a signature
        return PayPalHereSDK.getTransactionManager().beginPayment(new BigDecimal("40.00"));
    }

    /** The swiped card pays the invoice: the server takes the payment of it, and keeps the card's last four digits. */
    private void assertPaid(Invoice invoice) {
        // Authorized as PaymentType.CardReader with the invoice begun earlier still current, so
        // the swiped card is what gets charged.
        Outcome<TransactionManager.PaymentResponse, PPError<TransactionManager.PaymentErrors>> paid = Session.await(h ->
                PayPalHereSDK.getTransactionManager().authorizePayment(TransactionManager.PaymentType.CardReader, null, h));

        assertNull(paid.error);
        TransactionRecord record = paid.success.getTransactionRecord();
        assertEquals(invoice.getId(), record.getPayPalInvoiceId());
        assertNotNull(record.getTransactionId());
        assertEquals("1111", record.getSecureCreditCard().getLastFourDigits());
        // The server's per-merchant record holds one entry, so the card was charged exactly once.
        assertEquals(Collections.singletonList("1111"), CardRoutes.lastFourDigits(session.merchant));

        // the record is kept and the sale finalized later, with the customer's signature
        TransactionManager payments = PayPalHereSDK.getTransactionManager();
        // The record goes through serialize and reconstruct, and only the restored copy is
        // finalized, so the capture depends on what survives that round trip.
        TransactionRecord restored = payments.reconstructTransactionRecord(payments.serializeTransactionRecord(record));
        Outcome<TransactionManager.PaymentResponse, PPError<TransactionManager.PaymentErrors>> captured = Session.await(h ->
                payments.finalizePayment(restored, Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888), h));
        // The same transaction id shows the capture finalized the authorized sale rather than
        // starting a new one.
        assertEquals(record.getTransactionId(), captured.success.getTransactionRecord().getTransactionId());
    }

    private static final class Events implements CardReaderListener {
        /**
         * Each field keeps the latest value reported and none is cleared, so a test sees only the
         * last event of each kind.
         */
        ReaderTypes connected;
        ReaderTypes disconnected;
        SecureCreditCard card;
        CardErrors failed;

        @Override
        public void onPaymentReaderConnected(ReaderTypes type, ReaderConnectionTypes connectionType) {
            connected = type;
        }

        @Override
        public void onPaymentReaderDisconnected(ReaderTypes type) {
            disconnected = type;
        }

        @Override
        public void onCardReadSuccess(SecureCreditCard card) {
            this.card = card;
        }

        @Override
        public void onCardReadFailed(PPError<CardErrors> error) {
            failed = error.getErrorCode();
        }

        @Override
        public void onCardReaderEvent(PPError<CardReaderEvents> event) {
        }

        @Override
        public void onSelectPaymentDecision(List<ChipAndPinDecisionEvent> decisionEvents) {
        }
    }
}
