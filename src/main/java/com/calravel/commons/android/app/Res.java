/*
 * Shorter names for application-wide resource lookups: strings and colours come from the BaseApp
 * instance directly, booleans and integers go through Ctx, so all need the application created
 * first.
 */
package com.calravel.commons.android.app;

import androidx.annotation.BoolRes;
import androidx.annotation.ColorRes;
import androidx.annotation.IntegerRes;
import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;

public class Res {

    public static String str(@StringRes int id) {
        return BaseApp.getInstance().getString(id);
    }

    public static int color(@ColorRes int id) {
        return ContextCompat.getColor(BaseApp.getInstance(), id);
    }

    public static boolean bool(@BoolRes int id) {
        return Ctx.resBool(id);
    }

    public static int intg(@IntegerRes int id) {
        return Ctx.resInt(id);
    }
}
