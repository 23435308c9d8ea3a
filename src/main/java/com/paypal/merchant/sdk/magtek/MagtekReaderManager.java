/*
 * Runs a swipe card reader as a single shared manager. getInstance creates one manager whose
 * Handler receives the reader object's messages on the thread that created it. openDevice first
 * loads the reader configuration, which is fetched once from a web service and cached in
 * configXml, and then calls R on the reader. MessageCallback turns state messages into detection
 * and connection callbacks. On card data, buildCardData packs the reader's track and serial values
 * into a JSON object for a SecureCreditCardImpl. Observers added through addObserver receive every
 * result, and after a card read or a reader error the manager calls f, Q and R in turn.
 */
package com.paypal.merchant.sdk.magtek;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.calnetra.client.m;
import com.calnetra.client.n;
import com.calnetra.client.p;
import com.calnetra.client.t;
import com.paypal.merchant.sdk.core.CardReadResult;
import com.paypal.merchant.sdk.core.CardReaderCallback;
import com.paypal.merchant.sdk.core.SecureCreditCardImpl;
import com.paypal.merchant.sdk.currency.SdkLog;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

@SuppressLint("NewApi")
public class MagtekReaderManager {

    /**
     * Defined states
     */
    static final int STATE_ATTACHED = 0;
    /**
     * These codes are compared against msg.arg1 of a state-change message in onDeviceStateChanged.
     */
    static final int STATE_CONNECTED = 1;
    static final int STATE_CARD_DATA = 2;
    public static final String SERVICE_URL = "https://deviceconfig.magensa.net/service.asmx";
    private static final String USERNAME = "YOUR_MAGENSA_CUSTOMER_CODE";
    private static final String API_KEY = "YOUR_MAGENSA_PASSWORD";
    private final boolean fetchEnabled = true;
    private final String LOG_TAG = "PPHSDK";

    // Handler object to process data received
    private Handler handler;
    // Magtek reader instance object
    private n magtekReader;
    // Configuration data request instance object
    private t configRequest;
    // Configuration data
    private String configXml = "";
    // Configuration loaded successfully
    private boolean configLoaded;
    /**
     * Filled by addObserver without duplicates and walked in insertion order for every
     * notification.
     */
    private ArrayList<CardReaderCallback> observers;
    private Context context;

    /**
     * Private, so getInstance is the only way to build one. initialize must run here because the
     * public methods use the reader and handler it creates.
     */
    private MagtekReaderManager(Context context) {
        this.context = context;
        observers = new ArrayList<>();
        initialize();
    }

    /**
     * Initialize
     */
    private void initialize() {
        // Handler(Callback) binds to the Looper of the calling thread, so getInstance must first
        // be called on a thread that has one, and reader messages are handled on that thread.
        handler = new Handler(new MessageCallback());
        magtekReader = new n(handler);
        configRequest = new t();
    }

    public void addObserver(CardReaderCallback callback) {
        // contains uses equals, so the same callback registered twice is notified only once.
        if (!observers.contains(callback)) {
            SdkLog.error(LOG_TAG, "Adding observer to list");
            observers.add(callback);
        } else {
            SdkLog.error(LOG_TAG, "Was already present - not adding it");
        }
    }

    /**
     * Stop input
     */
    public void stopReader() {
        magtekReader.Q();
    }

    /**
     * Setup card reader
     */
    public void openDevice() {
        // loadConfiguration catches its own m exceptions, so the catch here only sees one thrown
        // by R. The configuration step always runs before R.
        try {
            loadConfiguration();
            // Open magtek device
            SdkLog.debug(LOG_TAG, "openDevice Opening magtek device");
            magtekReader.R();
        } catch (m e) {
            SdkLog.error(LOG_TAG, "Error setupAudioParameters: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Load the reader configuration, from the web service unless configuration XML is already present
     */
    void loadConfiguration() throws m {
        try {
            if ((fetchEnabled) &&
                    (configXml.length() == 0)) {
                // Reading the config xml from shared prefs is disabled for now
                String url = null;
                if (url != null && url.length() > 0) {
                    SdkLog.debug(LOG_TAG, "Fetching magtek xml from shared prefs");
                    configXml = url;
                }
            }

            // An empty configXml means no configuration is loaded yet, so the web request runs and
            // a non-empty response is cached. Later calls then take the else branch and apply the
            // cached text through d instead of fetching again. An empty response leaves configXml
            // empty and configRequest in place, so the next openDevice retries.
            if (configXml.length() <= 0) {
                SdkLog.debug(LOG_TAG, "Retrieve Configuration From Web....");
                // Set configuration content: platform and device model
                configRequest.a(3,
                        "Android");
                configRequest.a(5,
                        Build.MODEL.toUpperCase());
                // Send request to web server to get configuration command for the device
                String response = magtekReader.c(USERNAME,
                        API_KEY,
                        1,
                        configRequest,                            //Configuration request instance
                        SERVICE_URL,
                        10 * 1000);               //Timeout in milliseconds
                if (response.length() > 0) {
                    // Fetch card reader configuration info
                    p config = magtekReader.e(response);
                    if (config != null) {
                        SdkLog.debug(LOG_TAG, "Setting Configuration From Response...." + config);
                        // Send configuration command to the device
                        magtekReader.a(config);
                        // configLoaded is set only when e turned the response into a non-null
                        // result; the response text is cached either way.
                        configLoaded = true;
                    }
                    configXml = response;
                    // Once configXml holds the response the web branch is never reached again, so
                    // the request object is dropped.
                    configRequest = null;
                }
            } else {
                SdkLog.debug(LOG_TAG, "Setting Configuration Locally From XML....");
                magtekReader.d(configXml);
            }
        } catch (m e) {
            SdkLog.error(LOG_TAG, "Exception:" + e.getMessage());
        }
    }


    // Handles the messages sent by the reader
    private class MessageCallback implements Handler.Callback {
        /**
         * Dispatches on msg.what. Code 1 carries a state in arg1, 3 calls onCardDataReceived, 4
         * runs f, Q and R, 2 is only logged, and other codes are ignored. Any exception is printed
         * rather than thrown, and returning false lets the Handler's own handleMessage run as
         * well.
         */
        public boolean handleMessage(Message msg) {
            try {
                switch (msg.what) {
                    case 1:
                        onDeviceStateChanged(msg.arg1);
                        SdkLog.error(LOG_TAG, "Device state change message has been received. msg = " + msg.arg1);
                        break;

                    case 2:
                        SdkLog.error(LOG_TAG, "Device message data start");
                        break;

                    case 3:
                        SdkLog.error(LOG_TAG, "Device message data change - card reading done?");
                        onCardDataReceived();
                        break;

                    case 4:
                        magtekReader.f();
                        magtekReader.Q();
                        magtekReader.R();
                        SdkLog.error(LOG_TAG, "Device message data has thrown some kind of error");
                        break;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return false;
        }
    }

    /**
     * Only STATE_ATTACHED and STATE_CONNECTED are handled; other state values pass through
     * silently. A connected state notifies observers only when P() returns true.
     */
    private void onDeviceStateChanged(int state) {
        switch (state) {
            //Card reader attached
            case STATE_ATTACHED:
                for (CardReaderCallback observer : observers) {
                    observer.onReaderDetected(CardReaderCallback.ReaderType.MagtekReader, CardReaderCallback.ReaderFamily.MagneticCardReader);
                }
                break;
            //Card reader connected
            case STATE_CONNECTED:
                if (magtekReader.P() == true) {
                    for (CardReaderCallback observer : observers) {
                        observer.onReaderConnectionChanged(false, CardReaderCallback.ReaderType.MagtekReader, CardReaderCallback.ReaderFamily.MagneticCardReader);
                    }
                    SdkLog.debug(LOG_TAG, "Inside the request to connect...and it looks like we are connected!");
                } else {
                    SdkLog.debug(LOG_TAG, "Inside the request to connect; we are NOT connected :-(");
                }

                break;
        }
    }

    /**
     * Returns null when anything inside throws, for example a missing separator in track 1.
     * onCardDataReceived then reports the decode status instead of a card.
     */
    private SecureCreditCardImpl buildCardData(n magtekReader) {
        JSONObject jsonData = new JSONObject();
        SecureCreditCardImpl.Builder cardBuilder = new SecureCreditCardImpl.Builder();
        SecureCreditCardImpl paypalCard = null;
        try {
            String expiryDate = null;
            String firstName = null;
            String lastName = null;
            String lastFour = magtekReader.j();
            jsonData.put("type", "MAGTEK");
            jsonData.put("track1", magtekReader.B());
            jsonData.put("track2", magtekReader.C());
            jsonData.put("serial", magtekReader.a());           //Device serial number
            String ksn = magtekReader.K();
            jsonData.put(CardReadResult.ksn, ksn);
            jsonData.put("mp", magtekReader.I());               //MagnePrint data
            jsonData.put("mpstatus", magtekReader.J());         //MagnePrint status
            jsonData.put("lastFour", magtekReader.j());         //Card last four digit
            jsonData.put("cardName", magtekReader.g());
            jsonData.put("track1masked", magtekReader.E());
            jsonData.put("track2masked", magtekReader.F());
            jsonData.put("track3masked", magtekReader.D());
            jsonData.put("track3", magtekReader.G());

            // Names come from the masked track 1. With "%B…^LAST/FIRST^…?", the first '^' starts
            // the last name, '/' ends it (a space is used when there is no '/'), and the second
            // '^' ends the first name, giving lastName "LAST" and firstName "FIRST". With no '^'
            // at all, both names stay null. With neither '/' nor a space, or without a second '^',
            // substring or start throws and the whole card build fails.
            String track1 = magtekReader.E(); //track 1 masked data
            Matcher matcher = Pattern.compile("[\\^]").matcher(track1);
            boolean found = matcher.find();
            if (found) {
                //track 1 data format% B card number ^ card holder name ^ expiration date ?
                int fs1position = matcher.start();
                int fs2position = track1.indexOf("/");

                if (fs2position < 0) {
                    fs2position = track1.indexOf(" ");
                }
                lastName = track1.substring(fs1position + 1, fs2position).trim();
                // Steps past the separator so the first name starts just after '/' or the space.
                fs2position++;
                found = matcher.find();
                firstName = track1.substring(fs2position, matcher.start()).trim();
            }
            paypalCard = cardBuilder.setCardHolderName(firstName, lastName)
                    .setSecureData(jsonData)
                    .setExpiryDate(expiryDate)
                    .setLastFourDigits(lastFour)
                    .build();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return paypalCard;
    }

    // Handle card data received from the reader and notify the observers
    private void onCardDataReceived() {
        SecureCreditCardImpl card = null;
        SdkLog.debug(LOG_TAG, "Receive Card Data");

        // Build card data from the reader
        card = buildCardData(magtekReader);
        // Pass the card data to the observers
        if (card != null) {
            for (CardReaderCallback observer : observers) {
                observer.onCardRead(card);
            }
        } else {
            // The decode status is read only when no card was built. Text that is not an integer
            // leaves status at -1, which falls to the default branch and is reported as an
            // undefined status.
            String decodeStatus = magtekReader.o();
            int status = -1;
            String message = "Error";
            try {
                status = Integer.parseInt(decodeStatus);
            } catch (Exception ex) {
            }
            switch (status) {
                default: // Undefined or unparsable decode status
                    message = String.format("Unable to construct PPCreditCard instance, and received an undefined decodeStatus: %s", decodeStatus);
                    for (CardReaderCallback observer : observers) {
                        observer.onMessage(message);
                    }
                    break;
                case 0: // Swipe good, but the card could not be built
                    message = String.format("Magtek Swipe successful, failed to construct PPCreditCard instance. (Track 1 Length: %d, Track 2 Length: %d), decodeStatus: %s",
                            magtekReader.B().length(), magtekReader.C().length(), decodeStatus);
                    for (CardReaderCallback observer : observers) {
                        observer.onMessage(message);
                    }
                    break;
                case 1: // Card read has been cancelled
                    for (CardReaderCallback observer : observers) {
                        observer.onCardReadCancelled();
                    }
                    break;
                case 2: // Swipe good, but the track data is bad
                    message = String.format("Swipe successful, but got bad data (%d, %d), decodeStatus: %s",
                            magtekReader.B().length(), magtekReader.C().length(), decodeStatus);
                    for (CardReaderCallback observer : observers) {
                        observer.onMessage(message);
                    }
                    break;
            }
        }

        // Runs after every card-data message, whether or not a card was built, and is the same f,
        // Q, R sequence that the error message triggers.
        magtekReader.f();
        magtekReader.Q();
        magtekReader.R();
    }

    /**
     * Creates the manager on the first call and returns that same manager afterwards. Only the
     * first context is kept, so the context passed on later calls is ignored.
     */
    public static MagtekReaderManager getInstance(Context context) {
        if (null == instance) {
            instance = new MagtekReaderManager(context);
        }
        return instance;
    }

    private static MagtekReaderManager instance;
}
