/*
 * Stand-in for the ROAM audio-jack swiper driver (the reader maker's library) and for the reader on
 * the jack. The driver hears the jack through setHeadsetAttached and tells its listener whether the
 * plugged reader is a ROAM (roamReaderPlugged says which reader is plugged in). swipe plays a card
 * swiped through the reader: while the driver waits for a swipe, the card goes to the listener.
 */
package com.paypal.merchant.sdk.magtek;

import android.content.Context;

import com.paypal.merchant.sdk.core.CardReaderCallback;
import com.paypal.merchant.sdk.core.SecureCreditCardImpl;

import org.json.JSONException;
import org.json.JSONObject;

public class RoamSwiper {
    private static final String SERIAL = "ROAM-0001";

    /** Whether the reader on the audio jack is a ROAM reader. */
    public static boolean roamReaderPlugged = true;

    private static RoamSwiper instance;
    private CardReaderCallback listener;
    private boolean attached;
    private boolean swiping;
    private int swipes;

    public static RoamSwiper getInstance(Context context) {
        if (instance == null) {
            instance = new RoamSwiper();
        }
        return instance;
    }

    public void setListener(CardReaderCallback listener) {
        this.listener = listener;
    }

    /** The driver listens on the jack from here on; the jack reports through setHeadsetAttached. */
    public void start() {
    }

    public void setHeadsetAttached(boolean plugged) {
        swiping = false;
        if (plugged) {
            attached = roamReaderPlugged;
            listener.onReaderConnectionChanged(attached, CardReaderCallback.ReaderType.RoamPayReader,
                    CardReaderCallback.ReaderFamily.MagneticCardReader);
        } else {
            attached = false;
            listener.onReaderDetected(CardReaderCallback.ReaderType.RoamPayReader,
                    CardReaderCallback.ReaderFamily.MagneticCardReader);
        }
    }

    public void startSwipe() {
        swiping = true;
    }

    public void stopSwipe() {
        swiping = false;
    }

    /**
     * A card swiped through the ROAM reader; track 1 reads "%B", the number, "^LAST/FIRST^", expiry...
     * It reaches the listener only while a ROAM reader is attached and the driver waits for a swipe,
     * which ends the wait.
     */
    public void swipe(String track1, String track2) throws JSONException {
        if (!attached || !swiping) {
            return;
        }
        swiping = false;
        String number = track1.substring(2, track1.indexOf('^'));
        String lastFour = number.substring(number.length() - 4);
        String[] name = track1.split("\\^")[1].split("/");
        JSONObject data = new JSONObject();
        data.put("type", "ROAM");
        data.put("track1", track1);
        data.put("track2", track2);
        data.put("serial", SERIAL);
        data.put("ksn", String.format("%s-%05d", SERIAL, ++swipes));
        data.put("lastFour", lastFour);
        data.put("cardName", track1.split("\\^")[1]);
        // The builder keeps the last four digits under setCvvNumber and the names under
        // setCardHolderName(first, last).
        listener.onCardRead(new SecureCreditCardImpl.Builder()
                .setCardHolderName(name.length > 1 ? name[1].trim() : "", name[0].trim())
                .setCvvNumber(lastFour)
                .setSecureData(data)
                .build());
    }
}
