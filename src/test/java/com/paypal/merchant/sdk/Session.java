package com.paypal.merchant.sdk;

import com.paypal.merchant.sdk.domain.DefaultResponseHandler;
import com.paypal.merchant.sdk.domain.Merchant;
import com.paypal.merchant.sdk.domain.PPError;
import com.paypal.merchant.sdk.domain.credentials.Credentials;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

import stub.server.MerchantServer;

/** The SDK started and pointed at a merchant server stand-in, with one merchant signed in. */
final class Session {
    static final String TOKEN = "merchant-token";

    final MerchantServer server;

    Session() throws Exception {
        server = MerchantServer.start(0);
        server.addMerchant(TOKEN, "shop@merchant.example");
        PayPalHereSDK.init(RuntimeEnvironment.getApplication(), "client-id");
        PayPalHereSDK.setOptionalServerList("Local=" + server.getUrl());
        PayPalHereSDK.setServerName("Local");
        Outcome<Merchant, PPError<MerchantManager.MerchantErrors>> signIn = new Outcome<>();
        PayPalHereSDK.setCredentials(credentials(Credentials.AuthMethod.OAUTH), signIn);
        signIn.await();
    }

    /** Switches the merchant's credentials to this auth method. */
    void use(Credentials.AuthMethod method) {
        PayPalHereSDK.setCredentials(credentials(method), null);
    }

    static Credentials credentials(Credentials.AuthMethod method) {
        return new ReadmeExampleTest.Token(method, TOKEN);
    }

    /** Idles the main looper, where Volley and the SDK deliver, until the condition holds. */
    static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** A handler that keeps what it is told. */
    static final class Outcome<S, E> implements DefaultResponseHandler<S, E> {
        volatile boolean done;
        S success;
        E error;

        @Override
        public void onSuccess(S value) {
            success = value;
            done = true;
        }

        @Override
        public void onError(E value) {
            error = value;
            done = true;
        }

        Outcome<S, E> await() {
            Session.await(() -> done);
            return this;
        }
    }
}
