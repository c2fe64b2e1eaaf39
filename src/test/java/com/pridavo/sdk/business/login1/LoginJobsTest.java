/*
 * Exercises the account back-end through LoginHost's shared app: guest login, logout and deletion,
 * custom and token logins, linking, and call order. Tests drive the app in two ways. Game-style
 * h.call strings are checked against the output lines after a mark(). Direct SDK calls report
 * through an Answer, whose result code is awaited. The app and the server keep their state across
 * the class's tests. So each test first logs out, and a test that creates platform accounts
 * deletes them again, leaving fb, gp and gg free for the others.
 */
package com.pridavo.sdk.business.login1;

import com.pridavo.sdk.Stardust_CocosPlugin;
import com.pridavo.sdk.Stardust_DataGetUser;
import com.pridavo.sdk.Stardust_DataLogin;
import com.pridavo.sdk.Stardust_SDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kotlin.Unit;
import sdkserver.SdkServer;

import static com.pridavo.sdk.business.login1.LoginHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Login and accounts of the Cocos Creator game with the manifest's server back-end (AccountLoginController, /sdk/user1/*). */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {

    /** Logged in as a guest with no linked platform (accounts left over are deleted). */
    static String freshGuest() {
        app();
        // Each pass deletes the logged-in account, if any, and logs in again. Three passes bound
        // the retries when the new guest still shows links.
        for (int i = 0; i < 3; i++) {
            logout(true);
            login();
            // Stops at the first login whose account has no linked platform.
            if (Stardust_SDK.getLinkedList().isEmpty()) return uid();
        }
        throw new AssertionError("no fresh guest");
    }

    static int link(String type) {
        // Returns the callback's result code: the tests expect 1 on success, 0 when linking guest
        // and 2 when another account owns the platform.
        Answer<Object> a = new Answer<>();
        Stardust_SDK.link(type, a);
        return a.get();
    }

    @Test
    public void guestLoginLogoutAndAccountDeletion() {
        app();
        // Logging out without deletion keeps the guest credential, which the login below must
        // reuse.
        logout(false);
        int m = mark();
        h.call("login|x");
        String line = awaitLine(m, "initGPLoginDone(");
        String uid = uid();
        // A guest uid carries region and country: u:us:US:<digits>.
        assertTrue(uid, uid.matches("u:us:US:\\d+"));
        // The second argument passed to the game is a session id starting with "it".
        assertTrue(line, line.matches(".*initGPLoginDone\\(\"" + uid + "\", \"it\\w+\"\\)"));
        Stardust_DataGetUser user = Stardust_SDK.getUser();
        assertEquals("us,US", user.getRegion() + "," + user.getCountry());
        assertTrue(Stardust_CocosPlugin.getUser().contains("\"uid\":\"" + uid + "\""));
        assertNotNull(seen(m, "POST /sdk/user1/token"));

        m = mark();
        h.call("logout|x");
        awaitLine(m, "SDKlogoutDone(1)");
        assertEquals("", uid());
        // a script reading the user sees none
        assertNull(Stardust_CocosPlugin.getUser());
        // the guest credential outlives a logout
        login();
        assertEquals(uid, uid());

        m = mark();
        // Deleting removes the uid from the server, so the next login must create a different
        // guest.
        logout(true);
        assertNotNull(seen(m, "POST /sdk/user1/del"));
        assertFalse(h.server.uids().contains(uid));
        login();
        assertNotEquals(uid, uid());
    }

    @Test
    public void customLoginWithEachPlatformAndHuaweiFails() {
        app();
        // Each row pairs a login type with the request parameter that carries its credential on
        // /sdk/user1/login.
        for (String[] c : new String[][]{{"fb", "access_token"}, {"gp", "auth_code"}, {"gg", "id_token"}}) {
            logout(false);
            int m = mark();
            h.call("customLogin|" + c[0]);
            awaitLine(m, "showTips(\"Logged in\")");
            assertNotNull(seen(m, "initGPLoginDone(\"" + uid() + "\", \"it"));
            SdkServer.Logged req = last("/sdk/user1/login");
            assertEquals(c[0], req.params.get("type"));
            assertNotNull(req.params.get(c[1]));
            assertTrue(Stardust_SDK.getLinkedList().contains(c[0]));
            logout(true); // frees the platform account for the other tests
        }
        // huawei has a button but no provider: a login failure, and nothing asked of the server
        int logins = h.server.requests("/sdk/user1/login").size();
        Answer<Stardust_DataLogin> a = new Answer<>();
        Stardust_SDK.customLogin("huawei", a);
        assertEquals(0, a.get());
        assertEquals("", uid());
        assertEquals(logins, h.server.requests("/sdk/user1/login").size());

        int m = mark();
        // Logging in as guest through customLogin must also end in initGPLoginDone and a token
        // request.
        h.call("customLogin|guest");
        assertTrue(awaitLine(m, "initGPLoginDone(").contains("(\"" + uid() + "\""));
        assertNotNull(seen(m, "POST /sdk/user1/token"));
    }

    @Test
    public void tokenLoginReusesTheStoredUserAndRenewsAnExpiredSession() {
        app();
        logout(false);
        int m = mark();
        h.call("customLoginToken|x");
        awaitLine(m, "SDKCustomLoginDone(0)");

        // a session handed out two days ago has expired: the token login asks for a new one
        h.server.setClock(System.currentTimeMillis() / 1000 - 2 * 86400);
        try {
            login();
        } finally {
            h.server.setClock(System.currentTimeMillis() / 1000);
        }
        Answer<Stardust_DataLogin> a = new Answer<>();
        // This token login must renew the session: the last login request has type token, and its
        // result names the current uid.
        Stardust_SDK.customLoginToken(a);
        assertEquals(1, a.get());
        SdkServer.Logged req = last("/sdk/user1/login");
        assertEquals("token", req.params.get("type"));
        assertTrue(req.result, req.result.contains("uid=" + uid()));
        assertTrue(a.data.getSid(), a.data.getSid().startsWith("it"));
    }

    @Test
    public void linkShowsInTheLinkedListAndUnlinkTakesItOut() {
        String uid = freshGuest();
        int m = mark();
        h.call("link|fb");
        // A successful link is shown to the game and listed both on the client and on the server.
        awaitLine(m, "showTips(\"Bind Success\")");
        assertNotNull(seen(m, "setLinkList(\"fb\")"));
        assertEquals(Collections.singletonList("fb"), Stardust_SDK.getLinkedList());
        assertEquals("fb", h.server.links(uid));
        // the next login tells the game its links
        logout(false);
        m = mark();
        h.call("login|x");
        awaitLine(m, "initGPLoginDone(\"" + uid + "\"");
        assertNotNull(seen(m, "setLinkList(\"fb\")"));

        m = mark();
        h.call("unlink|fb");
        awaitLine(m, "setUnLink(\"fb\")");
        assertEquals(Collections.emptyList(), Stardust_SDK.getLinkedList());
        assertEquals("", h.server.links(uid));
        // Linking guest is refused with 0.
        assertEquals(0, link("guest"));
    }

    @Test
    public void linkingALinkedTypeAsksNobodyAndAnotherAccountsPlatformIsRefused() {
        String guest = freshGuest();
        // A second link of fb answers 1 but makes no new link request, because the client already
        // lists fb.
        assertEquals(1, link("fb"));
        int links = h.server.requests("/sdk/user1/link").size();
        assertEquals(1, link("fb"));
        assertEquals(links, h.server.requests("/sdk/user1/link").size());

        logout(false);
        Answer<Stardust_DataLogin> gg = new Answer<>();
        Stardust_SDK.customLogin("gg", gg);
        // The Google login creates a different account, and linking fb from it is refused because
        // the guest already owns that fb account.
        assertEquals(1, gg.get());
        assertNotEquals(guest, uid());
        assertEquals(2, link("fb")); // LinkAlready: the fb account is the guest's
        assertFalse(Stardust_SDK.getLinkedList().contains("fb"));
        assertEquals("fb", h.server.links(guest));
        // Cleanup: deletes the Google account, then logs in again and deletes that account as
        // well.
        logout(true);
        login();
        logout(true);
    }

    @Test
    public void logoutWaitsForARunningLogin() {
        app();
        logout(false);
        List<String> order = Collections.synchronizedList(new ArrayList<>());
        // With the server away the login cannot finish, so the logout issued after it has to wait.
        h.server.away();
        try {
            Stardust_SDK.login((r, msg, d) -> {
                order.add("login" + r);
                return Unit.INSTANCE;
            });
            h.settle(500);
            Stardust_SDK.logout(false, (r, msg, d) -> {
                order.add("logout" + r);
                return Unit.INSTANCE;
            });
            h.settle(2500);
            // No callback has fired after about 3 seconds, so the logout has not run ahead of the
            // blocked login.
            assertEquals(Collections.emptyList(), order);
        } finally {
            // Restored in finally so a failed assertion does not leave the server away for the
            // following tests.
            h.server.back();
        }
        waitFor(() -> order.size() == 2);
        // Once the server is back, the login completes first with 1, then the logout with 1, and
        // no user remains.
        assertEquals(Arrays.asList("login1", "logout1"), order);
        assertEquals("", uid());
    }
}
