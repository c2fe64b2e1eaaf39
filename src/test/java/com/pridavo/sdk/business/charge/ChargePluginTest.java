/*
 * These tests cover Google Play purchases of a Cocos2d-x game through "plugin:" calls against the
 * host's test billing client and SDK server. ready() builds the shared state once and in order:
 * init, login, then one order paid outside the app plus a server gift for the logged-in uid, and
 * only then the charge callback, so both orders are pending when the callback is set. charged()
 * lists the game's charge callbacks. verifyParam reads the verification requests the server
 * logged, keyed by purchase token. Server orders are strings whose last two flags go from
 * true,false to true,true when the game finishes the order with chargeFinish.
 */
package com.pridavo.sdk.business.charge;

import android.app.Instrumentation;
import android.content.Intent;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.pridavo.sdk.Stardust_CocosPlugin;
import com.pridavo.sdk.Stardust_SDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import sdkserver.SdkServer;
import start.AppHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Purchases of a Cocos2d-x game (Stardust_CocosPlugin): paid, owned, refused, restored, server-side orders; the rules. */
@RunWith(RobolectricTestRunner.class)
public class ChargePluginTest {
    /**
     * Static, so every test in the class shares one logged-in host and the two order numbers made
     * at setup.
     */
    private static AppHost host;
    private static String unfinishedSn, bonusSn;

    /** Logged in, with an order paid outside the app and a gift waiting on the server, then the charge callback set. */
    static AppHost ready() {
        if (host == null) {
            host = AppHost.get(true);
            host.server.setProductType("gem100", 1);
            host.server.setProductType("gem500", 1);
            host.call("plugin:init|{\"appv\":\"1.0.0\"}|1");
            host.call("plugin:login|2");
            // Login answers on callback index 2; the uid read next exists only after it succeeds.
            assertTrue(host.await("onNativeCallback(2, [1,", 15_000));
            String uid = host.server.uids().get(0);
            unfinishedSn = host.server.payOrder(uid, "gem100");
            bonusSn = host.server.grantBonus(uid, "gem500");
            // Set last on purpose, so the unfinished order and the gift above are delivered
            // through this callback.
            host.call("plugin:chargeSetCallback");
        }
        return host;
    }

    /**
     * Polls with settle(100) until done holds or 15 s of wall-clock time pass, then asserts once.
     */
    static void waitFor(AppHost h, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) h.settle(100);
        assertTrue("timed out", done.getAsBoolean());
    }

    /** The charge callbacks the game got, in order. */
    static List<String> charged(AppHost h) {
        List<String> l = new ArrayList<>();
        // Copies under the host's lock, as RewardedAdTest.lines does, since lines keeps growing
        // while the app runs.
        synchronized (h) {
            for (String s : h.lines) if (s.startsWith("[js] cc.fmax.onNativeChargeCallback(")) l.add(s);
        }
        return l;
    }

    /**
     * Returns key from the first verification request for token, or null if the server has none
     * yet.
     */
    static String verifyParam(AppHost h, String token, String key) {
        for (SdkServer.Logged r : h.server.requests("/sdk/api/response/100"))
            if (token.equals(r.params.get("purchase_token"))) return r.params.get(key);
        return null;
    }

    @Test
    public void paidChargeIsVerifiedCalledBackAndConsumedOnFinish() {
        AppHost h = ready();
        // Makes the test billing client complete the next gem100 purchase and returns that
        // purchase's token.
        String token = BillingClient.payNextPurchase("gem100");
        h.call("plugin:charge|{\"productId\":\"gem100\",\"consume_ext\":\"x1\"}");
        // Waits both for the server order (paid, not finished) and for the verification carrying
        // an order number.
        waitFor(h, () -> h.server.orders().values().stream().anyMatch(o -> o.endsWith(",gem100,true,false")) && verifyParam(h, token, "order_sn") != null);
        String sn = verifyParam(h, token, "order_sn");
        assertEquals("0.99,USD", verifyParam(h, token, "money") + "," + verifyParam(h, token, "currency"));
        waitFor(h, () -> charged(h).stream().anyMatch(s -> s.contains("\"orderSn\":\"" + sn + "\"")));
        String cb = charged(h).stream().filter(s -> s.contains(sn)).findFirst().get();
        // The success payload echoes consume_ext and the productId the game passed to charge.
        assertTrue(cb, cb.startsWith("[js] cc.fmax.onNativeChargeCallback([1,\"Success\",{") && cb.contains("\"consume_ext\":\"x1\",\"productId\":\"gem100\""));

        h.call("plugin:chargeFinish|" + sn);
        // Finishing consumes the store purchase and sets the server order's last flag to true.
        waitFor(h, () -> BillingClient.getConsumedTokens().contains(token) && h.server.orders().get(sn).endsWith(",true,true"));
    }

    @Test
    public void ordersPaidOutsideTheAppAndGiftsReachTheCallbackAtStart() {
        AppHost h = ready();
        waitFor(h, () -> charged(h).stream().anyMatch(s -> s.contains(unfinishedSn)) && charged(h).stream().anyMatch(s -> s.contains(bonusSn)));
        h.call("plugin:chargeFinish|" + unfinishedSn);
        h.call("plugin:chargeFinish|" + bonusSn);
        waitFor(h, () -> h.server.orders().get(unfinishedSn).endsWith(",true,true") && h.server.orders().get(bonusSn).endsWith(",true,true"));
    }

    @Test
    public void ownedPurchaseIsRefusedThenRestoredToTheCallback() {
        AppHost h = ready();
        String token = BillingClient.payNextPurchase("gem500");
        // Without consume_ext no server order exists beforehand; the order number is taken from
        // the verification's result.
        h.call("plugin:charge|{\"productId\":\"gem500\"}");
        // no ext: bought without a server order; the verification makes one
        waitFor(h, () -> h.server.requests("/sdk/api/response/100").stream().anyMatch(r -> token.equals(r.params.get("purchase_token"))));
        String sn = h.server.requests("/sdk/api/response/100").stream().filter(r -> token.equals(r.params.get("purchase_token")))
                .findFirst().get().result.replaceAll(".*order_sn=", "");
        waitFor(h, () -> charged(h).stream().anyMatch(s -> s.contains(sn)));
        // not finished: the store still holds it
        h.call("plugin:charge|{\"productId\":\"gem500\"}");
        waitFor(h, () -> ShadowToast.showedToast("Item already owned"));
        h.call("plugin:chargeRecovery");
        // Recovery delivers the same order a second time, so its callback count reaches exactly 2.
        waitFor(h, () -> charged(h).stream().filter(s -> s.contains(sn)).count() == 2);
        h.call("plugin:chargeFinish|" + sn);
        waitFor(h, () -> BillingClient.getConsumedTokens().contains(token));
    }

    @Test
    public void verificationTheServerRefusesIsToldAndNotCalledBack() {
        AppHost h = ready();
        String token = BillingClient.payNextPurchase("gem100");
        // The server refuses this token; the verification result carries status=3 and, after
        // settling, no new callback arrives.
        h.server.rejectPurchase(token);
        int before = charged(h).size();
        h.call("plugin:charge|{\"productId\":\"gem100\"}");
        waitFor(h, () -> ShadowToast.showedToast("Invalid purchase"));
        assertTrue(h.server.requests("/sdk/api/response/100").get(h.server.requests("/sdk/api/response/100").size() - 1).result.contains("status=3"));
        h.settle(1000);
        assertEquals(before, charged(h).size());
    }

    @Test
    public void aSecondTransactionOfAProductIsCalledBackOnceAfterTheFirstSettles() {
        AppHost h = ready();
        String uid = Stardust_SDK.getUser().getUid();
        // A separate notifier on a new ChargeManager, with two orders of product "sub1". The
        // second callback is held until onOrderSettled("q1"), and settling q2 afterwards does not
        // deliver it again.
        ChargeNotifier notifier = new ChargeNotifier(new ChargeManager());
        OrderCharge first = new OrderCharge("q1", "sub1"), second = new OrderCharge("q2", "sub1");
        first.updateVersion(uid, 2, true, "");
        second.updateVersion(uid, 2, true, "");
        notifier.notifyTran(first, new ChargeVerifier.ChargeResult(uid, false, 2, null, "q1", 2, null, true, ""), false);
        waitFor(h, () -> charged(h).stream().anyMatch(s -> s.contains("\"orderSn\":\"q1\"")));
        notifier.notifyTran(second, new ChargeVerifier.ChargeResult(uid, false, 2, null, "q2", 2, null, true, ""), false);
        h.settle(500);
        assertEquals(0, charged(h).stream().filter(s -> s.contains("\"orderSn\":\"q2\"")).count());
        notifier.onOrderSettled("q1");
        waitFor(h, () -> charged(h).stream().anyMatch(s -> s.contains("\"orderSn\":\"q2\"")));
        notifier.onOrderSettled("q2");
        h.settle(500);
        assertEquals(1, charged(h).stream().filter(s -> s.contains("\"orderSn\":\"q2\"")).count());
    }

    @Test
    public void restoreWithNothingToRestoreShowsItsToast() {
        AppHost h = ready();
        h.call("plugin:chargeRecovery");
        waitFor(h, () -> ShadowToast.showedToast("No items to restore"));
    }

    @Test
    public void manageSubscriptionsOpensThePlayStorePage() {
        AppHost h = ready();
        Stardust_CocosPlugin.manageSubscriptions("gem100");
        // Idles the main looper so the activity start the plugin posts has run before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        // the game's activity starts it through its own instrumentation (the one of the first test of this class)
        Instrumentation ins = ReflectionHelpers.getField(h.activity, "mInstrumentation");
        Intent i = ReflectionHelpers.callInstanceMethod(shadowOf(ins), "getNextStartedActivity");
        assertEquals("com.android.vending", i.getPackage());
        assertEquals("https://play.google.com/store/account/subscriptions?id=" + h.activity.getPackageName() + "&sku=gem100", i.getDataString());
    }

    @Test
    public void pricesAndSavedOrderDataReadBack() {
        ready();
        // micros to the price the game and the server get, rounded half up
        assertEquals("0.99", CurrencyFormatKt.formatAmount(990_000L, 1_000_000));
        assertEquals("2.68", CurrencyFormatKt.formatAmount(2_675_000L, 1_000_000));
        assertEquals("1.23", CurrencyFormatKt.formatAmount(1_234_567L, 1_000_000));
        assertEquals("0.00", CurrencyFormatKt.formatAmount(0L, 1_000_000));
        // the order data saved on a purchase ("order_sn^num^currency^region") and read back at its verification
        OrderInfo o = new OrderInfo("us17000001^0.99^USD^us");
        assertEquals("us17000001,0.99,USD,us", o.getOrderSn() + "," + o.getMoney() + "," + o.getCurrency() + "," + o.getChannel());
        // An empty first field gives an empty order number while the other three fields still
        // parse.
        OrderInfo none = new OrderInfo("^4.99^EUR^de");
        assertEquals(",4.99,EUR,de", none.getOrderSn() + "," + none.getMoney() + "," + none.getCurrency() + "," + none.getChannel());
        // a product's price saved as "num^currency" and read back after a restart (a new cache)
        new ProductTypeCache().savePrice("gem900", "8.99", "EUR");
        // A fresh cache reads the price another instance saved; a product never saved gives null.
        assertEquals("8.99,EUR", new ProductTypeCache().getPriceInfo("gem900").getFirst() + "," + new ProductTypeCache().getPriceInfo("gem900").getSecond());
        assertNull(new ProductTypeCache().getPriceInfo("gem901"));
    }
}
