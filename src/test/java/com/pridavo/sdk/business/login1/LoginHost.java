package com.pridavo.sdk.business.login1;

import android.app.ActivityThread;
import android.app.Application;

import com.pridavo.sdk.Stardust_SDK;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.function.BooleanSupplier;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;
import sdkserver.SdkServer;
import start.AppHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the login tests share: the app (one a test class), its manifest meta-data, and waiting for what it shows. */
final class LoginHost {
    static AppHost h;

    private LoginHost() {
    }

    /** The app, started on its first use with these meta-data values ("name", "value", …) over the manifest's. */
    static AppHost app(String... meta) {
        if (h == null) {
            Application app = RuntimeEnvironment.getApplication();
            for (int i = 0; i < meta.length; i += 2) {
                shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                        .applicationInfo.metaData.putString(meta[i], meta[i + 1]);
            }
            h = AppHost.get(false);
        }
        // the game's activity outlives the first test: its screens go through this test's instrumentation, which
        // shadowOf(activity) reads
        ReflectionHelpers.setField(h.activity, "mInstrumentation", ((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation());
        return h;
    }

    /** One answer of an SDK call. */
    static final class Answer<T> implements Function3<Integer, String, T, Unit> {
        volatile Integer ret;
        volatile T data;

        @Override
        public Unit invoke(Integer r, String msg, T d) {
            data = d;
            ret = r;
            return Unit.INSTANCE;
        }

        int get() {
            waitFor(() -> ret != null);
            return ret;
        }
    }

    static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) h.settle(50);
        assertTrue("timed out", done.getAsBoolean());
    }

    static String uid() {
        return Stardust_SDK.getUser().getUid();
    }

    static int mark() {
        synchronized (h) {
            return h.lines.size();
        }
    }

    /** The first line from {@code from} on that contains {@code text}, or null. */
    static String seen(int from, String text) {
        synchronized (h) {
            for (int i = from; i < h.lines.size(); i++) if (h.lines.get(i).contains(text)) return h.lines.get(i);
        }
        return null;
    }

    static String awaitLine(int from, String text) {
        waitFor(() -> seen(from, text) != null);
        return seen(from, text);
    }

    static void login() {
        Answer<Object> a = new Answer<>();
        Stardust_SDK.login(a);
        assertEquals(1, a.get());
    }

    /** Logged out (with {@code delete}, the account deleted on the server first); nothing when not logged in. */
    static void logout(boolean delete) {
        if (uid().isEmpty()) return;
        Answer<Object> a = new Answer<>();
        Stardust_SDK.logout(delete, a);
        assertEquals(1, a.get());
        assertEquals("", uid());
    }

    static SdkServer.Logged last(String path) {
        List<SdkServer.Logged> l = h.server.requests(path);
        return l.isEmpty() ? null : l.get(l.size() - 1);
    }
}
