/*
 * Shows a dialog for choosing which tags, access type and recently-worn option filter the outfit
 * list. onCreateView finds the views, loads every stored tag plus an extra "untagged" entry
 * appended at the end, then attaches the listeners. Ticking a box changes only each Tag's checked
 * flag. Pressing Done copies those flags into the search-filter flags, saves the tags, stores the
 * other options in preferences and notifies the listener. Row buttons rename a tag through
 * EditTagNameFragment, whose result comes back in onTagNameEdited, or delete it both locally and
 * on the server. The untagged entry must stay last, because the adapter and the Done handler both
 * find it by its position.
 */
package com.zalvenor.myoutfits.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.zalvenor.myoutfits.R;
import com.zalvenor.myoutfits.activities.SettingsActivity;
import com.zalvenor.myoutfits.database.DbManager;
import com.zalvenor.myoutfits.database.dataobjects.Tag;
import com.zalvenor.myoutfits.enums.OutfitAccessType;
import com.zalvenor.myoutfits.utilities.PrefUtils;
import com.zalvenor.myoutfits.volley.RestManager;
import com.google.gson.JsonElement;

import java.util.List;

public class TagFilterFragment extends DialogFragment implements EditTagNameFragment.TagNameEditedListener {
	/**
	 * Tags from the repository with the untagged entry last. The adapter wraps this same list
	 * object, so removing from it and calling notifyDataSetChanged updates the rows.
	 */
	private List<Tag> tagList;
	/**
	 * Set only in newInstance and cleared in onDetach, which is why Done checks it for null before
	 * calling it.
	 */
	private TagFilterListener listener;
	private ListView listViewTags;
	private Button doneButton;
	private ImageButton buttonEditLastWornDuration;
	private CheckBox checkBoxAll;
	private CheckBox checkBoxHideRecentlyWorn;
	private RadioGroup radioGroupAccess;
    private TagListAdapter tagListAdapter;
    /**
     * Matched in onActivityResult so the recently-worn label is refreshed after returning from
     * settings.
     */
    public static final int REQUEST_CODE_CHANGE_LAST_WORN_PREFERENCE = 7;

	public static TagFilterFragment newInstance(TagFilterListener filterListener) {
		TagFilterFragment f = new TagFilterFragment();
		f.listener = filterListener;
		return f;
	}

	@Override
	public void onDetach() {
		listener = null;
		super.onDetach();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dialog_tag_filter, container);
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

		// initViews must run first, because the other two calls use the fields it fills.
		initViews(view);
		loadSearchFilterTags();
		setEventListeners();

		return view;
	}

	/**
	 * This method will take care of everything that has to do with finding
	 * the views in the fragment layout.
	 */
	private void initViews(View rootView) {
		listViewTags = (ListView) rootView.findViewById(R.id.listViewTags);
		doneButton = (Button) rootView.findViewById(R.id.btnDone);
		buttonEditLastWornDuration = (ImageButton) rootView.findViewById(R.id.btnEditLastWornDuration);
		checkBoxAll = (CheckBox) rootView.findViewById(R.id.checkBoxAll);
		checkBoxHideRecentlyWorn = (CheckBox) rootView.findViewById(R.id.checkBoxHideRecentlyWorn);
		radioGroupAccess = (RadioGroup) rootView.findViewById(R.id.radioGroupAccess);
	}

	private void loadSearchFilterTags() {
        // The untagged entry is added after the stored tags so that it ends up last, which the
        // adapter and the Done handler rely on.
        tagList = DbManager.getInstance().getTagRepo().getAllTags();

        boolean isUntaggedChecked = PrefUtils.getIsUntaggedPhotosOptionChecked(getActivity());
        // This entry uses id 0 and takes its state from preferences. Done removes it again, so it
        // is never written to the tag repository.
        tagList.add(new Tag(0L, getString(R.string.untagged), isUntaggedChecked));

        int numOfSelectedTags = 0;
		for (Tag tag : tagList) {
            boolean checked = tag.getIsInSearchFilter();
			// The checked flag is a working copy that the checkboxes edit. The stored
			// search-filter flag changes only when Done is pressed.
			tag.setChecked(checked);

            if (checked) {
                numOfSelectedTags++;
            }
		}

        // "All" is ticked only when every entry is checked, the untagged one included. For
        // example, with 3 tags plus untagged, all 4 must be checked. With 3 of 4 checked, the box
        // keeps its layout default.
        if (numOfSelectedTags == tagList.size()) {
            checkBoxAll.setChecked(true);
        }

        OutfitAccessType accessType = PrefUtils.getAccessTypeToFilterBy(getActivity());
		int radioGroupBtnId = OutfitAccessType.getIdentifierByAccessType(accessType);
		radioGroupAccess.check(radioGroupBtnId);

		checkBoxHideRecentlyWorn.setChecked(PrefUtils.getShouldHideRecentlyWorn(getActivity()));

        // The list is handed over by reference, so row changes and deletions made through tagList
        // reach the adapter.
        tagListAdapter = new TagListAdapter(getActivity(), tagList);
		listViewTags.setAdapter(tagListAdapter);
	}

	class TagListAdapter extends ArrayAdapter<Tag> {

		TagListAdapter(Activity context, List<Tag> tags) {
			super(context, R.layout.list_item_tag_filter, tags);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final Tag tag = getItem(position);
			TagViewHolder holder;

			// Recycled rows reuse the holder stored in the view's tag, so findViewById runs only
			// when a row is first inflated.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.list_item_tag_filter, parent, false);

				holder = new TagViewHolder();
				holder.checkBoxTag = (CheckBox) convertView.findViewById(R.id.checkBoxTag);
				holder.btnEdit = (ImageButton) convertView.findViewById(R.id.btnEditTag);
				holder.btnDelete = (ImageButton) convertView.findViewById(R.id.btnDeleteTag);

				convertView.setTag(holder);
			} else {
				holder = (TagViewHolder) convertView.getTag();
			}

			holder.checkBoxTag.setText(tag.getTagName());
			holder.checkBoxTag.setChecked(tag.getChecked());
			// The listener is set again on every bind, because a recycled row may have shown a
			// different tag. Any row click unticks "All", even a click that checks the row.
			holder.checkBoxTag.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					boolean checked = ((CheckBox) view).isChecked();
					checkBoxAll.setChecked(false);
					tag.setChecked(checked);
				}
			});

			// Position is the only way the untagged entry is recognised. It is given no edit or
			// delete buttons, so its id 0 never reaches the rename or delete code.
			if (position == getCount() - 1) {
				// This is the last item, it's "Untagged".
				holder.btnEdit.setVisibility(View.GONE);
				holder.btnDelete.setVisibility(View.GONE);
			} else {
				holder.btnEdit.setVisibility(View.VISIBLE);
				holder.btnDelete.setVisibility(View.VISIBLE);

				holder.btnEdit.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						// This fragment is passed as the listener, so the new name arrives in
						// onTagNameEdited.
						EditTagNameFragment dialog = EditTagNameFragment.newInstance(TagFilterFragment.this,
								tag.getTagId(), tag.getTagName());
						dialog.show(getActivity().getSupportFragmentManager(),"");
					}
				});

				holder.btnDelete.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity())
								.setTitle(getString(R.string.dialog_delete_tag_title))
								.setMessage(getString(R.string.dialog_delete_tag_message))
								.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										// The server call runs without waiting. The local deletion
										// below goes ahead whatever it returns. A server failure
										// only shows a toast, and only while the activity is still
										// alive.
										RestManager.getInstance().deleteTag(new RestManager.ResponseHandlerListener() {
                                            @Override
                                            public void onSuccess(JsonElement response) {

                                            }

                                            @Override
                                            public void onServerFailure() {
                                                if (getActivity() != null && !getActivity().isFinishing()) {
                                                    Toast.makeText(getActivity(), getString(R.string.error_action_sync), Toast.LENGTH_SHORT).show();
                                                }
                                            }

                                            @Override
                                            public void onAuthFailure() {

                                            }
                                        }, tag.getTagId());

                                        // Photo-tag links for this tag are removed before the tag
                                        // row, so no photo is left pointing at a deleted tag.
                                        DbManager.getInstance().getPhotoTagRelationRepo().deleteAllPhotoTagRelationsForTagId(tag.getTagId());
										DbManager.getInstance().getTagRepo().deleteTagWithId(tag.getTagId());
										tagList.remove(tag);
										tagListAdapter.notifyDataSetChanged();
									}
								})
								.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) { /*Nothing to do here*/ }
								});
						dialogBuilder.show();
					}
				});
			}

			return convertView;
		}

		private class TagViewHolder {
			CheckBox checkBoxTag;
			ImageButton btnEdit;
			ImageButton btnDelete;
		}

	}

	/**
	 * Attaches the click listeners to the dialog's buttons and check boxes.
	 */
	private void setEventListeners() {
		doneButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The untagged entry is read from the last slot, stored in preferences, then
				// removed from the list. For example, 3 tags plus untagged leaves 3 tags to save.
				Tag untaggedTag = tagList.get(tagList.size() - 1);
				PrefUtils.setIsUntaggedPhotosOptionChecked(getActivity(), untaggedTag.getChecked());
				tagList.remove(untaggedTag);

				PrefUtils.setShouldHideRecentlyWorn(getActivity(), checkBoxHideRecentlyWorn.isChecked());

				for (Tag tag : tagList) {
					// Commits the working checked flags into the persisted search-filter flags
					// before the batch save.
					tag.setIsInSearchFilter(tag.getChecked());
				}

				DbManager.getInstance().getTagRepo().insertOrUpdate(tagList);

				int radioGroupBtnId = radioGroupAccess.getCheckedRadioButtonId();
				// Maps the selected radio button id back to an access type, the reverse of what
				// loadSearchFilterTags did.
				OutfitAccessType accessType = OutfitAccessType.getAccessTypeByIdentifier(radioGroupBtnId);
				PrefUtils.setAccessTypeToFilterBy(getActivity(), accessType);

				if (listener != null) {
					listener.onTagFilterChanged();
				}

				dismiss();
			}
		});

		checkBoxAll.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean checked = ((CheckBox) v).isChecked();
				// Applies the "All" state to every entry, including untagged, then redraws the
				// rows so their checkboxes match.
				for (Tag tag : tagList) {
					tag.setChecked(checked);
				}

				tagListAdapter.notifyDataSetChanged();
			}
		});

		buttonEditLastWornDuration.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), SettingsActivity.class);
				startActivityForResult(intent, REQUEST_CODE_CHANGE_LAST_WORN_PREFERENCE);
			}
		});

		// Sets the label once while building the view. onActivityResult refreshes it later.
		updateLastWornText();
	}

	public void updateLastWornText() {
        // The day count from preferences is placed into the format string. For example, 7 fills
        // the string's placeholder with 7.
        int numOfDays = PrefUtils.getLastWornDurationPreference(getActivity());
        checkBoxHideRecentlyWorn.setText(String.format(getString(R.string.hide_recently_worn_outfits_format), numOfDays));
	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Both codes must match. Backing out of settings without a success result leaves the label
        // unchanged.
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CODE_CHANGE_LAST_WORN_PREFERENCE) {
            updateLastWornText();
        }
    }

	public interface TagFilterListener {
		void onTagFilterChanged();
	}

	@Override
	public void onTagNameEdited(long tagId, String newName) {
		// Finds the first tag with the edited id, renames it, saves only that tag and redraws. An
		// id that is not in the list changes nothing.
		for (Tag tag : tagList) {
			if (tagId == tag.getTagId()) {
				tag.setTagName(newName);
				DbManager.getInstance().getTagRepo().insertOrUpdate(tag);
				tagListAdapter.notifyDataSetChanged();
                break;
			}
		}
	}
}
