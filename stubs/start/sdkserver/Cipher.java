// Stand-in for the game's SDK server: the protocol cipher, the same as the SDK's native library (src/main/cpp/stardust.c).
package sdkserver;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * C[i] = P[i] ^ K[i mod n] ^ prev, prev = C[i-1] (for i = 0 the key length n); the text is C as
 * lowercase hex. P is the UTF-8 of the plain text; K is "stardust" unless setKey replaced it
 * (as Bootstrapper.g does on the client).
 */
public final class Cipher {
    private static final byte[] DEFAULT_KEY = "stardust".getBytes(StandardCharsets.US_ASCII);
    private static volatile byte[] key = DEFAULT_KEY;

    private Cipher() {
    }

    /** The key the client was given through Bootstrapper.g; null or empty restores the default, at most 256 bytes count. */
    public static void setKey(byte[] k) {
        key = k == null || k.length == 0 ? DEFAULT_KEY : Arrays.copyOf(k, Math.min(k.length, 256));
    }

    public static String encrypt(String plain) {
        byte[] k = key, p = plain.getBytes(StandardCharsets.UTF_8);
        StringBuilder hex = new StringBuilder(p.length * 2);
        int prev = k.length & 0xff;
        for (int i = 0; i < p.length; i++) {
            prev = (p[i] ^ k[i % k.length] ^ prev) & 0xff;
            hex.append(Character.forDigit(prev >> 4, 16)).append(Character.forDigit(prev & 15, 16));
        }
        return hex.toString();
    }

    /** The plain text, or null when the text is not even-length hex. */
    public static String decrypt(String text) {
        if (text == null || text.length() % 2 != 0) return null;
        byte[] k = key, p = new byte[text.length() / 2];
        int prev = k.length & 0xff;
        for (int i = 0; i < p.length; i++) {
            int hi = hex(text.charAt(2 * i)), lo = hex(text.charAt(2 * i + 1));
            if (hi < 0 || lo < 0) return null;
            int c = hi << 4 | lo;
            p[i] = (byte) (c ^ k[i % k.length] ^ prev);
            prev = c;
        }
        return new String(p, StandardCharsets.UTF_8);
    }

    private static int hex(char c) {
        if (c >= '0' && c <= '9') return c - '0';
        if (c >= 'a' && c <= 'f') return c - 'a' + 10;
        if (c >= 'A' && c <= 'F') return c - 'A' + 10;
        return -1;
    }
}
