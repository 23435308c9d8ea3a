package com.paypal.merchant.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;

import com.paypal.merchant.sdk.MerchantManager.MerchantErrors;
import com.paypal.merchant.sdk.TransactionManager.PaymentErrors;
import com.paypal.merchant.sdk.TransactionManager.PaymentResponse;
import com.paypal.merchant.sdk.core.SDKCore;
import com.paypal.merchant.sdk.domain.CheckedInClient;
import com.paypal.merchant.sdk.domain.DefaultResponseHandler;
import com.paypal.merchant.sdk.domain.DomainFactory;
import com.paypal.merchant.sdk.domain.Invoice;
import com.paypal.merchant.sdk.domain.Merchant;
import com.paypal.merchant.sdk.domain.PPError;
import com.paypal.merchant.sdk.domain.PPError.BasicErrors;
import com.paypal.merchant.sdk.domain.SecureCardPlaceholder;
import com.paypal.merchant.sdk.domain.TransactionRecord;
import com.paypal.merchant.sdk.domain.credentials.Credentials;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.function.Consumer;

import stub.server.MerchantServer;

/** Card and tab payments, their capture, refunds and refund eligibility through the TransactionManager. */
@RunWith(RobolectricTestRunner.class)
public class CardPaymentTest {

    private MerchantServer server;
    private TransactionManager payments;

    @Before
    public void start() throws Exception {
        server = MerchantServer.start(0);
        PayPalHereSDK.init(RuntimeEnvironment.getApplication(), "client-id");
        PayPalHereSDK.setOptionalServerList("Local=" + server.getUrl());
        PayPalHereSDK.setServerName("Local");
        payments = PayPalHereSDK.getTransactionManager();
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void keyedCardSaleWithSignatureIsCapturedAndRefundedNoFurtherThanWasPaid() {
        signIn("token-k");
        payments.beginPayment(new BigDecimal("40.00"));
        // an image the app decoded is immutable; above the merchant's 25.00 the capture needs it
        int[] stroke = new int[20 * 10];
        stroke[105] = Color.BLACK;
        payments.provideSignature(Bitmap.createBitmap(stroke, 20, 10, Bitmap.Config.ARGB_8888));
        Controller controller = new Controller();

        Outcome<PaymentResponse, PPError<PaymentErrors>> paid = await(h -> payments.authorizePayment(
                DomainFactory.newManualEntryCardData("4111111111111111", "1230", "123"), controller, h));
        TransactionRecord sale = paid.value.getTransactionRecord();
        assertTrue(controller.riskToken.contains("\"accountNumber\":\"4111111111111111\""));
        assertTrue(controller.transactionSucceeded);

        // the signature went with the payment: the capture carries none
        Outcome<PaymentResponse, PPError<PaymentErrors>> captured = await(h -> payments.finalizePayment(sale, null, h));
        assertEquals(sale.getTransactionId(), captured.value.getTransactionRecord().getTransactionId());

        Outcome<TransactionRecord, PPError<BasicErrors>> part = await(h -> payments.doRefund(sale, new BigDecimal("25.00"), h));
        assertNotNull(part.value);
        Outcome<TransactionRecord, PPError<BasicErrors>> overTheRest = await(h -> payments.doRefund(sale, new BigDecimal("15.01"), h));
        assertNotNull(overTheRest.error);
        Outcome<TransactionRecord, PPError<BasicErrors>> theRest = await(h -> payments.doRefund(sale, new BigDecimal("15.00"), h));
        assertNotNull(theRest.value);
    }

    @Test
    public void checkedInClientPaysWithTheirTab() throws Exception {
        signIn("token-t");
        grantLocation();
        Outcome<Merchant, PPError<MerchantErrors>> checkedIn = new Outcome<>();
        PayPalHereSDK.getMerchantManager().checkinMerchant("bar", checkedIn);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locationManager()).simulateLocation(fix);
        openTab(await(checkedIn).value.getCheckedInMerchant().getLocationId(), "C7", "Cleo");
        Outcome<List<CheckedInClient>, PPError<MerchantErrors>> clients = await(
                PayPalHereSDK.getMerchantManager()::getCheckedInClientsList);
        CheckedInClient client = clients.value.get(0);
        // the envelope flavour pays the tab by its check-in id
        setCredentials(Credentials.AuthMethod.GMADAPTER, "token-t");

        Invoice invoice = payments.beginPayment(new BigDecimal("12.50"));
        Outcome<PaymentResponse, PPError<PaymentErrors>> paid = await(h -> payments.authorizePayment(client, null, h));

        assertNull(paid.error);
        assertEquals(invoice.getId(), paid.value.getTransactionRecord().getPayPalInvoiceId());
        // the invoice is paid: it takes no second payment
        payments.beginPayment(invoice);
        Outcome<PaymentResponse, PPError<PaymentErrors>> again = await(h -> payments.authorizePayment(client, null, h));
        assertNotNull(again.error);
    }

    @Test
    public void aCardMayBeRefundedOnlyForAnInvoiceItPaid() throws Exception {
        signIn("token-e");
        setCredentials(Credentials.AuthMethod.GMADAPTER, "token-e");
        SecureCardPlaceholder chip = chipCard("5A0841111111111111115F24032812319F2608A1B2C3D4E5F60718");
        payments.beginPayment(new BigDecimal("18.00"));
        // the reader hands the card over before the app authorizes it
        ((CardReaderListener) payments).onCardReadSuccess(chip);

        Outcome<PaymentResponse, PPError<PaymentErrors>> paid = await(h -> payments.authorizePayment(chip, null, h));
        TransactionRecord sale = paid.value.getTransactionRecord();

        Outcome<Boolean, PPError<BasicErrors>> sameCard = await(h -> payments.checkRefundEligibility(chip, sale, h));
        assertTrue(sameCard.value);
        SecureCardPlaceholder other = chipCard("5A0855555555555544445F24032812319F2608FFEEDDCCBBAA9988");
        Outcome<Boolean, PPError<BasicErrors>> otherCard = await(h -> payments.checkRefundEligibility(other, sale, h));
        assertFalse(otherCard.value);
        // the REST flavour has no eligibility check: the handler hears so
        setCredentials(Credentials.AuthMethod.OAUTH, "token-e");
        Outcome<Boolean, PPError<BasicErrors>> rest = await(h -> payments.checkRefundEligibility(chip, sale, h));
        assertNotNull(rest.error);
    }

    private static SecureCardPlaceholder chipCard(String emv) throws Exception {
        return new SecureCardPlaceholder(new JSONObject().put("emv", emv).put("serial", "RDR-1")
                .put("datetime", "2026-03-01T10:15:00").put("signaturePresent", "true"));
    }

    private void signIn(String token) {
        server.addMerchant(token, token + "@shop.example");
        Outcome<Merchant, PPError<MerchantErrors>> outcome = new Outcome<>();
        PayPalHereSDK.setCredentials(credentials(Credentials.AuthMethod.OAUTH, token), outcome);
        assertNotNull(await(outcome).value);
    }

    private static void setCredentials(Credentials.AuthMethod method, String token) {
        PayPalHereSDK.setCredentials(credentials(method, token), new Outcome<>());
    }

    private static void grantLocation() {
        shadowOf((Application) SDKCore.getContext().getApplicationContext())
                .grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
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

    private static <T, E> Outcome<T, E> await(Consumer<DefaultResponseHandler<T, E>> call) {
        Outcome<T, E> outcome = new Outcome<>();
        call.accept(outcome);
        return await(outcome);
    }

    private static <T, E> Outcome<T, E> await(Outcome<T, E> outcome) {
        long end = System.currentTimeMillis() + 10000;
        while (!outcome.done && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("answered", outcome.done);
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

    private static final class Outcome<T, E> implements DefaultResponseHandler<T, E> {
        volatile boolean done;
        T value;
        E error;

        @Override
        public void onSuccess(T value) {
            this.value = value;
            done = true;
        }

        @Override
        public void onError(E error) {
            this.error = error;
            done = true;
        }
    }

    private static final class Controller implements TransactionController {
        String riskToken;
        boolean transactionSucceeded;

        @Override
        public TransactionControlAction onPreAuthorize(Invoice invoice, SecureCardPlaceholder card, String riskToken) {
            this.riskToken = riskToken;
            return TransactionControlAction.CONTINUE;
        }

        @Override
        public Bitmap onPostAuthorize(boolean transactionSucceeded, boolean receiptDataUrlIfAny) {
            this.transactionSucceeded = transactionSucceeded;
            return null;
        }
    }
}
