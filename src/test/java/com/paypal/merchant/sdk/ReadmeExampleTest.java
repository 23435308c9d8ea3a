/*
 * Runs the example flow against a local MerchantServer and checks the one line it prints. The test
 * sends System.out into an in-memory buffer, calls example, and polls the main looper through
 * Session.await until a newline appears, because every SDK answer arrives there as a callback.
 * example chains two callbacks: a successful OAUTH sign-in switches to GMADAPTER credentials,
 * builds an invoice and authorizes a cash payment, whose handler prints the result. Token carries
 * the auth method and the token into each setCredentials call.
 */
package com.paypal.merchant.sdk;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.paypal.merchant.sdk.domain.DefaultResponseHandler;
import com.paypal.merchant.sdk.domain.DomainFactory;
import com.paypal.merchant.sdk.domain.Invoice;
import com.paypal.merchant.sdk.domain.Merchant;
import com.paypal.merchant.sdk.domain.PPError;
import com.paypal.merchant.sdk.domain.credentials.Credentials;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;

import stub.server.MerchantServer;

/** The README's example, run against the merchant server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ReadmeExampleTest {

    @Test
    public void theExampleTakesCashAndPrintsThePaidInvoice() throws Exception {
        // Port 0 lets the server take any free port; getUrl gives the address the SDK is then
        // pointed at.
        MerchantServer server = MerchantServer.start(0);
        server.addMerchant("my-token", "shop@merchant.example");
        // The real console is kept so the finally block restores it even if the wait times out;
        // otherwise later tests would print into this buffer.
        PrintStream console = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Autoflush makes each println reach the buffer at once, so the newline check sees it.
        System.setOut(new PrintStream(printed, true));
        try {
            example(RuntimeEnvironment.getApplication(), server.getUrl(), "my-token");
            // Every outcome of the example prints exactly one line, so waiting for the first
            // newline also ends on failures; the match below tells them apart.
            Session.await(() -> printed.toString().contains("\n"));
        } finally {
            System.setOut(console);
            server.stop();
        }
        // Only the success line with a non-blank invoice id matches; a failure line fails the test
        // with the printed text as its message.
        assertTrue(printed.toString(), printed.toString().matches("Paid invoice \\S+\n"));
    }

    // README example from here on
    static void example(Context context, String serverUrl, String token) {
        PayPalHereSDK.init(context, "my-client-id");
        PayPalHereSDK.setOptionalServerList("Local=" + serverUrl);
        PayPalHereSDK.setServerName("Local");
        PayPalHereSDK.setCredentials(new Token(Credentials.AuthMethod.OAUTH, token),
                new DefaultResponseHandler<Merchant, PPError<MerchantManager.MerchantErrors>>() {
                    @Override
                    public void onSuccess(Merchant merchant) {
                        // Cash and cheques are taken with the envelope (GMADAPTER) credentials.
                        PayPalHereSDK.setCredentials(new Token(Credentials.AuthMethod.GMADAPTER, token), null);
                        // The GMADAPTER credentials set just above, with no handler, are in force
                        // when the transaction manager starts the payment in this same callback.
                        TransactionManager payments = PayPalHereSDK.getTransactionManager();
                        Invoice invoice = payments.beginPayment();
                        invoice.addItem(DomainFactory.newInvoiceItem("Coffee", new BigDecimal("2.50")), 2);
                        invoice.addItem(DomainFactory.newInvoiceItem("Bagel", new BigDecimal("3.25")), 1);
                        payments.authorizePayment(TransactionManager.PaymentType.Cash, null,
                                new DefaultResponseHandler<TransactionManager.PaymentResponse, PPError<TransactionManager.PaymentErrors>>() {
                                    @Override
                                    public void onSuccess(TransactionManager.PaymentResponse paid) {
                                        System.out.println("Paid invoice " + paid.getTransactionRecord().getPayPalInvoiceId());
                                    }

                                    @Override
                                    public void onError(PPError<TransactionManager.PaymentErrors> error) {
                                        System.out.println("Payment failed: " + error.getDetailedMessage());
                                    }
                                });
                    }

                    @Override
                    public void onError(PPError<MerchantManager.MerchantErrors> error) {
                        System.out.println("Sign-in failed: " + error.getDetailedMessage());
                    }
                });
    }

    /** The merchant's token and how it is checked. */
    static class Token implements Credentials {
        private final AuthMethod method;
        private final String token;

        Token(AuthMethod method, String token) {
            this.method = method;
            this.token = token;
        }

        @Override
        public AuthMethod getAuthMethod() {
            return method;
        }

        @Override
        public String getToken() {
            return token;
        }
    }
}
