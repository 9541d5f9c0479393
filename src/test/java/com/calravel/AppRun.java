/*
 * Walks the app screen by screen under Robolectric while keeping its own back stack. Each round
 * waits, captures the top activity, acts on the station picker or the registration screen, and
 * then either pushes the activity the top one started or pops a finishing one and hands its result
 * down. The loop ends after eight screens, when the stack is empty, or when the top activity
 * neither starts nor finishes anything.
 */
package com.calravel;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.calravel.activity.AddStationActivity;
import com.calravel.activity.InitialActivity;
import com.calravel.model.rbm.data.Station;
import com.calravel.pra.registration.app.RegistrationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command, not a test: starts the feed stand-in, launches InitialActivity as a new user
 * would, picks a station (-Dstation=part of its name, else the first), follows the activities the app
 * starts, and writes each screen to target/screen-N-Name.png with the texts it shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppRun {
    @Test
    public void run() throws Exception {
        System.out.println("Feed stand-in: " + Host.start());
        // stack and started grow and shrink together: started holds the intent that launched the
        // activity at the same index, and null for the initial one.
        List<Activity> stack = new ArrayList<>();
        List<Intent> started = new ArrayList<>();
        stack.add(Robolectric.buildActivity(InitialActivity.class).setup().visible().get());
        started.add(null);
        for (int n = 1; n <= 8 && !stack.isEmpty(); n++) {
            // The condition never holds, so the wait cannot end before its 3000 limit.
            Host.until(() -> false, 3000);
            Activity top = stack.get(stack.size() - 1);
            shot(top, n);
            // isFinishing keeps the run from acting on a screen that has already closed itself.
            if (top instanceof AddStationActivity && !top.isFinishing()) {
                pick(top);
                Host.until(() -> false, 2000);
            } else if (top instanceof RegistrationActivity && !top.isFinishing()) {
                System.out.println("Pressed: Skip");
                top.findViewById(R.id.skip).performClick();
                Host.until(() -> false, 1000);
            }
            ShadowActivity.IntentForResult next = shadowOf(top).getNextStartedActivityForResult();
            if (next != null) {
                // The component names the activity class; asSubclass fails at once if that class
                // is not an Activity.
                Class<? extends Activity> cls = Class.forName(next.intent.getComponent().getClassName()).asSubclass(Activity.class);
                stack.add(Robolectric.buildActivity(cls, next.intent).setup().visible().get());
                started.add(next.intent);
            } else if (top.isFinishing()) {
                stack.remove(stack.size() - 1);
                // asked is null only for the initial activity, and removing it empties the stack,
                // so the result goes down whenever a launched activity finishes.
                Intent asked = started.remove(started.size() - 1);
                if (!stack.isEmpty() && asked != null) {
                    shadowOf(stack.get(stack.size() - 1)).receiveResult(asked, shadowOf(top).getResultCode(), shadowOf(top).getResultIntent());
                }
            } else {
                // A screen that neither starts nor finishes anything would repeat forever, so the
                // run stops here.
                break;
            }
        }
    }

    private static void pick(Activity picker) {
        ListView list = find(picker.getWindow().getDecorView(), ListView.class);
        String wanted = System.getProperty("station", "").toLowerCase();
        // When no ListView is found the loop is skipped and no match is reported.
        for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Station && ((Station) item).getDisplayName().toLowerCase().contains(wanted)) {
                System.out.println("Picked: " + ((Station) item).getDisplayName());
                // performItemClick needs a view for the row, so one is built from the adapter;
                // this fires the list's item listener as a tap would.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
                return;
            }
        }
        System.out.println("No station matches '" + wanted + "'");
    }

    private static <T> T find(View v, Class<T> type) {
        // Searches depth-first, parents before children; a hidden view is not returned, but its
        // children are still searched.
        if (type.isInstance(v) && v.getVisibility() == View.VISIBLE) {
            return type.cast(v);
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T found = find(((ViewGroup) v).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void shot(Activity a, int n) throws Exception {
        View v = a.getWindow().getDecorView();
        String file = "target/screen-" + n + "-" + a.getClass().getSimpleName() + ".png";
        // A view that has not been laid out has zero size, which createBitmap rejects, so each
        // side is at least 1 pixel.
        Bitmap b = Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        try (FileOutputStream o = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value has no effect.
            b.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        System.out.println("== " + a.getClass().getSimpleName() + " -> " + file);
        for (String t : Host.texts(v)) {
            System.out.println("   " + t);
        }
    }
}
