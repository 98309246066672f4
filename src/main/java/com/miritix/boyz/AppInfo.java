/*
 * Gets the app's display name. labelRes is 0 when the manifest label is not a resource, and
 * getAppName then asks the PackageManager for the label instead.
 */
package com.miritix.boyz;

import android.content.Context;

public final class AppInfo {
    private AppInfo() {
    }

    public static int getAppNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getAppName(Context context, int resId) {
        if (resId != 0) {
            return context.getString(resId);
        }
        return context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
    }
}
