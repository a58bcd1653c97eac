package alvorio.sdk;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Holds the SDK keys and signs requests with them. The sign is the lower-case MD5 hex of
 * appKey + appSercet + atime; the check adds the user token: MD5 of appKey + appSercet + atime +
 * userToken. atime is in seconds.
 */
public class CodeUtils {

    /**
     * The feature permissions that the key check grants; null until NDFUtils.init succeeds.
     */
    public static PermissionsModle mPermissionsModle;

    private static String appKey;
    private static String appSercet;

    public static void setAppKey(String key) {
        appKey = key;
    }

    public static String getAppKey() {
        return appKey;
    }

    public static void setAppSercet(String sercet) {
        appSercet = sercet;
    }

    public static String getAppSercet() {
        return appSercet;
    }

    /**
     * atime is appended as decimal text, e.g. atime 1700000000 adds "1700000000" after the secret.
     * A key or secret never set enters the hashed text as "null".
     */
    public static String getSign(long atime) {
        return md5(appKey + appSercet + atime);
    }

    public static String getCheck(long atime, String userToken) {
        return md5(appKey + appSercet + atime + userToken);
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            // %032x keeps leading zeros that BigInteger drops: a digest starting with byte 0x0a
            // would otherwise print 31 hex digits.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this is not expected to run.
            throw new IllegalStateException(e);
        }
    }
}
