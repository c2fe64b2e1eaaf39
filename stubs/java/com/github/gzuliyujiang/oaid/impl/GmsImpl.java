// Stand-in for Android_CN_OAID (com.github.gzuliyujiang.oaid.impl.GmsImpl): the Google Play services provider.
package com.github.gzuliyujiang.oaid.impl;

import com.github.gzuliyujiang.oaid.IOAID;

public class GmsImpl implements IOAID {
    @Override
    public boolean supported() {
        return true;
    }
}
