// The start of the app (not a test): a Robolectric host that runs AppActivity against the SDK server stand-in and
// performs the game's calls given in -Dcalls, printing what the game receives.
package start;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.cocos.game.AppActivity;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import sdkserver.SdkServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Calls: -Dcalls='name|arg|arg;plugin:name|arg;…' — a static method of AppActivity (or, with the "plugin:" prefix, of
 * Stardust_CocosPlugin) taken by name and argument count, each argument given as text and turned into the parameter's
 * type. "wait|seconds" lets the app run on. Sign-in screens that the SDK opens are answered as a user who signs in.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    private Activity activity;
    private int toastsSeen, dialogsSeen;

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        SdkServer server = new SdkServer().start();
        server.setLogListener(l -> System.out.println("[server] " + l));
        setHostData();
        try {
            activity = Robolectric.buildActivity(AppActivity.class).create().start().resume().get();
            settle(3000);
            String calls = System.getProperty("calls", "");
            for (String call : calls.split(";")) {
                if (!call.isBlank()) perform(call.trim());
            }
        } finally {
            server.stop();
        }
    }

    /** Store and remote data the host hands in: the product catalogue and this machine's address for the SDK server. */
    static void setHostData() {
        FirebaseRemoteConfig.setValue("api_ip", "127.0.0.1");
        BillingClient.addProduct("gem100", BillingClient.ProductType.INAPP, "100 gems", 990_000L, "USD");
        BillingClient.addProduct("gem500", BillingClient.ProductType.INAPP, "500 gems", 4_990_000L, "USD");
    }

    private void perform(String call) throws Exception {
        List<String> parts = new ArrayList<>(Arrays.asList(call.split("\\|", -1)));
        String name = parts.remove(0);
        System.out.println("[call] " + call);
        if (name.equals("wait")) {
            settle(Long.parseLong(parts.get(0)) * 1000);
            return;
        }
        Class<?> target = AppActivity.class;
        if (name.startsWith("plugin:")) {
            target = Class.forName("com.pridavo.sdk.Stardust_CocosPlugin");
            name = name.substring("plugin:".length());
        }
        Method method = null;
        for (Method m : target.getMethods()) {
            if (m.getName().equals(name) && Modifier.isStatic(m.getModifiers()) && m.getParameterCount() == parts.size()) {
                method = m;
            }
        }
        if (method == null) {
            System.out.println("[error] no static method " + target.getSimpleName() + "." + name + " with " + parts.size() + " arguments");
            return;
        }
        Object[] args = new Object[parts.size()];
        Class<?>[] types = method.getParameterTypes();
        for (int i = 0; i < args.length; i++) args[i] = convert(parts.get(i), types[i]);
        Object result = method.invoke(null, args);
        if (method.getReturnType() != void.class) System.out.println("[return] " + result);
        settle(2000);
    }

    private static Object convert(String text, Class<?> type) {
        if (type == int.class || type == Integer.class) return Integer.parseInt(text);
        if (type == long.class || type == Long.class) return Long.parseLong(text);
        if (type == boolean.class || type == Boolean.class) return Boolean.parseBoolean(text) || text.equals("1");
        if (type == double.class || type == Double.class) return Double.parseDouble(text);
        if (type == float.class || type == Float.class) return Float.parseFloat(text);
        return text;
    }

    /** Lets the main looper and background work run until nothing happens for a while, at most {@code maxMs}. */
    private void settle(long maxMs) throws InterruptedException {
        long end = System.currentTimeMillis() + maxMs;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            answerStartedActivities();
            report();
            Thread.sleep(50);
        }
    }

    /** A sign-in screen opened for a result is answered as a user who completes it. */
    private void answerStartedActivities() {
        if (activity == null) return;
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult started;
        while ((started = shadow.getNextStartedActivityForResult()) != null) {
            System.out.println("[screen] " + started.intent);
            shadow.receiveResult(started.intent, Activity.RESULT_OK, started.intent);
        }
        Intent plain;
        while ((plain = shadow.getNextStartedActivity()) != null) {
            System.out.println("[screen] " + plain);
        }
    }

    private void report() {
        List<Toast> toasts = shadowOf(activity.getApplication()).getShownToasts();
        for (; toastsSeen < toasts.size(); toastsSeen++) {
            System.out.println("[toast] " + ShadowToast.getTextOfLatestToast());
        }
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (; dialogsSeen < dialogs.size(); dialogsSeen++) {
            Dialog d = dialogs.get(dialogsSeen);
            if (d instanceof AlertDialog) {
                System.out.println("[dialog] " + shadowOf((AlertDialog) d).getTitle() + ": " + shadowOf((AlertDialog) d).getMessage());
            } else {
                System.out.println("[dialog] " + d.getClass().getName());
            }
        }
    }
}
