/*
 * Starts one UserDataSyncHelper sync and shows its percentage on a bar the user cannot cancel.
 * Each progress or outcome callback is posted to the UI thread with runOnUiThread and is dropped
 * while no host is attached. The host must implement SyncListener, which hears the outcome just
 * before the dialog dismisses itself.
 */
package com.zalvenor.myoutfits.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalvenor.myoutfits.R;
import com.zalvenor.myoutfits.helpers.UserDataSyncHelper;

import java.util.Locale;

/**
 * Modal progress dialog that runs the local data sync as soon as its view is first created and
 * reports the outcome to the host.
 */
public class SyncLocalUserDataFragment extends DialogFragment implements UserDataSyncHelper.UploadListener {
    private ProgressBar pbSyncUserData;
    private TextView textViewSyncPercentage;
    /**
     * Set in onAttach and cleared in onDetach, so null means no host; every callback checks it
     * before calling getActivity, which has no activity to return then.
     */
    private SyncListener listener;
    /**
     * Also serves as the started flag that onCreateView checks, so a rebuilt view does not start a
     * second sync.
     */
    private UserDataSyncHelper syncHelper;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Failing at attach exposes a host without SyncListener before onCreateView starts any
        // sync.
        if (context instanceof SyncListener) {
            listener = (SyncListener) context;
        } else {
            throw new ClassCastException("Activity must implement SyncListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_sync_user_data, container);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(false);
        // Blocks the back key as well, so the dialog stays until a sync outcome dismisses it.
        setCancelable(false);
        // Kept across a rotation, with the one sync it started, which then reports to the new
        // view and host.
        setRetainInstance(true);

        initViews(view);
        if (syncHelper == null) {
            syncHelper = new UserDataSyncHelper(this);
            syncHelper.syncUserData();
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        // The dialog closed with the old view must not dismiss this retained fragment.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    private void initViews(View rootView) {
        textViewSyncPercentage = (TextView) rootView.findViewById(R.id.textViewSyncPercentage);
        pbSyncUserData = (ProgressBar) rootView.findViewById(R.id.pbSyncUserData);
        // A rebuilt view starts at zero and catches up on the next progress callback.
        pbSyncUserData.setProgress(0);
    }

    @Override
    public void updateUploadProgress(final int percentage) {
        if(listener != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A percentage of 42 shows as the syncing text followed by 42%, and the bar
                    // moves to 42.
                    textViewSyncPercentage.setText(String.format(Locale.US, "%s %d%%", getString(R.string.syncing_your_data), percentage));
                    pbSyncUserData.setProgress(percentage);
                }
            });
        }
    }

    @Override
    public void onUploadFinished(final boolean allPhotosUploadedSuccessfully) {
        if(listener != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The host may have gone since this was posted. It may also be in the
                    // background, past saving its state.
                    if (listener != null) {
                        listener.onDataSyncSuccessful(allPhotosUploadedSuccessfully);
                        dismissAllowingStateLoss();
                    }
                }
            });
        }
    }

    @Override
    public void onUploadFailed() {
        if(listener != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Rechecked on the UI thread for the same reason as in onUploadFinished.
                    if (listener != null) {
                        listener.onDataSyncFailure();
                        dismissAllowingStateLoss();
                    }
                }
            });
        }
    }

    /**
     * Both methods are called on the UI thread, just before the dialog dismisses itself with state
     * loss allowed.
     */
    public interface SyncListener {
        void onDataSyncSuccessful(boolean allPhotosUploadedSuccessfully);

        void onDataSyncFailure();
    }
}
