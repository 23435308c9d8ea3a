/*
 * Keeps one process-wide session token in a static field, plus a history list of accepted tokens
 * and login values. The token has two reserved states: "" means none, and "expired" is set by
 * markExpired. storeToken refuses null or empty values, so only clearToken or restoreSession put
 * "" back. Each accepted token is also added to the history, and restoreSession picks an entry by
 * index to bring back.
 */
package com.paypal.merchant.sdk.service;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.paypal.merchant.sdk.currency.SdkLog;

public class SessionTokenManager {

    private static final String TAG = "SessionTokenManager";

    private static String sessionToken = "";

    private SessionTokenManager() {
        // not used
    }

    /**
     * Get the current session token
     * @return	the session token
     */
    public static String getSessionToken() {
        return sessionToken;
    }

    public static boolean hasNoToken() {
        return sessionToken.equals("");
    }

    public static boolean isExpired() {
        return sessionToken.equals("expired");
    }

    public static void markExpired() {
        sessionToken = "expired";
    }

    public static void clearToken() {
        sessionToken = "";
    }

    /**
     * Set the session token from an XML document containing a SessionToken element
     *  
     * @param input	the XML document
     */
    public static void setSessionTokenFromXml(Document input) {

        // get session token
        NodeList nList = input.getElementsByTagName("SessionToken");
        // Only the first SessionToken element is read, and the value of its first child node
        // becomes the token. A document without that element, or with an empty one, throws a
        // NullPointerException.
        Node mainNode = nList.item(0);
        NodeList nl = mainNode.getChildNodes();

        storeToken(nl.item(0).getNodeValue());
    }

    /**
     * Set the session token from a string
     *
     * @param aToken	the session token string
     */
    public static void setSessionToken(final String aToken) {

        storeToken(aToken);
    }

    private static void storeToken(final String aToken) {
        // Null or empty input is logged and ignored, so both the current token and the history
        // stay unchanged.
        if(aToken == null || aToken.length() == 0) {
            SdkLog.error(SessionTokenManager.TAG, "Attempt to set session token to null or empty, ignored.");
        }
        else {
            sessionToken = aToken;
            // Every accepted token is appended, repeats included, so the list grows with each
            // call.
            sessionEntries.add(new SessionEntry(SessionEntry.EntryType.SessionToken, aToken));
        }
    }


    private static class SessionEntry {
        public enum EntryType { Login, SessionToken }

        public EntryType type;
        public String value;
        public long timestamp;

        public SessionEntry(final EntryType type, final String value) {
            this.type = type; this.value = value; this.timestamp = System.currentTimeMillis();
        }

        /**
         * Whole seconds since the entry was created, truncated; for example, 2500 ms gives "2 sec
         * ago".
         */
        public String getAge() {
            long millis = (System.currentTimeMillis() - timestamp);
            return Long.toString(millis / 1000) + " sec ago";
        }
    }

    private static List<SessionEntry> sessionEntries = new ArrayList<SessionEntry>();


    public static void addLogin(String loginValue) {
        sessionEntries.add(new SessionEntry(SessionEntry.EntryType.Login, loginValue));
    }


    /**
     * Returns true when the token was set. A negative index clears it, a SessionToken entry brings
     * back its value, and a Login entry leaves the token alone and returns false. An index at or
     * past the list size throws IndexOutOfBoundsException.
     */
    public static boolean restoreSession(int entryIndex) {
        boolean itsSession = false;
        if(entryIndex < 0) {
            // a negative index clears the token
            sessionToken = "";
            itsSession = true;
        }
        else {
            SessionEntry selected = sessionEntries.get(entryIndex);
            if(selected.type == SessionEntry.EntryType.SessionToken) {
                itsSession = true;
                sessionToken = selected.value;
            }
        }
        return itsSession;
    }
}
