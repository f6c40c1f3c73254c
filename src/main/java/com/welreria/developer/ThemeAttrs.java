package com.welreria.developer;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and resources from a context's theme.
 */
public final class ThemeAttrs {
    private ThemeAttrs() {
    }

    /**
     * The resource a theme attribute points at, or 0 when the theme does not set it.
     */
    static int resolveResourceId(Context ctx, int attrResId) {
        TypedValue value = new TypedValue();
        // resolveRefs=true follows references to the final value. A literal value leaves
        // resourceId at 0.
        if (ctx.getTheme().resolveAttribute(attrResId, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * The colour of a colour attribute in the theme, or -1 when the theme does not set it.
     */
    static int getThemeColor(Context ctx, int attrResId) {
        // -1 is also opaque white (0xFFFFFFFF), so a theme that sets white reads the same as an
        // unset one.
        return getColor(ctx, attrResId, -1);
    }

    static Context getThemedContext(Context ctx, int themeResId) {
        // Returns a new wrapper on every call, with themeResId applied over the base context.
        return new ContextThemeWrapper(ctx, themeResId);
    }

    /**
     * The theme's primary text colour, which stands out on the theme's background.
     */
    static int getContrastColor(Context themedCtx) {
        return getColor(themedCtx, android.R.attr.textColorPrimary, Color.BLACK);
    }

    /**
     * The theme's secondary, dimmer text colour, or fallbackColor when the theme has none.
     */
    static int getSecondaryTextColor(Context themedCtx, int fallbackColor) {
        return getColor(themedCtx, android.R.attr.textColorSecondary, fallbackColor);
    }

    // A colour state list gives its default colour.
    private static int getColor(Context ctx, int attrResId, int defaultColor) {
        TypedArray a = ctx.obtainStyledAttributes(new int[]{attrResId});
        int color = a.getColor(0, defaultColor);
        // A TypedArray must be recycled once it has been read, and must not be used afterwards.
        a.recycle();
        return color;
    }
}
