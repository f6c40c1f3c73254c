package com.welreria.developer;

import android.content.Context;

/**
 * The application's name, for texts such as "Listening to ...".
 */
public final class AppLabels {
    private AppLabels() {
    }

    /**
     * The string resource of the application label; 0 when the label is not a resource.
     */
    static int getAppLabelId(Context ctx) {
        return ctx.getApplicationInfo().labelRes;
    }

    static String getAppLabel(Context ctx, int labelId) {
        // For 0 or below, the package manager supplies the label, for example a literal label
        // string from the manifest.
        if (labelId > 0) {
            return ctx.getString(labelId);
        }
        return ctx.getPackageManager().getApplicationLabel(ctx.getApplicationInfo()).toString();
    }
}
