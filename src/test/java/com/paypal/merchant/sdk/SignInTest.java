package com.paypal.merchant.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.paypal.merchant.sdk.domain.DefaultResponseHandler;
import com.paypal.merchant.sdk.domain.Merchant;
import com.paypal.merchant.sdk.domain.PPError;
import com.paypal.merchant.sdk.domain.credentials.Credentials;
import com.paypal.merchant.sdk.invoice.api.SearchMerchantsRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.atomic.AtomicInteger;

import stub.server.MerchantServer;

/** The SDK's start, its server setting and the sign-in, against the merchant server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    private MerchantServer server;

    @Before
    public void start() throws Exception {
        server = MerchantServer.start(0);
        PayPalHereSDK.init(RuntimeEnvironment.getApplication(), "client-id");
        PayPalHereSDK.setOptionalServerList("Local=" + server.getUrl() + "/");
        PayPalHereSDK.setServerName("Local");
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

        PayPalHereSDK.setOptionalServerList("Stage=http://127.0.0.1:1\nLocal=" + server.getUrl());
        assertArrayEquals(new String[] {"Sandbox", "Live", "Local", "Stage"}, PayPalHereSDK.getAvailableServers());
        assertEquals(server.getUrl(), PayPalHereSDK.getAllConfiguredServersMap().get("Local"));
        assertEquals("Local", PayPalHereSDK.getCurrentServer());
        PayPalHereSDK.setServerName("Unknown");
        assertEquals("Local", PayPalHereSDK.getCurrentServer());

        // the client identifier is the application id that each envelope request sends
        PayPalHereSDK.setCredentials(credentials(Credentials.AuthMethod.GMADAPTER, "t"), new Outcome());
        SearchMerchantsRequest request = new SearchMerchantsRequest(0, 0);
        assertEquals("client-id", request.getHeaders().get("X-PAYPAL-APPLICATION-ID"));
        assertEquals(server.getUrl() + "/GMAdapter/CustomerSearchMerchants", request.getUrl());
    }

    @Test
    public void eachMerchantSignsInWithItsOwnTokenAndGetsItsOwnEmail() {
        server.addMerchant("token-a", "a@shop.example");
        server.addMerchant("token-b", "b@shop.example");

        Outcome first = signIn("token-a");
        Outcome second = signIn("token-b");

        assertEquals("a@shop.example", first.merchant.getEmail());
        assertEquals("b@shop.example", second.merchant.getEmail());
        assertEquals("b@shop.example", PayPalHereSDK.getMerchantManager().getActiveMerchant().getEmail());
    }

    @Test
    public void anUnknownTokenReachesTheAuthenticationListenersAndOnError() {
        AtomicInteger invalidTokens = new AtomicInteger();
        AuthenticationListener listener = invalidTokens::incrementAndGet;
        PayPalHereSDK.registerAuthenticationListener(listener);
        try {
            Outcome outcome = signIn("unknown-token");

            assertNull(outcome.merchant);
            assertNotNull(outcome.error);
            assertEquals(1, invalidTokens.get());
        } finally {
            PayPalHereSDK.unregisterAuthenticationListener(listener);
        }
    }

    private static Outcome signIn(String token) {
        Outcome outcome = new Outcome();
        PayPalHereSDK.setCredentials(credentials(Credentials.AuthMethod.OAUTH, token), outcome);
        long end = System.currentTimeMillis() + 10000;
        while (!outcome.done && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        return outcome;
    }

    private static Credentials credentials(Credentials.AuthMethod method, String token) {
        return new Credentials() {
            @Override
            public AuthMethod getAuthMethod() {
                return method;
            }

            @Override
            public String getToken() {
                return token;
            }
        };
    }

    private static final class Outcome implements DefaultResponseHandler<Merchant, PPError<MerchantManager.MerchantErrors>> {
        volatile boolean done;
        Merchant merchant;
        PPError<MerchantManager.MerchantErrors> error;

        @Override
        public void onSuccess(Merchant merchant) {
            this.merchant = merchant;
            done = true;
        }

        @Override
        public void onError(PPError<MerchantManager.MerchantErrors> error) {
            this.error = error;
            done = true;
        }
    }
}
