/*
 * Base for loaders that TaskProgressDialogFragment starts; subclasses supply the arguments it
 * passes to initLoader.
 */
package com.dorvano;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.AsyncTaskLoader;
import android.widget.Toast;

/**
 * A loader run by TaskProgressDialogFragment: loadInBackground runs off the main thread and its
 * result goes to the fragment's ITaskLoaderListener.
 */
public abstract class AbstractTaskLoader extends AsyncTaskLoader<Object> {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    protected AbstractTaskLoader(Context context) {
        super(context);
    }

    public abstract Bundle getArguments();

    public abstract void setArguments(Bundle args);

    /**
     * Forces a fresh load on every start instead of delivering a cached result, so each start
     * repeats the background work.
     */
    @Override
    protected void onStartLoading() {
        forceLoad();
    }

    /** Shows a message to the user from the loading thread. */
    protected void publishMessage(final String message) {
        // Toasts must be shown from the main thread, so the message is posted to a handler on the
        // main looper.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
            }
        });
    }
}
