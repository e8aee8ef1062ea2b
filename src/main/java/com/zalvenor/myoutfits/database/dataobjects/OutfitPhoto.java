package com.zalvenor.myoutfits.database.dataobjects;

import com.google.gson.annotations.SerializedName;
import com.zalvenor.myoutfits.R;
import com.zalvenor.myoutfits.global.MyOutfits;

import java.io.Serializable;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import de.greenrobot.dao.DaoException;

/**
 * Entity mapped to table "OUTFIT_PHOTO".
 * Gson reads it from the server's outfit JSON through the SerializedName keys, and it travels in
 * intents as a Serializable.
 */
public class OutfitPhoto implements Serializable {

    // region Members

    /**
     * The server's outfit id, also the local key.
     */
    @SerializedName("outfit_id")
    private Long photoId;

    /**
     * The full image URL (a local file path for photos saved before registration).
     */
    @SerializedName("url")
    private String uri;

    /**
     * Milliseconds since epoch; null when never worn.
     */
    @SerializedName("last_worn")
    private Long lastWorn;

    @SerializedName("description")
    private String description;

    /**
     * An OutfitAccessType value.
     */
    @SerializedName("access")
    private Integer access;

    @SerializedName("thumbnail_url")
    private String thumbnailUrl;

    @SerializedName("likes")
    private Integer likes;

    @SerializedName("is_liked")
    private Boolean isLiked;

    @SerializedName("user_id")
    private Long userId;

    @SerializedName("views")
    private Integer views;

    /**
     * Milliseconds since epoch.
     */
    @SerializedName("time_created")
    private Long timeCreated;

    @SerializedName("comments")
    private Integer comments;

    /**
     * The server's comma-separated tag ids, e.g. "4,9". Not a database column; it is only read
     * right after parsing to build the photo-tag relations.
     */
    @SerializedName("tag_ids")
    private String serverDeterminedRelatedTagIds;

    /**
     * Used to resolve relations. Transient, so neither Gson nor serialization touch it; a copy that
     * came through an intent is detached.
     */
    private transient DaoSession daoSession;

    /**
     * Loaded on first access and kept until resetPhotoTagRelationList.
     */
    private transient List<PhotoTagRelation> photoTagRelationList;

    // endregion

    public OutfitPhoto() {
    }

    public OutfitPhoto(Long photoId) {
        this.photoId = photoId;
    }

    public OutfitPhoto(Long photoId, String uri, Long lastWorn, String description, Integer access,
                       String thumbnailUrl, Integer likes, Boolean isLiked, Long userId,
                       Integer views, Long timeCreated, Integer comments) {
        this.photoId = photoId;
        this.uri = uri;
        this.lastWorn = lastWorn;
        this.description = description;
        this.access = access;
        this.thumbnailUrl = thumbnailUrl;
        this.likes = likes;
        this.isLiked = isLiked;
        this.userId = userId;
        this.views = views;
        this.timeCreated = timeCreated;
        this.comments = comments;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
    }

    // region Getters & Setters

    public Long getPhotoId() {
        return photoId;
    }

    public void setPhotoId(Long photoId) {
        this.photoId = photoId;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public Long getLastWorn() {
        return lastWorn;
    }

    public void setLastWorn(Long lastWorn) {
        this.lastWorn = lastWorn;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Integer getAccess() {
        return access;
    }

    public void setAccess(Integer access) {
        this.access = access;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public Integer getLikes() {
        return likes;
    }

    public void setLikes(Integer likes) {
        this.likes = likes;
    }

    public Boolean getIsLiked() {
        return isLiked;
    }

    public void setIsLiked(Boolean isLiked) {
        this.isLiked = isLiked;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public Integer getViews() {
        return views;
    }

    public void setViews(Integer views) {
        this.views = views;
    }

    public Long getTimeCreated() {
        return timeCreated;
    }

    public void setTimeCreated(Long timeCreated) {
        this.timeCreated = timeCreated;
    }

    public Integer getComments() {
        return comments;
    }

    public void setComments(Integer comments) {
        this.comments = comments;
    }

    public String getServerDeterminedRelatedTagIds() {
        return serverDeterminedRelatedTagIds;
    }

    // endregion

    // region Relations

    /**
     * To-many relationship, resolved on first access (requires an attached entity), and cached
     * after that until resetPhotoTagRelationList.
     */
    public List<PhotoTagRelation> getPhotoTagRelationList() {
        if (photoTagRelationList == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            PhotoTagRelationDao targetDao = daoSession.getPhotoTagRelationDao();
            List<PhotoTagRelation> photoTagRelationListNew = targetDao._queryOutfitPhoto_PhotoTagRelationList(photoId);
            synchronized (this) {
                if (photoTagRelationList == null) {
                    photoTagRelationList = photoTagRelationListNew;
                }
            }
        }
        return photoTagRelationList;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetPhotoTagRelationList() {
        photoTagRelationList = null;
    }

    // endregion

    /**
     * Copies every stored and server value of the given photo into this one. The DAO session and
     * the cached relation list stay as they are.
     */
    public void copyFrom(OutfitPhoto other) {
        this.photoId = other.photoId;
        this.uri = other.uri;
        this.lastWorn = other.lastWorn;
        this.description = other.description;
        this.access = other.access;
        this.thumbnailUrl = other.thumbnailUrl;
        this.likes = other.likes;
        this.isLiked = other.isLiked;
        this.userId = other.userId;
        this.views = other.views;
        this.timeCreated = other.timeCreated;
        this.comments = other.comments;
        this.serverDeterminedRelatedTagIds = other.serverDeterminedRelatedTagIds;
    }

    /**
     * Sorts the list in place by one of the values of the pref_my_outfits_sort_by_values array:
     * most liked first, or shuffled for the shuffle option and any value not listed.
     */
    public static void sortList(List<OutfitPhoto> list, String sortByValue) {
        if (MyOutfits.getContext().getString(R.string.pref_my_outfits_sort_by_option_most_liked).equals(sortByValue)) {
            Collections.sort(list, new Comparator<OutfitPhoto>() {
                @Override
                public int compare(OutfitPhoto lhs, OutfitPhoto rhs) {
                    return rhs.getLikes().compareTo(lhs.getLikes());
                }
            });
        } else {
            Collections.shuffle(list);
        }
    }

    /**
     * Photos are equal when their ids are, so a stored photo and a copy of it from an intent or
     * the server match.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof OutfitPhoto)) {
            return false;
        }
        OutfitPhoto other = (OutfitPhoto) o;
        return photoId != null ? photoId.equals(other.photoId) : other.photoId == null;
    }

    @Override
    public int hashCode() {
        return photoId != null ? photoId.hashCode() : 0;
    }
}
