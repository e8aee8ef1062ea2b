package com.zalvenor.myoutfits.database.dataobjects;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import de.greenrobot.dao.DaoException;

/**
 * Entity mapped to table "TAG".
 * Gson reads it from the server's tag JSON through the SerializedName keys.
 */
public class Tag implements Comparable<Tag> {

    // region Members

    @SerializedName("tag_id")
    private Long tagId;

    @SerializedName("tag_name")
    private String tagName;

    /**
     * The server does not send this flag. Gson builds tags through the no-argument constructor,
     * which keeps this initial value, so a tag from the server, like a newly added one, starts in
     * the search filter. Only the three-argument constructor sets it otherwise.
     */
    private Boolean isInSearchFilter = true;

    /**
     * Working copy of the search filter flag for the checkboxes; not stored.
     */
    private transient boolean checked;

    /**
     * Used to resolve relations.
     */
    private transient DaoSession daoSession;

    /**
     * Loaded on first access and kept until resetPhotoTagRelationList.
     */
    private transient List<PhotoTagRelation> photoTagRelationList;

    // endregion

    public Tag() {
    }

    public Tag(Long tagId) {
        this.tagId = tagId;
    }

    public Tag(Long tagId, String tagName, Boolean isInSearchFilter) {
        this.tagId = tagId;
        this.tagName = tagName;
        this.isInSearchFilter = isInSearchFilter;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
    }

    // region Getters & Setters

    public Long getTagId() {
        return tagId;
    }

    public void setTagId(Long tagId) {
        this.tagId = tagId;
    }

    public String getTagName() {
        return tagName;
    }

    public void setTagName(String tagName) {
        this.tagName = tagName;
    }

    public Boolean getIsInSearchFilter() {
        return isInSearchFilter;
    }

    public void setIsInSearchFilter(Boolean isInSearchFilter) {
        this.isInSearchFilter = isInSearchFilter;
    }

    public boolean getChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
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
            List<PhotoTagRelation> photoTagRelationListNew = targetDao._queryTag_PhotoTagRelationList(tagId);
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
     * Tags sort by name, ignoring case.
     */
    @Override
    public int compareTo(Tag another) {
        return tagName.compareToIgnoreCase(another.tagName);
    }

    /**
     * Tags are equal when their ids are, so a tag reached through a relation matches the same tag
     * from another list.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Tag)) {
            return false;
        }
        Tag other = (Tag) o;
        return tagId != null ? tagId.equals(other.tagId) : other.tagId == null;
    }

    @Override
    public int hashCode() {
        return tagId != null ? tagId.hashCode() : 0;
    }
}
