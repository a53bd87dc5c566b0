/*
 * Runs one AbstractTaskLoader behind an indeterminate progress dialog. The Builder writes the
 * loader, message and listener straight into a new fragment and shows it; onActivityCreated then
 * registers the loader under id 0, onCreateLoader returns that same loader, and the loader manager
 * starts it. The loader, message and listener are never saved in the instance state, so a fragment
 * recreated by the system comes back without them.
 */
package com.dorvano;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

/**
 * Shows a progress dialog while its loader runs, then closes it and hands the loader's result to
 * the listener. Cancelling the dialog (where allowed) cancels the load.
 */
public class TaskProgressDialogFragment extends DialogFragment implements LoaderManager.LoaderCallbacks<Object> {

    private static final String TAG = "TaskProgressDialogFragment";

    private AbstractTaskLoader loader;
    private ITaskLoaderListener taskLoaderListener;
    private String message;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setMessage(message);
        dialog.setIndeterminate(true);
        return dialog;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (loader == null) {
            // Recreated by the system without its loader: nothing to wait for.
            dismissAllowingStateLoss();
            return;
        }
        // The loader's own getArguments become the Bundle handed to onCreateLoader, which ignores
        // them.
        getLoaderManager().initLoader(0, loader.getArguments(), this);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Only reached when the dialog is cancelable; setTaskLoaderListener must have been called,
        // as the listener is used without a null check.
        loader.cancelLoad();
        taskLoaderListener.onCancelLoad();
    }

    @Override
    public Loader<Object> onCreateLoader(int id, Bundle args) {
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Object> finished, Object result) {
        // Dismisses with state loss allowed because a load can finish after the activity has saved
        // its state, where a plain dismiss would throw.
        dismissAllowingStateLoss();
        taskLoaderListener.onLoadFinished(result);
    }

    @Override
    public void onLoaderReset(Loader<Object> reset) {
    }

    public static class Builder {
        private final FragmentActivity activity;
        private final TaskProgressDialogFragment fragment = new TaskProgressDialogFragment();

        public Builder(FragmentActivity activity, AbstractTaskLoader loader, String message) {
            this.activity = activity;
            fragment.loader = loader;
            fragment.message = message;
        }

        public Builder setCancelable(boolean cancelable) {
            fragment.setCancelable(cancelable);
            return this;
        }

        public Builder setTaskLoaderListener(ITaskLoaderListener listener) {
            fragment.taskLoaderListener = listener;
            return this;
        }

        public void show() {
            fragment.show(activity.getSupportFragmentManager(), TAG);
        }
    }
}
