/*
 * Checks the SDK's amount formatting and parsing helpers under several default locales, and its
 * network helpers against Robolectric's shadowed Android services. Every test starts from
 * PayPalHereSDK.init with the Robolectric application, and the JVM default locale is put back
 * after each test. In the first test the order of steps matters: each Locale.setDefault changes
 * the region that every later call reads, so an assertion moved to another block meets a different
 * region.
 */
package com.paypal.merchant.sdk.currency;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.paypal.merchant.sdk.PayPalHereSDK;
import com.paypal.merchant.sdk.core.AmountFormatter;
import com.paypal.merchant.sdk.core.SDKCore;
import com.paypal.merchant.sdk.impl.data.CountryCode;

import java.math.BigDecimal;
import java.net.InetAddress;
import java.util.Currency;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWifiInfo;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CurrencyHelpersTest {

    /**
     * Captured when JUnit builds the instance for a test, before any test body changes the
     * default.
     */
    private final Locale deviceLocale = Locale.getDefault();

    @Before
    public void startSdk() {
        PayPalHereSDK.init(RuntimeEnvironment.getApplication(), "client-id");
    }

    @After
    public void restoreLocale() {
        // Locale.setDefault is JVM-wide, so without this the Japan or German locale set in a test
        // would leak into the tests that run after it.
        Locale.setDefault(deviceLocale);
    }

    @Test
    public void amountsInTwoCurrenciesAndTwoLocales() {
        AmountFormatter formatter = SDKCore.getAmountFormatter();

        Locale.setDefault(Locale.US);
        assertEquals("US", SDKCore.getCurrentRegion().getCode());
        // 1234.567 becomes 1234.57: two fraction digits and no grouping separator.
        assertEquals("1234.57", CurrencyAmounts.formatAmount("1234.567"));
        assertEquals("1234.50", CurrencyFormatter.formatForLocale(1234.5, "USD"));
        // JPY has no fraction digits, so 1234.56 rounds to 1235.
        assertEquals("1235", CurrencyFormatter.formatForLocale(1234.56, "JPY"));
        assertEquals(0, CurrencyFormatter.getFractionDigitCount("JPY"));
        assertEquals("$ 1234.50 USD", CurrencyFormatter.formatWithSymbolAndCode(1234.5, Currency.getInstance("USD")));
        assertEquals(1234.56, CurrencyFormatter.parseAmount("$1,234.56", "USD"), 0);
        // Unlike formatWithSymbolAndCode, formatPrice groups thousands and puts the symbol right
        // against the amount.
        assertEquals("¥1,235", formatter.formatPrice("1234.5", "JPY"));
        assertEquals("1,235", formatter.formatAmount(new CountryCode("JP"), "1234.5"));
        assertFalse(formatter.hasDecimals(new CountryCode("JP")));
        assertTrue(formatter.isSymbolPrefixed(new CountryCode("US")));

        Locale.setDefault(Locale.GERMANY);
        assertEquals("EUR", formatter.getCurrency(SDKCore.getCurrentRegion()).getCurrencyCode());
        assertEquals("1234,50", CurrencyFormatter.formatForLocale(1234.5, "EUR"));
        assertEquals(1234.56, CurrencyFormatter.parseAmount("1.234,56 €", "EUR"), 0);
        assertEquals("1234.56", CurrencyFormatter.extractNumericAmount("1.234,56 €"));
        // The German format puts a no-break space (U+00A0) before the euro sign; replacing it lets
        // the expected text use a plain space.
        assertEquals("1.234,50 €", formatter.formatPrice("1234.5", "EUR").replace('\u00a0', ' '));
        assertFalse(formatter.isSymbolPrefixed(new CountryCode("DE")));

        Locale.setDefault(Locale.JAPAN);
        Currency regionCurrency = formatter.getCurrency(SDKCore.getCurrentRegion());
        // The Japanese region's currency has no fraction digits, so 1234.567 rounds to 1235 here
        // too.
        assertEquals("1235", CurrencyAmounts.formatForCurrency(new BigDecimal("1234.567"), regionCurrency));

        // a locale that names no country puts the device in the US region, which writes a dot
        Locale.setDefault(Locale.GERMAN);
        assertEquals("1234.50", CurrencyFormatter.formatForLocale(1234.5, "USD"));
    }

    @Test
    public void networkStateAsTheDeviceReportsIt() throws Exception {
        Context context = SDKCore.getContext();
        assertTrue(NetworkUtils.isNetworkAvailable());
        assertFalse(NetworkUtils.isAirplaneModeOn());
        ShadowSettings.setAirplaneMode(true);
        assertTrue(NetworkUtils.isAirplaneModeOn());

        WifiInfo wifi = ShadowWifiInfo.newInstance();
        // The (byte) casts are needed because 192 and 168 exceed Java's signed byte range.
        shadowOf(wifi).setInetAddress(InetAddress.getByAddress(new byte[] {(byte) 192, (byte) 168, 1, 20}));
        // The address is set on the WifiManager from SDKCore's context, which is where
        // getLocalIpAddress is expected to find it.
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        assertEquals("192.168.1.20", NetworkUtils.getLocalIpAddress());
    }
}
