package com.zalvenor.myoutfits.database.dataobjects;

import de.greenrobot.dao.DaoException;

/**
 * Entity mapped to table "PHOTO_TAG_RELATION".
 * One row joins one photo id to one tag id.
 */
public class PhotoTagRelation {

    // region Members

    private Long id;
    private Long photoId;
    private Long tagId;

    /**
     * Used to resolve relations.
     */
    private transient DaoSession daoSession;

    private Tag tag;
    private Long tag__resolvedKey;

    private OutfitPhoto outfitPhoto;
    private Long outfitPhoto__resolvedKey;

    // endregion

    /**
     * The id stays null until the row is inserted, so each new relation gets its own row.
     */
    public PhotoTagRelation(Long photoId, Long tagId) {
        this.photoId = photoId;
        this.tagId = tagId;
    }

    public PhotoTagRelation(Long id, Long photoId, Long tagId) {
        this.id = id;
        this.photoId = photoId;
        this.tagId = tagId;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
    }

    // region Getters & Setters

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getPhotoId() {
        return photoId;
    }

    public void setPhotoId(Long photoId) {
        this.photoId = photoId;
    }

    public Long getTagId() {
        return tagId;
    }

    public void setTagId(Long tagId) {
        this.tagId = tagId;
    }

    // endregion

    // region Relations

    /**
     * To-one relationship, resolved on first access and again whenever tagId has changed since.
     * Returns null when no tag has that id.
     */
    public Tag getTag() {
        Long __key = this.tagId;
        if (tag__resolvedKey == null || !tag__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            TagDao targetDao = daoSession.getTagDao();
            Tag tagNew = targetDao.load(__key);
            synchronized (this) {
                tag = tagNew;
                tag__resolvedKey = __key;
            }
        }
        return tag;
    }

    /**
     * To-one relationship, resolved on first access and again whenever photoId has changed since.
     * Returns null when no photo has that id.
     */
    public OutfitPhoto getOutfitPhoto() {
        Long __key = this.photoId;
        if (outfitPhoto__resolvedKey == null || !outfitPhoto__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            OutfitPhotoDao targetDao = daoSession.getOutfitPhotoDao();
            OutfitPhoto outfitPhotoNew = targetDao.load(__key);
            synchronized (this) {
                outfitPhoto = outfitPhotoNew;
                outfitPhoto__resolvedKey = __key;
            }
        }
        return outfitPhoto;
    }

    // endregion
}
