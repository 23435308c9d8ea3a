/*
 * Checks a merchant in at a simulated GPS position, then reads its clients, locations and logo
 * back through the shared MerchantManager. It also finds a checked-in merchant from a customer's
 * side through CheckInManager. Each test starts a Session, grants location and clears the stored
 * merchant preferences before it runs. Afterwards it restores the locale and checks out, because
 * the manager carries its check-in from one test to the next. checkIn and search turn the callback
 * calls into blocking ones by passing a Session callback and awaiting it.
 */
package com.paypal.merchant.sdk;

import static com.paypal.merchant.sdk.Session.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;

import com.paypal.merchant.sdk.MerchantManager.MerchantErrors;
import com.paypal.merchant.sdk.Session.Outcome;
import com.paypal.merchant.sdk.core.SDKCore;
import com.paypal.merchant.sdk.domain.CheckedInClient;
import com.paypal.merchant.sdk.domain.CheckedInMerchantLocation;
import com.paypal.merchant.sdk.domain.Merchant;
import com.paypal.merchant.sdk.domain.PPError;
import com.paypal.merchant.sdk.domain.credentials.Credentials;
import com.paypal.merchant.sdk.impl.data.MerchantList;
import com.paypal.merchant.sdk.service.CheckInManager;
import com.paypal.merchant.sdk.service.ResultCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

/** Merchant presence and logo through the MerchantManager, and the customers' nearby search. */
@RunWith(RobolectricTestRunner.class)
public class MerchantPresenceTest {

    /**
     * Captured when the test object is made, so stop can undo the German locale that a test sets.
     */
    private final Locale deviceLocale = Locale.getDefault();
    private Session session;
    private MerchantManager merchants;

    @Before
    public void start() throws Exception {
        session = new Session("");
        merchants = PayPalHereSDK.getMerchantManager();
        // Location must be allowed and enabled, because every check-in waits for a position.
        Session.grantLocationAndEnableGps();
        // a check-in an earlier test stored stays out of this one
        SDKCore.getContext().getSharedPreferences("MerchantPrefs", Context.MODE_PRIVATE).edit().clear().commit();
    }

    @After
    public void stop() {
        Locale.setDefault(deviceLocale);
        // the manager is one for all tests: the next one starts checked out
        await(merchants::checkoutMerchant);
        session.server.stop();
    }

    @Test
    public void checkedInMerchantSeesItsClientsAndEachLocationItCheckedInAt() throws Exception {
        // Adds a merchant to the server and signs in with this token.
        session.addMerchantAndSignIn("token-p");
        // Before any check-in, the location list is empty.
        assertEquals(0, await(merchants::getCheckedInMerchantLocationsList).success.size());
        Merchant merchant = checkIn("front-desk", 37.77, -122.41).success;
        String frontDesk = merchant.getCheckedInMerchant().getLocationId();
        // Two customers open tabs at the front desk location.
        session.openTab(frontDesk, "C1", "Ann");
        session.openTab(frontDesk, "C2", "Bob");

        // a device in Germany reads the tabs' dates as the server writes them: a tab lasts a day
        Locale.setDefault(Locale.GERMANY);
        List<String> clients = new ArrayList<>();
        for (CheckedInClient client : await(merchants::getCheckedInClientsList).success) {
            clients.add(client.getClientsName());
            // Each tab must expire more than 23 hours from now, that is 23 × 3600 × 1000 =
            // 82,800,000 ms: a margin under the day a tab lasts, read under the German locale.
            assertTrue(client.getExpiryDate().getTime() > System.currentTimeMillis() + 23 * 3600 * 1000L);
        }
        // Clients come back in the order their tabs were opened.
        assertEquals(Arrays.asList("Ann", "Bob"), clients);

        // Checking out answers with the merchant and no checked-in location, and a second checkout
        // is refused as MerchantNotCheckedIn.
        assertNull(await(merchants::checkoutMerchant).success.getCheckedInMerchant());
        assertEquals(MerchantManager.MerchantErrors.MerchantNotCheckedIn,
                await(merchants::checkoutMerchant).error.getErrorCode());

        String patio = checkIn("patio", 37.78, -122.40).success.getCheckedInMerchant().getLocationId();
        List<String> locations = new ArrayList<>();
        for (CheckedInMerchantLocation location : await(merchants::getCheckedInMerchantLocationsList).success) {
            locations.add(location.getLocationId() + " " + location.getStatus());
        }
        // Both locations are listed in check-in order: the one checked out as closed and the
        // current one as open.
        assertEquals(Arrays.asList(frontDesk + " closed", patio + " open"), locations);
    }

    @Test
    public void logoIsSetReadBackAndRemoved() {
        session.addMerchantAndSignIn("token-l");
        // The logo calls below are made while the merchant is checked in.
        checkIn("counter", 51.5, -0.12);

        Bitmap logo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        Outcome<Merchant, PPError<MerchantErrors>> logoSet = await(h -> merchants.setMerchantLogo(logo, h));
        assertNotNull(logoSet.success);
        Bitmap read = await(merchants::getMerchantLogo).success;
        // The logo reads back at the same 40 × 30 size it was set with.
        assertEquals(40, read.getWidth());
        assertEquals(30, read.getHeight());

        assertNull(await(merchants::removeMerchantLogo).error);
        // Once the logo is removed, reading it gives no bitmap.
        assertNull(await(merchants::getMerchantLogo).success);
    }

    @Test
    public void envelopeCheckInIsFoundByCustomersNearby() {
        session.server.addMerchant("token-g", "g@shop.example");
        // The check-in is made under the envelope credentials of this merchant's token.
        Session.use(Credentials.AuthMethod.GMADAPTER, "token-g");
        assertNull(checkIn("till", 48.85, 2.35).error);

        // a customer's device nearby
        Session.use(Credentials.AuthMethod.GMADAPTER, "customer");
        // The search point is 0.01 degrees of latitude north of the till, about 1.1 km, so the
        // merchant is found both by the plain search and by the keyword search. A full degree
        // further north, at 49.85, is about 111 km away, beyond the 100 km limit.
        MerchantList nearby = search(cb -> CheckInManager.getInstance().findNearbyMerchants(48.86, 2.35, cb));
        assertEquals("g@shop.example", nearby.getMerchants().get(0).getBusinessName());
        MerchantList found = search(cb -> CheckInManager.getInstance().searchNearbyMerchants(48.86, 2.35, "shop", cb));
        assertEquals("g@shop.example", found.getMerchants().get(0).getBusinessName());
        // over 100 km away no merchant is nearby
        assertEquals(0, search(cb -> CheckInManager.getInstance().findNearbyMerchants(49.85, 2.35, cb)).getMerchants().size());

        // a search the server does not answer still reaches the callback, as a failure
        PayPalHereSDK.setOptionalServerList("Local=http://127.0.0.1:1");
        // After the server list is pointed at a local port where nothing answers, search returns
        // null, which means each call reached its callback with a failure instead of hanging.
        assertNull(search(cb -> CheckInManager.getInstance().findNearbyMerchants(48.86, 2.35, cb)));
        assertNull(search(cb -> CheckInManager.getInstance().searchNearbyMerchants(48.86, 2.35, "shop", cb)));
    }

    /** Checks in where the device's location fix puts it. */
    private Outcome<Merchant, PPError<MerchantErrors>> checkIn(String locationId, double latitude, double longitude) {
        Outcome<Merchant, PPError<MerchantErrors>> outcome = new Outcome<>();
        // The check-in starts before the position is simulated, so it is already waiting when the
        // position arrives.
        merchants.checkinMerchant(locationId, outcome);
        Session.simulateLocationFix(latitude, longitude);
        return outcome.await();
    }

    /**
     * Turns a callback call into a blocking one by passing the Result as the callback and awaiting
     * it.
     */
    private static MerchantList search(Consumer<ResultCallback<MerchantList>> call) {
        Session.Result<MerchantList> result = new Session.Result<>();
        call.accept(result);
        // Null stands for a failed call, so callers can tell a failure from an empty merchant
        // list.
        return result.await().isSuccess() ? result.value : null;
    }
}
