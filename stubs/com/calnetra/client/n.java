/*
 * Stand-in for the Magtek audio reader library (its classes m, n, p, t) and for the Magtek
 * reader on the audio jack. n is the reader: opening it (R) posts what=1 with arg1 0 (attached) and
 * then 1 (connected) to the Handler it was given; a swipe while input is open posts what=2 (data
 * start) and what=3 (card data ready), and the getters give that card's fields. The configuration
 * fetch needs no web service: c builds the configuration XML from the request it is given.
 */
package com.calnetra.client;

import android.os.Handler;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class n {
    private static final String SERIAL = "MAGTEK-0001";
    private static final Pattern PROPERTY = Pattern.compile("<Property key=\"(\\d+)\">([^<]*)</Property>");

    /** The reader last built, the one on the jack. */
    private static n reader;

    private final Handler handler;
    private p configuration;
    private boolean connected;
    private boolean open;
    private int swipes;
    private String track1 = "";
    private String track2 = "";
    private String track3 = "";
    private String ksn = "";

    public n(Handler handler) {
        this.handler = handler;
        reader = this;
    }

    /**
     * A card swiped through the Magtek reader; track 1 reads "%B", the number, "^LAST/FIRST^",
     * expiry... It is read only while input is open.
     */
    public static void swipe(String track1, String track2, String track3) {
        if (reader == null || !reader.open) {
            return;
        }
        reader.handler.sendEmptyMessage(2);
        reader.track1 = track1;
        reader.track2 = track2;
        reader.track3 = track3;
        reader.ksn = String.format("%s-%05d", SERIAL, ++reader.swipes);
        reader.handler.sendEmptyMessage(3);
    }

    /** Opens the device and its input. */
    public void R() {
        connected = true;
        open = true;
        handler.obtainMessage(1, 0, 0).sendToTarget();
        handler.obtainMessage(1, 1, 0).sendToTarget();
    }

    /** Stops input. */
    public void Q() {
        open = false;
    }

    public boolean P() {
        return connected;
    }

    /** Clears the last card. */
    public void f() {
        track1 = "";
        track2 = "";
        track3 = "";
        ksn = "";
    }

    /** Builds the configuration for the request's properties; user, password and URL are not used. */
    public String c(String user, String password, int kind, t request, String url, int timeoutMillis) throws m {
        if (request == null || request.properties.isEmpty()) {
            throw new m("Empty configuration request");
        }
        StringBuilder xml = new StringBuilder("<DeviceConfiguration>");
        for (Map.Entry<Integer, String> property : request.properties.entrySet()) {
            xml.append("<Property key=\"").append(property.getKey()).append("\">")
                    .append(property.getValue()).append("</Property>");
        }
        return xml.append("</DeviceConfiguration>").toString();
    }

    public p e(String xml) throws m {
        Map<Integer, String> properties = new LinkedHashMap<>();
        Matcher matcher = PROPERTY.matcher(xml);
        while (matcher.find()) {
            properties.put(Integer.parseInt(matcher.group(1)), matcher.group(2));
        }
        if (properties.isEmpty()) {
            throw new m("No configuration in " + xml);
        }
        return new p(properties);
    }

    /** Applies a configuration to the device. */
    public void a(p config) {
        configuration = config;
    }

    /** Applies a configuration given as XML. */
    public void d(String xml) throws m {
        a(e(xml));
    }

    public String a() {
        return SERIAL;
    }

    public String B() {
        return track1;
    }

    public String C() {
        return track2;
    }

    public String G() {
        return track3;
    }

    public String K() {
        return ksn;
    }

    /** MagnePrint data and status: this reader has none. */
    public String I() {
        return "";
    }

    public String J() {
        return "";
    }

    /** The card number's last four digits, from track 2 (";number=..."). */
    public String j() {
        String number = number();
        return number.length() < 4 ? "" : number.substring(number.length() - 4);
    }

    /** The holder's name on track 1, "LAST/FIRST". */
    public String g() {
        String[] fields = track1.split("\\^");
        return fields.length > 1 ? fields[1] : "";
    }

    public String E() {
        return mask(track1);
    }

    public String F() {
        return mask(track2);
    }

    public String D() {
        return mask(track3);
    }

    /** Decode status: 0 when a card was read. */
    public String o() {
        return track2.isEmpty() ? "2" : "0";
    }

    private String number() {
        int start = track2.indexOf(';') + 1;
        int end = track2.indexOf('=');
        return end < start ? "" : track2.substring(start, end);
    }

    /** The track with the card number's digits but the last four replaced by '0'. */
    private String mask(String track) {
        String number = number();
        if (number.length() < 4 || !track.contains(number)) {
            return track;
        }
        String masked = number.substring(0, number.length() - 4).replaceAll("\\d", "0")
                + number.substring(number.length() - 4);
        return track.replace(number, masked);
    }
}
