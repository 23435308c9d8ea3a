/*
 * Checks that init creates the three managers, that the server list and server name pick the
 * server requests go to, and how OAUTH sign-in answers known and unknown tokens. Each test starts
 * a fresh Session whose Local URL ends in "/", with no merchant signed in, and stops its server
 * afterwards.
 */
package com.paypal.merchant.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.paypal.merchant.sdk.MerchantManager.MerchantErrors;
import com.paypal.merchant.sdk.Session.Outcome;
import com.paypal.merchant.sdk.core.SDKCore;
import com.paypal.merchant.sdk.domain.Merchant;
import com.paypal.merchant.sdk.domain.PPError;
import com.paypal.merchant.sdk.domain.credentials.Credentials;
import com.paypal.merchant.sdk.impl.data.LimitsConfig;
import com.paypal.merchant.sdk.invoice.api.SearchMerchantsRequest;
import com.paypal.merchant.sdk.service.CheckInManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicInteger;

import stub.server.MerchantServer;

/** The SDK's start, its server setting and the sign-in, against the merchant server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    private MerchantServer server;

    @Before
    public void start() throws Exception {
        server = new Session("/").server;
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void initStartsTheManagersAndTheServerSettingChoosesTheServer() {
        assertNotNull(PayPalHereSDK.getMerchantManager());
        assertNotNull(PayPalHereSDK.getTransactionManager());
        assertNotNull(PayPalHereSDK.getCardReaderManager());

        // This list replaces the one Session set: Local now maps to the URL without the trailing
        // slash, and Stage points at port 1 on the loopback address.
        PayPalHereSDK.setOptionalServerList("Stage=http://127.0.0.1:1\nLocal=" + server.getUrl());
        // Sandbox and Live come first, then the listed names, with Local ahead of Stage although
        // Stage was listed first.
        assertArrayEquals(new String[] {"Sandbox", "Live", "Local", "Stage"}, PayPalHereSDK.getAvailableServers());
        assertEquals(server.getUrl(), PayPalHereSDK.getAllConfiguredServersMap().get("Local"));
        assertEquals("Local", PayPalHereSDK.getCurrentServer());
        // An unknown name leaves the current server as it was.
        PayPalHereSDK.setServerName("Unknown");
        assertEquals("Local", PayPalHereSDK.getCurrentServer());
        // any server but Live is a test server
        assertTrue(SDKCore.isTestMode());

        // the client identifier is the application id that each envelope request sends
        Session.use(Credentials.AuthMethod.GMADAPTER, "t");
        // Built after the switch to GMADAPTER credentials; its URL is the current Local server
        // followed by the GMAdapter path.
        SearchMerchantsRequest request = new SearchMerchantsRequest(0, 0);
        assertEquals("client-id", request.getHeaders().get("X-PAYPAL-APPLICATION-ID"));
        assertEquals(server.getUrl() + "/GMAdapter/CustomerSearchMerchants", request.getUrl());

        // a server that cannot be reached fails the sign-in
        PayPalHereSDK.setServerName("Stage");
        // Nothing answers at Stage, so the sign-in ends in onError and success stays null.
        assertNull(Session.signIn("t").success);
    }

    @Test
    public void eachMerchantSignsInWithItsOwnTokenAndGetsItsOwnEmail() {
        server.addMerchant("token-a", "a@shop.example");
        server.addMerchant("token-b", "b@shop.example");

        Outcome<Merchant, PPError<MerchantErrors>> first = Session.signIn("token-a");
        // The later sign-in becomes the active merchant, while each outcome keeps the merchant
        // that its own token returned.
        Outcome<Merchant, PPError<MerchantErrors>> second = Session.signIn("token-b");

        assertEquals("a@shop.example", first.success.getEmail());
        assertEquals("b@shop.example", second.success.getEmail());
        assertEquals("b@shop.example", PayPalHereSDK.getMerchantManager().getActiveMerchant().getEmail());
    }

    @Test
    public void anUnknownTokenReachesTheAuthenticationListenersAndOnError() {
        AtomicInteger invalidTokens = new AtomicInteger();
        AuthenticationListener listener = invalidTokens::incrementAndGet;
        PayPalHereSDK.registerAuthenticationListener(listener);
        try {
            Outcome<Merchant, PPError<MerchantErrors>> outcome = Session.signIn("unknown-token");

            assertNull(outcome.success);
            assertNotNull(outcome.error);
            // The rejected sign-in reaches the listener exactly once.
            assertEquals(1, invalidTokens.get());

            // the refused request is sent once more (its configured retry) and each refusal is reported
            Session.Result<LimitsConfig> status = new Session.Result<>();
            // A second request under the same rejected token; its Result receives a LimitsConfig
            // whose error list holds one entry per refusal.
            CheckInManager.getInstance().getMerchantInfo(status);
            assertEquals(2, status.await().getErrors().size());
        } finally {
            // Unregistered in finally so the listener is not left registered for later tests.
            PayPalHereSDK.unregisterAuthenticationListener(listener);
        }
    }
}
