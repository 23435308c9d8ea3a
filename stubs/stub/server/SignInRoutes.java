/*
 * Stand-in for the merchant server's sign-in side (part of MerchantServer): the merchant's status
 * and limits, and the user info with its email, for the tokens the server knows.
 */
package stub.server;

import org.json.JSONArray;
import org.json.JSONObject;

final class SignInRoutes implements MerchantServer.Routes {

    @Override
    public boolean handle(MerchantServer.Call call) throws Exception {
        if (call.is("GET", "/webapps/hereapi/merchant/v1/status")) {
            MerchantServer.Merchant merchant = call.merchant();
            call.reply(200, new JSONObject().put("status", merchant.status)
                    .put("paymentTypes", new JSONArray(merchant.paymentTypes))
                    .put("cardSettings", new JSONObject().put("minimum", merchant.minimum)
                            .put("maximum", merchant.maximum)
                            .put("signatureRequiredAbove", merchant.signatureRequiredAbove)));
            return true;
        }
        if (call.is("GET", "/webapps/auth/protocol/openidconnect/v1/userinfo")) {
            MerchantServer.Merchant merchant = call.merchant();
            call.reply(200, new JSONObject().put("user_id", merchant.id).put("email", merchant.email));
            return true;
        }
        return false;
    }
}
