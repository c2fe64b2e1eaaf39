/*
 * Robolectric tests that drive the social share command through one host and check the answer the
 * game receives. Both tests call ready first, so a share is never sent before the plugin has been
 * initialized. Each share is a pipe-separated command string: command name, JSON arguments, and a
 * %d that call fills with a fresh callback index.
 */
package com.pridavo.sdk.business.social;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import start.AppHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Sharing of a Cocos2d-x game (Stardust_CocosPlugin) through Facebook Share and Messenger. */
@RunWith(RobolectricTestRunner.class)
public class SocialShareTest {
    /**
     * Static and shared by every test in the class, so the init command is sent only for the first
     * test that calls ready.
     */
    private static AppHost host;

    static AppHost ready() {
        if (host == null) {
            host = AppHost.get(true);
            host.call("plugin:init|{\"appv\":\"1.0.0\"}|1");
        }
        return host;
    }

    /** Makes the call with a fresh callback index and returns the [ret,msg,data] the game gets. */
    static String call(String format) {
        // host stays null until ready has run, so each test calls ready before using this.
        return host.answer(format);
    }

    @Test
    public void aLinkShareSucceedsAndAShareWithNeitherUrlNorImageFails() {
        ready();
        assertEquals("[1,\"Success\",null]", call("plugin:socialShare|{\"type\":\"fb\",\"url\":\"https://example.com/s\"}|%d"));
        // With neither url nor imgPath in the arguments, the share is expected to answer ret 0.
        assertEquals("[0,\"Failed\",null]", call("plugin:socialShare|{\"type\":\"fb\"}|%d"));
    }

    @Test
    public void aPhotoGoesThroughMessengerAndAnUnknownTypeFails() throws IOException {
        ready();
        // A real 4x4 PNG is written to the cache dir so that the Messenger path is given an image
        // file that exists.
        File png = new File(host.activity.getCacheDir(), "shot.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Clearing the log makes get(0) below read the MessageDialog entry written by this share,
        // not one left from an earlier test.
        ShadowLog.clear();
        assertEquals("[1,\"Success\",null]", call("plugin:socialShare|{\"type\":\"messenger\",\"imgPath\":\"" + png + "\"}|%d"));
        assertTrue(ShadowLog.getLogsForTag("MessageDialog").get(0).msg.contains("shared"));
        // Type mail is expected to fail even though a url is given.
        assertEquals("[0,\"Failed\",null]", call("plugin:socialShare|{\"type\":\"mail\",\"url\":\"https://example.com/s\"}|%d"));
        // the queue is not left waiting: a later share still answers
        assertEquals("[1,\"Success\",null]", call("plugin:socialShare|{\"type\":\"facebook\",\"url\":\"https://example.com/t\"}|%d"));
    }
}
