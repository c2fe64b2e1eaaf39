// The start of the app (not a test; run by name): a Robolectric host that runs the game against the SDK server
// stand-in and performs the game's calls given in -Dcalls, printing what the game and the user see.
package start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * -Dcalls='name|arg|arg;plugin:name|arg;wait|seconds' — see {@link AppHost#call}. With "plugin:" calls the game is a
 * Cocos2d-x game using Stardust_CocosPlugin; otherwise it is AppActivity. -Dlog=false leaves out the app's log lines.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    @Test
    public void run() {
        if (!"false".equals(System.getProperty("log"))) ShadowLog.stream = System.out;
        String calls = System.getProperty("calls", "");
        AppHost host = AppHost.get(calls.contains(AppHost.PLUGIN));
        try {
            for (String call : calls.split(";")) {
                call = call.trim();
                if (call.isEmpty()) continue;
                if (call.startsWith("wait|")) {
                    host.settle(Long.parseLong(call.substring(5)) * 1000);
                } else {
                    try {
                        host.call(call);
                    } catch (RuntimeException e) {
                        System.out.println("[error] " + e);
                    }
                }
            }
            host.settle(1000);
        } finally {
            host.server.stop();
        }
    }
}
