/*
 * Static helpers that resolve theme attributes of a Context into resource ids and ARGB colours.
 * Every colour lookup goes through getColorAttribute, which takes a caller-chosen fallback for
 * attributes the theme does not define.
 */
package com.miritix.boyz;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and resources from the current theme.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs true follows attribute references; a result of 0 means the attribute is
        // absent or is not a resource.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    public static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    public static int getPrimaryTextColor(Context context) {
        return getColorAttribute(context, android.R.attr.textColorPrimary, 0);
    }

    /**
     * Falls back to activeColor, not 0, when the theme has no secondary text colour.
     */
    public static int getInactiveColor(Context context, int activeColor) {
        return getColorAttribute(context, android.R.attr.textColorSecondary, activeColor);
    }

    public static int resolveColor(Context context, int attr) {
        return getColorAttribute(context, attr, 0);
    }

    private static int getColorAttribute(Context context, int attr, int fallback) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return fallback;
        }
        // A resource id means a colour or colour-state-list resource, and its default colour is
        // used; otherwise data holds the literal colour.
        if (value.resourceId != 0) {
            ColorStateList colors = context.getResources().getColorStateList(value.resourceId);
            return colors.getDefaultColor();
        }
        return value.data;
    }
}
