/*
 * Shows one other user's public outfits in a grid, fetched in batches through RestManager for the
 * user passed in with EXTRA_USER. The first request sends a null filter, and each later one sends
 * the ids of every outfit already held. Each response appends its outfits to publicOutfits and
 * says through more_outfits whether the load-more footer should stay. The adapter wraps that same
 * list, so appending or editing entries and then calling loadPublicPhotos refreshes the grid.
 * Tapping a photo opens ViewPublicPhotoActivity for a result, and the returned photo's fields are
 * copied into the matching entry. A failed request leaves a footer the user can tap to try again.
 */
package com.zalvenor.myoutfits.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.zalvenor.myoutfits.R;
import com.zalvenor.myoutfits.customviews.CircularNetworkImageView;
import com.zalvenor.myoutfits.database.dataobjects.OutfitPhoto;
import com.zalvenor.myoutfits.entities.User;
import com.zalvenor.myoutfits.global.Analytics;
import com.zalvenor.myoutfits.helpers.BooleanTypeAdapter;
import com.zalvenor.myoutfits.volley.RestManager;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;

import in.srain.cube.views.GridViewWithHeaderAndFooter;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class UserGalleryActivity extends BaseActivity implements RestManager.ResponseHandlerListener {
    /**
     * This is the intent key for the Serializable User whose gallery is shown; without it the
     * activity finishes at once.
     */
    public static final String EXTRA_USER = "EXTRA_USER";
    private static final String TAG = UserGalleryActivity.class.getSimpleName();
    /**
     * This request code for ViewPublicPhotoActivity is matched in onActivityResult.
     */
    private static final int REQUEST_VIEW_PUBLIC_PHOTO = 1;

    private OutfitPhotoListAdapter photoListAdapter;
    private User user;
    /**
     * Holds every outfit received so far, in arrival order, and stays null until the first
     * response or failure. The adapter shares this list, so once the adapter exists the list must
     * be changed in place rather than replaced.
     */
    private List<OutfitPhoto> publicOutfits;
    /**
     * Inflated once in initViews and reused by every load. Its progress bar and text are swapped
     * to show whether a request is running.
     */
    private View footerShowMoreOutfits;
    private GridViewWithHeaderAndFooter gridViewPhotos;
    /**
     * This loading view is shown during the first request and hidden by onSuccess and by the
     * failure path through offerRetryOfFirstBatch.
     */
    private ViewGroup layoutLoadPublicOutfits;
    /**
     * Set from each response's "more_outfits", and true after a failed first request. It decides
     * whether the load-more footer is shown.
     */
    private boolean moreOutfitsToShow = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_gallery);

        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.containsKey(EXTRA_USER)) {
            user = (User) extras.getSerializable(EXTRA_USER);

        } else {
            Log.e(TAG, "Missing 'EXTRA_USER' extra to open " + TAG);
            Toast.makeText(UserGalleryActivity.this, getString(R.string.error_general), Toast.LENGTH_SHORT).show();
            // finish() does not stop onCreate, so user stays null and the block below is skipped.
            finish();
        }

        if (user != null) {
            setToolbar(user);
            initViews();
            setAdmobAds();
            // With no outfits held yet, the first batch is requested with a null filter, and the
            // loading layout stays visible until a callback hides it.
            if (publicOutfits == null) {
                getPublicPhotos(null);
                layoutLoadPublicOutfits.setVisibility(View.VISIBLE);
            } else {
                loadPublicPhotos();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Analytics.reportScreenView("User Gallery");
    }

    private void setToolbar(User user) {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");

        /* User profile image goes into the extra content layout, the user name into the title TextView */
        int imageSize = getResources().getDimensionPixelSize(R.dimen.image_size_thumbnail_on_toolbar);
        FrameLayout.LayoutParams imageParams = new FrameLayout.LayoutParams(imageSize, imageSize);
        FrameLayout extraContentLayout = (FrameLayout) findViewById(R.id.startExtraContentLayout);
        CircularNetworkImageView cirNetImageViewProfile = new CircularNetworkImageView(this);
        // The round profile image is built in code and placed in the toolbar's start slot at
        // thumbnail size. It shows the default image unless a non-empty URL is set.
        extraContentLayout.addView(cirNetImageViewProfile, imageParams);
        extraContentLayout.setVisibility(View.VISIBLE);
        cirNetImageViewProfile.setDefaultImageResId(R.drawable.def_user_image);
        if (!TextUtils.isEmpty(user.getImageUrl())) {
            cirNetImageViewProfile.setImageUrl(user.getImageUrl(), RestManager.getInstance().getImageLoader());
        }

        if (!TextUtils.isEmpty(user.getName())) {
            TextView userNameTextView = (TextView) toolbar.findViewById(R.id.titleTextView);
            userNameTextView.setText(user.getName());
        }

        // The home button enabled here is handled in onOptionsItemSelected, where it closes the
        // gallery.
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                finish();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    private void setAdmobAds() {
        AdRequest.Builder builder = new AdRequest.Builder();
        builder.addTestDevice("TEST_DEVICE_ID_PLACEHOLDER");
        AdRequest adRequest = builder.build();

        AdView adView = (AdView) findViewById(R.id.adView);
        if (adView != null) {
            adView.loadAd(adRequest);
        }
    }

    private void initViews() {
        gridViewPhotos = (GridViewWithHeaderAndFooter) findViewById(R.id.gridViewPhotos);
        layoutLoadPublicOutfits = (ViewGroup) findViewById(R.id.layoutLoadPublicOutfits);

        // Inflated with a null parent, so it is attached only when loadPublicPhotos adds it to the
        // grid.
        footerShowMoreOutfits = LayoutInflater.from(this).inflate(R.layout.footer_show_more_outfits, null);
    }

    /**
     * A null argument asks for the first batch; a list sends the ids held so far, as the footer
     * click does. Results come back to onSuccess, onServerFailure or onAuthFailure.
     */
    private void getPublicPhotos(List<Long> outfitIdListToFilterBy) {
        RestManager.getInstance().getUserPublicOutfits(this, outfitIdListToFilterBy, user.getUserId());
    }

    private void loadPublicPhotos() {
        // The grid shows when there are outfits or more can be loaded. After a failure before any
        // outfit arrived, the list is empty but moreOutfitsToShow is true, so the footer appears.
        // An empty response with more_outfits false shows the empty-list text instead.
        if (publicOutfits != null && (!publicOutfits.isEmpty() || moreOutfitsToShow)) {
            // The adapter and footer are attached only once. Later calls just notify, since the
            // adapter reads the same publicOutfits list that onSuccess appends to.
            if (photoListAdapter == null) {
                photoListAdapter = new OutfitPhotoListAdapter(publicOutfits);
                gridViewPhotos.addFooterView(footerShowMoreOutfits);
                gridViewPhotos.setAdapter(photoListAdapter);
            }
            photoListAdapter.notifyDataSetChanged();

            if (moreOutfitsToShow) {
                footerShowMoreOutfits.setVisibility(View.VISIBLE);
                footerShowMoreOutfits.findViewById(R.id.pbLoadMoreOutfits).setVisibility(View.GONE);
                footerShowMoreOutfits.findViewById(R.id.textViewLoadMoreOutfits).setVisibility(View.VISIBLE);
                // The listener is set again on each refresh. It switches the footer to its
                // progress bar and sends every held photo id; for example, outfits with ids 4, 9
                // and 12 send [4, 9, 12]. After a failure before anything loaded, the list is
                // empty, so an empty filter is sent.
                footerShowMoreOutfits.findViewById(R.id.textViewLoadMoreOutfits).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        footerShowMoreOutfits.findViewById(R.id.pbLoadMoreOutfits).setVisibility(View.VISIBLE);
                        footerShowMoreOutfits.findViewById(R.id.textViewLoadMoreOutfits).setVisibility(View.GONE);

                        List<Long> outfitIdListToFilterBy = new ArrayList<>();
                        for (OutfitPhoto outfit : publicOutfits) {
                            outfitIdListToFilterBy.add(outfit.getPhotoId());
                        }
                        getPublicPhotos(outfitIdListToFilterBy);
                    }
                });
            } else {
                footerShowMoreOutfits.setVisibility(View.GONE);
            }

        } else {
            findViewById(R.id.textViewEmptyPhotoList).setVisibility(View.VISIBLE);
        }
    }

    /**
     * After a failed first request: an empty list with the footer, whose text asks for the first
     * batch again.
     */
    private void offerRetryOfFirstBatch() {
        // This hides the loading view in every case. Only when no batch ever arrived does it
        // create an empty list and show the footer as a retry.
        layoutLoadPublicOutfits.setVisibility(View.GONE);
        if (publicOutfits == null) {
            publicOutfits = new ArrayList<>();
            moreOutfitsToShow = true;
            loadPublicPhotos();
        }
    }

    @Override
    public void onSuccess(final JsonElement jsonElement) {
        if (!isFinishing()) {
            layoutLoadPublicOutfits.setVisibility(View.GONE);

            try {
                GsonBuilder builder = new GsonBuilder();
                builder.registerTypeAdapter(Boolean.class, new BooleanTypeAdapter());
                Gson gson = builder.create();

                // If the more_outfits key is missing, get() returns null and this line throws,
                // which is handled like any parse failure below.
                moreOutfitsToShow = jsonElement.getAsJsonObject().get("more_outfits").getAsBoolean();

                JsonArray jsonArray = jsonElement.getAsJsonObject().getAsJsonArray("outfits");
                Type listType = new TypeToken<List<OutfitPhoto>>() {
                }.getType();
                List<OutfitPhoto> outfits = gson.fromJson(jsonArray, listType);
                if (publicOutfits == null) {
                    publicOutfits = new ArrayList<>();
                }
                // Outfits are appended rather than replacing earlier batches, so the ids sent with
                // the next footer click grow with each batch.
                publicOutfits.addAll(outfits);

                loadPublicPhotos();

            } catch (Exception e) {
                Log.e(TAG, "Json parsing failed with following error ->");
                e.printStackTrace();
                Toast.makeText(UserGalleryActivity.this, getString(R.string.error_general), Toast.LENGTH_SHORT).show();
                // After a bad response the footer is hidden, so no further load is offered. If the
                // list is null or empty, loadPublicPhotos shows the empty-list text instead.
                moreOutfitsToShow = false;
                loadPublicPhotos();
            }
        }
    }

    @Override
    public void onServerFailure() {
        if (!isFinishing()) {
            Toast.makeText(UserGalleryActivity.this, getString(R.string.error_general), Toast.LENGTH_SHORT).show();
            offerRetryOfFirstBatch();
            // Whether or not this was the first request, the footer goes back from its progress
            // bar to the tappable text, so the same load can be tried again.
            footerShowMoreOutfits.findViewById(R.id.pbLoadMoreOutfits).setVisibility(View.GONE);
            footerShowMoreOutfits.findViewById(R.id.textViewLoadMoreOutfits).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onAuthFailure() {
        if (!isFinishing()) {
            // Auth failures are handled exactly like server failures here.
            Toast.makeText(UserGalleryActivity.this, getString(R.string.error_general), Toast.LENGTH_SHORT).show();
            offerRetryOfFirstBatch();
            footerShowMoreOutfits.findViewById(R.id.pbLoadMoreOutfits).setVisibility(View.GONE);
            footerShowMoreOutfits.findViewById(R.id.textViewLoadMoreOutfits).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // ViewPublicPhotoActivity returns the photo it showed. Its fields are copied into the
        // entry with the same photo id, and only the first match is updated.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_VIEW_PUBLIC_PHOTO) {
                if (data != null) {
                    final Bundle extras = data.getExtras();
                    if (extras != null && extras.containsKey(ViewPublicPhotoActivity.EXTRA_OUTFIT_PHOTO)) {
                        OutfitPhoto viewedPhoto = (OutfitPhoto) extras.getSerializable(ViewPublicPhotoActivity.EXTRA_OUTFIT_PHOTO);
                        if (viewedPhoto != null) {
                            for (OutfitPhoto photo : publicOutfits) {
                                if (photo.getPhotoId().equals(viewedPhoto.getPhotoId())) {
                                    // Updating in place keeps the object the adapter already
                                    // holds, so loadPublicPhotos only needs to notify the adapter.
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

    /**
     * Binds OutfitPhoto entries to grid cells and reuses recycled cells through a view holder
     * stored as the view's tag.
     */
    private class OutfitPhotoListAdapter extends ArrayAdapter<OutfitPhoto> {

        OutfitPhotoListAdapter(List<OutfitPhoto> photos) {
            super(UserGalleryActivity.this, R.layout.grid_item_photo, photos);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final OutfitPhoto outfitPhoto = getItem(position);
            OutfitPhotoViewHolder holder;

            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.grid_item_photo, parent, false);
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

            Glide
                    .with(UserGalleryActivity.this)
                    .load(outfitPhoto.getThumbnailUrl())
                    .centerCrop()
                    .placeholder(getApplicationContext().getResources().getDrawable(R.drawable.default_empty_photo))
                    .error(getApplicationContext().getResources().getDrawable(R.drawable.img_not_found))
                    .into(holder.img);

            // The click listener is replaced on every bind, so a recycled cell opens the photo it
            // now shows rather than the one it was built for.
            holder.layoutPhotoContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(UserGalleryActivity.this, ViewPublicPhotoActivity.class);
                    intent.putExtra(ViewPublicPhotoActivity.EXTRA_OUTFIT_PHOTO, outfitPhoto);
                    startActivityForResult(intent, REQUEST_VIEW_PUBLIC_PHOTO);
                }
            });

            // Counts are grouped with US separators whatever the device locale; for example, 12345
            // shows as 12,345.
            holder.textViewViews.setText(String.format(Locale.US, "%,d", outfitPhoto.getViews()));
            holder.textViewComments.setText(String.format(Locale.US, "%,d", outfitPhoto.getComments()));
            holder.textViewLikes.setText(String.format(Locale.US, "%,d", outfitPhoto.getLikes()));

            return convertView;
        }

        private class OutfitPhotoViewHolder {
            ImageView img;
            ViewGroup layoutPhotoContainer;
            TextView textViewLikes;
            TextView textViewComments;
            TextView textViewViews;
        }
    }
}
