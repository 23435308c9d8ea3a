package com.paypal.merchant.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;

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

import stub.server.CardRoutes;

/** Swipe readers on the headset jack, through the card reader manager as an app uses them, and the swiped card paid. */
@RunWith(RobolectricTestRunner.class)
public class SwipeReaderTest {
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
        for (Class<?> type : new Class<?>[] {CreditCardReaders.class, CardReaderManagerImpl.class,
                TransactionManagerImpl.class, MagtekReaderManager.class}) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        PayPalHereSDK.sIsSDKInitialized = false;
        RoamSwiper.roamReaderPlugged = true;
    }

    @Before
    public void start() throws Exception {
        forgetTheManagers();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        session = new Session("");
        readers = PayPalHereSDK.getCardReaderManager();
        readers.registerCardReaderListener(events);
    }

    @After
    public void stop() throws Exception {
        session.server.stop();
        forgetTheManagers();
    }

    @Test
    public void aRoamSwipeIsReadAndPaid() throws Exception {
        plug(1);
        assertEquals(MAGNETIC, readers.availableReaders());
        // beginPayment waits for the swipe
        Invoice invoice = signInAndBeginPayment();
        RoamSwiper.getInstance(app).swipe(TRACK1, TRACK2);
        ShadowLooper.idleMainLooper();

        assertEquals("JOHN DOE", events.card.getCardHoldersName());
        assertEquals("ROAM", events.card.getSecureData().getString("type"));
        assertPaid(invoice);
    }

    @Test
    public void aMagtekSwipeIsReadAndPaid() throws Exception {
        RoamSwiper.roamReaderPlugged = false;
        plug(1);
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
        plug(1);
        readers.waitForAuthorization();
        readers.cancelWaitForAuthorization();
        RoamSwiper.getInstance(app).swipe(TRACK1, TRACK2);
        ShadowLooper.idleMainLooper();

        assertNull(events.card);
    }

    @Test
    public void unpluggingTheReaderTakesItOffTheList() {
        assertNull(readers.availableReaders());
        plug(1);
        assertEquals(MAGNETIC, readers.availableReaders());
        assertEquals(CardReaderListener.ReaderTypes.MagneticCardReader, events.connected);
        plug(0);

        assertNull(readers.availableReaders());
        assertEquals(CardReaderListener.ReaderTypes.MagneticCardReader, events.disconnected);
    }

    /** A headset-jack change as Android broadcasts it, with a microphone. */
    private void plug(int state) {
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state).putExtra("microphone", 1));
        ShadowLooper.idleMainLooper();
    }

    private Invoice signInAndBeginPayment() {
        session.addMerchantAndSignIn("token-s");
        return PayPalHereSDK.getTransactionManager().beginPayment(new BigDecimal("12.50"));
    }

    /** The swiped card pays the invoice: the server takes the payment of it, and keeps the card's last four digits. */
    private void assertPaid(Invoice invoice) {
        Outcome<TransactionManager.PaymentResponse, PPError<TransactionManager.PaymentErrors>> paid = Session.await(h ->
                PayPalHereSDK.getTransactionManager().authorizePayment(TransactionManager.PaymentType.CardReader, null, h));

        assertNull(paid.error);
        TransactionRecord record = paid.success.getTransactionRecord();
        assertEquals(invoice.getId(), record.getPayPalInvoiceId());
        assertNotNull(record.getTransactionId());
        assertEquals("1111", record.getSecureCreditCard().getLastFourDigits());
        assertEquals(Collections.singletonList("1111"), CardRoutes.lastFourDigits(session.merchant));
    }

    private static final class Events implements CardReaderListener {
        ReaderTypes connected;
        ReaderTypes disconnected;
        SecureCreditCard card;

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
        }

        @Override
        public void onCardReaderEvent(PPError<CardReaderEvents> event) {
        }

        @Override
        public void onSelectPaymentDecision(List<ChipAndPinDecisionEvent> decisionEvents) {
        }
    }
}
