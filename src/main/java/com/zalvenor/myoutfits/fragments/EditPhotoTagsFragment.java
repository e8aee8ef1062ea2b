/*
 * Shows a no-title dialog for editing one outfit photo's tags, description and access type; it
 * loads them from the local database, saves them back there, then sends the change to the server.
 * onCreateView reads the photo id, initViews finds the widgets, populateViews fills them from the
 * stored photo and setEventListeners wires Done. Checked state lives in two places: a flag on each
 * Tag, which the adapter draws, and newCheckedTagList, which Done saves; the checkbox handler
 * updates both. Done writes everything locally, calls RestManager.updateOutfit and, whatever the
 * reply, notifies the listener and closes.
 */
package com.zalvenor.myoutfits.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvenor.myoutfits.R;
import com.zalvenor.myoutfits.database.DbManager;
import com.zalvenor.myoutfits.database.dataobjects.OutfitPhoto;
import com.zalvenor.myoutfits.database.dataobjects.PhotoTagRelation;
import com.zalvenor.myoutfits.database.dataobjects.Tag;
import com.zalvenor.myoutfits.enums.OutfitAccessType;
import com.zalvenor.myoutfits.utilities.UiUtils;
import com.zalvenor.myoutfits.volley.RestManager;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.List;

public class EditPhotoTagsFragment extends DialogFragment {
    public static final String ARG_PHOTO_ID = "ARG_PHOTO_ID";

    private ListView listViewTags;
    private Button doneButton;
    private RadioGroup radioGroupAccessType;
    private ProgressBar pbUpdateOutfit;
    private EditText editTextPhotoDescription;

    /**
     * Every tag in the database, one list row each; each Tag's checked flag drives its row's
     * checkbox.
     */
    private List<Tag> tagList;
    private TagListAdapter tagListAdapter;

    /**
     * Tags to save for the photo. The list starts as the photo's current tags, changes as boxes
     * are ticked, and Done refuses to save while it is empty.
     */
    private List<Tag> newCheckedTagList;

    private PhotoTagsEditedListener listener;

    private long photoId;

    /**
     * photoId goes in the arguments, so a dialog the system recreates keeps it. The listener is a
     * field; a recreated dialog takes its host activity as listener instead.
     */
    public static EditPhotoTagsFragment newInstance(
            PhotoTagsEditedListener listener, long photoId) {
        EditPhotoTagsFragment fragment = new EditPhotoTagsFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_PHOTO_ID, photoId);
        fragment.setArguments(args);
        fragment.listener = listener;
        return fragment;
    }

    public interface PhotoTagsEditedListener {
        void onPhotoTagsEdited();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A dialog the system recreated has no listener from newInstance: its host activity is it.
        if (listener == null && context instanceof PhotoTagsEditedListener) {
            listener = (PhotoTagsEditedListener) context;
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
        View view = inflater.inflate(R.layout.dialog_edit_photo_tags,
                container);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Must be set before populateViews, which looks the photo up by this id; it reads as 0 if
        // the argument is missing.
        photoId = getArguments().getLong(ARG_PHOTO_ID);
        initViews(view);
        populateViews();
        setEventListeners();
        return view;
    }

    private void initViews(View rootView) {
        listViewTags = (ListView) rootView.findViewById(R.id.listViewTags);
        doneButton = (Button) rootView.findViewById(R.id.btnDone);
        radioGroupAccessType = (RadioGroup) rootView
                .findViewById(R.id.radioGroupAccess);
        pbUpdateOutfit = (ProgressBar) rootView.findViewById(R.id.pbUpdateOutfit);
        editTextPhotoDescription = (EditText) rootView.findViewById(R.id.editTextPhotoDescription);
        // The keyboard's Done key only hides the keyboard and does not save anything.
        editTextPhotoDescription.setOnEditorActionListener(
                new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                        boolean handled = false;

                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            UiUtils.hideSoftInput(getActivity(), getView().getRootView());
                            handled = true;
                        }
                        return handled;

                    }
                }
        );
    }

    private void populateViews() {
        // Requires a stored photo for photoId, whose description, access value and tag relations
        // seed every widget.
        OutfitPhoto outfitPhoto = DbManager.getInstance().getOutfitPhotoRepo().getOutfitPhotoForId(photoId);
        loadTags(outfitPhoto);

        // An empty or null description leaves the field blank so its hint shows.
        if (!TextUtils.isEmpty(outfitPhoto.getDescription())) {
            editTextPhotoDescription.setText(outfitPhoto.getDescription());
        }

        // The stored access value maps to an OutfitAccessType and that maps to a radio button id;
        // Done runs the same mapping in reverse.
        OutfitAccessType outfitAccessType =  OutfitAccessType.getAccessTypeByValue(outfitPhoto.getAccess());

        radioGroupAccessType
                .check(OutfitAccessType.getIdentifierByAccessType(outfitAccessType));
    }

    private void loadTags(OutfitPhoto outfitPhoto) {
        tagList = DbManager.getInstance().getTagRepo().getAllTags();
        newCheckedTagList = new ArrayList<>();

        List<PhotoTagRelation> photoTagRelationList = outfitPhoto.getPhotoTagRelationList();
        for (PhotoTagRelation photoTagRelation : photoTagRelationList) {
            newCheckedTagList.add(photoTagRelation.getTag());
        }

        // List.contains compares with Tag.equals, so a database tag is checked only when it equals
        // one of the photo's related tags. Every other tag is explicitly unchecked, which clears
        // any flag left on a Tag object.
        for (Tag tag: tagList) {
            if (newCheckedTagList.contains(tag)) {
                tag.setChecked(true);
            } else {
                tag.setChecked(false);
            }
        }

        tagListAdapter = new TagListAdapter(getActivity(), tagList);
        listViewTags.setAdapter(tagListAdapter);
    }

    private void setEventListeners() {

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With nothing checked, nothing is written or sent and only a toast appears.
                if (!newCheckedTagList.isEmpty()) {
                    // OK is disabled and the progress bar shown so a second tap cannot start a
                    // second save.
                    doneButton.setEnabled(false);
                    pbUpdateOutfit.setVisibility(View.VISIBLE);
                    // Relations are replaced, not merged: every row for the photo is deleted, then
                    // one row is inserted per checked tag. Example: with stored tags A and B and
                    // now B and C checked, the rows end as B and C.
                    DbManager.getInstance().getPhotoTagRelationRepo().deleteAllPhotoTagRelationsForPhotoId(photoId);

                    // Only tags that also appear in tagList get a row, and
                    // resetPhotoTagRelationList is called on every tag, checked or not, after the
                    // relations change.
                    for (Tag tag : tagList) {
                        if (newCheckedTagList.contains(tag)) {
                            DbManager.getInstance().getPhotoTagRelationRepo().insertOrUpdate(
                                    new PhotoTagRelation(photoId, tag.getTagId()));
                        }
                        tag.resetPhotoTagRelationList();
                    }

                    // The photo is fetched again after its relations change, and its relation list
                    // is reset before the description and access are written back.
                    OutfitPhoto outfitPhoto = DbManager.getInstance().getOutfitPhotoRepo().
                            getOutfitPhotoForId(photoId);
                    outfitPhoto.resetPhotoTagRelationList();
                    outfitPhoto.setDescription(editTextPhotoDescription.getText().toString());
                    // The checked radio button id maps back to an access type, and that type's
                    // value is what gets stored.
                    outfitPhoto.setAccess(OutfitAccessType.getAccessTypeByIdentifier(
                            radioGroupAccessType.getCheckedRadioButtonId()).getValue());
                    DbManager.getInstance().getOutfitPhotoRepo().insertOrUpdate(outfitPhoto);

                    // The server receives the checked tag ids as strings; for example, tags 3 and
                    // 7 give ["3", "7"].
                    List<String> tagIdList = new ArrayList<>();
                    for (Tag tag : newCheckedTagList) {
                        tagIdList.add(String.valueOf(tag.getTagId()));
                    }
                    // The local save is already complete here, so all three outcomes notify the
                    // listener and close. They differ only in the toast: failures show the sync
                    // error message.
                    RestManager.getInstance().updateOutfit(new RestManager.ResponseHandlerListener() {
                        @Override
                        public void onSuccess(JsonElement jsonResponse) {
                            if (getActivity() != null && !getActivity().isFinishing()) {
                                Toast.makeText(getActivity(), getString(R.string.message_photo_tags_updated),
                                        Toast.LENGTH_LONG).show();
                                if (listener != null) {
                                    listener.onPhotoTagsEdited();
                                }
                                dismiss();
                            }
                        }

                        @Override
                        public void onServerFailure() {
                            if (getActivity() != null && !getActivity().isFinishing()) {
                                Toast.makeText(getActivity(), getString(R.string.error_action_sync),
                                        Toast.LENGTH_LONG).show();
                                if (listener != null) {
                                    listener.onPhotoTagsEdited();
                                }
                                dismiss();
                            }
                        }

                        @Override
                        public void onAuthFailure() {
                            if (getActivity() != null && !getActivity().isFinishing()) {
                                Toast.makeText(getActivity(), getString(R.string.error_action_sync),
                                        Toast.LENGTH_LONG).show();
                                if (listener != null) {
                                    listener.onPhotoTagsEdited();
                                }
                                dismiss();
                            }
                        }
                    }, outfitPhoto.getPhotoId(), outfitPhoto.getDescription(), OutfitAccessType.getAccessTypeByValue(outfitPhoto.getAccess())
                            , outfitPhoto.getLastWorn(), tagIdList);
                } else {
                    Toast.makeText(getActivity(), getString(R.string.message_no_tags_selected),
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Builds one checkbox row per tag; as an inner class it can update the fragment's
     * newCheckedTagList from the click listener.
     */
    class TagListAdapter extends ArrayAdapter<Tag> {
        TagListAdapter(Activity context, List<Tag> tasks) {
            super(context, R.layout.list_item_tag, tasks);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final Tag tag = getItem(position);
            TagViewHolder tagViewHolder;

            // Rows are recycled: a new row caches its CheckBox in a holder stored as the view tag,
            // and a reused row reads that holder back instead of calling findViewById again.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) this.getContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.list_item_tag, parent, false);
                tagViewHolder = new TagViewHolder();
                tagViewHolder.checkBoxTag = (CheckBox) convertView.findViewById(R.id.checkBoxTag);
                convertView.setTag(tagViewHolder);
            } else {
                tagViewHolder = (TagViewHolder) convertView.getTag();
            }

            tagViewHolder.checkBoxTag.setText(tag.getTagName());

            // The checked state and click listener are set again on every bind, because a recycled
            // row may still carry another tag's state and listener.
            tagViewHolder.checkBoxTag.setChecked(tag.getChecked());
            tagViewHolder.checkBoxTag.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean isChecked = ((CheckBox) v).isChecked();
                    // Kept on the tag too, so a recycled row shows the state that will be saved.
                    tag.setChecked(isChecked);
                    if (isChecked) {
                        if (!newCheckedTagList.contains(tag)) {
                            newCheckedTagList.add(tag);
                        }

                    } else {
                        newCheckedTagList.remove(tag);
                    }
                }
            });

            return convertView;
        }

        private class TagViewHolder {
            CheckBox checkBoxTag;
        }
    }
}
