/*
 * Gives the string resource id of the application's label from its ApplicationInfo, and resolves
 * any string resource id to its text through the context.
 */
package net.mivorio.dev715649.app1005873;

import android.content.Context;

/**
 * The app's name, as the manifest labels it.
 */
final class AppInfo {
    private AppInfo() {
    }

    /**
     * The string resource id of the application label.
     */
    static int getNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /**
     * The text of the given name resource.
     */
    static String getName(Context context, int resId) {
        return context.getString(resId);
    }
}
