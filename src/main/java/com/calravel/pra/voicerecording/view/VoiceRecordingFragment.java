/*
 * Titled by the voice-recording menu string; getText gives null when there are no arguments or no
 * "title" entry.
 */
package com.calravel.pra.voicerecording.view;

import com.calravel.R;
import com.calravel.fragments.TitleFragment;

/**
 * Shows the text handed in the argument "title".
 */
public class VoiceRecordingFragment extends TitleFragment {

    public VoiceRecordingFragment() {
        super(R.string.menu_voice_recording);
    }

    @Override
    protected CharSequence getText() {
        return getArguments() == null ? null : getArguments().getString("title");
    }
}
