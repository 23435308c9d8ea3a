package com.paypal.merchant.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;

import com.paypal.merchant.sdk.core.SDKCore;
import com.paypal.merchant.sdk.domain.CheckedInClient;
import com.paypal.merchant.sdk.domain.CheckedInMerchantLocation;
import com.paypal.merchant.sdk.domain.DefaultResponseHandler;
import com.paypal.merchant.sdk.domain.Merchant;
import com.paypal.merchant.sdk.domain.PPError;
import com.paypal.merchant.sdk.domain.credentials.Credentials;
import com.paypal.merchant.sdk.impl.data.MerchantList;
import com.paypal.merchant.sdk.service.CheckInManager;
import com.paypal.merchant.sdk.service.ResponseCallback2;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import stub.server.MerchantServer;

/** Merchant presence and logo through the MerchantManager, and the customers' nearby search. */
@RunWith(RobolectricTestRunner.class)
public class MerchantPresenceTest {

    private MerchantServer server;
    private MerchantManager merchants;

    @Before
    public void start() throws Exception {
        server = MerchantServer.start(0);
        PayPalHereSDK.init(RuntimeEnvironment.getApplication(), "client-id");
        PayPalHereSDK.setOptionalServerList("Local=" + server.getUrl());
        PayPalHereSDK.setServerName("Local");
        merchants = PayPalHereSDK.getMerchantManager();
        shadowOf((Application) SDKCore.getContext().getApplicationContext())
                .grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // a check-in an earlier test stored stays out of this one
        SDKCore.getContext().getSharedPreferences("MerchantPrefs", Context.MODE_PRIVATE).edit().clear().commit();
    }

    @After
    public void stop() {
        // the manager is one for all tests: the next one starts checked out
        await(merchants::checkoutMerchant);
        server.stop();
    }

    @Test
    public void checkedInMerchantSeesItsClientsAndEachLocationItCheckedInAt() throws Exception {
        signIn("token-p");
        assertEquals(0, await(merchants::getCheckedInMerchantLocationsList).value.size());
        Merchant merchant = checkIn("front-desk", 37.77, -122.41).value;
        String frontDesk = merchant.getCheckedInMerchant().getLocationId();
        openTab(frontDesk, "C1", "Ann");
        openTab(frontDesk, "C2", "Bob");

        List<String> clients = new ArrayList<>();
        for (CheckedInClient client : await(merchants::getCheckedInClientsList).value) {
            clients.add(client.getClientsName());
        }
        assertEquals(Arrays.asList("Ann", "Bob"), clients);

        assertNull(await(merchants::checkoutMerchant).value.getCheckedInMerchant());
        assertEquals(MerchantManager.MerchantErrors.MerchantNotCheckedIn,
                await(merchants::checkoutMerchant).error.getErrorCode());

        String patio = checkIn("patio", 37.78, -122.40).value.getCheckedInMerchant().getLocationId();
        List<String> locations = new ArrayList<>();
        for (CheckedInMerchantLocation location : await(merchants::getCheckedInMerchantLocationsList).value) {
            locations.add(location.getLocationId() + " " + location.getStatus());
        }
        assertEquals(Arrays.asList(frontDesk + " closed", patio + " open"), locations);
    }

    @Test
    public void logoIsSetReadBackAndRemoved() {
        signIn("token-l");
        checkIn("counter", 51.5, -0.12);

        Bitmap logo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        assertNotNull(this.<Merchant>await(h -> merchants.setMerchantLogo(logo, h)).value);
        Bitmap read = await(merchants::getMerchantLogo).value;
        assertEquals(40, read.getWidth());
        assertEquals(30, read.getHeight());

        assertNull(await(merchants::removeMerchantLogo).error);
        assertNull(await(merchants::getMerchantLogo).value);
    }

    @Test
    public void envelopeCheckInIsFoundByCustomersNearby() {
        server.addMerchant("token-g", "g@shop.example");
        PayPalHereSDK.setCredentials(credentials(Credentials.AuthMethod.GMADAPTER, "token-g"), new Outcome<Merchant>());
        assertNull(checkIn("till", 48.85, 2.35).error);

        // a customer's device nearby
        PayPalHereSDK.setCredentials(credentials(Credentials.AuthMethod.GMADAPTER, "customer"), new Outcome<Merchant>());
        MerchantList nearby = search(cb -> CheckInManager.getInstance().findNearbyMerchants(48.86, 2.35, cb));
        assertEquals("g@shop.example", nearby.getMerchants().get(0).getBusinessName());
        MerchantList found = search(cb -> CheckInManager.getInstance().searchNearbyMerchants(48.86, 2.35, "shop", cb));
        assertEquals("g@shop.example", found.getMerchants().get(0).getBusinessName());
    }

    private void signIn(String token) {
        server.addMerchant(token, token + "@shop.example");
        Outcome<Merchant> outcome = new Outcome<>();
        PayPalHereSDK.setCredentials(credentials(Credentials.AuthMethod.OAUTH, token), outcome);
        assertNotNull(await(outcome).value);
    }

    /** Checks in where the device's location fix puts it. */
    private Outcome<Merchant> checkIn(String locationId, double latitude, double longitude) {
        Outcome<Merchant> outcome = new Outcome<>();
        merchants.checkinMerchant(locationId, outcome);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locationManager()).simulateLocation(fix);
        return await(outcome);
    }

    private static LocationManager locationManager() {
        return (LocationManager) SDKCore.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /** A customer checks in at the location, which opens a tab there (the stand-in's own route). */
    private void openTab(String locationId, String customerId, String customerName) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.getUrl() + "/stub/locations/"
                + locationId + "/tabs").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(new JSONObject().put("customerId", customerId).put("customerName", customerName)
                    .toString().getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, connection.getResponseCode());
    }

    private static MerchantList search(Consumer<ResponseCallback2<MerchantList>> call) {
        Outcome<MerchantList> outcome = new Outcome<>();
        call.accept(new ResponseCallback2<MerchantList>() {
            @Override
            public void onResult(MerchantList merchantList) {
                if (isSuccess()) {
                    outcome.onSuccess(merchantList);
                } else {
                    outcome.onError(null);
                }
            }
        });
        return await(outcome).value;
    }

    private <T> Outcome<T> await(Consumer<DefaultResponseHandler<T, PPError<MerchantManager.MerchantErrors>>> call) {
        Outcome<T> outcome = new Outcome<>();
        call.accept(outcome);
        return await(outcome);
    }

    private static <T> Outcome<T> await(Outcome<T> outcome) {
        long end = System.currentTimeMillis() + 10000;
        while (!outcome.done && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertEquals("answered", true, outcome.done);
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

    private static final class Outcome<T> implements DefaultResponseHandler<T, PPError<MerchantManager.MerchantErrors>> {
        volatile boolean done;
        T value;
        PPError<MerchantManager.MerchantErrors> error;

        @Override
        public void onSuccess(T value) {
            this.value = value;
            done = true;
        }

        @Override
        public void onError(PPError<MerchantManager.MerchantErrors> error) {
            this.error = error;
            done = true;
        }
    }
}
