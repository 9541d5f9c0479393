package com.calravel.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Builds the intent of one activity from typed extras; subclasses add the setters and getters.
 */
public class BaseIntentBuilder<B extends BaseIntentBuilder<B>> {

    private final Class<? extends Activity> mTarget;
    private final Bundle mExtras = new Bundle();

    protected BaseIntentBuilder(Class<? extends Activity> target) {
        mTarget = target;
    }

    public static BaseIntentBuilder<?> on(Class<? extends Activity> target) {
        return new BaseIntentBuilder<>(target);
    }

    protected Bundle extras() {
        return mExtras;
    }

    /**
     * Takes over the extras of an intent, e.g. the one the activity was started with.
     */
    @SuppressWarnings("unchecked")
    public B copyFrom(Intent intent) {
        if (intent.getExtras() != null) {
            mExtras.putAll(intent.getExtras());
        }
        return (B) this;
    }

    public void start(Context ctx) {
        start(ctx, 0);
    }

    /**
     * Outside an activity the new-task flag is added.
     */
    public void start(Context ctx, int intentFlags) {
        final Intent intent = new Intent(ctx, mTarget).putExtras(mExtras).addFlags(intentFlags);
        if (!(ctx instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        ctx.startActivity(intent);
    }
}
