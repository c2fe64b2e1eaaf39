// Stand-in for Android_CN_OAID (com.github.gzuliyujiang.oaid.impl.OAIDFactory): picks the provider of this device.
// The host is a Google Play device, so it is always the GMS provider.
package com.github.gzuliyujiang.oaid.impl;

import android.content.Context;

import com.github.gzuliyujiang.oaid.IOAID;

public final class OAIDFactory {
    private OAIDFactory() {
    }

    public static IOAID create(Context context) {
        return new GmsImpl();
    }
}
