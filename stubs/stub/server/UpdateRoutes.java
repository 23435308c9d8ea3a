/*
 * Stand-in for the merchant server's terminal update side (part of MerchantServer), envelope
 * operations and the plain files they point at:
 * - GetDeviceUpdateInfo gives the URL of the merchant's update info, which a plain GET reads:
 *   isupdaterequired is "true" while the merchant is offered any version;
 * - GetDeviceUpdateInstruction lists the modules (Miura_OS, Miura_MPI) and, under one Miura_CONFIG
 *   module, the configuration files whose offered version differs from the one the terminal
 *   reports, each with the URL of its file;
 * - a plain GET of such a URL gives the file the server makes for it (a JSON naming the module and
 *   its version), or 404 when the file was withdrawn;
 * - MerchantInitReader answers the terminal's key files with keys made for them: the transport key
 *   (tmk.bin) is the SHA-256 of "TMK" and the terminal's certificate, as the terminal stand-in
 *   checks it, signed with the key-loading certificate; the SRED and PIN KSNs are the initial KSN
 *   the terminal suggested.
 * A test offers versions with offer(merchant, name, version).
 */
package stub.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class UpdateRoutes implements MerchantServer.Routes {

    private static final String FILES = "/webstatic/device/";

    /** What the server offers one merchant's terminals. */
    private static final class Updates {
        /** The versions offered, by module or configuration file name. */
        final Map<String, String> versions = new ConcurrentHashMap<>();
        final Set<String> withdrawn = ConcurrentHashMap.newKeySet();
    }

    /** Offers the merchant's terminals this version of a module or configuration file. */
    public static void offer(MerchantServer.Merchant merchant, String name, String version) {
        merchant.state(Updates.class, Updates::new).versions.put(name, version);
    }

    /** The file of this offered module or configuration file can no longer be downloaded. */
    public static void withdraw(MerchantServer.Merchant merchant, String name) {
        merchant.state(Updates.class, Updates::new).withdrawn.add(name);
    }

    private final MerchantServer server;
    /** The updates of each merchant whose terminal has asked, by merchant id, which the file URLs carry. */
    private final Map<String, Updates> published = new ConcurrentHashMap<>();

    UpdateRoutes(MerchantServer server) {
        this.server = server;
    }

    @Override
    public boolean handle(MerchantServer.Call call) throws Exception {
        if (call.method.equals("GET") && call.path.startsWith(FILES)) {
            // <merchant id>/update-info or <merchant id>/<version>/<name>
            String[] parts = call.path.substring(FILES.length()).split("/");
            Updates updates = published.get(parts[0]);
            if (updates != null && parts.length == 2) {
                call.reply(200, new JSONObject().put("status", "active")
                        .put("isupdaterequired", String.valueOf(!updates.versions.isEmpty())));
            } else if (updates != null && parts.length == 3 && parts[1].equals(updates.versions.get(parts[2]))
                    && !updates.withdrawn.contains(parts[2])) {
                call.reply(200, new JSONObject().put("name", parts[2]).put("version", parts[1]));
            } else {
                call.reply(404, new JSONObject().put("message", "No file at " + call.path));
            }
            return true;
        }
        if (call.is("POST", "/GMAdapter/GetDeviceUpdateInfo")) {
            MerchantServer.Merchant merchant = call.merchant();
            published.put(merchant.id, merchant.state(Updates.class, Updates::new));
            call.envelope(new JSONObject().put("deviceUpdateInfoURL", server.getUrl() + FILES + merchant.id + "/update-info"));
            return true;
        }
        if (call.is("POST", "/GMAdapter/GetDeviceUpdateInstruction")) {
            MerchantServer.Merchant merchant = call.merchant();
            Updates updates = merchant.state(Updates.class, Updates::new);
            String files = server.getUrl() + FILES + merchant.id + "/";
            JSONArray modules = new JSONArray();
            JSONArray configFiles = new JSONArray();
            JSONArray components = call.json().getJSONObject("deviceSoftwareInfo").getJSONArray("components");
            for (int i = 0; i < components.length(); i++) {
                JSONObject component = components.getJSONObject(i);
                JSONArray subcomponents = component.optJSONArray("subcomponents");
                if (subcomponents == null) {
                    addIfOffered(modules, component, updates, files);
                }
                for (int k = 0; subcomponents != null && k < subcomponents.length(); k++) {
                    addIfOffered(configFiles, subcomponents.getJSONObject(k), updates, files);
                }
            }
            if (configFiles.length() > 0) {
                modules.put(new JSONObject().put("name", "Miura_CONFIG").put("subcomponents", configFiles));
            }
            call.envelope(new JSONObject().put("modules", modules));
            return true;
        }
        if (call.is("POST", "/GMAdapter/MerchantInitReader")) {
            call.merchant();
            JSONObject sent = call.json();
            String ksn = sent.optString("init_KSN");
            String terminalCert = sent.optString("signedTerminalCert");
            String keyLoadingCert = sent.optString("signedKeyLoadingCert");
            String productCert = sent.optString("signedProductSigningCert");
            if (ksn.isEmpty() || terminalCert.isEmpty() || keyLoadingCert.isEmpty() || productCert.isEmpty()) {
                call.envelopeError("580001", "The terminal's key files are incomplete");
                return true;
            }
            byte[] tmk = sha256("TMK" + terminalCert);
            Base64.Encoder base64 = Base64.getEncoder();
            call.envelope(new JSONObject()
                    .put("encryptedTmk", key("tmk.bin", base64.encodeToString(tmk)))
                    .put("tmkSignature", key("tmk.sig", base64.encodeToString(sha256(keyLoadingCert + base64.encodeToString(tmk)))))
                    .put("encryptedIdek", key("idek.txt", base64.encodeToString(sha256("IDEK" + terminalCert))))
                    .put("signedHsmPub", key("hsm.crt", "-----BEGIN CERTIFICATE-----"
                            + base64.encodeToString(sha256("HSM" + productCert)) + "-----END CERTIFICATE-----"))
                    .put("sredInitKSN", key("sred-iksn.txt", ksn))
                    .put("pinInitKSN", key("pin-iksn.txt", ksn)));
            return true;
        }
        return false;
    }

    private static void addIfOffered(JSONArray modules, JSONObject component, Updates updates, String files) throws Exception {
        String name = component.getString("name");
        String offered = updates.versions.get(name);
        if (offered != null && !offered.equals(component.optString("version"))) {
            modules.put(new JSONObject().put("name", name).put("version", offered)
                    .put("urls", new JSONArray().put(files + offered + "/" + name)));
        }
    }

    private static JSONObject key(String filename, String content) throws Exception {
        return new JSONObject().put("filename", filename).put("content", content);
    }

    private static byte[] sha256(String text) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
    }
}
