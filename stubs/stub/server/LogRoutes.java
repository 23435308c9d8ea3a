/*
 * Stand-in for the merchant server's remote event log (part of MerchantServer): the REST route
 * POST /webapps/hereapi/merchant/v1/cal ({"events": one event or an array, each event's data a
 * "key=value&..." string}) and the envelope operation CalAddEvent ({"CalRemoteEvents": one event
 * or an array, each event's data an object}). It keeps every batch it receives, per merchant, with
 * each event's data read into an object, so a test can read them back with batches(merchant).
 */
package stub.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class LogRoutes implements MerchantServer.Routes {

    /** What the server keeps for one merchant: the batches in the order they came. */
    private static final class Received {
        final List<List<JSONObject>> batches = new CopyOnWriteArrayList<>();
    }

    /** The batches of events this merchant's token has sent so far. */
    public static List<List<JSONObject>> batches(MerchantServer.Merchant merchant) {
        return merchant.state(Received.class, Received::new).batches;
    }

    @Override
    public boolean handle(MerchantServer.Call call) throws Exception {
        if (call.is("POST", "/webapps/hereapi/merchant/v1/cal")) {
            MerchantServer.Merchant merchant = call.merchant();
            batches(merchant).add(events(call.json().opt("events")));
            call.reply(200, new JSONObject());
            return true;
        }
        if (call.is("POST", "/GMAdapter/CalAddEvent")) {
            MerchantServer.Merchant merchant = call.merchant();
            batches(merchant).add(events(call.json().opt("CalRemoteEvents")));
            call.envelope(new JSONObject());
            return true;
        }
        return false;
    }

    /** One event or an array of them, each with its data as an object. */
    private static List<JSONObject> events(Object sent) throws Exception {
        JSONArray array = sent instanceof JSONArray ? (JSONArray) sent : new JSONArray();
        if (sent instanceof JSONObject) {
            array.put(sent);
        }
        List<JSONObject> events = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject event = array.getJSONObject(i);
            Object data = event.opt("data");
            if (data instanceof String) {
                JSONObject fields = new JSONObject();
                for (String pair : ((String) data).split("&")) {
                    int equals = pair.indexOf('=');
                    if (equals > 0) {
                        fields.put(pair.substring(0, equals), pair.substring(equals + 1));
                    }
                }
                event.put("data", fields);
            }
            events.add(event);
        }
        return events;
    }
}
