package com.calravel.pra.pbs.mm.domain.service;

import com.calravel.R;
import com.calravel.commons.android.app.Res;

/**
 * PBS Media Manager content (shows and assets) is offered only where the app is configured for it.
 */
public final class PbsMediaManager {
    private PbsMediaManager() {
    }

    public static boolean isConfigured() {
        return Res.bool(R.bool.pbsMediaManagerConfigured);
    }
}
