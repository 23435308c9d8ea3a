/*
 * Holds a ROAM audio-jack reader's state in two flags, attached and swiping, and forwards reader
 * events to one CardReaderCallback. Every jack change clears both flags, so after it the reader
 * must answer the probe through onReaderAnswer and startSwipe must be called again before
 * onCardData takes a swipe. setListener has to come before the first jack, answer or card event,
 * because each of those paths calls the listener directly.
 */
package com.paypal.merchant.sdk.magtek;

import android.content.Context;

import com.paypal.merchant.sdk.core.CardReadResult;
import com.paypal.merchant.sdk.core.CardReaderCallback;
import com.paypal.merchant.sdk.core.SecureCreditCardImpl;
import com.paypal.merchant.sdk.currency.SdkLog;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton for the ROAM swiper on the audio jack, beside MagtekReaderManager for the Magtek reader.
 * The jack reports through setHeadsetAttached; the plugged reader answers the probe that follows
 * through onReaderAnswer, saying whether it is a ROAM. While a swipe is awaited, a swipe reaches
 * onCardData as its track data, and the listener gets the card with the cardholder's name and last
 * four digits from track 1, or a cancelled read when track 1 can't be read.
 */
public class RoamSwiper {

    /**
     * track 1 data format: % B card number ^ LAST/FIRST ^ expiration date ... For example,
     * "%B4111111111111111^DOE/JOHN^2512..." gives the number, lastName "DOE" and firstName "JOHN".
     */
    private static final Pattern TRACK1 = Pattern.compile("%B(\\d{4,19})\\^(([^/^]*)/?([^^]*))\\^");
    private final String LOG_TAG = "PPHSDK";

    private CardReaderCallback listener;
    // A ROAM reader is plugged into the jack and has answered the probe
    private boolean attached;
    // A swipe is awaited
    private boolean swiping;

    public void setListener(CardReaderCallback listener) {
        this.listener = listener;
    }

    /**
     * The jack reports to setHeadsetAttached from here on, so there is nothing more to start.
     */
    public void start() {
        SdkLog.debug(LOG_TAG, "RoamSwiper started");
    }

    /**
     * A plug waits for the reader's answer; an unplug detaches the reader, which the listener hears
     * through onReaderDetected.
     */
    public void setHeadsetAttached(boolean plugged) {
        // Clearing both flags on any jack change drops a swipe that was awaited before it, and
        // swipes are refused until the new reader answers.
        swiping = false;
        attached = false;
        // Plugging in reports nothing yet; the connection is only reported once onReaderAnswer
        // arrives.
        if (!plugged) {
            listener.onReaderDetected(CardReaderCallback.ReaderType.RoamPayReader,
                    CardReaderCallback.ReaderFamily.MagneticCardReader);
        }
    }

    /**
     * The plugged reader's answer to the probe: the listener hears whether it is a ROAM reader, and
     * swipes are taken from a ROAM only.
     */
    public void onReaderAnswer(boolean isRoam) {
        // A non-ROAM answer leaves attached false, so onCardData ignores that reader's swipes even
        // after startSwipe.
        attached = isRoam;
        listener.onReaderConnectionChanged(isRoam, CardReaderCallback.ReaderType.RoamPayReader,
                CardReaderCallback.ReaderFamily.MagneticCardReader);
    }

    public void startSwipe() {
        swiping = true;
    }

    public void stopSwipe() {
        swiping = false;
    }

    /**
     * A card swiped through the ROAM reader, with the reader's serial number and the swipe's key
     * serial number. A read card ends the wait; a swipe that can't be read leaves it waiting.
     */
    public void onCardData(String track1, String track2, String serial, String ksn) {
        // Swipes outside a wait, or from a reader that has not answered as a ROAM, are dropped
        // without telling the listener.
        if (!attached || !swiping) {
            return;
        }
        Matcher matcher = TRACK1.matcher(track1);
        // find searches anywhere in track1, so bytes before the %B are allowed; a null track1
        // makes the matcher throw, so the reader has to pass track 1 text.
        if (!matcher.find()) {
            SdkLog.error(LOG_TAG, "ROAM swipe with unreadable track 1");
            listener.onCardReadCancelled();
            return;
        }
        // The wait ends only on a readable track 1, so after an unreadable swipe is reported as
        // cancelled the next swipe is still taken.
        swiping = false;
        String number = matcher.group(1);
        // The pattern gives group 1 at least four digits, so the substring cannot start below
        // zero; for 4111111111111111 lastFour is 1111.
        String lastFour = number.substring(number.length() - 4);
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("type", "ROAM");
            jsonData.put("track1", track1);
            jsonData.put("track2", track2);
            jsonData.put("serial", serial);                     //Device serial number
            jsonData.put(CardReadResult.ksn, ksn);
            jsonData.put("lastFour", lastFour);                 //Card last four digit
            // cardName keeps the raw LAST/FIRST text, e.g. DOE/JOHN, while the builder below gets
            // the two halves split at the slash and trimmed.
            jsonData.put("cardName", matcher.group(2));
        } catch (JSONException e) {
            SdkLog.error(LOG_TAG, "Exception:" + e.getMessage());
        }
        // Group 4 (the part after the slash) goes first and group 3 second; with no slash, e.g.
        // ^DOE^, group 3 holds DOE and group 4 is empty.
        listener.onCardRead(new SecureCreditCardImpl.Builder()
                .setCardHolderName(matcher.group(4).trim(), matcher.group(3).trim())
                .setSecureData(jsonData)
                .setLastFourDigits(lastFour)
                .build());
    }

    /**
     * The Context is not kept: the swiper hears the jack through setHeadsetAttached.
     */
    public static RoamSwiper getInstance(Context context) {
        // The first call creates the one swiper; later calls return that same object whatever
        // Context they pass.
        if (null == instance) {
            instance = new RoamSwiper();
        }
        return instance;
    }

    private static RoamSwiper instance;
}
