/*
 * Stand-in for the merchant server's presence side (part of MerchantServer): the locations a
 * merchant checks in at (REST, or the envelope MerchantCheckin), check-out, the tabs customers
 * open at a location, the location's logo image, and the customers' search for merchants checked
 * in near a point (envelope CustomerSearchMerchants, which takes any token). A customer opens a
 * tab at a location through the stand-in's own route POST /stub/locations/{id}/tabs with
 * {customerId, customerName, photoUrl?}.
 */
package stub.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;

final class PresenceRoutes implements MerchantServer.Routes {

    private static final String LOCATIONS = "/webapps/hereapi/merchant/v1/locations";
    /** A tab stays open for a day after the customer checks in. */
    private static final long TAB_LIFETIME_MS = 24 * 60 * 60 * 1000L;

    private static final class Tab {
        String id;
        String customerId;
        String customerName;
        String photoUrl;
        Date created = new Date();
    }

    private static final class Location {
        MerchantServer.Merchant owner;
        String id;
        String status = "open";
        String name;
        double latitude;
        double longitude;
        JSONObject address;
        Date created = new Date();
        Date updated = created;
        final List<Tab> tabs = new ArrayList<>();
        byte[] logo;
    }

    /** Every merchant's locations by id; each location knows the merchant it belongs to. */
    private final Map<String, Location> locations = new LinkedHashMap<>();
    private int nextId = 1;

    @Override
    public synchronized boolean handle(MerchantServer.Call call) throws Exception {
        Matcher m;
        if (call.is("POST", LOCATIONS)) {
            JSONObject body = call.json();
            Location location = add(call.merchant(), body.getDouble("latitude"), body.getDouble("longitude"));
            location.name = body.optString("name");
            location.address = body.optJSONObject("address");
            call.reply(200, json(location));
        } else if (call.is("GET", LOCATIONS)) {
            JSONArray list = new JSONArray();
            for (Location location : locations.values()) {
                if (location.owner == call.merchant()) {
                    list.put(json(location));
                }
            }
            call.reply(200, new JSONObject().put("locations", list));
        } else if ((m = call.match("DELETE", LOCATIONS + "/([^/]+)")) != null) {
            Location location = owned(call, m.group(1));
            if (location != null) {
                location.status = "closed";
                location.updated = new Date();
                location.tabs.clear();
                call.reply(200, new JSONObject());
            }
        } else if ((m = call.match("GET", LOCATIONS + "/([^/]+)/tabs")) != null) {
            Location location = owned(call, m.group(1));
            if (location != null) {
                JSONArray tabs = new JSONArray();
                for (Tab tab : location.tabs) {
                    tabs.put(json(tab));
                }
                call.reply(200, new JSONObject().put("tabs", tabs));
            }
        } else if ((m = call.match("POST", LOCATIONS + "/([^/]+)/logo")) != null) {
            Location location = owned(call, m.group(1));
            if (location != null) {
                location.logo = Base64.getMimeDecoder().decode(call.body);
                call.reply(200, new JSONObject());
            }
        } else if ((m = call.match("GET", LOCATIONS + "/([^/]+)/logo")) != null) {
            Location location = owned(call, m.group(1));
            if (location != null) {
                call.reply(200, location.logo == null ? new JSONObject()
                        : new JSONObject().put("logo", Base64.getEncoder().encodeToString(location.logo)));
            }
        } else if ((m = call.match("DELETE", LOCATIONS + "/([^/]+)/logo")) != null) {
            Location location = owned(call, m.group(1));
            if (location != null) {
                location.logo = null;
                call.reply(200, new JSONObject());
            }
        } else if ((m = call.match("POST", "/stub/locations/([^/]+)/tabs")) != null) {
            Location location = locations.get(m.group(1));
            if (location == null || !"open".equals(location.status)) {
                call.restError(404, "600026", "LOCATION_CLOSED", "No open location " + m.group(1));
                return true;
            }
            JSONObject body = call.json();
            Tab tab = new Tab();
            tab.id = "T" + nextId++;
            tab.customerId = body.getString("customerId");
            tab.customerName = body.getString("customerName");
            tab.photoUrl = body.optString("photoUrl", null);
            location.tabs.add(tab);
            call.reply(200, json(tab));
        } else if (call.is("POST", "/GMAdapter/MerchantCheckin")) {
            JSONObject point = call.json().getJSONObject("location");
            Location location = add(call.merchant(), point.getDouble("latitude"), point.getDouble("longitude"));
            // The envelope check-in names neither business nor address.
            location.name = call.merchant().email;
            call.envelope(new JSONObject());
        } else if (call.is("POST", "/GMAdapter/CustomerSearchMerchants")) {
            search(call);
        } else {
            return false;
        }
        return true;
    }

    private Location add(MerchantServer.Merchant owner, double latitude, double longitude) {
        Location location = new Location();
        location.owner = owner;
        location.id = "L" + nextId++;
        location.latitude = latitude;
        location.longitude = longitude;
        locations.put(location.id, location);
        return location;
    }

    /** The caller's location of that id, or null after refusing the call. */
    private Location owned(MerchantServer.Call call, String id) throws Exception {
        Location location = locations.get(id);
        if (location == null) {
            call.restError(404, "600028", "LOCATION_NOT_FOUND", "No location " + id);
            return null;
        }
        if (location.owner != call.merchant()) {
            call.restError(403, "600027", "LOCATION_NOT_OWNED", "Location " + id + " is not yours");
            return null;
        }
        return location;
    }

    /** The open locations nearest the point first, filtered by keywords, one page of them. */
    private void search(MerchantServer.Call call) throws Exception {
        JSONObject body = call.json();
        JSONObject point = body.getJSONObject("location");
        double latitude = Double.parseDouble(point.getString("latitude"));
        double longitude = Double.parseDouble(point.getString("longitude"));
        String keywords = body.optJSONObject("parameters") == null ? ""
                : body.getJSONObject("parameters").optString("keywords").toLowerCase(Locale.ROOT);
        List<Location> found = new ArrayList<>();
        for (Location location : locations.values()) {
            if ("open".equals(location.status) && location.name.toLowerCase(Locale.ROOT).contains(keywords)) {
                found.add(location);
            }
        }
        found.sort((a, b) -> Double.compare(distanceKm(a, latitude, longitude), distanceKm(b, latitude, longitude)));
        int pageSize = Integer.parseInt(body.optString("pageSize", "10"));
        int from = Math.min(found.size(), (Integer.parseInt(body.optString("page", "1")) - 1) * pageSize);
        JSONArray checkins = new JSONArray();
        for (Location location : found.subList(from, Math.min(found.size(), from + pageSize))) {
            JSONObject address = location.address == null ? new JSONObject() : location.address;
            JSONObject where = new JSONObject();
            for (String field : new String[] {"line1", "city", "state", "postalCode", "country"}) {
                where.put(field, address.optString(field));
            }
            checkins.put(new JSONObject().put("locationId", location.id).put("merchantId", location.owner.id)
                    .put("merchantName", location.name).put("address", where)
                    .put("distance", String.format(Locale.ROOT, "%.3f", distanceKm(location, latitude, longitude))));
        }
        call.envelope(new JSONObject().put("checkins", checkins));
    }

    /** Great-circle distance in kilometres. */
    private static double distanceKm(Location location, double latitude, double longitude) {
        double dLat = Math.toRadians(location.latitude - latitude);
        double dLon = Math.toRadians(location.longitude - longitude);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(latitude))
                * Math.cos(Math.toRadians(location.latitude)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371 * Math.asin(Math.sqrt(a));
    }

    private static JSONObject json(Location location) throws Exception {
        return new JSONObject().put("status", location.status).put("id", location.id)
                .put("createDate", date(location.created)).put("updateDate", date(location.updated))
                .put("latitude", String.valueOf(location.latitude))
                .put("longitude", String.valueOf(location.longitude));
    }

    private static JSONObject json(Tab tab) throws Exception {
        return new JSONObject().put("status", "open").put("id", tab.id).put("createDate", date(tab.created))
                .put("customerId", tab.customerId).put("customerName", tab.customerName)
                .put("expirationDate", date(new Date(tab.created.getTime() + TAB_LIFETIME_MS)))
                .put("updateDate", date(tab.created)).putOpt("photoUrl", tab.photoUrl);
    }

    /** Dates in the short date-time form of the US locale, whatever the server's own locale. */
    private static String date(Date date) {
        return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.US).format(date);
    }
}
