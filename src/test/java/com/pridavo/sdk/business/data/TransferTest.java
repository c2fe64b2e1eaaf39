/*
 * These tests cover a Cocos2d-x game's cloud save through "plugin:transferSave" and
 * "plugin:transferLoad", which keep the game's data in a Play Games snapshot. ready() starts the
 * host once, then inits and logs in. call() fills "%d" with a new callback index and returns the
 * [ret,msg,data] answer, so each check is one string comparison. The first test resets the
 * snapshot store so nothing is saved before it loads. The second writes raw bytes under the
 * plugin's snapshot name to see how a load treats data not in the encoded form.
 */
package com.pridavo.sdk.business.data;

import com.google.android.gms.games.Games;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;

import start.AppHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Cloud save of a Cocos2d-x game (Stardust_CocosPlugin): Play Games snapshots holding the natively encoded file. */
@RunWith(RobolectricTestRunner.class)
public class TransferTest {
    private static AppHost host;

    static AppHost ready() {
        if (host == null) {
            host = AppHost.get(true);
            host.call("plugin:init|{\"appv\":\"1.0.0\"}|1");
            // Login goes through call so its "%d" gets a callback index; its answer is not
            // checked.
            call("plugin:login|%d");
        }
        return host;
    }

    /** Makes the call with a fresh callback index and returns the [ret,msg,data] the game gets. */
    static String call(String format) {
        return host.answer(format);
    }

    @Test
    public void loadWithNothingSavedIsNotFoundThenASaveLoadsBack() {
        ready();
        // Clears any snapshot an earlier test saved, so the first load finds nothing.
        SnapshotsClient.reset();
        assertEquals("[0,\"Transfer data not found\",null]", call("plugin:transferLoad|%d"));
        assertEquals("Transfer data not found", ShadowToast.getTextOfLatestToast());
        assertEquals("[1,\"Success\",null]", call("plugin:transferSave|{\"lv\":7,\"name\":\"Zoë, 勇者\"}|%d"));
        // The data comes back as the saved JSON inside a string, so its quotes are escaped while
        // non-ASCII characters return unchanged.
        String loaded = "[1,\"Success\",\"{\\\"lv\\\":7,\\\"name\\\":\\\"Zoë, 勇者\\\"}\"]";
        assertEquals(loaded, call("plugin:transferLoad|%d"));
        // a load closes the save it opened: it loads again, and a new save goes through
        assertEquals(loaded, call("plugin:transferLoad|%d"));
        assertEquals("[1,\"Success\",null]", call("plugin:transferSave|{\"lv\":8}|%d"));
        assertTrue(host.await("event=js_t_save", 10_000));
        assertTrue(host.await("event=js_t_load", 10_000));
    }

    @Test
    public void aSnapshotThatIsNotAnEncodedFileIsInvalid() {
        ready();
        // Commits straight through the snapshots client, bypassing the plugin's encoding.
        Games.getSnapshotsClient(host.activity, null).commitAndClose(
                new Snapshot(TransferConstants.SNAPSHOT_NAME, "not a save".getBytes(StandardCharsets.UTF_8)),
                new SnapshotMetadataChange.Builder().build());
        assertEquals("[0,\"Invalid transfer data\",null]", call("plugin:transferLoad|%d"));
    }
}
