/*
 * Shows a dialog with one outfit photo, its owner and its comments, and lets the user add, like,
 * delete and moderate comments. The photo comes either straight from newInstance or from a server
 * lookup of ARG_OUTFIT_ID; either way onPhotoInfoReady fills the header, requests the owner's
 * details and loads the first page of comments. Comments live in one shared list, listComments,
 * which the inner CommentListAdapter wraps directly, so every add, remove or appended page is
 * shown by calling loadCommentList. Further pages are requested from the footer with the ids
 * already held, and the moreCommentsToShow flag from each response decides whether that footer
 * stays visible. Likes, deletes, mutes and blocks change local state at once and then tell the
 * server, reporting failures with a toast.
 */
package com.zalvenor.myoutfits.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.zalvenor.myoutfits.R;
import com.zalvenor.myoutfits.activities.MyProfileActivity;
import com.zalvenor.myoutfits.customviews.RoundImage;
import com.zalvenor.myoutfits.database.dataobjects.OutfitPhoto;
import com.zalvenor.myoutfits.entities.OutfitComment;
import com.zalvenor.myoutfits.entities.User;
import com.zalvenor.myoutfits.global.Analytics;
import com.zalvenor.myoutfits.helpers.BooleanTypeAdapter;
import com.zalvenor.myoutfits.helpers.ImageHelper;
import com.zalvenor.myoutfits.utilities.PrefUtils;
import com.zalvenor.myoutfits.utilities.TextViewUtils;
import com.zalvenor.myoutfits.utilities.UiUtils;
import com.zalvenor.myoutfits.volley.RestManager;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The fragment holds all list state; the adapter below is an inner class so it can reach photo,
 * listComments and loadCommentList.
 */
public class CommentFragment extends DialogFragment {

    public static final String ARG_OUTFIT_ID = "arg_outfit_id";
    public static final String ARG_COMMENT_ID = "arg_comment_id";

    private static final String TAG = CommentFragment.class.getSimpleName();

    private ViewGroup layoutLoadingComments;
    private ListView listViewComments;
    /**
     * Stays null until the first page of comments arrives or the user adds a comment;
     * onPhotoInfoReady treats null as "not loaded yet". Once created it is never replaced, so the
     * adapter and this field always share one list.
     */
    private List<OutfitComment> listComments;
    private CommentListAdapter adapterListComments;
    private ImageView imageViewProfileImage;
    private TextView textViewDisplayName;
    private TextView textViewOutfitDescription;
    private ImageView imageViewOutfit;
    private ImageView imageViewCloseWindow;
    /**
     * Null while the photo is still being fetched by id; several click handlers check for that
     * before using it.
     */
    private OutfitPhoto photo;
    /**
     * Inflated once and reused, so its click listener and visibility are set again each time
     * loadCommentList runs.
     */
    private View footerShowMoreComments;
    /**
     * Set from the "more_comments" field of each comments response and forced to false when
     * parsing fails, which hides the footer.
     */
    private boolean moreCommentsToShow = false;
    private Button buttonAddComment;

    // display the comment section for a photo object
    public static CommentFragment newInstance(OutfitPhoto photo, Bundle args) {
        CommentFragment commentFragment = new CommentFragment();
        // The photo is kept only in this field, so a fragment the system recreates starts with it
        // null and falls back to ARG_OUTFIT_ID, which is put in the arguments for it.
        if (photo != null) {
            // Puts the id into the caller's Bundle itself, so args must not be null.
            args.putLong(ARG_OUTFIT_ID, photo.getPhotoId());
        }
        commentFragment.setArguments(args);
        commentFragment.photo = photo;

        return commentFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Removes the title and applies the comment theme before the dialog is built; onCreateView
        // also requests the no-title window feature.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.ThemeCommentDialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_outfit_comments, container);

        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        initViews(view);

        if (photo != null) {
            // The photo was passed in, so the header and comments can load at once without a
            // lookup.
            onPhotoInfoReady();

        } else if (getArguments().containsKey(ARG_OUTFIT_ID)) {
            long outfitId = getArguments().getLong(ARG_OUTFIT_ID);
            // No photo object but an id: fetch the photo first, and onPhotoInfoReady runs from
            // that response instead.
            getOutfitById(outfitId);
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reported on every resume, so coming back to the dialog counts as another view.
        Analytics.reportScreenView("Comment Section");
    }

    private void initViews(View rootView) {
        imageViewProfileImage = (ImageView) rootView.findViewById(R.id.imageViewProfileImage);
        textViewDisplayName = (TextView) rootView.findViewById(R.id.textViewDisplayName);
        listViewComments = (ListView) rootView.findViewById(R.id.listViewComments);

        buttonAddComment = (Button) rootView.findViewById(R.id.btnComment);

        // if the user is registered we can show the button to add comments
        // if he didn't register , he can only register from here and THEN be able to add comments
        if (PrefUtils.getDidRegisterUser(getActivity())) {
            buttonAddComment.setText(getString(R.string.btn_add_comment));

            buttonAddComment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // While the photo is still being fetched by id, taps do nothing, since a new
                    // comment needs the photo id.
                    if (photo != null) {
                        showAddCommentDialog();
                    }
                }
            });

        } else {
            buttonAddComment.setText(getString(R.string.btn_register_to_comment));

            buttonAddComment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Unregistered users are sent to the profile screen to register, and the
                    // dialog closes behind them.
                    Intent intent = new Intent(getActivity(), MyProfileActivity.class);

                    startActivity(intent);

                    dismiss();
                }
            });
        }

        textViewOutfitDescription = (TextView) rootView.findViewById(R.id.textViewOutfitDescription);
        imageViewOutfit = (ImageView) rootView.findViewById(R.id.imageViewOutfit);
        imageViewCloseWindow = (ImageView) rootView.findViewById(R.id.imageViewCloseWindow);
        imageViewCloseWindow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        layoutLoadingComments = (ViewGroup) rootView.findViewById(R.id.layoutLoadingComments);

        // we create this footer because it will be needed later
        footerShowMoreComments = LayoutInflater.from(getActivity()).
                inflate(R.layout.footer_load_more_comments, null);
    }

    private void loadOutfitDetails() {

        // Only another user's photo makes the owner image open a profile dialog. The stored user
        // id must parse as a long for this comparison.
        if (photo.getUserId() != Long.parseLong(PrefUtils.getUserId(getActivity()))) {
            imageViewProfileImage.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // display the profile dialog
                        UserProfileDialogFragment userProfileFragment = UserProfileDialogFragment.newInstance(photo.getUserId());
                        getActivity().getSupportFragmentManager()
                                .beginTransaction().add(userProfileFragment, UserProfileDialogFragment.class.getSimpleName())
                                .commitAllowingStateLoss();

                }
            });
        }

        // An empty description leaves whatever text the layout already shows.
        if (!TextUtils.isEmpty(photo.getDescription())) {
            textViewOutfitDescription.setText(photo.getDescription());
        }

        Glide.with(getActivity())
                .load(photo.getThumbnailUrl())
                .centerCrop()
                .placeholder(getActivity().getApplicationContext().getResources().getDrawable(R.drawable.default_empty_photo))
                .error(getActivity().getApplicationContext().getResources().getDrawable(R.drawable.img_not_found))
                .into(imageViewOutfit);
    }

    /**
     * Fetches the photo when only its id is known. The response is an object whose "available"
     * flag says if the photo still exists and whose "outfit" field holds it.
     */
    private void getOutfitById(final long outfitId) {
        RestManager.getInstance().getOutfit(new RestManager.ResponseHandlerListener() {

            @Override
            public void onSuccess(JsonElement result) {

                // Network callbacks can arrive after the activity has gone, so each one checks it
                // first.
                if (getActivity() != null && !getActivity().isFinishing()) {

                    try {
                        boolean photoAvailable = result.getAsJsonObject().get("available").getAsBoolean();

                        if (photoAvailable) {

                            JsonElement jsonPhoto = result.getAsJsonObject().get("outfit");

                            GsonBuilder builder = new GsonBuilder();
                            // Each Gson built in this file registers BooleanTypeAdapter for
                            // Boolean fields before parsing.
                            builder.registerTypeAdapter(Boolean.class, new BooleanTypeAdapter());
                            Gson gson = builder.create();

                            photo = gson.fromJson(jsonPhoto, OutfitPhoto.class);
                            // Only here does photo become non-null on the lookup path, and the
                            // rest of the screen loads from it.
                            onPhotoInfoReady();

                        } else {
                            // make sure fragment is still displayed
                            if (isVisible()) {
                                Toast.makeText(getActivity(), getString(R.string.error_photo_not_available_anymore), Toast.LENGTH_SHORT).show();

                                dismiss();
                            }
                        }

                    } catch (Exception ex) {
                        Log.e(TAG, "Json parsing failed with following error ->");
                        ex.printStackTrace();
                        Toast.makeText(getActivity(), getString(R.string.error_general), Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onServerFailure() {
                // server error
                if (getActivity() != null && !getActivity().isFinishing()) {
                    Toast.makeText(getActivity(), getString(R.string.error_general), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onAuthFailure() {
                // Auth error
                if (getActivity() != null && !getActivity().isFinishing()) {
                    Toast.makeText(getActivity(), getString(R.string.error_general), Toast.LENGTH_SHORT).show();
                }
            }
        }, outfitId);

    }

    /**
     * caled when the photo object has been set
     * loads outfit details
     * load all outfit comments for this photo
     */
    private void onPhotoInfoReady() {

        loadOutfitDetails();

        loadOutfitOwnerDetails();

        // The first request passes a null filter, meaning the first page; the full loading layout
        // shows only for this first request.
        if (listComments == null) {
            getOutfitComments(null);

            layoutLoadingComments.setVisibility(View.VISIBLE);

        } else {
            // Comments already held are shown again without a new request.
            loadCommentList();
        }
    }

    /**
     * Opens a separate plain Dialog, not a fragment, with a text field, a send button and a cancel
     * button.
     */
    private void showAddCommentDialog() {
        final Dialog commentDialog = new Dialog(getActivity());
        commentDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        commentDialog.setContentView(R.layout.dialog_add_comment);

        final ProgressBar progressBarAddComment = (ProgressBar) commentDialog.findViewById(R.id.pbAddComment);
        final EditText editTextAddComment = (EditText) commentDialog.findViewById(R.id.editTextAddComment);

        editTextAddComment.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // The short-circuit means event is only read for IME_NULL, the Enter key case,
                // where it is not null. The key-up of Enter is not consumed; key-down and every
                // other editor action hide the keyboard.
                if ((actionId == EditorInfo.IME_NULL) && (event.getAction() != KeyEvent.ACTION_DOWN)) {
                    return false;
                }

                UiUtils.hideSoftInput(getActivity().getApplicationContext(), commentDialog.getCurrentFocus());

                return true;
            }
        });

        final Button btnComment = (Button) commentDialog.findViewById(R.id.btnComment);

        btnComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Empty text sends nothing and gives no feedback.
                if (editTextAddComment.getText().length() > 0) {
                    // Input and button stay disabled while the request runs, so the text read
                    // again on success is the text that was sent.
                    editTextAddComment.setEnabled(false);
                    btnComment.setEnabled(false);
                    progressBarAddComment.setVisibility(View.VISIBLE);

                    RestManager.getInstance().addOutfitComment(new RestManager.ResponseHandlerListener() {
                        @Override
                        public void onSuccess(JsonElement result) {

                            // A result that comes back after the comment dialog was cancelled is
                            // dropped, so the list is not changed either.
                            if (getActivity() != null && !getActivity().isFinishing() && commentDialog.isShowing()) {
                                try {

                                    // The server can refuse the comment with "blocked"; then the
                                    // dialog closes with a message and nothing is added.
                                    boolean isBlocked = result.getAsJsonObject().get("blocked").getAsBoolean();

                                    if (isBlocked) {

                                        Toast.makeText(getActivity(), getString(R.string.message_cannot_comment), Toast.LENGTH_LONG).show();
                                        commentDialog.dismiss();

                                    } else {

                                        // The new comment is built from ids and commenter details
                                        // the server returns plus the typed text, so no reload of
                                        // the list is needed.
                                        long commentId = result.getAsJsonObject().get("comment_id").getAsLong();
                                        long commenterUserId = result.getAsJsonObject().get("commenter_user_id").getAsLong();
                                        String commenterName = result.getAsJsonObject().get("commenter_name").getAsString();
                                        String commenterImageUrl = result.getAsJsonObject().get("commenter_image_url").getAsString();

                                        String comment = editTextAddComment.getText().toString();

                                        User user = new User(String.valueOf(commenterUserId),
                                                commenterName, null, commenterImageUrl, 0, 0, false);

                                        final OutfitComment outfitCommentInfo = new OutfitComment(commentId, photo.getPhotoId(),
                                                System.currentTimeMillis() / 1000, 0, false, comment, user);

                                        if (listComments == null) {
                                            listComments = new ArrayList<>();
                                        }

                                        // Added at index 0, so the user's own comment appears at
                                        // the top while loaded pages are appended at the end.
                                        listComments.add(0, outfitCommentInfo);

                                        loadCommentList();

                                        commentDialog.dismiss();
                                    }

                                } catch (JsonSyntaxException ex) {
                                    Log.e(TAG, "Json parsing failed with following error ->");
                                    ex.printStackTrace();
                                    Toast.makeText(getActivity(), getString(R.string.error_general), Toast.LENGTH_SHORT).show();

                                    editTextAddComment.setEnabled(true);
                                    btnComment.setEnabled(true);
                                    progressBarAddComment.setVisibility(View.GONE);
                                }
                            }
                        }

                        @Override
                        public void onServerFailure() {
                            // make sure only if the dialog is showing
                            if (commentDialog.isShowing()) {

                                progressBarAddComment.setVisibility(View.GONE);
                                editTextAddComment.setEnabled(true);
                                btnComment.setEnabled(true);
                            }
                        }

                        @Override
                        public void onAuthFailure() {
                            // make sure only if the dialog is showing
                            if (commentDialog.isShowing()) {

                                progressBarAddComment.setVisibility(View.GONE);
                                editTextAddComment.setEnabled(true);
                                btnComment.setEnabled(true);
                            }
                        }

                    }, photo.getPhotoId(), editTextAddComment.getText().toString());
                }
            }
        });

        Button btnCancel = (Button) commentDialog.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                commentDialog.dismiss();
            }
        });

        commentDialog.show();

    }


    /**
     * Requests the photo owner's profile by photo.getUserId() to fill the header name and image;
     * an auth failure is ignored.
     */
    private void loadOutfitOwnerDetails() {

        RestManager.getInstance().getUserDetails(new RestManager.ResponseHandlerListener() {

            @Override
            public void onSuccess(JsonElement result) {

                if (getActivity() != null && !getActivity().isFinishing()) {
                    try {

                        GsonBuilder builder = new GsonBuilder();
                        builder.registerTypeAdapter(Boolean.class, new BooleanTypeAdapter());
                        Gson gson = builder.create();

                        // The whole response is parsed as one User object.
                        final User user = gson.fromJson(result, User.class);

                        loadUserDetails(user);

                    } catch (Exception ex) {
                        ex.printStackTrace();
                        Toast.makeText(getActivity(), getString(R.string.error_general), Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onServerFailure() {

                // server error
                if (getActivity() != null && !getActivity().isFinishing()) {
                    Toast.makeText(getActivity(), getString(R.string.error_general), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onAuthFailure() {

                // Auth error
            }

        }, photo.getUserId());
    }

    private void loadUserDetails(User user) {
        // Without an image URL the header keeps its default image.
        if (!TextUtils.isEmpty(user.getImageUrl())) {
            ImageHelper.getImage(user.getImageUrl(), new Response.Listener<Bitmap>() {
                @Override
                public void onResponse(Bitmap response) {

                    // The downloaded bitmap is wrapped in RoundImage before it is set on the
                    // header image view.
                    RoundImage roundedImage = new RoundImage(response);
                    imageViewProfileImage.setImageDrawable(roundedImage);
                }

            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // nothing to handle at this point
                    Log.e(TAG, "Error trying to download user profile image.");
                }

            }, TAG);
        }

        if (!TextUtils.isEmpty(user.getName())) {
            textViewDisplayName.setText(user.getName());
        }
    }

    /**
     * Loads one page of comments. A null list asks for the first page; a list of ids asks for
     * comments not in it, and the results are appended to listComments.
     */
    private void getOutfitComments(final List<Long> commentIdListToFilterBy) {

        RestManager.getInstance().getCommentsForOutfit(new RestManager.ResponseHandlerListener() {

            @Override
            public void onSuccess(JsonElement result) {

                if (getActivity() != null && !getActivity().isFinishing()) {

                    // Hides the first-load layout; for later pages it is already hidden and the
                    // footer spinner shows progress instead.
                    layoutLoadingComments.setVisibility(View.GONE);

                    try {
                        GsonBuilder builder = new GsonBuilder();
                        builder.registerTypeAdapter(Boolean.class, new BooleanTypeAdapter());
                        Gson gson = builder.create();

                        moreCommentsToShow = result.getAsJsonObject().get("more_comments").getAsBoolean();

                        JsonArray jsonArrayComments = result.getAsJsonObject().getAsJsonArray("comments");

                        final Type commentListType = new TypeToken<List<OutfitComment>>() {
                        }.getType();

                        final List<OutfitComment> listOfNewOutfitComments = gson.fromJson(jsonArrayComments, commentListType);

                        if (listComments == null) {
                            listComments = new ArrayList<>();
                        }

                        // Pages are appended, so server order is kept after any comments added
                        // locally at the top.
                        listComments.addAll(listOfNewOutfitComments);

                        loadCommentList();

                    } catch (Exception ex) {
                        Log.e(TAG, "Json parsing failed with following error ->");
                        ex.printStackTrace();
                        Toast.makeText(getActivity(), getString(R.string.error_general), Toast.LENGTH_SHORT).show();

                        // Parse failure turns "show more" off so the footer does not offer a
                        // request that failed the same way.
                        moreCommentsToShow = false;

                        loadCommentList();
                    }
                }
            }

            @Override
            public void onServerFailure() {

            // server error
            if (getActivity() != null && !getActivity().isFinishing()) {
                Toast.makeText(getActivity(), getString(R.string.error_general), Toast.LENGTH_SHORT).show();
                // The spinners go and "show more" comes back, to try again.
                layoutLoadingComments.setVisibility(View.GONE);
                loadCommentList();
            }
        }

        @Override
        public void onAuthFailure () {

            // Auth error
            if (getActivity() != null && !getActivity().isFinishing()) {
                // Auth failure leaves moreCommentsToShow unchanged like a server failure, but
                // shows no toast.
                layoutLoadingComments.setVisibility(View.GONE);
                loadCommentList();
            }
        }

    }, photo.getPhotoId(), commentIdListToFilterBy);

}

/**
 * Builds the list view on the first call and refreshes it after, then shows or hides the footer
 * from moreCommentsToShow. Every change to listComments in this file is followed by a call here.
 */
private void loadCommentList() {

    // Nothing to show before the first page or the first added comment exists.
    if (listComments != null) {
        if (adapterListComments == null) {
            // The adapter wraps listComments itself, not a copy, so notifyDataSetChanged is enough
            // to show later changes to that list.
            adapterListComments = new CommentListAdapter(listComments);

            // add show more comments button and set adapter
            listViewComments.addFooterView(footerShowMoreComments);
            listViewComments.setAdapter(adapterListComments);

            // getView() is null until onCreateView has returned, so the empty view is only
            // attached when this runs after that.
            if (getView() != null) {
                listViewComments.setEmptyView(getView().findViewById(R.id.textViewNoComments));
            }
        }

        adapterListComments.notifyDataSetChanged();

        // check if should display show more comments button
        if (moreCommentsToShow) {
            footerShowMoreComments.findViewById(R.id.layoutLoadMoreComments)
                    .setVisibility(View.VISIBLE);
            // Resets the footer from its loading state to the clickable text, for example after a
            // page arrives with more still left.
            footerShowMoreComments.findViewById(R.id.pbLoadMoreComments)
                    .setVisibility(View.GONE);
            footerShowMoreComments.findViewById(R.id.textViewLoadMoreComments)
                    .setVisibility(View.VISIBLE);

            // add to click event
            footerShowMoreComments.findViewById(R.id.textViewLoadMoreComments)
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // show progress bar to indicate data is being loaded
                            footerShowMoreComments.findViewById(R.id.pbLoadMoreComments)
                                    .setVisibility(View.VISIBLE);
                            footerShowMoreComments.findViewById(R.id.textViewLoadMoreComments)
                                    .setVisibility(View.GONE);

                            // send the ids of the comments already loaded so they are not returned again
                            List<Long> commentIdListToFilterBy = new ArrayList<>();
                            // Every held comment id is sent, including ones added locally, so none
                            // of them come back in the next page.
                            for (OutfitComment comment : listComments) {
                                commentIdListToFilterBy.add(comment.getCommentId());
                            }

                            getOutfitComments(commentIdListToFilterBy);
                        }
                    });

        } else {
            // Hiding the inner layout rather than removing the footer lets it be shown again
            // without re-adding it.
            footerShowMoreComments.findViewById(R.id.layoutLoadMoreComments)
                    .setVisibility(View.GONE);
        }
    }

}


// the list view  adapter
class CommentListAdapter extends ArrayAdapter<OutfitComment> {

    /**
     * Shows each comment row with commenter image and name, date, text, like count and state, and
     * an options button; it acts on the fragment's fields directly.
     */
    CommentListAdapter(List<OutfitComment> outfitComments) {
        // Uses the fragment's activity as context, so the adapter can only be built while the
        // fragment is attached.
        super(getActivity(), R.layout.list_item_comment, outfitComments);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final OutfitComment outfitComment = getItem(position);

        OutfitCommentViewHolder holder;

        // A new row inflates the layout and caches its child views in a holder; a recycled row
        // reuses the holder stored in its tag.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.list_item_comment, parent, false);

            holder = new OutfitCommentViewHolder();

            holder.imageViewCommenter = (ImageView) convertView.findViewById(R.id.imageViewCommenter);
            holder.textViewCommenterName = (TextView) convertView.findViewById(R.id.textViewCommenterName);
            holder.textViewCommentDate = (TextView) convertView.findViewById(R.id.textViewCommentDate);
            holder.imageViewMoreOptions = (ImageView) convertView.findViewById(R.id.imageViewMoreOptions);
            holder.textViewComment = (TextView) convertView.findViewById(R.id.textViewComment);
            holder.textViewLikes = (TextView) convertView.findViewById(R.id.textViewLikes);
            holder.imageViewLiked = (ImageView) convertView.findViewById(R.id.imageViewLiked);

            convertView.setTag(holder);

        } else {
            holder = (OutfitCommentViewHolder) convertView.getTag();
        }

        // A recycled row must not keep the listener of the comment it showed before.
        holder.imageViewCommenter.setOnClickListener(null);
        if (outfitComment.getCommenter() != null) {
            // Both listener callbacks return false, which lets Glide put the image or the
            // placeholder into the view itself.
            Glide.with(getActivity())
                    .load(outfitComment.getCommenter().getImageUrl())
                    .centerCrop()
                    .placeholder(getActivity().getApplicationContext().getResources().getDrawable(R.drawable.def_user_image))
                    .listener(new RequestListener<String, GlideDrawable>() {
                        @Override
                        public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                            return false;
                        }
                    })
                    .into(holder.imageViewCommenter);

            if (!TextUtils.isEmpty(outfitComment.getCommenter().getName())) {
                holder.textViewCommenterName.setText(outfitComment.getCommenter().getName());
            }

            // Commenter ids are compared as strings with the stored user id, and only other users'
            // images open their profile.
            if (!outfitComment.getCommenter().getUserId().equals(PrefUtils.getUserId(getActivity()))) {

                // display the profile dialog
                holder.imageViewCommenter.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        // The commenter id is held as a String and must parse as a long here.
                        UserProfileDialogFragment userProfileFragment = UserProfileDialogFragment.newInstance(Long.parseLong(outfitComment.getCommenter().getUserId()));
                        getActivity().getSupportFragmentManager()
                                .beginTransaction().add(userProfileFragment, UserProfileDialogFragment.class.getSimpleName())
                                .commitAllowingStateLoss();

                    }

                });
            }
        }

        // The stored time goes through TextViewUtils.getWhenFormat for display.
        holder.textViewCommentDate.setText(TextViewUtils.getWhenFormat(outfitComment.getTimeAdded()));

        if (!TextUtils.isEmpty(outfitComment.getComment())) {
            holder.textViewComment.setText(outfitComment.getComment());
        }

        // Locale.US with "%,d" groups thousands with commas, so 1234 likes shows as "1,234"
        // whatever the device language.
        holder.textViewLikes.setText(String.format(Locale.US, "%,d", outfitComment.getLikes()));

        if (outfitComment.isDidLike()) {
            holder.imageViewLiked.setImageDrawable(getResources().getDrawable(R.drawable.ic_like_liked));

        } else {
            holder.imageViewLiked.setImageDrawable(getResources().getDrawable(R.drawable.ic_like_normal));
        }

        final OutfitCommentViewHolder viewHolder = holder;
        // A new listener is set on every bind so a recycled row likes the comment it now shows.
        holder.imageViewLiked.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                likeComment(viewHolder, outfitComment);
            }
        });

        // Rows without a commenter never show the options button.
        if (outfitComment.getCommenter() != null) {
            setMoreOptions(holder.imageViewMoreOptions, outfitComment);
        } else {
            holder.imageViewMoreOptions.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * The options button shows only for the user's own comment or for any comment on the user's
     * own photo.
     */
    private void setMoreOptions(ImageView imageViewMoreOptions, final OutfitComment outfitComment) {

        String commenterUserId = outfitComment.getCommenter().getUserId();

        final boolean isMyComment = commenterUserId.equals(PrefUtils.getUserId(getActivity()));
        // photo.getUserId() is a long, so it is turned into a String to compare with the stored
        // id, for example 42 becomes "42".
        final boolean isMyPhoto = String.valueOf(photo.getUserId()).equals(PrefUtils.getUserId(getActivity()));

        if (!isMyComment && !isMyPhoto) {
            imageViewMoreOptions.setVisibility(View.GONE);

        } else {
            imageViewMoreOptions.setVisibility(View.VISIBLE);

            imageViewMoreOptions.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    showMoreOptionsDialog(outfitComment, isMyComment, isMyPhoto);
                }
            });
        }
    }

    /**
     * Own comments get one "delete" item; on the user's own photo, others' comments get "delete"
     * and "mute" or "unmute". When both apply, the own-comment branch wins and no mute item shows.
     */
    private void showMoreOptionsDialog(final OutfitComment outfitComment, boolean isMyComment, final boolean isMyPhoto) {

        if (isMyComment || isMyPhoto) {

            AlertDialog.Builder builder;
            AlertDialog alert;

            builder = new AlertDialog.Builder(getActivity());

            if (isMyComment) {
                builder.setItems(new CharSequence[]
                                {getString(R.string.btn_delete_comment)},

                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            // Removed from the list and redrawn before the server call, with no
                            // confirmation; a failed delete only shows a toast and the comment
                            // stays gone locally.
                            listComments.remove(outfitComment);
                            loadCommentList();

                            deleteComment(outfitComment.getCommentId());
                            }
                        });

            } else if (isMyPhoto) {

                final boolean shouldMuteUser;
                String muteOption;

                // set the right option to display (mute or unmute)
                String mutedUserIds = PrefUtils.getMutedUserIds(getActivity());

                // Wrapping both the stored comma-separated ids and the commenter id in commas
                // matches whole ids only. With stored "12,34", id "3" is not found in ",12,34," so
                // the item says mute, while "34" is found so it says unmute.
                if (("," + mutedUserIds + ",").contains("," + outfitComment.getCommenter().getUserId() + ",")) {
                    shouldMuteUser = false;
                    muteOption = getString(R.string.btn_unmute_notifications);
                } else {
                    shouldMuteUser = true;
                    muteOption = getString(R.string.btn_mute_notifications);
                }

                builder.setItems(new CharSequence[]
                                {getString(R.string.btn_delete_comment),
                                        muteOption},

                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // The indexes follow the order of the items array: 0 is delete, 1
                                // is mute or unmute.
                                switch (which) {
                                    case 0:
                                        // Here deleting goes through a second dialog that can also
                                        // block the commenter.
                                        showDeleteCommentOptionsDialog(outfitComment);

                                        break; // delete comment option

                                    case 1: // mute / unmute option
                                        if (shouldMuteUser) {
                                            // The local muted list changes before the server call
                                            // and is not reverted if that call fails.
                                            PrefUtils.addMutedUserId(getActivity(), outfitComment.getCommenter().getUserId());

                                        } else {
                                            PrefUtils.removeMutedUserId(getActivity(), outfitComment.getCommenter().getUserId());
                                        }

                                        RestManager.getInstance().muteUser(new RestManager.ResponseHandlerListener() {
                                            @Override
                                            public void onSuccess(JsonElement result) {
                                            }

                                            @Override
                                            public void onServerFailure() {
                                                // server error
                                                if (getActivity() != null && !getActivity().isFinishing()) {
                                                    Toast.makeText(getActivity(), getString(R.string.error_action_sync), Toast.LENGTH_SHORT).show();
                                                }
                                            }

                                            @Override
                                            public void onAuthFailure() {
                                                // Auth error
                                                if (getActivity() != null && !getActivity().isFinishing()) {
                                                    Toast.makeText(getActivity(), getString(R.string.error_action_sync), Toast.LENGTH_SHORT).show();
                                                }
                                            }

                                        }, outfitComment.getCommenter().getUserId(), shouldMuteUser);

                                        break;

                                }
                            }
                        });
            }

            alert = builder.create();

            alert.show();
        }
    }


    /**
     * Sends the delete and ignores the result; the caller has already removed the comment from the
     * list.
     */
    private void deleteComment(long commentId) {

        RestManager.getInstance().deleteComment(new RestManager.ResponseHandlerListener() {
            @Override
            public void onSuccess(JsonElement result) {
            }

            @Override
            public void onServerFailure() {
                // server error
                if (getActivity() != null && !getActivity().isFinishing()) {
                    Toast.makeText(getActivity(), getString(R.string.error_action_sync), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onAuthFailure() {
                // Auth error
                if (getActivity() != null && !getActivity().isFinishing()) {
                    Toast.makeText(getActivity(), getString(R.string.error_action_sync), Toast.LENGTH_SHORT).show();
                }
            }

        }, commentId);
    }


    /**
     * Shows delete options for a comment on the user's own photo.
     */
    private void showDeleteCommentOptionsDialog(final OutfitComment outfitComment) {
        final Dialog deleteCommentDialog = new Dialog(getActivity());
        deleteCommentDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        deleteCommentDialog.setContentView(R.layout.dialog_delete_comment_options);

        final RadioGroup radioGroupDeleteOptions = (RadioGroup) deleteCommentDialog.findViewById(R.id.radioGroupDeleteComment);

        Button btnCancel = (Button) deleteCommentDialog.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteCommentDialog.dismiss();
            }
        });

        Button btnDone = (Button) deleteCommentDialog.findViewById(R.id.btnDone);
        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Done always deletes the comment, whichever radio button is chosen or if none is.
                listComments.remove(outfitComment);
                loadCommentList();
                deleteComment(outfitComment.getCommentId());

                // Only the delete-and-block option also blocks the commenter, passing true to
                // blockUser.
                if (radioGroupDeleteOptions.getCheckedRadioButtonId() == R.id.radioGroupDeleteCommentOptionDeleteAndBlock) {

                    RestManager.getInstance().blockUser(new RestManager.ResponseHandlerListener() {
                        @Override
                        public void onSuccess(JsonElement result) {
                        }

                        @Override
                        public void onServerFailure() {
                            // server error
                            if (getActivity() != null && !getActivity().isFinishing()) {
                                Toast.makeText(getActivity(), getString(R.string.error_action_sync), Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onAuthFailure() {
                            // Auth error
                            if (getActivity() != null && !getActivity().isFinishing()) {
                                Toast.makeText(getActivity(), getString(R.string.error_action_sync), Toast.LENGTH_SHORT).show();
                            }
                        }

                    }, outfitComment.getCommenter().getUserId(), true);

                }

                deleteCommentDialog.dismiss();
            }
        });

        deleteCommentDialog.show();
    }

    /**
     * Toggles the like at once in the model and the row, then tells the server the new state.
     */
    private void likeComment(final OutfitCommentViewHolder holder,
                             final OutfitComment outfitComment) {

        // The new state is the opposite of the current one and is stored before the request, so
        // the request and the display agree.
        final boolean isLiked = !outfitComment.isDidLike();
        outfitComment.setDidLike(isLiked);

        RestManager.getInstance().likeOutfitComment(new RestManager.ResponseHandlerListener() {
            @Override
            public void onSuccess(JsonElement result) {
            }

            @Override
            public void onServerFailure() {
                // server error
                if (getActivity() != null && !getActivity().isFinishing()) {
                    Toast.makeText(getActivity(), getString(R.string.error_action_sync), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onAuthFailure() {
                // Auth error
                if (getActivity() != null && !getActivity().isFinishing()) {
                    Toast.makeText(getActivity(), getString(R.string.error_action_sync), Toast.LENGTH_SHORT).show();
                }
            }

        }, outfitComment.getCommentId(), isLiked);

        // Counts change locally only; 5 likes becomes 6 on like, and unliking at 0 stays at 0.
        if (isLiked) {
            holder.imageViewLiked.setImageDrawable(getResources().getDrawable(R.drawable.ic_like_liked));

            // increase likes for immediate feedback
            outfitComment.setLikes(outfitComment.getLikes() + 1);

        } else {
            holder.imageViewLiked.setImageDrawable(getResources().getDrawable(R.drawable.ic_like_normal));

            if (outfitComment.getLikes() > 0) {
                // decrease likes
                outfitComment.setLikes(outfitComment.getLikes() - 1);
            }
        }

        // change text view
        holder.textViewLikes.setText(String.format(Locale.US, "%,d", outfitComment.getLikes()));

        // disable the button briefly
        holder.imageViewLiked.setEnabled(false);

        // The like button is off for 1500 ms after each tap, so fast repeated taps do not send a
        // burst of toggles; it comes back only if the activity is still alive.
        holder.imageViewLiked.postDelayed(new Runnable() {
            @Override
            public void run() {
                // make sure activity is still alive
                if (getActivity() != null && !getActivity().isFinishing()) {
                    holder.imageViewLiked.setEnabled(true);
                }
            }
        }, 1500);

    }

    /**
     * Holds the row's child views so a recycled row skips the findViewById lookups.
     */
    private class OutfitCommentViewHolder {

        ImageView imageViewCommenter;
        TextView textViewCommenterName;
        TextView textViewCommentDate;
        ImageView imageViewMoreOptions;
        TextView textViewComment;
        TextView textViewLikes;
        ImageView imageViewLiked;
    }
}

}
