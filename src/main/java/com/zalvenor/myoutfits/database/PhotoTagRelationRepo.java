/*
 * Keeps the rows that link photos to tags, with bulk deletes keyed by either side of the link,
 * which let a caller clear every relation of one photo or one tag.
 */
package com.zalvenor.myoutfits.database;

import com.zalvenor.myoutfits.database.dataobjects.DaoSession;
import com.zalvenor.myoutfits.database.dataobjects.PhotoTagRelation;
import com.zalvenor.myoutfits.database.dataobjects.PhotoTagRelationDao;

import java.util.List;

public class PhotoTagRelationRepo {
    private PhotoTagRelationDao photoTagRelationDao;

    public PhotoTagRelationRepo(DaoSession daoSession) {
        photoTagRelationDao = daoSession.getPhotoTagRelationDao();
    }

    public synchronized void insertOrUpdate(PhotoTagRelation relation) {
        photoTagRelationDao.insertOrReplace(relation);
    }

    public synchronized void clearPhotoTagRelations() {
        photoTagRelationDao.deleteAll();
    }

    public synchronized void deleteAllPhotoTagRelationsForPhotoId(Long photoId) {
        // Deletes in one SQL statement without loading rows; entities already cached in the
        // session stay cached, so a later load by key may still return a removed relation.
        photoTagRelationDao.queryBuilder().where(PhotoTagRelationDao.Properties.PhotoId.eq(photoId)).buildDelete().executeDeleteWithoutDetachingEntities();
    }

    public synchronized void deleteAllPhotoTagRelationsForTagId(Long tagId) {
        photoTagRelationDao.queryBuilder().where(PhotoTagRelationDao.Properties.TagId.eq(tagId)).buildDelete().executeDeleteWithoutDetachingEntities();
    }

    public List<PhotoTagRelation> getAllPhotoTagRelations() {
        return photoTagRelationDao.loadAll();
    }

}
