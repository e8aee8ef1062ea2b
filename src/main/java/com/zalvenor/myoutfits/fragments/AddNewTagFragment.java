/*
 * Shows a no-title dialog where the user types a tag name and sends it to the server to create a
 * tag. Tapping OK with a non-empty field disables OK, shows the progress bar and calls
 * RestManager.addTag with this fragment as the reply handler. On success the handler reads tag_id
 * from the reply, hands the id and name to the TagUploadedListener and closes. On either failure
 * it hides the progress bar, re-enables OK and shows a general error toast. The listener comes
 * from newInstance or, after recreation, from the host activity in onAttach, and is cleared in
 * onDetach.
 */
package com.zalvenor.myoutfits.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvenor.myoutfits.R;
import com.zalvenor.myoutfits.utilities.UiUtils;
import com.zalvenor.myoutfits.volley.RestManager;
import com.google.gson.JsonElement;
import com.google.gson.JsonSyntaxException;

public class AddNewTagFragment extends DialogFragment implements RestManager.ResponseHandlerListener {
    /**
     * Log tag for the JSON parse error reported in onSuccess.
     */
    private static final String TAG = AddNewTagFragment.class.getSimpleName();
    private EditText editTextTagName;
    private Button okButton;
    private Button cancelButton;
    private TagUploadedListener listener;
    private ProgressBar pbAddTag;

    /**
     * The listener is kept in a plain field, not in the arguments bundle; a dialog the system
     * recreates takes its host activity as listener instead.
     */
    public static AddNewTagFragment newInstance(TagUploadedListener listener) {
        AddNewTagFragment addNewTagFragment = new AddNewTagFragment();
        addNewTagFragment.listener = listener;
        return addNewTagFragment;
    }

    public interface TagUploadedListener {
        void onTagUploaded(long tagId, String tagName);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A dialog the system recreated has no listener from newInstance: its host activity is it.
        if (listener == null && context instanceof TagUploadedListener) {
            listener = (TagUploadedListener) context;
        }
    }

    @Override
    public void onDetach() {
        this.listener = null;
        super.onDetach();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The dialog's window title is turned off and the layout's own title view carries the
        // text; EditTagNameFragment uses the same layout, so each dialog sets its own title and
        // hint here.
        View view = inflater.inflate(R.layout.dialog_tag_name, container);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        TextView textViewTitle = (TextView) view.findViewById(R.id.textViewTitle);
        textViewTitle.setText(getString(R.string.add_new_tag));
        editTextTagName = (EditText) view.findViewById(R.id.editTextTagName);
        editTextTagName.setHint(getString(R.string.hint_enter_tag_name));

        okButton = (Button) view.findViewById(R.id.btnAdd);
        cancelButton = (Button) view.findViewById(R.id.btnCancel);
        pbAddTag = (ProgressBar) view.findViewById(R.id.pbAddTag);

        setClickEvents();
        return view;
    }

    private void setClickEvents() {
        this.okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With an empty field the tap does nothing and shows no message.
                if (editTextTagName.length() > 0) {
                    // Disabled until the reply, so a second tap sends no second request.
                    okButton.setEnabled(false);
                    RestManager.getInstance().addTag(AddNewTagFragment.this, editTextTagName.getText().toString());
                    pbAddTag.setVisibility(View.VISIBLE);
                    UiUtils.hideSoftInput(AddNewTagFragment.this.getActivity(), getView().getRootView());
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

    @Override
    public void onSuccess(JsonElement jsonResponse) {
        // Callbacks can arrive after the host activity is gone or finishing, and then nothing is
        // touched.
        if (getActivity() != null && !getActivity().isFinishing()) {

            if (listener != null) {
                try {
                    // Example: a reply {"tag_id": 42} gives tagId 42, which is passed with the
                    // name still in the field.
                    long tagId = jsonResponse.getAsJsonObject().get("tag_id").getAsLong();
                    listener.onTagUploaded(tagId, editTextTagName.getText().toString());
                    dismiss();
                } catch (JsonSyntaxException e) {
                    Log.e(TAG, "Json parsing failed with following error ->");
                    e.printStackTrace();
                    Toast.makeText(getActivity(), getString(R.string.error_general),
                            Toast.LENGTH_SHORT).show();
                    okButton.setEnabled(true);
                }
            }

        }
    }

    @Override
    public void onServerFailure() {
        if (getActivity() != null && !getActivity().isFinishing()) {
            // Undoes what the OK tap set up, so another attempt can be made.
            pbAddTag.setVisibility(View.GONE);
            okButton.setEnabled(true);
            Toast.makeText(getActivity(), getString(R.string.error_general),
                    Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onAuthFailure() {
        // Handled the same way as a server failure, with the same general error text.
        if (getActivity() != null && !getActivity().isFinishing()) {
            pbAddTag.setVisibility(View.GONE);
            okButton.setEnabled(true);
            Toast.makeText(getActivity(), getString(R.string.error_general),
                    Toast.LENGTH_SHORT).show();
        }
    }


}
