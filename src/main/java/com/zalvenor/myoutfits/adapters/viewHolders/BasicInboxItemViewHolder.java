/*
 * Binds one inbox entry to a RecyclerView row: read or unread styling, up to two images, a message
 * chosen by item type and amount, and a relative date. populate must run on every bind because it
 * also installs two click listeners that capture the current InboxItem. The mark-as-read area
 * toggles the read flag, and the row itself opens what the entry points to and then marks it read.
 * Both listeners change the local InboxItem and send the new status through RestManager with empty
 * callbacks, so the row's look changes whatever the server answers. Read state is shown by three
 * views kept in step: the row background, the mask over the primary image and the status icon.
 */
package com.zalvenor.myoutfits.adapters.viewHolders;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.zalvenor.myoutfits.R;
import com.zalvenor.myoutfits.activities.ViewPhotoActivity;
import com.zalvenor.myoutfits.database.DbManager;
import com.zalvenor.myoutfits.database.dataobjects.InboxItem;
import com.zalvenor.myoutfits.database.dataobjects.OutfitPhoto;
import com.zalvenor.myoutfits.enums.InboxItemType;
import com.zalvenor.myoutfits.fragments.CommentFragment;
import com.zalvenor.myoutfits.fragments.MyOutfitsBrowserFragment;
import com.zalvenor.myoutfits.utilities.TextViewUtils;
import com.zalvenor.myoutfits.volley.RestManager;
import com.google.gson.JsonElement;

import java.util.Locale;

/**
 * Row holder for one inbox entry; the activity it receives is used for resources, Glide requests,
 * fragment transactions, dialogs and starting activities for a result.
 */
public class BasicInboxItemViewHolder extends RecyclerView.ViewHolder{

    /**
     * The same root view the base class keeps; its background shows read state and it takes the
     * row click.
     */
    private View mItemView;
    private AppCompatActivity activity;
    private ImageView imageViewPrimary;
    /**
     * Drawn over the primary image and swapped between a white and a beige mask, in step with the
     * row background.
     */
    private ImageView imageViewPrimaryMask;
    private ImageView imageViewSecondary;
    private ImageView imageViewNotificationType;
    private TextView textViewMessage;
    private TextView textViewDate;

    /**
     * Status icon only; taps are taken by layoutMarkAsRead below, which encloses the tap area.
     */
    private ImageView imageViewMarkAsRead;
    private ViewGroup layoutMarkAsRead;

    /**
     * Child views are looked up once here, so populate can be called again and again as the row is
     * recycled without further lookups.
     */
    public BasicInboxItemViewHolder(View itemView, AppCompatActivity activity) {
        super(itemView);
        this.activity = activity;
        this.mItemView = itemView;
        this.imageViewPrimary = itemView.findViewById(R.id.imageViewPrimary);
        this.imageViewPrimaryMask = itemView.findViewById(R.id.imageViewPrimaryMask);
        this.imageViewSecondary = itemView.findViewById(R.id.imageViewSecondary);
        this.imageViewNotificationType = itemView.findViewById(R.id.imageViewNotificationType);
        this.textViewMessage = itemView.findViewById(R.id.textViewMessage);
        this.textViewDate = itemView.findViewById(R.id.textViewDate);
        this.imageViewMarkAsRead = itemView.findViewById(R.id.imageViewMarkAsRead);
        this.layoutMarkAsRead = itemView.findViewById(R.id.layoutMarkAsRead);
    }

    /**
     * Each call replaces both click listeners, since setOnClickListener keeps only the last one,
     * so a recycled row always acts on the item bound most recently.
     */
    public void populate(final InboxItem inboxItem){

        // Read state picks a matching trio of background colour, image mask and status icon; the
        // same trio is reapplied in both click listeners.
        if (inboxItem.getIsRead()) {
            mItemView.setBackgroundColor(activity.getResources().getColor(R.color.white));
            imageViewPrimaryMask.setImageDrawable(activity.getResources().getDrawable(R.drawable.round_img_white_mask));
            imageViewMarkAsRead.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_inbox_item_status_read));
        }
        else {
            mItemView.setBackgroundColor(activity.getResources().getColor(R.color.beige));
            imageViewPrimaryMask.setImageDrawable(activity.getResources().getDrawable(R.drawable.round_img_beige_mask));
            imageViewMarkAsRead.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_inbox_item_status_unread));
        }

        // TextUtils.isEmpty treats null and "" alike, so a missing URL falls through to a fixed
        // drawable instead of a Glide request; while a URL loads, the default user image is the
        // placeholder.
        if (!TextUtils.isEmpty(inboxItem.getImgUrlPrimary()))
            Glide.with(activity)
                    .load(inboxItem.getImgUrlPrimary())
                    .centerCrop()
                    .placeholder(activity.getApplicationContext().getResources().getDrawable(R.drawable.def_user_image))
                    .into(imageViewPrimary);
        else{
            // Likes and admin messages fall back to the framed logo; every other type falls back
            // to the default user image.
            if (inboxItem.getItemType() == InboxItemType.NEW_OUTFIT_LIKE || inboxItem.getItemType() == InboxItemType.ADMIN_MESSAGE)
                imageViewPrimary.setImageDrawable(activity.getResources().getDrawable(R.drawable.img_logo_framed));
            else
                imageViewPrimary.setImageDrawable(activity.getResources().getDrawable(R.drawable.def_user_image));
        }

        // The secondary image is shown only when it has a URL; otherwise it is set to GONE, which
        // also hides an image left over from an earlier bind of this row.
        if (!TextUtils.isEmpty(inboxItem.getImgUrlSecondary())) {
            Glide.with(activity)
                    .load(inboxItem.getImgUrlSecondary())
                    .centerCrop()
                    .placeholder(activity.getApplicationContext().getResources().getDrawable(R.drawable.default_empty_photo))
                    .into(imageViewSecondary);
            imageViewSecondary.setVisibility(View.VISIBLE);
        }
        else
            imageViewSecondary.setVisibility(View.GONE);

        // Comment notices pick one of three wordings by amount; a null amount or one below 2 gets
        // the single wording with only the name.
        if (inboxItem.getItemType() == InboxItemType.NEW_OUTFIT_COMMENT){
            SpannableString spannedStr;
            // Example: amount 5 fills the bold multiple-comments format with the name and 4
            // (amount minus one); each message is built from two pieces, the formatted first piece
            // and a leading space plus the normal text.
            if (inboxItem.getAmount() != null && inboxItem.getAmount() > 2){
                spannedStr = TextViewUtils.getMixedFontString(new String[]{String.format(Locale.getDefault(), activity.getString(R.string.inbox_message_comments_multiple_bold), inboxItem.getName(), inboxItem.getAmount() - 1), String.format(" %s", activity.getString(R.string.inbox_message_comments_multiple_normal))}, new int[]{0}, "sans-serif", Typeface.BOLD);
            }
            else if (inboxItem.getAmount() != null && inboxItem.getAmount() == 2){
                // Amount exactly 2 uses the couple wording, whose format takes only the name.
                spannedStr = TextViewUtils.getMixedFontString(new String[]{String.format(Locale.getDefault(), activity.getString(R.string.inbox_message_comments_couple_bold), inboxItem.getName()), String.format(" %s", activity.getString(R.string.inbox_message_comments_couple_normal))}, new int[]{0}, "sans-serif", Typeface.BOLD);
            }
            else
                spannedStr = TextViewUtils.getMixedFontString(new String[]{String.format(Locale.getDefault(), "%s", inboxItem.getName()), String.format(" %s", activity.getString(R.string.inbox_message_comments_single_normal))}, new int[]{0}, "sans-serif", Typeface.BOLD);

            textViewMessage.setText(spannedStr);

            imageViewNotificationType.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_comment));
        }
        else if (inboxItem.getItemType() == InboxItemType.NEW_OUTFIT_LIKE){
            // The like count is passed straight into the bold format; no name is shown for likes.
            SpannableString spannedStr = TextViewUtils.getMixedFontString(new String[]{String.format(Locale.getDefault(), activity.getString(R.string.inbox_message_likes_bold), inboxItem.getAmount()), String.format(" %s", activity.getString(R.string.inbox_message_likes_normal))}, new int[]{0}, "sans-serif", Typeface.BOLD);
            textViewMessage.setText(spannedStr);

            imageViewNotificationType.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_like_liked));
        }
        else if (inboxItem.getItemType() == InboxItemType.ADMIN_MESSAGE){
            // Admin messages start with a fixed system-message string, followed by the item name
            // as the second piece.
            SpannableString spannedStr = TextViewUtils.getMixedFontString(new String[]{activity.getString(R.string.inbox_message_system_message), String.format(" %s", inboxItem.getName())}, new int[]{0}, "sans-serif", Typeface.BOLD);
            textViewMessage.setText(spannedStr);

            imageViewNotificationType.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_bell));
        }
        else
            textViewMessage.setText("");

        // The date shown is derived from the item's last update, not from when it was created.
        textViewDate.setText(TextViewUtils.getWhenFormat(inboxItem.getLastUpdate()));

        // Tapping the status area toggles between read and unread in both directions, unlike the
        // row click, which only ever marks the item read.
        layoutMarkAsRead.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flag is flipped before the request so the value sent is the new state; for
                // example a read item sends false.
                inboxItem.setIsRead(!inboxItem.getIsRead());
                // All three callbacks are empty, so a failed request leaves the local flag and
                // styling flipped anyway.
                RestManager.getInstance().setInboxItemReadStatus(new RestManager.ResponseHandlerListener() {
                                                                     @Override
                                                                     public void onSuccess(JsonElement jsonElement) {

                                                                     }

                                                                     @Override
                                                                     public void onServerFailure() {

                                                                     }

                                                                     @Override
                                                                     public void onAuthFailure() {

                                                                     }
                                                                 },
                        inboxItem.getId(),
                        inboxItem.getIsRead()
                );

                // Restyles from the flipped flag with the same trio populate uses.
                if (inboxItem.getIsRead()) {
                    mItemView.setBackgroundColor(activity.getResources().getColor(R.color.white));
                    imageViewPrimaryMask.setImageDrawable(activity.getResources().getDrawable(R.drawable.round_img_white_mask));
                    imageViewMarkAsRead.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_inbox_item_status_read));
                }
                else {
                    mItemView.setBackgroundColor(activity.getResources().getColor(R.color.beige));
                    imageViewPrimaryMask.setImageDrawable(activity.getResources().getDrawable(R.drawable.round_img_beige_mask));
                    imageViewMarkAsRead.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_inbox_item_status_unread));
                }
            }
        });

        // Installed after the mark-as-read listener; the two listeners act on the same captured
        // InboxItem.
        handleClick(inboxItem);
    }

    /**
     * Exposes the root row view.
     */
    public View getView(){return mItemView;}

    /**
     * The row click opens the entry's target by type, or shows a general error toast when the type
     * or its needed data does not match, and then marks the entry read in every case.
     */
    private void handleClick(final InboxItem inboxItem){
        this.mItemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Comment notices need an outfit id; the comment screen is added as a tagged
                // fragment, and commitAllowingStateLoss lets the transaction go through even after
                // the activity has saved its state.
                if (inboxItem.getItemType() == InboxItemType.NEW_OUTFIT_COMMENT && inboxItem.getOutfitId() != null) {
                    Bundle bundle = new Bundle();
                    bundle.putLong(CommentFragment.ARG_OUTFIT_ID, inboxItem.getOutfitId());
                    CommentFragment dialog = CommentFragment.newInstance(null, bundle);
                    activity.getSupportFragmentManager().beginTransaction()
                            .add(dialog, CommentFragment.class.getSimpleName())
                            .commitAllowingStateLoss();
                }
                else if(inboxItem.getItemType() == InboxItemType.NEW_OUTFIT_LIKE && inboxItem.getOutfitId() != null) {
                    // Like notices open the photo only if the outfit still exists in the local
                    // database; the lookup uses the outfit id from the inbox item.
                    OutfitPhoto outfitPhoto = DbManager.getInstance().getOutfitPhotoRepo().getOutfitPhotoForId(inboxItem.getOutfitId());
                    if (outfitPhoto != null) { //Photo might have been already deleted from device
                        Intent intent = new Intent(activity, ViewPhotoActivity.class);
                        intent.putExtra(ViewPhotoActivity.EXTRA_OUTFIT_PHOTO, outfitPhoto);
                        // The result returns to the activity's onActivityResult under
                        // MyOutfitsBrowserFragment's request code, not to a fragment of this
                        // holder.
                        activity.startActivityForResult(intent, MyOutfitsBrowserFragment.REQUEST_SHOW_PHOTO);
                    }
                    else
                        Toast.makeText(activity, activity.getString(R.string.error_photo_not_available_anymore),Toast.LENGTH_SHORT).show();
                }
                else if(inboxItem.getItemType() == InboxItemType.ADMIN_MESSAGE && !TextUtils.isEmpty(inboxItem.getExtraInfo()) && !TextUtils.isEmpty(inboxItem.getName()))
                    showAdminMessage(inboxItem.getName(), inboxItem.getExtraInfo());
                else
                    Toast.makeText(activity, activity.getString(R.string.error_general),Toast.LENGTH_SHORT).show();

                // A request is sent only when the item was unread, so tapping a read row costs no
                // network call; the local update below runs regardless.
                if (!inboxItem.getIsRead()) {
                    RestManager.getInstance().setInboxItemReadStatus(new RestManager.ResponseHandlerListener() {
                                                                         @Override
                                                                         public void onSuccess(JsonElement jsonElement) {

                                                                         }

                                                                         @Override
                                                                         public void onServerFailure() {

                                                                         }

                                                                         @Override
                                                                         public void onAuthFailure() {

                                                                         }
                                                                     },
                            inboxItem.getId(),
                            true
                    );
                }

                //set as read
                inboxItem.setIsRead(true);
                // Restyles as read even when nothing could be opened and a toast was shown
                // instead.
                mItemView.setBackgroundColor(activity.getResources().getColor(R.color.white));
                imageViewPrimaryMask.setImageDrawable(activity.getResources().getDrawable(R.drawable.round_img_white_mask));
                imageViewMarkAsRead.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_inbox_item_status_read));
            }
        });
    }

    /**
     * The title is the item name and the body is its extra info; the close button's listener is
     * empty because the positive button already dismisses the dialog.
     */
    private void showAdminMessage(String title, String message){
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(activity.getString(R.string.close), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        // show() builds the dialog and displays it in one step.
        dialogBuilder.show();
    }

}
