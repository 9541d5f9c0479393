/*
 * Runs the first-start flow end to end: InitialActivity asks for registration, the test skips it,
 * a station picker opens and the first station row is clicked, then InitialActivity finishes and
 * MainActivity shows the live screen for that station. Each child activity is built from the
 * intent the initial activity started, and its result code is passed back by hand with
 * receiveResult.
 */
package com.calravel;

import android.app.Activity;
import android.widget.ListView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.calravel.activity.AddStationActivity;
import com.calravel.activity.InitialActivity;
import com.calravel.activity.MainActivity;
import com.calravel.fragments.LiveFragment;
import com.calravel.model.rbm.data.Station;
import com.calravel.pra.registration.app.RegistrationActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @After
    public void close() {
        Host.close();
    }

    @Test
    public void startPicksStationAndOpensLiveScreen() {
        Host.start();
        Activity initial = Robolectric.buildActivity(InitialActivity.class).setup().get();
        // During setup InitialActivity starts registration for a result, and that must be the
        // first such intent.
        ShadowActivity.IntentForResult asked = shadowOf(initial).getNextStartedActivityForResult();
        assertEquals(RegistrationActivity.class.getName(), asked.intent.getComponent().getClassName());
        Activity registration = Robolectric.buildActivity(RegistrationActivity.class, asked.intent).setup().get();
        registration.findViewById(R.id.skip).performClick();
        // Handing back the result code set by skip makes the initial activity start the next step.
        shadowOf(initial).receiveResult(asked.intent, shadowOf(registration).getResultCode(), null);

        asked = shadowOf(initial).getNextStartedActivityForResult();
        AddStationActivity picker = Robolectric.buildActivity(AddStationActivity.class, asked.intent).setup().get();
        ListView list = picker.findViewById(R.id.list);
        // The list fills asynchronously, so the test waits for more than three rows.
        assertTrue(Host.until(() -> list.getAdapter() != null && list.getAdapter().getCount() > 3));
        int pos = 0;
        // Not every adapter row is a Station, so this walks to the first one; it relies on one
        // being present.
        while (!(list.getAdapter().getItem(pos) instanceof Station)) {
            pos++;
        }
        Station picked = (Station) list.getAdapter().getItem(pos);
        list.performItemClick(null, pos, list.getAdapter().getItemId(pos));
        assertTrue(picker.isFinishing());
        // The picker's result goes back to the same intent that opened it.
        shadowOf(initial).receiveResult(asked.intent, shadowOf(picker).getResultCode(), null);

        assertTrue(Host.until(initial::isFinishing));
        assertEquals(picked.getId(), InitialActivity.getFavoriteStationInfo().getId());
        // Host.next gives the MainActivity that the finished initial activity started.
        MainActivity main = Host.next(initial, MainActivity.class);
        assertNotNull(main.findViewById(R.id.drawer_layout));
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof LiveFragment);
        // More than one text in the content frame shows the live fragment has loaded its data.
        assertTrue(Host.until(() -> Host.texts(main.findViewById(R.id.content_frame)).size() > 1));
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(main.findViewById(R.id.left_drawer));
        // The station picked at start must head the model's live stations.
        assertEquals(picked.getId(), main.getModel().getLiveStations().get(0).getId());
    }
}
