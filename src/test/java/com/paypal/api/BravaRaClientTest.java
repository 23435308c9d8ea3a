/*
 * Drives a BravaRaClient against a new DepositServer for each test, started on a free port before
 * it and stopped after. The first test walks the whole flow: connection check, login, EULA update,
 * two image uploads, a deposit, the transaction list, and the front image fetched back by
 * transaction id. The second checks that an unknown image id and an unreachable service both give
 * schema version -1.
 */
package com.paypal.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.server.DepositServer;

@RunWith(RobolectricTestRunner.class)
public class BravaRaClientTest {

    private static final String TOKEN = "session-token-42";

    private DepositServer server;
    private BravaRaClient client;

    @Before
    public void start() throws Exception {
        server = new DepositServer(0);
        client = new BravaRaClient("http://127.0.0.1:" + server.getPort() + "/deposit.asmx", "phone-key-1");
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void depositsACheckListsItAndFetchesItsFrontImage() {
        byte[] front = new byte[300];
        byte[] rear = new byte[200];
        // Fixed seeds give the same bytes on every run, so a failure repeats.
        new Random(7).nextBytes(front);
        new Random(8).nextBytes(rear);

        assertTrue(client.checkConnection(TOKEN));
        assertEquals(0, client.loginUser(TOKEN).schemaVersion);
        assertEquals(0, client.updateEulaVersion("3", "2024-01-01", "2024-05-02", TOKEN).schemaVersion);
        String frontId = client.insertImage(1, front, TOKEN).imageId;
        String rearId = client.insertImage(2, rear, TOKEN).imageId;
        DepositCheckResult deposit = client.depositCheck(frontId, rearId, 12345, TOKEN);
        assertTrue(deposit.accepted);
        assertEquals(12345, deposit.amount);

        TransactionListResult list = client.transactionList(TOKEN);
        assertEquals(1, list.transactions.size());
        TransactionListResult.TransactionEntry entry = list.transactions.get(0);
        assertEquals(12345, entry.amountCents);
        // Byte-for-byte equality shows the front image came back unchanged through the service.
        assertArrayEquals(front, client.retrieveImage(entry.transactionId, 1, TOKEN).imageBytes);
    }

    @Test
    public void refusesADepositNamingAnUnknownImage() {
        client.updateEulaVersion("3", "2024-01-01", "2024-05-02", TOKEN);
        String rearId = client.insertImage(2, new byte[] {1, 2, 3}, TOKEN).imageId;

        // IMG999 names no uploaded image; only the rear was uploaded, so the front id is unknown.
        DepositCheckResult deposit = client.depositCheck("IMG999", rearId, 500, TOKEN);
        assertFalse(deposit.accepted);
        assertEquals(-1, deposit.schemaVersion);
        // The refused deposit must not be listed, so the count stays 0.
        assertEquals(0, client.loginUserTransactionList(TOKEN).transactions.transactions.size());

        // a deposit that cannot reach the service is reported as refused
        server.stop();
        assertEquals(-1, client.depositCheck("IMG1", rearId, 500, TOKEN).schemaVersion);
    }
}
