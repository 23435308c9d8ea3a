/*
 * Runs one InsertImagePayPal call against a local DepositServer on a free port and checks three
 * fields of its reply: the result code, a new image token, and the session token sent back.
 */
package com.calnetra.client;

import static org.junit.Assert.assertEquals;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.server.DepositServer;

@RunWith(RobolectricTestRunner.class)
public class SoapRequestSenderTest {

    @Test
    public void sendsTheOperationUnderItsActionAndReturnsTheReplyBody() throws Exception {
        DepositServer server = new DepositServer(0);
        try {
            SoapRequestSender sender = new SoapRequestSender();
            sender.serviceUrl = "http://127.0.0.1:" + server.getPort() + "/deposit.asmx";
            // LinkedHashMap fixes the iteration order of the four parameters.
            Map<String, Object> parameters = new LinkedHashMap<>();
            parameters.put("token", "session-token-42");
            parameters.put("phoneKey", "phone-key-1");
            parameters.put("side", 1);
            parameters.put("base64Image", "AQID");

            SoapResponse response = sender.sendRequest(
                    new SoapRequest(DepositServer.NAMESPACE, "InsertImagePayPal", parameters));

            assertEquals("0", response.get("RequestResult"));
            assertEquals("IMG1", response.get("Token"));
            assertEquals("session-token-42", response.get("PayPalToken"));
        } finally {
            server.stop();
        }
    }
}
