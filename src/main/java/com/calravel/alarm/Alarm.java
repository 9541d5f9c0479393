package com.calravel.alarm;

import android.content.Context;

/**
 * The alarm of the Alarm screen. That screen shows only its title in this version and sets no
 * alarm, so no alarm is ever due.
 */
public class Alarm {

    public Alarm(Context ctx) {
    }

    /**
     * Called whenever the live screen shows, to act on an alarm that has gone off; none can be set.
     */
    public void check() {
    }
}
