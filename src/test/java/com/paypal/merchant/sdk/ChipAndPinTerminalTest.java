/*
 * Runs the card reader manager against the terminal object built in start, which is wired to the
 * two streams of a shadowed Bluetooth socket so that it reads what the SDK writes and answers it.
 * start pairs one device with the brand in its name, builds a fresh Session and registers an
 * Events listener; stop undoes these steps in reverse order. Each test connects through connect or
 * update, then drives a payment or a software update. It checks the status strings collected by
 * Statuses and the card events collected by Events. Every wait goes through Session.await because
 * the callbacks arrive asynchronously.
 */
package com.paypal.merchant.sdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.paypal.merchant.sdk.CardReaderManager.ChipAndPinStatusErrors;
import com.paypal.merchant.sdk.CardReaderManager.ChipAndPinStatusResponse;
import com.paypal.merchant.sdk.TransactionManager.PaymentErrors;
import com.paypal.merchant.sdk.TransactionManager.PaymentResponse;
import com.paypal.merchant.sdk.core.CardReaderManagerImpl;
import com.paypal.merchant.sdk.core.TransactionManagerImpl;
import com.paypal.merchant.sdk.domain.ChipAndPinDecisionEvent;
import com.paypal.merchant.sdk.domain.ChipAndPinStatusUpdateHandler;
import com.paypal.merchant.sdk.domain.PPError;
import com.paypal.merchant.sdk.domain.SecureCreditCard;
import com.paypal.merchant.sdk.domain.TransactionRecord;
import com.paypal.merchant.sdk.emv.MiuraReader;
import com.paypal.merchant.sdk.reader.CreditCardReaders;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;

import stub.device.TerminalStandIn;
import stub.server.UpdateRoutes;

/** The chip-and-PIN terminal over Bluetooth, played by the terminal stand-in, through the card reader manager. */
@RunWith(RobolectricTestRunner.class)
public class ChipAndPinTerminalTest {

    private Session session;
    /**
     * Reads what the SDK sends and answers as the terminal. It also records the amount, currency,
     * chosen application and module versions that the tests check.
     */
    private TerminalStandIn terminal;
    private BluetoothDevice device;
    /**
     * One listener serves the whole test; a test that restarts the SDK must register it again.
     */
    private final Events events = new Events();

    @Before
    public void start() throws Exception {
        // BLUETOOTH_CONNECT is granted up front, because newer Android versions require it for
        // reading device names and connecting.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        device = adapter.getRemoteDevice("00:11:22:33:44:55");
        // The name carries the brand, which connectToDevice checks;
        // aReaderWithoutTheBrandInItsNameIsRefused shows that a name without it is refused.
        shadowOf(device).setName("PayPal 4F2A");
        // This device is the only paired one, except where a test replaces the set.
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        // A random UUID is enough here. What the test uses is the socket's output sink and input
        // feeder, which the terminal reads from and writes into.
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.randomUUID());
        ShadowBluetoothSocket link = shadowOf(socket);
        terminal = new TerminalStandIn(link.getOutputStreamSink(), link.getInputStreamFeeder());
        session = new Session();
        // The listener is registered before any connection, so connection, battery and card events
        // all reach its list.
        PayPalHereSDK.getCardReaderManager().registerCardReaderListener(events);
    }

    @After
    public void stop() {
        // Teardown runs in reverse order of start: first the listener, then the link, the terminal
        // and the server.
        PayPalHereSDK.getCardReaderManager().unregisterCardReaderListener(events);
        PayPalHereSDK.getCardReaderManager().disconnectFromDevice(device);
        terminal.close();
        session.server.stop();
    }

    @Test
    public void connectsToReadyAnswersTheBatteryLevelAndDisconnects() {
        Statuses statuses = connect();

        // Only the first and last statuses are checked, since others may come between the start of
        // the connection and its success.
        assertEquals("Initiated ConnectionInProgress", statuses.seen.get(0));
        assertEquals("Completed Success", statuses.seen.get(statuses.seen.size() - 1));

        // The level is not read from this call; it comes back through the listener as an OnBattery
        // event, which the test waits for.
        PayPalHereSDK.getCardReaderManager().getBatteryLevel();
        Session.await(() -> events.seen.contains("OnBattery 76"));

        PayPalHereSDK.getCardReaderManager().disconnectFromDevice(device);
        Session.await(() -> events.seen.contains("Disconnected ChipAndPinReader"));
        // With no reader left, the manager answers null rather than an empty list.
        assertEquals(null, PayPalHereSDK.getCardReaderManager().availableReaders());
    }

    @Test
    public void aReaderWithoutTheBrandInItsNameIsRefused() {
        // This second device is not in the paired set, and its name lacks the brand.
        BluetoothDevice headset = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:66");
        shadowOf(headset).setName("Headset");
        Statuses statuses = new Statuses();

        PayPalHereSDK.getCardReaderManager().connectToDevice(headset, statuses);
        // Exactly two statuses are expected: started, then refused.
        Session.await(() -> statuses.seen.size() == 2);

        assertEquals(Arrays.asList("Initiated ConnectionInProgress", "Completed ErrorUnknownCardReader"), statuses.seen);

        // refused as well with no status handler, and the app's main thread goes on
        PayPalHereSDK.getCardReaderManager().connectToDevice(headset, null);
        // Runs the tasks queued on the main looper, so any work posted for the refusal without a
        // handler runs now and a failure in it would surface in this test.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void theTerminalReaderMadeBesideAPairedDeviceWithoutANameConnectsAndResets() throws Exception {
        BluetoothDevice unnamed = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:77");
        // LinkedHashSet keeps the unnamed device ahead of the branded one in the paired list.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new LinkedHashSet<>(Arrays.asList(unnamed, device)));
        // the SDK started afresh, so that the reader hub makes its terminal reader with these paired devices
        for (Class<?> type : new Class<?>[] {CreditCardReaders.class, CardReaderManagerImpl.class,
                TransactionManagerImpl.class, MiuraReader.class}) {
            // Each of these classes keeps its object in a static field named instance. Setting
            // that field to null by reflection drops the object that was built with the old paired
            // list.
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // Clearing the flag lets the new Session initialize the SDK again.
        PayPalHereSDK.sIsSDKInitialized = false;
        // The old server is stopped before the new Session starts its own.
        session.server.stop();
        session = new Session();
        // The listener was registered on the manager that has just been dropped, so it is added
        // again to the one the SDK now returns.
        PayPalHereSDK.getCardReaderManager().registerCardReaderListener(events);
        connect();

        // Resetting the reader ends the connection, which the listener reports as a disconnect of
        // the chip-and-PIN reader.
        MiuraReader.getInstance().reset();
        Session.await(() -> events.seen.contains("Disconnected ChipAndPinReader"));
    }

    @Test
    public void aChipCardPaysTheInvoiceWithTheSecondOfItsTwoApplications() {
        connect();
        // The first argument is false here and true in the declined test. The card offers two
        // applications, each given as an id followed by its label.
        terminal.insert(new TerminalStandIn.Card(false, "A0000000031010", "VISA CREDIT", "A0000000041010", "MASTERCARD"));
        TransactionManager payments = PayPalHereSDK.getTransactionManager();

        payments.beginPayment(new BigDecimal("12.50"));
        // Because the card has two applications, the SDK asks for a decision, and Events stores
        // the list when onSelectPaymentDecision is called.
        Session.await(() -> events.decisions != null);
        assertEquals("MASTERCARD", events.decisions.get(1).getApplicationLabel());
        // The second entry is handed back, so the terminal must select that application's id.
        PayPalHereSDK.getCardReaderManager().providePaymentDecision(events.decisions.get(1));
        // The card is known once onCardReadSuccess has run, and only then is authorizePayment
        // called.
        Session.await(() -> events.card != null);
        Session.Outcome<PaymentResponse, PPError<PaymentErrors>> paid = new Session.Outcome<>();
        payments.authorizePayment(TransactionManager.PaymentType.CardReader, null, paid);
        // Both the handler and the card's removal are awaited, so the event list is complete
        // before it is compared.
        Session.await(() -> paid.done && events.seen.contains("CardRemoved"));

        assertEquals("A0000000041010", terminal.selectedAid());
        // The amount reaches the terminal in minor units: 12.50 becomes 1250.
        assertEquals(1250, terminal.authorisedAmount());
        assertEquals(840, terminal.authorisedCurrency());
        TransactionRecord sale = paid.success.getTransactionRecord();
        assertEquals(payments.getActiveInvoice().getId(), sale.getPayPalInvoiceId());
        // This is the full card sequence with connection and battery reports filtered out;
        // DecisionRequired appears because the card offered two applications.
        assertEquals(Arrays.asList("CardInserted", "DecisionRequired", "NeedPin", "PinVerified",
                "OnlineAuthorizationRequired", "TransactionApproved", "CardRemoved"), events.cardEvents());

        // Session.await supplies the handler to the lambda. Finalizing the authorized record
        // answers with the same transaction id.
        Session.Outcome<PaymentResponse, PPError<PaymentErrors>> finalized = Session.await(h -> payments.finalizePayment(sale, null, h));
        assertEquals(sale.getTransactionId(), finalized.success.getTransactionRecord().getTransactionId());
    }

    @Test
    public void aDeclinedCardIsReportedDeclinedAndThenRemoved() {
        connect();
        // A declined card with one application, so no decision is asked for and the expected list
        // has no DecisionRequired.
        terminal.insert(new TerminalStandIn.Card(true, "A0000000031010", "VISA CREDIT"));

        PayPalHereSDK.getTransactionManager().beginPayment(new BigDecimal("12.50"));
        // authorizePayment is never called here; the terminal declines after the PIN, and the test
        // only waits for the card to be taken out.
        Session.await(() -> events.seen.contains("CardRemoved"));

        // The amount still reached the terminal before the decline.
        assertEquals(1250, terminal.authorisedAmount());
        assertEquals(Arrays.asList("CardInserted", "NeedPin", "PinVerified", "TransactionDeclined", "CardRemoved"),
                events.cardEvents());
    }

    @Test
    public void anUpdateOfTwoModulesWithKeyInjectionEndsReady() {
        // The server offers two modules for this merchant, so connecting reports that an update is
        // required.
        UpdateRoutes.offer(session.merchant, "Miura_OS", "M000-OS-6-01");
        UpdateRoutes.offer(session.merchant, "ARQCDOL.CFG", "1.17");
        // With the keys cleared, the update ends by fetching the terminal keys and injecting them.
        terminal.clearKeys();

        Statuses statuses = update();

        // All downloads come before any install, followed by the key fetch and injection, with
        // success as the last status.
        assertEquals(Arrays.asList("Updated DownloadInProgress", "Updated DownloadInProgress", "Updated DownloadInProgress",
                "Updated DownloadInProgress", "Updated InstallInProgress", "Updated InstallInProgress",
                "Updated InstallInProgress", "Updated InstallInProgress", "Updated FetchingTerminalKeys",
                "Updated KeyInjectionInProgress", "Completed Success"), statuses.seen);
        assertEquals("M000-OS-6-01", terminal.version("Miura_OS"));
        assertEquals("1.17", terminal.version("ARQCDOL.CFG"));
        assertEquals(4, terminal.p2peStatus());
    }

    @Test
    public void anUpdateEndingOnAModuleThatRestartsTheTerminalEndsReady() {
        // A single module that restarts the terminal, so the update has to outlast the dropped
        // link; update relinks the terminal to a new socket when it restarts.
        UpdateRoutes.offer(session.merchant, "Miura_MPI", "M000-MPI-2-05");
        terminal.clearKeys();

        Statuses statuses = update();

        assertEquals(Arrays.asList("Updated DownloadInProgress", "Updated DownloadInProgress", "Updated DownloadInProgress",
                "Updated InstallInProgress", "Updated InstallInProgress", "Updated InstallInProgress",
                "Updated FetchingTerminalKeys", "Updated KeyInjectionInProgress", "Completed Success"), statuses.seen);
        // The new version is read after the restart, and key injection still ran, so the terminal
        // ended ready.
        assertEquals("M000-MPI-2-05", terminal.version("Miura_MPI"));
        assertEquals(4, terminal.p2peStatus());
    }

    @Test
    public void aModuleThatDoesNotDownloadFailsTheUpdate() {
        UpdateRoutes.offer(session.merchant, "Miura_OS", "M000-OS-6-01");
        UpdateRoutes.offer(session.merchant, "ARQCDOL.CFG", "1.17");
        // The module is withdrawn after being offered, which makes its download fail.
        UpdateRoutes.withdraw(session.merchant, "ARQCDOL.CFG");

        Statuses statuses = update();

        // No InstallInProgress status appears: nothing is installed once a download fails.
        assertEquals(Arrays.asList("Updated DownloadInProgress", "Updated DownloadInProgress",
                "Completed SoftwareUpdateFailedWithCause"), statuses.seen);
        // The OS module offered alongside it is not installed either, and the terminal keeps its
        // version.
        assertEquals("M000-OS-5-10", terminal.version("Miura_OS"));
    }

    /** Connects to a terminal the server has updates for and updates it, with the statuses the update reports. */
    private Statuses update() {
        // This is registered before connecting. When the terminal restarts, the shadow sockets are
        // reset and the terminal is linked to a fresh socket's streams, so the updater's
        // reconnection reaches it again.
        terminal.restartOn(() -> {
            ShadowBluetoothDevice.reset();
            ShadowBluetoothSocket link = shadowOf(device.createRfcommSocketToServiceRecord(UUID.randomUUID()));
            terminal.relink(link.getOutputStreamSink(), link.getInputStreamFeeder());
        });
        Statuses connecting = new Statuses();
        PayPalHereSDK.getCardReaderManager().connectToDevice(device, connecting);
        // Connecting to a terminal that the server has updates for stops at
        // ErrorSoftwareUpdateRequired rather than Completed Success, and the update is started
        // only after that.
        Session.await(() -> connecting.seen.contains("Updated ErrorSoftwareUpdateRequired"));
        Statuses updating = new Statuses();
        // A separate Statuses keeps the update's reports apart from the connection's.
        PayPalHereSDK.getCardReaderManager().initiateSoftwareUpdate(device, updating);
        // the updater finds a restarted terminal again after 35 s
        Session.await(() -> updating.seen.stream().anyMatch(status -> status.startsWith("Completed")), 60000);
        return updating;
    }

    private Statuses connect() {
        Statuses statuses = new Statuses();
        PayPalHereSDK.getCardReaderManager().connectToDevice(device, statuses);
        // After success, the manager must list exactly one reader, the chip-and-PIN one.
        Session.await(() -> statuses.seen.contains("Completed Success"));
        assertEquals(Arrays.asList(CardReaderListener.ReaderTypes.ChipAndPinReader),
                PayPalHereSDK.getCardReaderManager().availableReaders());
        return statuses;
    }

    /**
     * Each status is recorded as its phase plus the error code. The strings rely on an error
     * object being passed even on success, with Success as its code.
     */
    private static final class Statuses implements ChipAndPinStatusUpdateHandler<ChipAndPinStatusResponse, PPError<ChipAndPinStatusErrors>> {
        /**
         * The list is synchronized so callbacks can add to it while the test thread reads it in
         * await.
         */
        final List<String> seen = Collections.synchronizedList(new ArrayList<>());

        @Override
        public void onInitiated(ChipAndPinStatusResponse response, PPError<ChipAndPinStatusErrors> error) {
            seen.add("Initiated " + error.getErrorCode());
        }

        @Override
        public void onStatusUpdated(ChipAndPinStatusResponse response, PPError<ChipAndPinStatusErrors> error) {
            seen.add("Updated " + error.getErrorCode());
        }

        @Override
        public void onCompleted(ChipAndPinStatusResponse response, PPError<ChipAndPinStatusErrors> error) {
            seen.add("Completed " + error.getErrorCode());
        }
    }

    /**
     * Collects reader events as strings, and keeps the decision list and the card apart in
     * volatile fields that the test waits on.
     */
    private static final class Events implements CardReaderListener {
        final List<String> seen = Collections.synchronizedList(new ArrayList<>());
        /**
         * Volatile, so a value set in a callback is seen by the thread waiting for it; it stays
         * null until the SDK asks for a decision.
         */
        volatile List<ChipAndPinDecisionEvent> decisions;
        volatile SecureCreditCard card;

        /** The card's events, without the reader's connection and battery reports. */
        List<String> cardEvents() {
            // Filtering a copy leaves seen intact for later waits.
            List<String> cardEvents = new ArrayList<>(seen);
            // Connection reports start with Connected, and battery reports such as OnBattery 76
            // contain Battery; Disconnected stays in the list.
            cardEvents.removeIf(event -> event.startsWith("Connected") || event.contains("Battery"));
            return cardEvents;
        }

        @Override
        public void onPaymentReaderConnected(ReaderTypes type, ReaderConnectionTypes connectionType) {
            seen.add("Connected " + type);
        }

        @Override
        public void onPaymentReaderDisconnected(ReaderTypes type) {
            seen.add("Disconnected " + type);
        }

        @Override
        public void onCardReadSuccess(SecureCreditCard card) {
            // The card is only stored and never added to seen, so card reads never show in
            // cardEvents.
            this.card = card;
        }

        @Override
        public void onCardReadFailed(PPError<CardErrors> error) {
            seen.add("Failed " + error.getErrorCode());
        }

        @Override
        public void onCardReaderEvent(PPError<CardReaderEvents> event) {
            // Records the code alone, or the code and the detailed message when there is one, so
            // card events without a message compare as bare codes.
            seen.add(event.getErrorCode() + (event.getDetailedMessage() == null ? "" : " " + event.getDetailedMessage()));
        }

        @Override
        public void onSelectPaymentDecision(List<ChipAndPinDecisionEvent> decisionEvents) {
            decisions = decisionEvents;
        }
    }
}
