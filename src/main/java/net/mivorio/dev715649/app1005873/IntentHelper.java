/*
 * Builds and starts intents for links: a view intent for URLs, a sending or viewing intent chosen
 * by scheme, and an explicit intent to one of this app's activities for app links.
 */
package net.mivorio.dev715649.app1005873;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens links: outside the app in the app that takes them, and app links in this app's screens.
 */
public final class IntentHelper {

    /**
     * Opens the URL in the app that views it. Throws ActivityNotFoundException when none does.
     */
    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // A context that is not an Activity has no task to start into, so Android requires
        // FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * The intent that hands a link of the given scheme to its app: sms and smsto go to a messaging
     * app (ACTION_SENDTO), any other scheme to a viewer (ACTION_VIEW).
     */
    public static Intent buildIntent(Uri uri, String scheme) {
        // The scheme is compared as given, so "SMS" in capitals goes to a viewer.
        boolean message = "sms".equals(scheme) || "smsto".equals(scheme);
        return new Intent(message ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW, uri);
    }

    /**
     * Opens an app link, mivorio://Screen, in the screen of this app whose class the host names
     * (the link goes along as the intent's data). False when this app has no such screen.
     */
    public static boolean openUri(Context context, Uri uri) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, uri)
                    .setClassName(context, context.getPackageName() + "." + uri.getHost()));
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}
