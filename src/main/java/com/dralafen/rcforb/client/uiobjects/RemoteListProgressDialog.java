/*
 * A dialog fragment whose dialog is an indeterminate, non-cancelable progress dialog telling that
 * the remote station list is loading.
 */
package com.dralafen.rcforb.client.uiobjects;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class RemoteListProgressDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setTitle("Remote stations");
        dialog.setMessage("Loading the list of remote stations...");
        dialog.setIndeterminate(true);
        setCancelable(false);
        return dialog;
    }
}
