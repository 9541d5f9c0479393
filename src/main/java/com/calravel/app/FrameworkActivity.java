/*
 * Base activity that keeps itself registered with the default Scheduler from onStart until onStop,
 * and records which activity classes are started. It also offers a static in-memory store for
 * handing objects to another screen. storeData files an array under a key from an incrementing
 * counter, and an intent extra carries only that key. restoreData removes the entry, so each array
 * can be read once. Small helpers send the home button to back, route permission results to
 * Permissions requests, look up views and inflate layouts.
 */
package com.calravel.app;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.calravel.App;
import com.calravel.commons.android.app.Permissions;
import com.calravel.commons.android.app.Scheduler;
import com.calravel.model.Model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FrameworkActivity extends AppCompatActivity {

    public static final String EXTRA_DATA_FOR_INTENT_ID = "EXTRA_DATA_FOR_INTENT_ID";

    /**
     * Counter behind the store keys; it grows on every store, so keys are not reused within a
     * process.
     */
    private static int sArgsId;
    /**
     * Static, so entries outlive the activity that stored them; an entry nobody restores stays
     * until the process ends.
     */
    private static final Map<String, Object[]> sArgs = new HashMap<>(2);
    /** One entry for each started instance, so a class stays started while any of its instances is. */
    private static final List<Class<?>> sStartedComponents = new ArrayList<>();

    private final Model mModel = App.ctx().model();

    @MainThread
    protected static void storeDataForIntent(Intent intent, Object... data) {
        // Uses the shared default extra name and pairs with restoreDataForIntent(Intent).
        storeDataForIntent(intent, EXTRA_DATA_FOR_INTENT_ID, data);
    }

    @MainThread
    protected static Object[] restoreDataForIntent(Intent intent) {
        return restoreDataForIntent(intent, EXTRA_DATA_FOR_INTENT_ID);
    }

    @MainThread
    protected static String storeDataForIntent(Intent intent, String extraName, Object... data) {
        // Only the key string goes into the intent; the objects stay in this process's map, so a
        // restore after the process restarts finds nothing and returns null.
        final String s = storeData(data);
        intent.putExtra(extraName, s);
        return s;
    }

    @MainThread
    protected static Object[] restoreDataForIntent(Intent intent, String extraName) {
        return restoreData(intent.getStringExtra(extraName));
    }

    /**
     * Simple "store object" implementation.
     * <p/>
     * Better to use utility only for cost operation and temp store, like intents, etc. But be careful
     * with real data issue  - data can leak.
     */
    @MainThread
    protected static String storeData(Object... data) {
        // Example: the first call raises the counter to 1 and returns the key "1".
        ++sArgsId;
        final String key = String.valueOf(sArgsId);
        sArgs.put(key, data);
        return key;
    }

    /**
     * @return null if no data for id - for any reason
     */
    @MainThread
    public static Object[] restoreData(String id) {
        // Removal means a second restore with the same key returns null, as does a key that was
        // never stored.
        return sArgs.remove(id);
    }

    public static String key(Class<? extends Context> cls, String name) {
        // Example: for class a.B and name "x" this returns "a.B.x".
        return cls.getName() + "." + name;
    }

    @Override
    protected void onStart() {
        // call at very beginning before on* consumers that are wants to check
        // own activity presense.
        sStartedComponents.add(getClass());
        super.onStart();
        Scheduler.getDefault().register(this);
    }

    @Override
    protected void onResume() {
        // After onPause unregistered, this registers again with a fresh Timer; tasks scheduled
        // before the pause are not carried over.
        Scheduler.getDefault().register(this);
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregistering cancels this activity's Timer, so its scheduled tasks stop while it is
        // paused.
        Scheduler.getDefault().unregister(this);
    }

    @Override
    protected void onStop() {
        // Does nothing if onPause already unregistered.
        Scheduler.getDefault().unregister(this);
        super.onStop();
        // Removes this instance's entry only.
        sStartedComponents.remove(getClass());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home item is consumed; any other item returns false without reaching super.
        boolean consumed = false;
        if (item.getItemId() == android.R.id.home) {
            consumed = true;
            onBackPressed();
        }

        return consumed;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Requests are looked up by code; codes with no request fall through to the framework.
        final Permissions.Request request = Permissions.requests(requestCode);
        if (request != null) {
            request.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    public Model getModel() {
        return mModel;
    }

    public <T extends View> T findView(int viewId) {
        return findViewById(viewId);
    }

    public <T extends View> T find(Class<T> aClass, int viewId) {
        // aClass only fixes the type T; it is not checked at runtime.
        return findViewById(viewId);
    }

    public TextView findAndSetText(int viewId, CharSequence value) {
        final TextView view = find(TextView.class, viewId);
        view.setText(value);
        return view;
    }

    protected void addContentView(View view) {
        addContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public static boolean isStarted(Class<?> component) {
        // Class equality, so a started subclass does not count as its parent class being started.
        return sStartedComponents.contains(component);
    }

    protected View inflate(@LayoutRes int layoutResID) {
        // With a null root, the layout params of the inflated root are not applied.
        return LayoutInflater.from(this).inflate(layoutResID, null);
    }
}
