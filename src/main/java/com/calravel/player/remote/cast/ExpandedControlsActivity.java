package com.calravel.player.remote.cast;

import com.google.android.gms.cast.framework.media.widget.ExpandedControllerActivity;

/**
 * The full-screen controls of what plays on the cast device.
 */
public class ExpandedControlsActivity extends ExpandedControllerActivity {
}
