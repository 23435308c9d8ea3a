/*
 * Starts the SDK against a local MerchantServer and gives the tests shared helpers for
 * credentials, sign-in, tabs, location and waiting. Anything asynchronous is awaited by polling:
 * await idles the Robolectric main looper, where responses are delivered, sleeps briefly, and by
 * default fails after ten seconds. Outcome and Result record the answer they receive and then set
 * a volatile flag that the polling reads. The no-argument constructor runs the URL constructor
 * first, so the SDK points at the server before the merchant signs in.
 */
package com.paypal.merchant.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.paypal.merchant.sdk.core.MerchantManagerImpl;
import com.paypal.merchant.sdk.core.SDKCore;
import com.paypal.merchant.sdk.domain.DefaultResponseHandler;
import com.paypal.merchant.sdk.domain.Merchant;
import com.paypal.merchant.sdk.domain.PPError;
import com.paypal.merchant.sdk.domain.credentials.Credentials;
import com.paypal.merchant.sdk.service.ResultCallback;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import stub.server.MerchantServer;

/** The SDK started and pointed at a merchant server stand-in, and the helpers the tests share. */
final class Session {
    static final String TOKEN = "merchant-token";

    final MerchantServer server;
    /** The merchant signed in, when there is one. */
    MerchantServer.Merchant merchant;

    /** With one merchant signed in. */
    Session() throws Exception {
        this("");
        // The merchant exists on the server before the sign-in request asks for it; the outcome of
        // signIn is not checked here.
        merchant = server.addMerchant(TOKEN, "shop@merchant.example");
        signIn(TOKEN);
    }

    /** With no one signed in; the SDK's server is the stand-in's URL followed by urlEnding. */
    Session(String urlEnding) throws Exception {
        server = MerchantServer.start(0);
        PayPalHereSDK.init(RuntimeEnvironment.getApplication(), "client-id");
        // The list entry has the form name=url, and Local is then picked by name; SignInTest
        // passes "/", so its base URL ends in a slash.
        PayPalHereSDK.setOptionalServerList("Local=" + server.getUrl() + urlEnding);
        PayPalHereSDK.setServerName("Local");
    }

    /** Switches the merchant's credentials to this auth method. */
    void use(Credentials.AuthMethod method) {
        use(method, TOKEN);
    }

    /** Switches to credentials of this auth method holding this token; an OAUTH sign-in's answer is not waited for. */
    static void use(Credentials.AuthMethod method, String token) {
        // The fresh Outcome is kept nowhere, so an OAUTH answer is dropped and this call returns
        // at once.
        PayPalHereSDK.setCredentials(new ReadmeExampleTest.Token(method, token), new Outcome<>());
    }

    /** Signs in with the OAUTH credentials holding this token and waits for the answer. */
    static Outcome<Merchant, PPError<MerchantManager.MerchantErrors>> signIn(String token) {
        Outcome<Merchant, PPError<MerchantManager.MerchantErrors>> outcome = new Outcome<>();
        PayPalHereSDK.setCredentials(new ReadmeExampleTest.Token(Credentials.AuthMethod.OAUTH, token), outcome);
        // Returns once either callback has run; callers tell success from failure by which field
        // is non-null.
        return outcome.await();
    }

    /** Adds a merchant with this token (and the email token@shop.example) to the server, and signs it in. */
    void addMerchantAndSignIn(String token) {
        // The merchant field is replaced, so later checks such as the last-four-digits lookup use
        // the newest merchant.
        merchant = server.addMerchant(token, token + "@shop.example");
        assertNotNull(signIn(token).success);
    }

    /** A customer checks in at the location, which opens a tab there (the stand-in's own route). */
    void openTab(String locationId, String customerId, String customerName) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.getUrl() + "/stub/locations/"
                + locationId + "/tabs").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(new JSONObject().put("customerId", customerId).put("customerName", customerName)
                    .toString().getBytes(StandardCharsets.UTF_8));
        }
        // A status other than 200 fails the test here rather than later, when no tab appears.
        assertEquals(200, connection.getResponseCode());
    }

    static void grantLocationAndEnableGps() {
        // Both permissions are granted on the application of the context the SDK holds, and GPS is
        // enabled on the manager that MerchantManagerImpl listens on.
        shadowOf((Application) SDKCore.getContext().getApplicationContext())
                .grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /** The device's GPS reports a fix here, now. */
    static void simulateLocationFix(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locationManager()).simulateLocation(fix);
    }

    /** The one the merchant manager listens on: that of the context the SDK had when it made the manager. */
    private static LocationManager locationManager() {
        try {
            // Read from the private field of the MerchantManagerImpl singleton, because shadowing
            // another LocationManager would not reach the SDK's listeners; a missing field becomes
            // an AssertionError so the test fails at once.
            Field field = MerchantManagerImpl.class.getDeclaredField("locationManager");
            field.setAccessible(true);
            return (LocationManager) field.get(MerchantManagerImpl.getInstance());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Idles the main looper, where Volley and the SDK deliver, until the condition holds. */
    static void await(BooleanSupplier condition) {
        await(condition, 10000);
    }

    static void await(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        // The condition is checked before each idle, so one that already holds returns without
        // idling; with the default 10000 ms the loop gives up ten seconds after the start.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            ShadowLooper.idleMainLooper();
            try {
                // The short sleep lets other threads, such as network responses, post to the
                // looper before the next idle.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Makes the call with a new handler and waits for its answer. */
    static <S, E> Outcome<S, E> await(Consumer<DefaultResponseHandler<S, E>> call) {
        Outcome<S, E> outcome = new Outcome<>();
        // The handler goes to the call before the wait starts, so an answer delivered during the
        // call itself is still recorded.
        call.accept(outcome);
        return outcome.await();
    }

    /** A handler that keeps what it is told. */
    static final class Outcome<S, E> implements DefaultResponseHandler<S, E> {
        /**
         * done is volatile because the callback thread writes it and the polling loop reads it;
         * each callback sets its value before done, so a reader that sees done also sees the
         * value.
         */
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

    /** A service callback that keeps what it is told. */
    static final class Result<T> extends ResultCallback<T> {
        volatile boolean done;
        T value;

        @Override
        public void onResult(T value) {
            this.value = value;
            done = true;
        }

        Result<T> await() {
            Session.await(() -> done);
            return this;
        }
    }
}
