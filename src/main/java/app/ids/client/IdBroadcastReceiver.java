/*
 * Listens for broadcasts that announce a changed identifier and resets the matching cache entry
 * held by the shared IdRepository singleton. Each broadcast first passes a target check against
 * this app's package name. A provider extra then selects one of four IdCache holders, and that
 * holder's timestamp is zeroed. IdRepository.registerReceiver creates and registers the receiver.
 */
package app.ids.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import java.util.ArrayList;

public class IdBroadcastReceiver extends BroadcastReceiver {

    // Decodes an obfuscated string in place.
    public static String decode(char[] chars, String key) {
        int length = key.length();
        for (int i = 0; i < chars.length; i++) {
            char c = chars[i];
            if (c > '\u00ff') {
                chars[i] = (char) ((c ^ 0xff & key.charAt(i % length)) & 0xffff);
            } else {
                int step1 = ((((c << 7 | c >> 1) & 0xff) + i & 0xff ^ i) & 0xff) + 103 & 0xff;
                int step2 = ((step1 << 7 & 0xff ^ step1 >> 1 & 0xff) & 0xff) - 153 & 0xff;
                chars[i] = (char) (((step2 << 5 & 0xff | step2 >> 3 & 0xff) & 0xff ^ key.charAt(i % length)) & 0xff & 0xff);
            }
        }
        return new String(chars);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null || intent == null) {
            return;
        }
        boolean match;
        // Type 1 targets one package and type 2 targets a list of packages. Any other value,
        // including a missing extra (which reads as 0), targets every receiver.
        int type = intent.getIntExtra(decode(new char[]{}, ""), 0);
        if (type == 1) {
            String packageName = intent.getStringExtra(decode(new char[]{}, ""));
            match = TextUtils.equals(packageName, context.getPackageName());
        } else if (type == 2) {
            ArrayList<String> packageNames = intent.getStringArrayListExtra(decode(new char[]{}, ""));
            // A missing list counts as no match rather than throwing.
            match = packageNames != null && packageNames.contains(context.getPackageName());
        } else {
            match = true;
        }
        if (!match) {
            return;
        }
        String provider = intent.getStringExtra(decode(new char[]{}, ""));
        IdRepository repository = IdRepository.getInstance();
        IdCache idCache = null;
        // A provider value that matches none of the four branches leaves idCache null, and the
        // broadcast then has no effect.
        if (decode(new char[]{}, "").equals(provider)) {
            idCache = repository.secondIdHolder;
        } else if (decode(new char[]{}, "").equals(provider)) {
            idCache = repository.thirdIdHolder;
        } else if (decode(new char[]{}, "").equals(provider)) {
            idCache = repository.fourthIdHolder;
        } else if (decode(new char[]{}, "").equals(provider)) {
            idCache = repository.firstIdHolder;
        }
        if (idCache != null) {
            // Only the holder's timestamp is reset; the holder object itself stays in the
            // repository.
            idCache.timestamp = 0;
        }
    }

}
