/*
 * Static helpers that sort a Uri by its scheme and turn links into display text or a dialer
 * address.
 */
package net.mivorio.dev715649.app1005873;

import android.net.Uri;

/**
 * Tells which kind of link a Uri is, and gives the text that shows it.
 */
public final class UrlSchemes {

    /**
     * True for a link into this app: the "mivorio" scheme.
     */
    public static boolean isAppLink(Uri uri) {
        // equalsIgnoreCase on a null scheme gives false, so a relative Uri is neither an app link
        // nor a web address.
        return "mivorio".equalsIgnoreCase(uri.getScheme());
    }

    /**
     * True for an http or https address.
     */
    public static boolean isWebUrl(Uri uri) {
        return "http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme());
    }

    /**
     * The link as a reader writes it, with its escapes decoded.
     */
    public static String toDisplayString(Uri uri) {
        return Uri.decode(uri.toString());
    }

    /**
     * A web address without its "http://" or "https://" and without a trailing "/".
     */
    public static String formatForDisplay(String url) {
        String text = url.replaceFirst("(?i)^https?://", "");
        return text.endsWith("/") ? text.substring(0, text.length() - 1) : text;
    }

    /**
     * The tel: Uri for the dialer: the number of the link alone.
     */
    public static Uri toDialUri(Uri uri) {
        return Uri.fromParts("tel", uri.getSchemeSpecificPart(), null);
    }
}
