/*
 * Runs login against the device back-end that the APP_PARAM1 meta-data selects, using LoginHost's
 * shared app and the server's request log. The test logs in and checks the d: uid and the empty
 * session in initGPLoginDone. It then sees a link refused, binds an email, and logs out and back
 * in to get the same uid.
 */
package com.pridavo.sdk.business.login1;

import com.pridavo.sdk.Stardust_SDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sdkserver.SdkServer;

import static com.pridavo.sdk.business.login1.LoginHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The device-only back-end (LoginController, /sdk/user/*), which APP_PARAM1's login mode 0 chooses. */
@RunWith(RobolectricTestRunner.class)
public class DeviceLoginTest {

    @Test
    public void deviceLoginBindsTheFacebookEmailAndSurvivesLogout() {
        // The meta-data takes effect only when app() first starts the app, so this call must come
        // before anything else.
        app("stardust_res_APP_PARAM1", "p^guest,fb^us^0^0^0^us");
        int m = mark();
        h.call("login|x");
        String line = awaitLine(m, "initGPLoginDone(");
        String uid = uid();
        assertTrue(uid, uid.startsWith("d:"));
        assertTrue(line, line.endsWith("initGPLoginDone(\"" + uid + "\", \"\")"));
        awaitLine(m, "POST /sdk/user/token");
        waitFor(() -> "us".equals(Stardust_SDK.getUser().getRegion()));

        // a device account links nothing; its email comes from Facebook
        m = mark();
        h.call("link|fb");
        // The refusal reaches the game with no /sdk/user1/link request made.
        awaitLine(m, "Bound Failed: Bind Fail");
        assertTrue(h.server.requests("/sdk/user1/link").isEmpty());
        Answer<Object> bind = new Answer<>();
        Stardust_SDK.bindEmail(bind);
        assertEquals(1, bind.get());
        SdkServer.Logged req = last("/sdk/user/bind");
        assertNotNull(req);
        // The bind request's result names this uid and an email of the form
        // fb<digits>@example.com.
        assertTrue(req.result, req.result.matches(".*uid=" + uid + " email=fb\\d+@example.com"));

        m = mark();
        h.call("logout|x");
        awaitLine(m, "SDKlogoutDone(1)");
        assertEquals("", uid());
        login();
        // The next login returns the same device uid, so a logout does not drop the device
        // account.
        assertEquals(uid, uid());
    }
}
