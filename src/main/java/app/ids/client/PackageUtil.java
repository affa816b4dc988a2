package app.ids.client;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.security.MessageDigest;

/**
 * Static helpers that ask the platform about packages. Each one catches any exception and returns
 * its fallback instead: def, false or null. Callers therefore never see a failure, only that
 * fallback value.
 */
public class PackageUtil {

    // Reads an Android system property; SystemProperties is hidden from apps, so by reflection.
    public static String getProperty(String key, String def) {
        try {
            Class<?> systemProperties = Class.forName("android.os.SystemProperties");
            String value = (String) systemProperties.getMethod("get", String.class, String.class).invoke(null, key, def);
            // A null result from get is turned into def as well.
            return value == null ? def : value;
        } catch (Exception e) {
            return def;
        }
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            // A package that is not installed makes getPackageInfo throw, which the catch turns
            // into false.
            return context.getPackageManager().getPackageInfo(packageName, 0) != null;
        } catch (Exception e) {
            return false;
        }
    }

    // SHA-1 of the package's signing certificate, as lower-case hex.
    public static String getSignature(Context context, String packageName) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            // Only the first signature is hashed; a missing signatures array or an empty one ends
            // up in the catch and gives null.
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(info.signatures[0].toByteArray());
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // Here %02x formats a negative byte as unsigned, so 0xAB gives "ab" and 0x05 gives
                // "05". The 20-byte digest therefore always becomes 40 characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            return null;
        }
    }

}
