/*
 * Models one reader software module built from a JSON object: its name, its version and its
 * download URLs, grouped into components taken either from a top-level urls array or from a
 * subcomponents array. getAllUrls flattens the URLs of every component, while progress and the
 * cached file map record download state as the caller adds to them.
 */
package com.paypal.merchant.sdk.emv;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReaderSoftware {

    private String name, version;
    private ArrayList<String> urls;
    private int progress;
    /**
     * Keys read from the module JSON; subcomponent entries use the same name, version and urls
     * keys.
     */
    private final String nameKey = "name", versionKey = "version", urlsKey = "urls", subcomponentsKey = "subcomponents";
    private HashMap<String, File> cachedFiles;
    private ArrayList<ReaderComponent> components;

    public ReaderSoftware(JSONObject jsonObject) {

        // A top-level urls array wins, and subcomponents are read only when urls is absent or not
        // an array; with neither, one component with an empty list is added, so getAllUrls returns
        // nothing. For example, urls [a, b] gives one unnamed component, and getAllUrls returns
        // [a, b].
        components = new ArrayList<>();
        try {
            name = jsonObject.optString(nameKey);
            version = jsonObject.optString(versionKey);
            JSONArray jsonArray = jsonObject.optJSONArray(urlsKey);
            JSONArray subcomponentArray = null;
            if (null == jsonArray) {
                subcomponentArray = jsonObject.optJSONArray(subcomponentsKey);
            }

            if (null != jsonArray || null == subcomponentArray) {
                urls = new ArrayList<String>();
                // with neither array the module has no URLs
                for (int n = 0; null != jsonArray && n < jsonArray.length(); n++) {
                    Object entity = jsonArray.get(n);
                    urls.add(entity.toString());
                }
                components.add(new ReaderComponent(null, null, urls));

            } else {
                // Each subcomponent becomes its own named component; an entry that is not an
                // object throws JSONException, which stops the loop but keeps the components
                // parsed so far.
                for (int n = 0; n < subcomponentArray.length(); n++) {
                    components.add(new ReaderComponent(subcomponentArray.getJSONObject(n)));
                }
            }
        } catch (JSONException e) {

        }
    }

    public ReaderSoftware(String name, String versionName, ArrayList<String> urls) {
        this.name = name;
        this.version = versionName;
        this.urls = urls;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    /**
     * Copies URLs in component order; two subcomponents with 2 and 1 URLs yield 3 entries.
     */
    public ArrayList<String> getAllUrls() {
        ArrayList<String> allUrls = new ArrayList<>();
        for (int n = 0; n < components.size(); n++) {
            ArrayList<String> componentUrls = components.get(n).urls;
            for (int x = 0; x < componentUrls.size(); x++) {
                allUrls.add(componentUrls.get(x));
            }
        }
        return allUrls;
    }

    public int getUrlCount() {
        return getAllUrls().size();
    }

    /**
     * Counts the distinct names passed to addFile, or 0 before any file is added; it can differ
     * from getUrlCount.
     */
    public int getFileCount() {
        int fileCount = 0;
        if (null != cachedFiles) {
            fileCount = cachedFiles.size();
        }
        return fileCount;
    }

    public String getFileName(String url) {
        // Takes the text after the last slash; split drops trailing empty parts, so "a/b/" gives
        // "b".
        String[] segments = url.split("/");
        return segments[segments.length - 1];
    }

    public int getProgress() {
        return progress;
    }

    public void addProgress(int n) {
        // Adds without any bound; the caller decides the unit and the total.
        progress += n;
    }

    public void addFile(String name, File file) {
        // The map is created on first use, so getCachedFiles returns null until a file is added; a
        // repeated name replaces the earlier file.
        if (null == cachedFiles) {
            cachedFiles = new HashMap<>();
        }
        cachedFiles.put(name, file);
    }

    public HashMap<String, File> getCachedFiles() {
        return cachedFiles;
    }

    private class ReaderComponent {
        private String name, version;
        private ArrayList<String> urls;

        public ReaderComponent(String name, String version, ArrayList<String> urls) {
            this.urls = urls;
            this.name = name;
            this.version = version;
        }

        public ReaderComponent(JSONObject jsonObject) {
            this.urls = parseUrls(jsonObject);
            // optString returns an empty string for a missing key, so components built from JSON
            // report hasName true; only the unnamed component built from a urls array has a null
            // name.
            this.name = jsonObject.optString(nameKey);
            this.version = jsonObject.optString(versionKey);
        }

        public String getName() {
            return name;
        }

        public String getVersion() {
            return version;
        }

        public boolean hasName() {
            return null != name;
        }

        private ArrayList<String> parseUrls(JSONObject jsonObject) {
            ArrayList<String> urls = new ArrayList<>();
            try {
                JSONArray jsonArray = jsonObject.optJSONArray(urlsKey);
                // A missing urls key yields an empty list; a JSONException stops the loop, and the
                // URLs gathered so far are returned.
                for (int n = 0; null != jsonArray && n < jsonArray.length(); n++) {
                    Object entity = jsonArray.get(n);
                    urls.add(entity.toString());
                }

            } catch (JSONException e) {

            }
            return urls;
        }
    }
}
