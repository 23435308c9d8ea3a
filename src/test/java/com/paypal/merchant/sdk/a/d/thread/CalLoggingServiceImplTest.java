/*
 * Checks that events logged through CalLogger are queued and sent in batches to the local server's
 * log route, where LogRoutes collects them under the merchant signed in. setUp shrinks the check
 * interval to 200 ms on the singleton and starts the SDK; each test signs in first, since batches
 * are read per merchant. The restart test uses separate CalLoggingServiceImpl instances on one
 * application: events queued by one are loaded and sent by the next, and a later instance finds
 * the queue empty.
 */
package com.paypal.merchant.sdk.a.d.thread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.paypal.merchant.sdk.PayPalHereSDK;
import com.paypal.merchant.sdk.a.d.thread.CalLogger.LogLevel;
import com.paypal.merchant.sdk.a.d.thread.CalLogger.ResultStatus;
import com.paypal.merchant.sdk.currency.SdkLog;
import com.paypal.merchant.sdk.domain.DefaultResponseHandler;
import com.paypal.merchant.sdk.domain.credentials.Credentials;

import org.apache.http.Header;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stub.server.LogRoutes;
import stub.server.MerchantServer;

@RunWith(RobolectricTestRunner.class)
public class CalLoggingServiceImplTest {

    private Application app;
    private MerchantServer server;
    private MerchantServer.Merchant merchant;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = MerchantServer.start(0);
        merchant = server.addMerchant("log-token", "log@example.com");
        // the status timer checks every 30 s; the tests check every 200 ms
        checkEvery((CalLoggingServiceImpl) CalLoggingServiceImpl.getInstance());
        PayPalHereSDK.init(app, "log-app");
        PayPalHereSDK.setOptionalServerList("Local=" + server.getUrl());
        PayPalHereSDK.setServerName("Local");
    }

    @After
    public void tearDown() {
        // The logger is a shared singleton, so a default CalConfig is put back to drop the client
        // secret a test set.
        CalLoggingServiceImpl.getInstance().setConfig(new CalConfig());
        server.stop();
    }

    @Test
    public void eventsOfInfoAndAboveReachTheLogRouteInABatch() throws Exception {
        signIn(Credentials.AuthMethod.OAUTH);
        CalLogger logger = CalLoggingServiceImpl.getInstance();
        logger.setConfig(config());
        logger.setAppVersion("4.2");
        logger.setSessionId("session-1");
        assertEquals("session-1", logger.getSessionId());

        logger.logClientInfo();
        Exception noTrace = new IllegalStateException("card declined");
        noTrace.setStackTrace(new StackTraceElement[0]);
        logger.logFailure("Checkout", LogLevel.ERROR, "pay", noTrace);
        logger.logResponse("Pay", LogLevel.INFO,
                "{\"responseEnvelope\":{\"ack\":\"Success\",\"correlationId\":\"c-7\"}}", 120L, new Header[0]);
        SdkLog.logRemote(SdkLog.LogLevel.Info, "Test", 0, "traced", "Refund", 5, "");
        logger.logResponse("Refund", LogLevel.WARN, "{\"responseEnvelope\":{\"ack\":\"Failure\"},"
                + "\"error\":[{\"errorId\":\"580022\",\"parameter\":[\"amount\"]}]}", 80L, new Header[0]);
        logger.addMessage(new CalMessage.LogRequestBuilder().withActionId("Tab").withLevel(LogLevel.INFO)
                .withPageId("tabs").build());

        List<JSONObject> batch = firstBatch();
        // Six calls log above and five events arrive; the map keys by actionId, so ClientInfo,
        // Checkout, Pay, Refund and Tab must each be present.
        assertEquals(5, batch.size());
        Map<String, JSONObject> byAction = new HashMap<>();
        for (JSONObject event : batch) {
            JSONObject data = event.getJSONObject("data");
            // each event carries the configured client secret as its session id
            assertEquals("secret", data.getString("sessionId"));
            assertTrue(LogLevel.parse(data.getString("level")).getLevel() >= LogLevel.INFO.getLevel());
            byAction.put(data.getString("actionId"), data);
        }
        assertEquals("4.2", byAction.get("ClientInfo").getString("pphVersion"));
        // logFailure records the level as given and marks the result with the FAIL status code.
        JSONObject failure = byAction.get("Checkout");
        assertEquals("ERROR", failure.getString("level"));
        assertEquals(ResultStatus.FAIL.getCode(), failure.getString("result"));
        // The correlation id is taken from the responseEnvelope of the logged response body.
        assertEquals("c-7", byAction.get("Pay").getString("correlationId"));
        // The error id of the Refund response becomes the reason, and its parameter becomes the
        // details.
        assertEquals("580022", byAction.get("Refund").getString("reason"));
        assertEquals("amount", byAction.get("Refund").getString("details"));
        assertEquals("tabs", byAction.get("Tab").getString("pageId"));
    }

    @Test
    public void queuedEventsAreSentAfterTheServiceRestarts() throws Exception {
        signIn(Credentials.AuthMethod.GMADAPTER);
        // This instance never gets the 200 ms interval or a config, so its three WARN events wait
        // in the stored queue for the next instance to load on initialize.
        CalLoggingServiceImpl before = new CalLoggingServiceImpl();
        before.initialize(app);
        for (int i = 1; i <= 3; i++) {
            before.addMessage(new CalMessage.LogRequestBuilder().withActionId("Kept" + i).withLevel(LogLevel.WARN)
                    .withPageId("page" + i).withDuration(10 * i).build());
        }

        CalLoggingServiceImpl after = new CalLoggingServiceImpl();
        // The interval and config are set before initialize, so the queue it loads is sent on the
        // short schedule.
        checkEvery(after);
        after.setConfig(config());
        after.initialize(app);
        after.logClientInfo();
        // Three kept events plus two client-info events give the five expected, with the kept ones
        // first in the order they were added.
        after.logClientInfo();

        List<JSONObject> batch = firstBatch();
        assertEquals(5, batch.size());
        for (int i = 1; i <= 3; i++) {
            JSONObject data = batch.get(i - 1).getJSONObject("data");
            // An event's name is its action id followed by .CLIENT, and withDuration lands in data
            // as duration: 10, 20 and 30.
            assertEquals("Kept" + i + ".CLIENT", batch.get(i - 1).getString("name"));
            assertEquals("WARN", data.getString("level"));
            assertEquals("page" + i, data.getString("pageId"));
            assertEquals(10 * i, data.getInt("duration"));
        }
        // what was sent is no longer kept
        CalLoggingServiceImpl again = new CalLoggingServiceImpl();
        again.initialize(app);
        // A fourth instance loads an empty mainQueue, so the sent events were removed from the
        // store.
        assertEquals(0, again.mainQueue.size());
    }

    @Test
    public void aStoreWithoutItsFilesClearsNothing() {
        CalQueueStore store = new CalQueueStore(app);
        // The test passes if clearing a fresh store's primary queue, and then its backup after the
        // backup file is set to null, throws nothing.
        store.clearPrimary();
        store.setBackupFile(null);
        store.clearBackup();
    }

    private static CalConfig config() {
        CalConfig config = new CalConfig();
        config.setClientSecret("secret");
        return config;
    }

    private void signIn(final Credentials.AuthMethod method) {
        PayPalHereSDK.setCredentials(new Credentials() {
            @Override
            public AuthMethod getAuthMethod() {
                return method;
            }

            @Override
            public String getToken() {
                return merchant.token;
            }
        }, new DefaultResponseHandler() {
            @Override
            public void onSuccess(Object response) {
            }

            @Override
            public void onError(Object error) {
            }
        });
    }

    private static void checkEvery(CalLoggingServiceImpl service) throws Exception {
        Field interval = CalLoggingServiceImpl.class.getDeclaredField("checkIntervalMillis");
        interval.setAccessible(true);
        // Written by reflection on the given instance only; other instances keep their own value.
        interval.setInt(service, 200);
    }

    /** Waits for the first batch the stand-in receives (40 s covers a timer started at 30 s elsewhere). */
    private List<JSONObject> firstBatch() throws Exception {
        List<List<JSONObject>> batches = LogRoutes.batches(merchant);
        // batches is read again on each pass, so the loop relies on the list LogRoutes returned
        // filling in as batches arrive; it polls every 50 ms, idling the main looper, for up to 40
        // s.
        for (long end = System.currentTimeMillis() + 40000; batches.isEmpty() && System.currentTimeMillis() < end; ) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertTrue("no batch reached the log route", !batches.isEmpty());
        return batches.get(0);
    }
}
