package com.pridavo.sdk.business.charge;

import com.pridavo.sdk.business.ServerConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.function.BooleanSupplier;

import sdkserver.SdkServer;
import start.AppHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The charge jobs of the Cocos Creator game (AppActivity): the price list at start, a charge that ends unpaid. */
@RunWith(RobolectricTestRunner.class)
public class ChargeGameTest {
    private static AppHost host;

    /** The game started, its user logged in and its charge callback set (billing starts with it). */
    static AppHost ready() {
        if (host == null) {
            host = AppHost.get(false);
            // host data: the server's catalogue of the products the store sells
            host.server.setProductType("gem100", 1);
            host.server.setProductType("gem500", 1);
            host.call("login|x");
            assertTrue(host.await("initGPLoginDone", 15_000));
            host.call("setGPChargeCallBack|x");
        }
        return host;
    }

    static void waitFor(AppHost h, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) h.settle(100);
        assertTrue("timed out", done.getAsBoolean());
    }

    @Test
    public void productListReachesTheGameWithPricesOnceBillingHasStarted() {
        AppHost h = ready();
        // the request at init finds billing not started; a retry of AppActivity after the charge callback is set answers
        assertTrue(h.await("pushGPProductId(\"USD 4.99\", \"gem500\",\"USD\",\"4.99\")", 30_000));
        assertTrue(h.lines.contains("[js] window.DataManager.pushGPProductId(\"USD 0.99\", \"gem100\",\"USD\",\"0.99\")"));
        assertEquals(1, h.server.requests("/sdk/api/product").size());
    }

    @Test
    public void unpaidChargeAndUnknownProductAreToldToTheGame() {
        AppHost h = ready();
        h.call("charge|gem100|e1");
        waitFor(h, () -> ShadowToast.showedToast("Purchase cancelled"));
        List<SdkServer.Logged> orders = h.server.requests("/sdk/api/request");
        assertEquals(1, orders.size());
        assertEquals("gem100,e1,0.99,USD", orders.get(0).params.get("product_id") + "," + orders.get(0).params.get("ext")
                + "," + orders.get(0).params.get("money") + "," + orders.get(0).params.get("currency"));
        assertTrue(h.server.requests("/sdk/api/response/100").isEmpty());

        h.call("charge|nope|e2");
        waitFor(h, () -> ShadowToast.showedToast("Invalid product"));
        assertEquals(1, h.server.requests("/sdk/api/request").size());

        // billing not ready yet: the charge waits, and goes on once it is
        ServerConfig.INSTANCE.setCountProvider(() -> 2);
        h.call("charge|gem100|e3");
        h.settle(500);
        assertEquals(1, h.server.requests("/sdk/api/request").size());
        ServerConfig.INSTANCE.setCountProvider(() -> 1);
        waitFor(h, () -> h.server.requests("/sdk/api/request").size() == 2);
    }
}
