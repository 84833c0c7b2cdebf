package ru.zenrenix.taxophone.provider.order_provider.internal;

import android.net.Uri;

/**
 * Reads the passenger a link orders for: "tel:" and its phone, or the phone, other parts and
 * name separated by "#*&#47;*#".
 */
public class UriParser {

    public static String parse(Uri uri) {
        String payload = uri.getSchemeSpecificPart();
        return payload != null ? payload.replaceFirst("^//", "") : "";
    }
}
