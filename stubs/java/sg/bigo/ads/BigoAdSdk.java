// Stand-in for Bigo Ads (sg.bigo.ads.BigoAdSdk): keeps consent flags; initialization answers on the main looper.
package sg.bigo.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.EnumMap;
import java.util.Map;

import sg.bigo.ads.api.AdConfig;

public class BigoAdSdk {
    /** A test sets this to make every Bigo ad load fail with no fill. */
    public static volatile boolean failLoads = false;
    /** A test sets this to make the user click each full-screen ad shown. */
    public static volatile boolean userClicks = false;

    private static final Map<ConsentOptions, Boolean> CONSENT = new EnumMap<>(ConsentOptions.class);
    private static volatile boolean initialized;
    private static volatile Context appContext;

    public interface InitListener {
        void onInitialized();
    }

    public static void setUserConsent(Context context, ConsentOptions option, boolean consent) {
        CONSENT.put(option, consent);
    }

    /** The consent last recorded for a regime, null before any. */
    public static Boolean getUserConsent(ConsentOptions option) {
        return CONSENT.get(option);
    }

    public static void initialize(Context context, AdConfig config, final InitListener listener) {
        appContext = context.getApplicationContext();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override public void run() {
                initialized = true;
                if (listener != null) listener.onInitialized();
            }
        });
    }

    public static boolean isInitialized() {
        return initialized;
    }

    /** The context given to initialize, or null before it (loads fail then). */
    public static Context getContext() {
        return appContext;
    }
}
