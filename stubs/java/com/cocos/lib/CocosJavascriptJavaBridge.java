// Stand-in for Cocos Creator's com.cocos.lib.CocosJavascriptJavaBridge: prints each script and keeps it in SCRIPTS.
package com.cocos.lib;

import java.util.Collections;
import java.util.ArrayList;
import java.util.List;

public class CocosJavascriptJavaBridge {
    /** Every script passed to evalString, oldest first. */
    public static final List<String> SCRIPTS = Collections.synchronizedList(new ArrayList<String>());

    public static int evalString(String script) {
        SCRIPTS.add(script);
        System.out.println("[js] " + script);
        return 0;
    }
}
