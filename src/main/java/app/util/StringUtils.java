/*
 * Collects stateless static helpers for string checks that tolerate null, diagnostic text, hashing
 * and compressed encoding. The helpers that catch internal failures return a fallback value in its
 * place: the caller's default, null or an empty string.
 */
package app.util;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

public abstract class StringUtils {
    public static String stackTraceToString(Throwable th) {
        if (th != null) {
            StringWriter stringWriter = new StringWriter();
            th.printStackTrace(new PrintWriter(stringWriter));
            return stringWriter.toString();
        }
        return "";
    }

    public static String getOrDefault(Map map, String key, String defaulVal) {
        if (map != null) {
            String s = (String) map.get(key);
            if (s != null) {
                return s;
            }
        }
        return defaulVal;
    }


    /**
     * null, empty and all-whitespace strings count as blank; for example, " \t" is blank and " a"
     * is not.
     */
    public static boolean isBlank(String s) {
        if (s != null) {
            int len = s.length();
            if (len == 0) {
                return true;
            }
            for (int i = 0; i < len; i++) {
                if (!Character.isWhitespace(s.charAt(i))) {
                    return false;
                }
            }
        }
        return true;
    }

    public static boolean isEqual(String s, String s1) {
        if (s == null) {
            return s1 == null;
        }
        return s.equals(s1);
    }

    public static String getSystemProperty(String key, String v) {
        try {
            // Reflection reaches the platform SystemProperties class. Any failure to look it up or
            // invoke it returns v.
            Class clz = Class.forName("android.os.SystemProperties");
            Method m = clz.getMethod("get", String.class, String.class);
            return (String) m.invoke(null, key, v);
        } catch (Exception e) {
            return v;
        }
    }

    public static boolean isNotBlank(String s) {
        return !isBlank(s);
    }


    /**
     * Returns false as soon as a byte in the platform-default encoding is a control value
     * 0x00–0x1F or 0x7F. Java bytes are signed, so the bytes of multi-byte characters are negative
     * and pass. null counts as printable.
     */
    public static boolean isPrintable(String s) {

        if (s == null) {
            return true;
        }


        byte[] byteArray = s.getBytes();

        for (byte c : byteArray) {

            if (!((c >= 0 && c <= 0x1F) || (c >= 0x7F))) {

            } else {
                return false;
            }

        }
        return true;
    }

    public static String nullToEmpty(String c) {
        if (c == null) {
            return "";
        }
        return c;
    }

    public static String sha1(String text) {

        try {

            if (isBlank(text)) return null;

            MessageDigest msgDigest = MessageDigest.getInstance("SHA-1");
            msgDigest.update(text.getBytes("UTF-8"));

            byte[] sha1hash = msgDigest.digest();

            StringBuilder builder = new StringBuilder();
            int i = 0;
            while (i < sha1hash.length) {
                // %02x writes each signed byte as two lowercase hex digits (for example, -1
                // becomes ff), so the digest yields 40 characters.
                builder.append(String.format("%02x", sha1hash[i]));
                i++;
            }

            return builder.toString();

        } catch (Exception e) {

            return null;

        }

    }

    public static String compressWithLength(String str) {
        try {
            // The prefix is str.length() counted in UTF-16 chars, not UTF-8 bytes, and is written
            // little-endian; for example, "hi" gives 02 00 00 00.
            byte[] lb = (ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(str.length()).array());


            ByteArrayOutputStream out = new ByteArrayOutputStream(str.length());
            GZIPOutputStream gzip = new GZIPOutputStream(out);
            gzip.write(str.getBytes("UTF-8"));
            gzip.close();
            out.close();

            // The output is the 4-byte prefix followed by the gzip stream, encoded with the
            // URL-safe Base64 alphabet. A null input, or any error, gives an empty string.
            byte[] datas = new byte[4 + out.toByteArray().length];
            System.arraycopy(lb, 0, datas, 0, 4);
            System.arraycopy(out.toByteArray(), 0, datas, 4, out.toByteArray().length);
            return Base64.encodeToString(datas, Base64.URL_SAFE);
        } catch (Exception e) {
            return "";
        }
    }

    public static String compressBase64(String str) {
        // Unlike compressWithLength, this adds no length prefix and uses the standard alphabet
        // with no line breaks. Blank input gives an empty string.
        if (isBlank(str)) return "";
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(str.getBytes("utf-8"));
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            GZIPOutputStream gos = new GZIPOutputStream(baos);

            byte[] buf = new byte[1024];
            int len;
            while ((len = bais.read(buf, 0, buf.length)) != -1) {
                gos.write(buf, 0, len);
            }
            gos.flush();
            // Closing the gzip stream writes its trailer, so toByteArray must come after close to
            // get the complete data.
            gos.close();
            byte[] barr = baos.toByteArray();
            baos.flush();
            baos.close();
            bais.close();

            return new String(Base64.encode(barr, android.util.Base64.NO_WRAP));
        } catch (Exception e) {
            return "";
        }
    }
}
