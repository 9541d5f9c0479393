/*
 * Base fragment that is registered with the default Scheduler from onStart until onPause, and
 * again from onResume, so tasks scheduled through it stop while it is paused. findView throws
 * rather than returning null when the fragment has no view.
 */
package com.calravel.app;

import android.app.Activity;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.calravel.App;
import com.calravel.commons.android.app.Scheduler;
import com.calravel.model.Model;

public class FrameworkFragment extends Fragment {

    private final Model mModel = App.ctx().model();

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onStart() {
        super.onStart();
        Scheduler.getDefault().register(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // After onPause unregistered, this starts a fresh Timer; earlier tasks are not restored.
        Scheduler.getDefault().register(this);
    }

    @Override
    public void onPause() {
        Scheduler.getDefault().unregister(this);
        super.onPause();
    }

    @Override
    public void onStop() {
        // Does nothing if onPause already unregistered.
        Scheduler.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    public Model getModel() {
        return mModel;
    }

    public <T extends View> T findView(int viewId) {
        View view = getView();
        if (view == null) {
            throw new IllegalStateException("Fragment has no view");
        }
        return view.findViewById(viewId);
    }
}
