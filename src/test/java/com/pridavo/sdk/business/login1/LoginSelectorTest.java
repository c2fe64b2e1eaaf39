/*
 * Runs the app in login mode 2, with guest, fb, gg and huawei buttons and Google web login
 * enabled. The selector dialog is driven through views found by resource name. One test checks
 * which buttons show and that the agreement checkbox must be ticked before a login starts. The
 * other follows Google sign-in in steps: the dialog starts the authorization activity, which opens
 * the browser page. The test server's redirect returns an app link, and the receiver activity
 * hands it back until the game's activity gets the result.
 */
package com.pridavo.sdk.business.login1;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;

import com.pridavo.sdk.Stardust_DataLogin;
import com.pridavo.sdk.Stardust_ReceiverActivity;
import com.pridavo.sdk.Stardust_SDK;
import com.pridavo.sdk.appauth.Stardust_AuthorizationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;

import sdkserver.SdkServer;

import static com.pridavo.sdk.business.login1.LoginHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Login mode 2 (every login through the selector dialog), with Google sign-in through the browser. */
@RunWith(RobolectricTestRunner.class)
public class LoginSelectorTest {

    static void start() {
        // app() reads the meta-data only when it first starts the app in this class, so every test
        // calls start() first.
        app("stardust_res_APP_PARAM1", "p^guest,fb,gg,huawei^us^0^2^0^us", "stardust_res_GOOGLE_WEB_LOGIN_ENABLE", "1");
    }

    static <T extends View> T view(Dialog d, String name) {
        // Ids are looked up by name at runtime, so a missing id makes view() return null instead
        // of failing to compile.
        return d.findViewById(h.activity.getResources().getIdentifier(name, "id", h.activity.getPackageName()));
    }

    static Dialog selector() {
        // The selector is told apart from other shown dialogs by its agreement checkbox, and only
        // a dialog still showing counts.
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing() && view(d, "stardust_res_login_cb") != null) return d;
        throw new AssertionError("no login selector shown");
    }

    @Test
    public void selectorShowsTheConfiguredTypesAndNeedsTheAgreement() {
        start();
        logout(false);
        int m = mark();
        h.call("login|x");
        Dialog d = selector();
        assertEquals(View.VISIBLE, view(d, "stardust_res_login_button_fb").getVisibility());
        assertEquals(View.VISIBLE, view(d, "stardust_res_login_button_huawei").getVisibility());
        // gp is not in the configured list, so its button is hidden.
        assertEquals(View.GONE, view(d, "stardust_res_login_button_gp").getVisibility());

        // Without the agreement ticked, the click shows a toast, keeps the dialog open and sends
        // no token request.
        view(d, "stardust_res_login_button_guest").performClick();
        h.settle(500);
        assertEquals("Please read and agree to the User Agreement&Privacy Policy", ShadowToast.getTextOfLatestToast());
        assertTrue(d.isShowing());
        assertNull(seen(m, "/sdk/user1/token"));

        ((CheckBox) view(d, "stardust_res_login_cb")).setChecked(true);
        view(d, "stardust_res_login_button_guest").performClick();
        // After ticking, the same click logs the guest in and closes the dialog.
        assertTrue(awaitLine(m, "initGPLoginDone(").contains("(\"" + uid() + "\""));
        assertNotNull(seen(m, "POST /sdk/user1/token"));
        assertTrue(!d.isShowing());
    }

    @Test
    public void googleSignInGoesThroughTheBrowserAndBackByTheAppLink() throws Exception {
        start();
        logout(false);
        Answer<Stardust_DataLogin> a = new Answer<>();
        Stardust_SDK.customLogin("gg", a);
        h.settle(300);
        Dialog d = selector();
        ((CheckBox) view(d, "stardust_res_login_cb")).setChecked(true);
        view(d, "stardust_res_login_button_gg").performClick();

        // the sign-in screen, opened for a result, opens Google's page in the browser
        ShadowActivity.IntentForResult started = shadowOf(h.activity).getNextStartedActivityForResult();
        assertEquals(Stardust_AuthorizationActivity.class.getName(), started.intent.getComponent().getClassName());
        // The authorization activity is built by hand from that intent, and setup() runs it until
        // it opens the browser page.
        ActivityController<Stardust_AuthorizationActivity> auth = Robolectric.buildActivity(Stardust_AuthorizationActivity.class, started.intent).setup();
        Uri page = shadowOf(auth.get()).getNextStartedActivity().getData();
        assertEquals("accounts.google.com", page.getHost());
        // The page must carry the web client id and a redirect to the SDK server's gg_web path.
        assertEquals("web-client.apps.googleusercontent.com", page.getQueryParameter("client_id"));
        Uri redirect = Uri.parse(page.getQueryParameter("redirect_uri"));
        assertEquals("/sdk/user1/gg_web", redirect.getPath());

        // the user signs in: Google sends the browser to the redirect, which the SDK server answers with the app link
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + h.server.port() + redirect.getPath()
                + "?code=c1&state=" + Uri.encode(page.getQueryParameter("state"))).openConnection();
        // Acts as the browser by requesting the redirect with a code and the page's state.
        // Following redirects is off so the Location header, the app link, can be read.
        c.setInstanceFollowRedirects(false);
        assertEquals(302, c.getResponseCode());
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(c.getHeaderField("Location"))).addCategory(Intent.CATEGORY_BROWSABLE);
        // The manifest must resolve that browsable link to the receiver activity.
        ResolveInfo receiver = h.activity.getPackageManager().resolveActivity(link, 0);
        assertEquals(Stardust_ReceiverActivity.class.getName(), receiver.activityInfo.name);
        Stardust_ReceiverActivity r = Robolectric.buildActivity(Stardust_ReceiverActivity.class, link).create().get();
        // The receiver forwards the link and finishes. Delivering the forwarded intent to the
        // paused authorization activity makes it finish with RESULT_OK.
        Intent back = shadowOf(r).getNextStartedActivity();
        assertTrue(r.isFinishing());
        auth.pause().newIntent(back).resume();
        assertTrue(auth.get().isFinishing());
        ShadowActivity result = shadowOf(auth.get());
        assertEquals(Activity.RESULT_OK, result.getResultCode());
        // The result is handed to the game's activity by hand, since Robolectric does not return
        // it, and this completes the custom login.
        shadowOf(h.activity).receiveResult(started.intent, result.getResultCode(), result.getResultIntent());

        // The login answers 1 with the current uid, the last login request has type gg, and gg
        // appears among the links.
        assertEquals(1, a.get());
        SdkServer.Logged login = last("/sdk/user1/login");
        assertEquals("gg", login.params.get("type"));
        assertEquals(uid(), a.data.getUid());
        assertTrue(Stardust_SDK.getLinkedList().contains("gg"));
    }
}
