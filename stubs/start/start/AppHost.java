// Host of the app under Robolectric, for the start and the tests (not part of the app): the SDK server stand-in, the
// host data, the game's activity, the game's calls as the engine's reflection bridge makes them, and what the game
// and the user see.
package start;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.Looper;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.cocos.game.AppActivity;
import com.cocos.lib.CocosJavascriptJavaBridge;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.time.Duration;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import sdkserver.SdkServer;

import static org.robolectric.Shadows.shadowOf;

public final class AppHost {
    public static final String PLUGIN = "plugin:";

    /** One host a process: the SDK's objects live as long as the process, as in the app. */
    private static AppHost shared;

    public final SdkServer server;
    public final Activity activity;
    /** Everything printed for the start: [js], [server], [toast], [dialog], [screen] lines. */
    public final List<String> lines = new ArrayList<>();
    private int toastsSeen, dialogsSeen, jsSeen, js2Seen;
    private Application application;
    private int nextIdx = 1000;
    /** Whether a screen opened for a result (sign-in) is completed by the user; false answers "cancelled". */
    public boolean userCompletesScreens = true;

    /** The app as a Cocos Creator game (AppActivity), or with {@code plugin} as a Cocos2d-x game using the bridge. */
    public static synchronized AppHost get(boolean plugin) {
        if (shared == null) shared = new AppHost(plugin);
        return shared;
    }

    private AppHost(boolean plugin) {
        server = new SdkServer().start();
        server.setLogListener(l -> print("[server] " + l));
        setHostData();
        server.setProductType("gem100", 1);
        server.setProductType("gem500", 1);
        // -Dmeta.NAME=VALUE: application meta-data over the manifest's, for the start
        Application app = RuntimeEnvironment.getApplication();
        System.getProperties().stringPropertyNames().stream().filter(k -> k.startsWith("meta.")).forEach(k ->
                shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                        .applicationInfo.metaData.putString(k.substring(5), System.getProperty(k)));
        Class<? extends Activity> game = plugin ? Cocos2dxGame.class : AppActivity.class;
        activity = Robolectric.buildActivity(game).create().start().resume().visible().get();
        settle(3000);
    }

    /** Store and remote data the host hands in: this machine's address for the SDK server, the product catalogue. */
    public static void setHostData() {
        FirebaseRemoteConfig.setValue("api_ip", "127.0.0.1");
        // -Drc.KEY=VALUE: further Remote Config values for the start
        System.getProperties().stringPropertyNames().stream().filter(k -> k.startsWith("rc."))
                .forEach(k -> FirebaseRemoteConfig.setValue(k.substring(3), System.getProperty(k)));
        BillingClient.addProduct("gem100", BillingClient.ProductType.INAPP, "100 gems", 990_000L, "USD");
        BillingClient.addProduct("gem500", BillingClient.ProductType.INAPP, "500 gems", 4_990_000L, "USD");
    }

    private synchronized void print(String line) {
        lines.add(line);
        System.out.println(line);
    }

    /**
     * One call of the game: "name|arg|…" for a static method of AppActivity, "plugin:name|arg|…" for one of
     * Stardust_CocosPlugin; each argument is text turned into the parameter's type. Returns what the method returned.
     */
    public Object call(String call) {
        List<String> parts = new ArrayList<>(Arrays.asList(call.split("\\|", -1)));
        String name = parts.remove(0);
        print("[call] " + call);
        if (name.equals("back")) {
            // the user presses Back
            activity.onBackPressed();
            settle(1500);
            return null;
        }
        try {
            Class<?> target = AppActivity.class;
            if (name.startsWith(PLUGIN)) {
                target = Class.forName("com.pridavo.sdk.Stardust_CocosPlugin");
                name = name.substring(PLUGIN.length());
            }
            Method method = null;
            for (Method m : target.getMethods()) {
                if (m.getName().equals(name) && Modifier.isStatic(m.getModifiers()) && m.getParameterCount() == parts.size()) {
                    method = m;
                }
            }
            if (method == null) throw new IllegalArgumentException("no static method " + target.getSimpleName() + "." + name + " with " + parts.size() + " arguments");
            Object[] args = new Object[parts.size()];
            Class<?>[] types = method.getParameterTypes();
            for (int i = 0; i < args.length; i++) args[i] = convert(parts.get(i), types[i]);
            Object result = method.invoke(null, args);
            if (method.getReturnType() != void.class) print("[return] " + result);
            settle(1500);
            return result;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e.getCause() != null ? e.getCause() : e);
        }
    }

    /**
     * A plugin call with a fresh callback index in place of %d; returns the [ret,msg,data] the game gets for it.
     */
    public String answer(String format) {
        int i = nextIdx++;
        call(String.format(format, i));
        String head = "[js] cc.fmax.onNativeCallback(" + i + ", ";
        if (!await(head, 15_000)) throw new AssertionError("no answer to " + format);
        synchronized (this) {
            for (String l : lines) if (l.startsWith(head)) return l.substring(head.length(), l.length() - 1);
        }
        throw new AssertionError();
    }

    private static Object convert(String text, Class<?> type) {
        if (type == int.class || type == Integer.class) return Integer.parseInt(text);
        if (type == long.class || type == Long.class) return Long.parseLong(text);
        if (type == boolean.class || type == Boolean.class) return Boolean.parseBoolean(text) || text.equals("1");
        if (type == double.class || type == Double.class) return Double.parseDouble(text);
        return text;
    }

    /** Lets the main looper and background work run for {@code ms}, answering screens and noting what is shown. */
    public void settle(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            // the main looper's clock follows the real one, so delayed posts run in their time
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
            answerScreens();
            note();
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        } while (System.currentTimeMillis() < end);
    }

    /** Runs until a printed line contains {@code text} (true), or {@code ms} pass (false). */
    public boolean await(String text, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            synchronized (this) {
                for (String l : lines) if (l.contains(text)) return true;
            }
            settle(50);
        }
        return false;
    }

    /**
     * A screen opened for a result (a sign-in) is answered as a user who completes or cancels it. The activity keeps
     * the instrumentation it was made with, while Robolectric gives each test method a new one: read the activity's.
     */
    private void answerScreens() {
        ShadowInstrumentation screens = shadowOf((Instrumentation) ReflectionHelpers.getField(activity, "mInstrumentation"));
        ShadowActivity shadow = shadowOf(activity);
        Intent started;
        while ((started = ReflectionHelpers.callInstanceMethod(screens, "getNextStartedActivity")) != null) {
            ShadowActivity.IntentForResult forResult = ReflectionHelpers.callInstanceMethod(screens, "peekNextStartedActivityForResult");
            if (forResult != null && forResult.intent.filterEquals(started)) ReflectionHelpers.callInstanceMethod(screens, "getNextStartedActivityForResult");
            if (forResult == null || !forResult.intent.filterEquals(started)) {
                print("[screen] " + started);
                continue;
            }
            print("[screen] " + started + (userCompletesScreens ? " completed" : " cancelled"));
            shadow.callOnActivityResult(forResult.requestCode, userCompletesScreens ? Activity.RESULT_OK : Activity.RESULT_CANCELED, started);
        }
    }

    private void note() {
        Application app = RuntimeEnvironment.getApplication();
        if (app != application) {
            application = app;
            toastsSeen = 0;
            dialogsSeen = 0;
        }
        List<Toast> toasts = shadowOf(app).getShownToasts();
        for (; toastsSeen < toasts.size(); toastsSeen++) print("[toast] " + ReflectionHelpers.getField(shadowOf(toasts.get(toastsSeen)), "text"));
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (; dialogsSeen < dialogs.size(); dialogsSeen++) {
            Dialog d = dialogs.get(dialogsSeen);
            if (d instanceof AlertDialog) {
                print("[dialog] " + shadowOf((AlertDialog) d).getTitle() + ": " + shadowOf((AlertDialog) d).getMessage());
            } else {
                print("[dialog] " + d.getClass().getName());
            }
        }
        // the bridges print their own [js] lines; keep them in order here too
        for (; jsSeen < CocosJavascriptJavaBridge.SCRIPTS.size(); jsSeen++) lines.add("[js] " + CocosJavascriptJavaBridge.SCRIPTS.get(jsSeen));
        for (; js2Seen < Cocos2dxJavascriptJavaBridge.SCRIPTS.size(); js2Seen++) lines.add("[js] " + Cocos2dxJavascriptJavaBridge.SCRIPTS.get(js2Seen));
    }
}
