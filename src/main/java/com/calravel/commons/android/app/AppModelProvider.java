/*
 * Gives access to the app's model, typed as a BaseAppModel subtype.
 */
package com.calravel.commons.android.app;

public interface AppModelProvider<M extends BaseAppModel> {
    M model();
}
