// Part of the stand-in backend for tests and local runs (stands in for the app's real web service).
// The protocol's wire encoding as the app's cbo.util.SecurityEncodeHelper does it (byte rotation by the
// offsets below, then Base64 with line breaks), plus the password and token hashes the server checks.
package standin;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

public final class Codec {
    private static final int[] OFFSETS = {3, 224, 58, 10};

    private Codec() {
    }

    /** Same result as SecurityEncodeHelper.EncodeString: rotate left by each offset, then Base64.DEFAULT. */
    public static String encode(String src) {
        if (src == null || src.isEmpty()) return "";
        byte[] data = src.getBytes(StandardCharsets.UTF_8);
        for (int off : OFFSETS) data = rotate(data, off);
        // Base64.DEFAULT: lines of 76 characters, each ending in "\n"
        return Base64.getMimeEncoder(76, new byte[]{'\n'}).encodeToString(data) + "\n";
    }

    /** Inverse of encode; null for null or text that is not Base64. */
    public static String decode(String src) {
        if (src == null) return null;
        try {
            // a '+' that reached us unescaped in a form value arrives as a space
            byte[] data = Base64.getMimeDecoder().decode(src.trim().replace(' ', '+'));
            for (int i = OFFSETS.length - 1; i >= 0; i--)
                if (OFFSETS[i] < data.length) data = rotate(data, data.length - OFFSETS[i]);
            return new String(data, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** Left rotation by off bytes, applied only when off is smaller than the length (as the app does). */
    private static byte[] rotate(byte[] data, int off) {
        int n = data.length;
        if (off <= 0 || off >= n) return data;
        byte[] out = new byte[n];
        System.arraycopy(data, off, out, 0, n - off);
        System.arraycopy(data, 0, out, n - off, off);
        return out;
    }

    /** The password hash as the app's SHA1.ComputeHash is assumed to make it: upper-case hex of SHA-1 over UTF-8. */
    public static String sha1(String s) {
        return hex("SHA-1", s).toUpperCase();
    }

    /** Lower-case hex MD5, as the app's utils.MD5.md5String (job-fair token). */
    public static String md5(String s) {
        return hex("MD5", s);
    }

    private static String hex(String algorithm, String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance(algorithm).digest(s.getBytes(StandardCharsets.UTF_8)))
                sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
