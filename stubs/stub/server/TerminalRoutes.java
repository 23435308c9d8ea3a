/*
 * Stand-in for the merchant server's chip-and-PIN terminal side (part of MerchantServer): the
 * update instructions, which list the software modules and configuration files whose version on
 * the server differs from the one the terminal reports (none while the server offers no versions).
 */
package stub.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class TerminalRoutes implements MerchantServer.Routes {

    private static final String DEVICE = "/webapps/hereapi/merchant/v1/cardReaderDevice/miura/M000";

    /** The versions the server offers, by module or configuration file name. */
    final Map<String, String> versions = new ConcurrentHashMap<>();

    @Override
    public boolean handle(MerchantServer.Call call) throws Exception {
        if (!call.is("POST", DEVICE)) {
            return false;
        }
        call.merchant();
        JSONArray modules = new JSONArray();
        JSONArray components = call.json().getJSONObject("deviceSoftwareInfo").getJSONArray("components");
        for (int i = 0; i < components.length(); i++) {
            JSONObject component = components.getJSONObject(i);
            JSONArray files = component.optJSONArray("subcomponents");
            if (files == null) {
                addIfOffered(modules, component);
            }
            for (int k = 0; files != null && k < files.length(); k++) {
                addIfOffered(modules, files.getJSONObject(k));
            }
        }
        call.reply(200, new JSONObject().put("modules", modules));
        return true;
    }

    private void addIfOffered(JSONArray modules, JSONObject component) throws Exception {
        String name = component.getString("name");
        String offered = versions.get(name);
        if (offered != null && !offered.equals(component.optString("version"))) {
            modules.put(new JSONObject().put("name", name).put("version", offered).put("urls", new JSONArray()));
        }
    }
}
