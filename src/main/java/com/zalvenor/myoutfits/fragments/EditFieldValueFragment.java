/*
 * Shows a no-title dialog for editing one text value, configured entirely from its arguments:
 * title, hint, starting value, maximum lines, maximum length and input type. newInstance packs
 * these values into the arguments bundle and stores the FieldValueEditedListener in a field.
 * onCreateView reads the arguments back, configures the EditText and wires the buttons. OK trims
 * the text and, if anything is left, passes it to the listener and closes. The keyboard's Done key
 * only hides the keyboard and does not submit.
 */
package com.zalvenor.myoutfits.fragments;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.InputFilter;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zalvenor.myoutfits.R;
import com.zalvenor.myoutfits.utilities.InputUtils;
import com.zalvenor.myoutfits.utilities.UiUtils;

public class EditFieldValueFragment extends DialogFragment {
    /**
     * The arguments bundle is the only place these values are kept, so onCreateView and
     * setEditText read them back through getArguments each time.
     */
    public static final String ARG_TITLE = "ARG_TITLE";
    public static final String ARG_ORIGINAL_VALUE = "ARG_ORIGINAL_VALUE";
    public static final String ARG_HINT = "ARG_HINT";
    public static final String ARG_MAX_LINES = "ARG_MAX_LINES";
    public static final String ARG_MAX_LENGTH = "ARG_MAX_LENGTH";
    public static final String ARG_INPUT_TYPE = "ARG_INPUT_TYPE";

    private EditText editTextFieldValue;
    private Button okButton;
    private Button cancelButton;

    private FieldValueEditedListener listener;

    /**
     * maxLength becomes a LengthFilter; inputType is compared rather than set on the field, and it
     * only decides which filters apply.
     */
    public static EditFieldValueFragment newInstance(String title, String hint,
                                                String originalValue, int maxLines,
                                                int maxLength, int inputType,
                                                FieldValueEditedListener fieldValueEditedListener) {
        EditFieldValueFragment editFieldValueFragment = new EditFieldValueFragment();

        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_ORIGINAL_VALUE, originalValue);
        args.putString(ARG_HINT, hint);
        args.putInt(ARG_MAX_LINES, maxLines);
        args.putInt(ARG_MAX_LENGTH, maxLength);
        args.putInt(ARG_INPUT_TYPE, inputType);
        editFieldValueFragment.setArguments(args);

        editFieldValueFragment.listener = fieldValueEditedListener;
        return editFieldValueFragment;
    }

    public interface FieldValueEditedListener {
        void onFieldValueEdited(String fieldValue);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A dialog the system recreated has no listener to deliver its edit to, so it closes
        // rather than leave an OK that does nothing.
        if (listener == null) {
            dismiss();
        }
    }

    @Override
    public void onDetach() {
        // Dropped on detach so the detached dialog stops holding a reference to its caller.
        this.listener = null;
        super.onDetach();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_edit_field_value, container);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        TextView textViewTitle = (TextView) view.findViewById(R.id.textViewTitle);
        textViewTitle.setText(getArguments().getString(ARG_TITLE));
        editTextFieldValue = (EditText) view.findViewById(R.id.editTextValue);

        okButton = (Button) view.findViewById(R.id.btnOK);
        cancelButton = (Button) view.findViewById(R.id.btnCancel);

        setEditText();
        setClickEvents();
        return view;
    }

    private void setEditText() {
        // Values missing from the bundle read as 0 for ints and null for strings.
        editTextFieldValue.setMaxLines(getArguments().getInt(ARG_MAX_LINES));
        editTextFieldValue.setHint(getArguments().getString(ARG_HINT));
        editTextFieldValue.setText(getArguments().getString(ARG_ORIGINAL_VALUE));
        editTextFieldValue.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                boolean handled = false;

                // Only IME_ACTION_DONE is consumed, and other actions return false so they get the
                // default handling. If getView is already null, the Done action is not consumed
                // either.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (getView() != null) {
                        UiUtils.hideSoftInput(getActivity(), getView().getRootView());
                        handled = true;
                    }
                }
                return handled;

            }
        });

        // Person-name text input only accepts letters and digits
        if (getArguments().getInt(ARG_INPUT_TYPE)
                == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME)) {
            // This branch runs only when the input type equals exactly that pair of flags; any
            // extra flag, such as a capitalization flag, falls through to the length-only filter.
            editTextFieldValue.setFilters((new InputFilter[]{
                    new InputFilter.LengthFilter(getArguments().getInt(ARG_MAX_LENGTH)),
                    InputUtils.getLetterAndDigitFilter()
            }));
        } else {
            editTextFieldValue.setFilters((new InputFilter[]{
                    new InputFilter.LengthFilter(getArguments().getInt(ARG_MAX_LENGTH))
            }));
        }
    }

    private void setClickEvents() {
        this.okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The trimmed text is written back into the field first, so both the length check
                // and the value sent see it without surrounding spaces. For example, "  Red "
                // becomes "Red", while a field holding only spaces becomes empty and OK does
                // nothing.
                editTextFieldValue.setText(editTextFieldValue.getText()
                        .toString().trim());
                if (listener != null && editTextFieldValue.length() > 0) {
                    listener.onFieldValueEdited(editTextFieldValue.getText().toString());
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
