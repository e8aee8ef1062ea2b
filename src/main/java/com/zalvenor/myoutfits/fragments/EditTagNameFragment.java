/*
 * Shows a no-title dialog, reusing the tag-name layout, for renaming one tag. newInstance puts the
 * tag id and current name in the arguments and keeps the TagNameEditedListener in a field. OK
 * sends the new name with RestManager.updateTag and, without waiting for the reply, passes the id
 * and name to the listener and closes. Of the reply callbacks, only the server-failure one does
 * anything: it shows a sync error toast.
 */
package com.zalvenor.myoutfits.fragments;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvenor.myoutfits.R;
import com.zalvenor.myoutfits.volley.RestManager;
import com.google.gson.JsonElement;

public class EditTagNameFragment extends DialogFragment {
    /**
     * Argument keys for the name shown when the dialog opens and for the id of the tag being
     * renamed.
     */
    public static final String ARG_TAG_NAME_CURRENT_VALUE = "ARG_TAG_NAME_CURRENT_VALUE";
    public static final String ARG_TAG_ID = "ARG_TAG_ID";
    private EditText editTextTagName;
    private Button okButton;
    private Button cancelButton;
    /**
     * Set only by newInstance and never from the host activity, so it is null in a dialog the
     * system recreates; OK still sends the update then, but no local listener is told.
     */
    private TagNameEditedListener listener;

    public static EditTagNameFragment newInstance(TagNameEditedListener listener, long tagId,
                                                  String tagInitialValue) {
        EditTagNameFragment editTagNameFragment = new EditTagNameFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TAG_NAME_CURRENT_VALUE, tagInitialValue);
        args.putLong(ARG_TAG_ID, tagId);
        editTagNameFragment.setArguments(args);
        editTagNameFragment.listener = listener;
        return editTagNameFragment;
    }

    public interface TagNameEditedListener {
        void onTagNameEdited(long tagId, String updatedTagName);
    }

    @Override
    public void onDetach() {
        this.listener = null;
        super.onDetach();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_tag_name, container);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        TextView textViewTitle = (TextView) view.findViewById(R.id.textViewTitle);
        textViewTitle.setText(getString(R.string.edit_tag_name));
        editTextTagName = (EditText) view.findViewById(R.id.editTextTagName);
        editTextTagName.setHint(getString(R.string.hint_enter_tag_name));

        // The layout's btnAdd serves as this dialog's OK button.
        okButton = (Button) view.findViewById(R.id.btnAdd);
        cancelButton = (Button) view.findViewById(R.id.btnCancel);

        setInitialValue();
        setClickEvents();
        return view;
    }

    private void setInitialValue() {
        // A missing argument leaves the field empty, and OK does nothing until something is typed.
        editTextTagName.setText(getArguments().getString(ARG_TAG_NAME_CURRENT_VALUE, ""));
    }

    private void setClickEvents() {
        this.okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (editTextTagName.length() > 0) {
                    RestManager.getInstance().updateTag(new RestManager.ResponseHandlerListener() {
                        @Override
                        public void onSuccess(JsonElement jsonResponse) {

                        }

                        @Override
                        public void onServerFailure() {
                            // By now the dialog has closed and the listener already has the new
                            // name, so the toast is shown through the activity, and only while
                            // that activity is alive.
                            if (getActivity() != null && !getActivity().isFinishing()) {
                                Toast.makeText(getActivity(), getString(R.string.error_action_sync),
                                        Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onAuthFailure() {

                        }
                    }, getArguments().getLong(ARG_TAG_ID, 0),
                            editTextTagName.getText().toString());
                    // Runs right after the request is started, so the listener gets the new name
                    // even if the server later rejects it; the tag id falls back to 0 if the
                    // argument is missing.
                    if (listener != null) {
                        listener.onTagNameEdited(getArguments().getLong(ARG_TAG_ID, 0),
                                editTextTagName.getText().toString());
                    }
                    dismiss();
                }
            }
        });

        this.cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }
}
