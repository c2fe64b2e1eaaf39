// Stand-in for Android_CN_OAID (com.github.gzuliyujiang.oaid.IOAID): a device-id provider.
package com.github.gzuliyujiang.oaid;

public interface IOAID {
    boolean supported();
}
