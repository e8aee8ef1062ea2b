package com.zalvenor.myoutfits.entities;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Representation of outfit comment entity as recieved from the server.
 * Basically a POJO
 */
public class OutfitComment implements Serializable {

    /**
     * Gson maps these snake_case server keys to the fields; likes, comment and commenter have no
     * annotation, so their field names are the keys.
     */
    @SerializedName("comment_id")
    private long commentId;

    @SerializedName("outfit_id")
    private long outfitId;

    @SerializedName("time_added")
    private long timeAdded;

    private int likes;

    @SerializedName("did_like")
    private Boolean didLike;

    /**
     * Renaming an unannotated field changes the JSON key it is read from.
     */
    private String comment;

    /**
     * The nested commenter object is parsed with User's own key names.
     */
    private User commenter;

    /**
     * Basic constructor
     * @param commentId id
     * @param outfitId outfit id
     * @param timeAdded time added
     * @param likes number of likes this comment has
     * @param didLike did the current user like this comment
     * @param comment comment string
     * @param commenter the commenting user
     */
    public OutfitComment(long commentId, long outfitId, long timeAdded, int likes, boolean didLike,
                         String comment, User commenter) {
        this.commentId = commentId;
        this.outfitId = outfitId;
        this.timeAdded = timeAdded;
        this.likes = likes;
        this.didLike = didLike;
        this.comment = comment;
        this.commenter = commenter;
    }

    // region Getters & Setters

    public long getCommentId() {
        return commentId;
    }

    public void setCommentId(long commentId) {
        this.commentId = commentId;
    }

    public long getOutfitId() {
        return outfitId;
    }

    public void setOutfitId(long outfitId) {
        this.outfitId = outfitId;
    }

    public long getTimeAdded() {
        return timeAdded;
    }

    public void setTimeAdded(long timeAdded) {
        this.timeAdded = timeAdded;
    }

    public int getLikes() {
        return likes;
    }

    public void setLikes(int likes) {
        this.likes = likes;
    }

    public boolean isDidLike() {
        // A comment without "did_like" leaves the field null, which counts as not liked.
        return didLike != null && didLike;
    }

    public void setDidLike(boolean didLike) {
        this.didLike = didLike;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public User getCommenter() {
        return commenter;
    }

    public void setCommenter(User commenter) {
        this.commenter = commenter;
    }

    // endregion
}
