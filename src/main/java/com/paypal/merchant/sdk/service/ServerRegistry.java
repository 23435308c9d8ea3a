/*
 * Keeps one static, synchronized table of named base URLs in insertion order plus the chosen name;
 * the static block seeds it, so lookups work before any setup call. loadServers adds or replaces
 * entries, setEnvironment switches only among known names, and getEndpointUrl joins the chosen
 * base with /GMAdapter/ and an operation. init resets both the table and the choice, dropping any
 * loaded servers.
 */
package com.paypal.merchant.sdk.service;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The servers the SDK can talk to: a table of server names and base URLs, holding Sandbox and
 * Live (the names of PayPalHereSDK.Sandbox and PayPalHereSDK.Live) and whatever
 * setOptionalServerList adds, and the one currently in use.
 * <p>
 * A server list is text of entries {@code name=url}, separated by commas or line breaks, e.g.
 * {@code "Local=http://127.0.0.1:8080,Stage=https://stage.example.com"}. An entry with a known
 * name replaces its URL.
 */
public final class ServerRegistry {

    private static final String SANDBOX = "Sandbox";
    private static final String LIVE = "Live";

    private static final Map<String, String> servers = new LinkedHashMap<String, String>();
    private static String environment;

    static {
        init();
    }

    private ServerRegistry() {
    }

    /** Back to the two built-in servers, Live in use. */
    public static synchronized void init() {
        servers.clear();
        servers.put(SANDBOX, "https://api.sandbox.paypal.com");
        servers.put(LIVE, "https://api.paypal.com");
        environment = LIVE;
    }

    /**
     * Uses the server of that name. Any other value (a client identifier or an api key) leaves
     * the server in use as it is.
     */
    public static synchronized void setEnvironment(String name) {
        // An unknown name is ignored, so environment always names a table entry and
        // getEnvironmentUrl never looks up a missing key.
        if (servers.containsKey(name)) {
            environment = name;
        }
    }

    public static synchronized String getEnvironmentName() {
        return environment;
    }

    public static synchronized boolean isLive() {
        return LIVE.equals(environment);
    }

    public static synchronized boolean isSandbox() {
        return SANDBOX.equals(environment);
    }

    /** Adds the entries of a server list (format in the class comment). */
    public static synchronized void loadServers(String serverList) {
        // A run of commas and line breaks counts as one separator, so blank lines yield no entry;
        // an entry with no '=' or starting with '=' is skipped.
        for (String entry : serverList.split("[,\\r\\n]+")) {
            int equals = entry.indexOf('=');
            if (equals > 0) {
                String url = entry.substring(equals + 1).trim();
                while (url.endsWith("/")) {
                    url = url.substring(0, url.length() - 1);
                }
                servers.put(entry.substring(0, equals).trim(), url);
            }
        }
    }

    public static synchronized String[] getServerNames() {
        return servers.keySet().toArray(new String[0]);
    }

    /**
     * A copy is returned, so callers cannot change the table; the LinkedHashMap keeps insertion
     * order behind the HashMap type.
     */
    public static synchronized HashMap<String, String> getServers() {
        return new LinkedHashMap<String, String>(servers);
    }

    /** Base URL of the server in use, without a trailing slash. */
    public static synchronized String getEnvironmentUrl() {
        return servers.get(environment);
    }

    /** URL of an envelope operation (e.g. "CreateInvoice") on the server in use. */
    public static String getEndpointUrl(String operation) {
        return getEnvironmentUrl() + "/GMAdapter/" + operation;
    }
}
