/*
 * Shows a grid of public outfit photos fetched from RestManager in batches, with this fragment as
 * the response listener. When the view is first created, the first request goes out with no
 * filter. After that, a footer at the end of the grid asks for the next batch and sends the ids of
 * every photo already held. Each successful batch is appended to one list that the adapter wraps,
 * so a notify is enough to show it. The list and the more flag outlive the view, so a recreated
 * view is rebuilt from them without a request.
 */
package com.zalvenor.myoutfits.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.zalvenor.myoutfits.R;
import com.zalvenor.myoutfits.activities.ViewPublicPhotoActivity;
import com.zalvenor.myoutfits.database.dataobjects.OutfitPhoto;
import com.zalvenor.myoutfits.global.Analytics;
import com.zalvenor.myoutfits.helpers.BooleanTypeAdapter;
import com.zalvenor.myoutfits.volley.RestManager;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;

import in.srain.cube.views.GridViewWithHeaderAndFooter;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class PublicGalleryFragment extends Fragment implements RestManager.ResponseHandlerListener {
    /**
     * Request code that onActivityResult uses to recognise the photo viewer's result; the
     * fragment's own startActivityForResult is used, so the result comes back here.
     */
    private static final int REQUEST_VIEW_PUBLIC_PHOTO = 1;

    /**
     * Stays null until the first response (empty after a failed one), and is kept across view
     * recreation so a rebuilt view shows the same list without fetching again.
     */
    private List<OutfitPhoto> publicOutfits;
    /**
     * Set from the server's more_outfits flag on each success, forced true after a failed first
     * request and false after a parse failure; it decides whether the footer is shown.
     */
    private boolean moreOutfitsToShow;
    private GridViewWithHeaderAndFooter gridViewPhotos;
    private ViewGroup layoutLoadPublicOutfits;
    /**
     * Inflated anew with each view; it holds a spinner and a tap-to-load text, and only one of
     * them is visible at a time.
     */
    private View footerShowMoreOutfits;
    private View textViewEmptyPhotoList;

    /**
     * Rebuilt for each view; it holds publicOutfits itself as its list, so appending to that list
     * and notifying is how new items appear.
     */
    private OutfitPhotoListAdapter photoListAdapter;

    public PublicGalleryFragment() {
        // Stays false until the server reports there are more outfits or the first request fails,
        // so the footer stays hidden until then.
        moreOutfitsToShow = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_public_gallery, container, false);
        initViews(view);

        // A null list means no response has been stored yet, so the first batch is fetched and the
        // loading layout shown; otherwise the grid is rebuilt from the kept list.
        if (publicOutfits == null) {
            getPublicPhotos(null);
            layoutLoadPublicOutfits.setVisibility(View.VISIBLE);
        } else {
            loadPublicPhotos();
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        Analytics.reportScreenView("Public Gallery");
    }

    private void initViews(View rootView) {
        gridViewPhotos = (GridViewWithHeaderAndFooter) rootView.findViewById(R.id.gridViewPhotos);
        layoutLoadPublicOutfits = (ViewGroup) rootView.findViewById(R.id.layoutLoadPublicOutfits);
        footerShowMoreOutfits = LayoutInflater.from(getActivity()).inflate(R.layout.footer_show_more_outfits, null);
        textViewEmptyPhotoList = rootView.findViewById(R.id.textViewEmptyPhotoList);
        // Nulled because the new grid has no adapter or footer yet; loadPublicPhotos attaches
        // both.
        photoListAdapter = null;
    }

    private void getPublicPhotos(List<Long> outfitIdListToFilterBy) {
        RestManager.getInstance().getPublicOutfits(this, outfitIdListToFilterBy);
    }

    private void loadPublicPhotos() {
        // The grid is used when there is something to show or to load. A stored but empty list
        // with no more outfits (a first response of zero outfits with more_outfits false) gets the
        // empty-list text instead, and so does a list that is still null.
        if (publicOutfits != null && (!publicOutfits.isEmpty() || moreOutfitsToShow)) {
            if (photoListAdapter == null) {
                photoListAdapter = new OutfitPhotoListAdapter(publicOutfits);
                // Done once per grid, so later refreshes neither add a second footer nor replace
                // the adapter.
                gridViewPhotos.addFooterView(footerShowMoreOutfits);
                gridViewPhotos.setAdapter(photoListAdapter);
            }

            photoListAdapter.notifyDataSetChanged();

            if (moreOutfitsToShow) {
                footerShowMoreOutfits.setVisibility(View.VISIBLE);
                footerShowMoreOutfits.findViewById(R.id.pbLoadMoreOutfits).setVisibility(View.GONE);
                footerShowMoreOutfits.findViewById(R.id.textViewLoadMoreOutfits).setVisibility(View.VISIBLE);

                footerShowMoreOutfits.findViewById(R.id.textViewLoadMoreOutfits).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The spinner stays until a success or failure callback resets the footer.
                        footerShowMoreOutfits.findViewById(R.id.pbLoadMoreOutfits).setVisibility(View.VISIBLE);
                        footerShowMoreOutfits.findViewById(R.id.textViewLoadMoreOutfits).setVisibility(View.GONE);

                        // Sends the id of every outfit held so far, so three photos shown give a
                        // three-id filter. After a failed first request the list is empty, and so
                        // is this filter.
                        List<Long> outfitIdListToFilterBy = new ArrayList<>();
                        for (OutfitPhoto outfit : publicOutfits) {
                            outfitIdListToFilterBy.add(outfit.getPhotoId());
                        }
                        getPublicPhotos(outfitIdListToFilterBy);
                    }
                });
            } else {
                // No more outfits: the footer is hidden but stays attached to the grid.
                footerShowMoreOutfits.setVisibility(View.GONE);
            }
        } else {
            textViewEmptyPhotoList.setVisibility(View.VISIBLE);
        }
    }

    /**
     * After a failed first request: an empty list with the footer, whose text asks for the first
     * batch again.
     */
    private void offerRetryOfFirstBatch() {
        // Hides the loading layout in every case, but creates the list only when no response was
        // ever stored, so a failed later batch keeps the outfits already shown.
        layoutLoadPublicOutfits.setVisibility(View.GONE);
        if (publicOutfits == null) {
            publicOutfits = new ArrayList<>();
            // With the flag forced true, loadPublicPhotos builds the grid and shows the footer
            // over an empty list instead of the empty-list text.
            moreOutfitsToShow = true;
            loadPublicPhotos();
        }
    }

    @Override
    public void onSuccess(JsonElement jsonElement) {
        // Skips everything when the response lands after the activity is gone or finishing;
        // nothing is stored, so a null list stays null.
        if (getActivity() != null && !getActivity().isFinishing()) {
            layoutLoadPublicOutfits.setVisibility(View.GONE);

            try {
                GsonBuilder builder = new GsonBuilder();
                builder.registerTypeAdapter(Boolean.class, new BooleanTypeAdapter());
                Gson gson = builder.create();

                // A response that is not an object or lacks more_outfits throws here and goes to
                // the catch below.
                moreOutfitsToShow = jsonElement.getAsJsonObject().get("more_outfits").getAsBoolean();
                JsonArray outfitJsonArray = jsonElement.getAsJsonObject().getAsJsonArray("outfits");

                Type outfitType = new TypeToken<List<OutfitPhoto>>() {
                }.getType();
                List<OutfitPhoto> outfits = gson.fromJson(outfitJsonArray, outfitType);
                // Only the new batch is shuffled, so earlier batches keep their positions and each
                // new batch follows the last.
                Collections.shuffle(outfits);
                if (publicOutfits == null) {
                    publicOutfits = new ArrayList<>();
                }
                publicOutfits.addAll(outfits);

                loadPublicPhotos();
            } catch (Exception e) {
                Log.e(PublicGalleryFragment.class.getSimpleName(), "Json parsing failed with following error ->");
                e.printStackTrace();

                Toast.makeText(getActivity(), getString(R.string.error_general), Toast.LENGTH_SHORT).show();
                // The footer is hidden and, if no list was ever stored, the empty-list text shows;
                // the list stays null then, so a recreated view fetches again.
                moreOutfitsToShow = false;
                loadPublicPhotos();
            }
        }
    }

    @Override
    public void onServerFailure() {
        if (getActivity() != null && !getActivity().isFinishing()) {
            Toast.makeText(getActivity(), getString(R.string.error_general), Toast.LENGTH_SHORT).show();
            // Offers the retry footer only on a first-request failure; in every case the footer is
            // then switched back from spinner to tap text so the user can ask again.
            offerRetryOfFirstBatch();

            footerShowMoreOutfits.findViewById(R.id.pbLoadMoreOutfits).setVisibility(View.GONE);
            footerShowMoreOutfits.findViewById(R.id.textViewLoadMoreOutfits).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onAuthFailure() {
        if (getActivity() != null && !getActivity().isFinishing()) {
            Toast.makeText(getActivity(), getString(R.string.error_general), Toast.LENGTH_SHORT).show();
            offerRetryOfFirstBatch();

            footerShowMoreOutfits.findViewById(R.id.pbLoadMoreOutfits).setVisibility(View.GONE);
            footerShowMoreOutfits.findViewById(R.id.textViewLoadMoreOutfits).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Binds each outfit to a grid cell and reuses cells through a view holder kept as the cell's
     * tag.
     */
    private class OutfitPhotoListAdapter extends ArrayAdapter<OutfitPhoto> {
        OutfitPhotoListAdapter(List<OutfitPhoto> outfitPhotos) {
            super(getActivity(), R.layout.grid_item_photo, outfitPhotos);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Captured for each bind, so the click listener opens the outfit now at this position
            // even in a recycled cell.
            final OutfitPhoto outfitPhoto = getItem(position);
            final OutfitPhotoViewHolder holder;

            if (convertView == null) {
                convertView = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.grid_item_photo, parent, false);
                holder = new OutfitPhotoViewHolder();

                holder.img = (ImageView) convertView.findViewById(R.id.imageViewPhoto);
                holder.layoutPhotoContainer = (ViewGroup) convertView.findViewById(R.id.layoutPhotoContainer);
                holder.textViewLikes = (TextView) convertView.findViewById(R.id.textViewLikes);
                holder.textViewComments = (TextView) convertView.findViewById(R.id.textViewComments);
                holder.textViewViews = (TextView) convertView.findViewById(R.id.textViewViews);

                convertView.setTag(holder);
            } else {
                holder = (OutfitPhotoViewHolder) convertView.getTag();
            }

            Glide.with(getActivity())
                    .load(outfitPhoto.getThumbnailUrl())
                    .centerCrop()
                    .placeholder(getActivity().getApplicationContext().getResources().getDrawable(R.drawable.default_empty_photo))
                    .error(getActivity().getApplicationContext().getResources().getDrawable(R.drawable.img_not_found))
                    .into(holder.img);

            holder.layoutPhotoContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), ViewPublicPhotoActivity.class);
                    intent.putExtra(ViewPublicPhotoActivity.EXTRA_OUTFIT_PHOTO, outfitPhoto);
                    startActivityForResult(intent, REQUEST_VIEW_PUBLIC_PHOTO);
                }
            });
            // Locale.US grouping, so 1234567 views show as 1,234,567 whatever the device locale.
            holder.textViewViews.setText(String.format(Locale.US, "%,d", outfitPhoto.getViews()));
            holder.textViewComments.setText(String.format(Locale.US, "%,d", outfitPhoto.getComments()));
            holder.textViewLikes.setText(String.format(Locale.US, "%,d", outfitPhoto.getLikes()));

            return convertView;
        }

        private class OutfitPhotoViewHolder {
            TextView textViewLikes;
            TextView textViewComments;
            TextView textViewViews;
            ImageView img;
            ViewGroup layoutPhotoContainer;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Applied only for an OK result to the viewer's request that carries the photo extra.
        if(resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_VIEW_PUBLIC_PHOTO && data != null) {
                Bundle extras = data.getExtras();

                if (extras != null && extras.containsKey(ViewPublicPhotoActivity.EXTRA_OUTFIT_PHOTO)) {
                    OutfitPhoto viewedPhoto = (OutfitPhoto) extras.getSerializable(ViewPublicPhotoActivity.EXTRA_OUTFIT_PHOTO);

                    if (viewedPhoto != null) {
                        // Matches by photo id and updates the held object through copyFrom before
                        // refreshing the grid; the first match ends the search, and no match
                        // changes nothing.
                        for(OutfitPhoto photo : publicOutfits) {
                            if (photo.getPhotoId().equals(viewedPhoto.getPhotoId())) {
                                photo.copyFrom(viewedPhoto);
                                loadPublicPhotos();
                                break;
                            }
                        }
                    }
                }
            }
        }
    }
}
