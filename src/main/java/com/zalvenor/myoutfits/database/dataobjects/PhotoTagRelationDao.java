package com.zalvenor.myoutfits.database.dataobjects;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.List;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;
import de.greenrobot.dao.query.Query;
import de.greenrobot.dao.query.QueryBuilder;

/**
 * DAO for table "PHOTO_TAG_RELATION".
*/
public class PhotoTagRelationDao extends AbstractDao<PhotoTagRelation, Long> {

    public static final String TABLENAME = "PHOTO_TAG_RELATION";

    /**
     * Properties of entity PhotoTagRelation.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Property ordinals 0 to 2 must match the column order in createTable and the cursor
         * offsets in readEntity.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property PhotoId = new Property(1, Long.class, "photoId", false, "PHOTO_ID");
        public final static Property TagId = new Property(2, Long.class, "tagId", false, "TAG_ID");
    }

    private DaoSession daoSession;

    private Query<PhotoTagRelation> outfitPhoto_PhotoTagRelationListQuery;
    private Query<PhotoTagRelation> tag_PhotoTagRelationListQuery;

    public PhotoTagRelationDao(DaoConfig config) {
        super(config);
    }
    
    public PhotoTagRelationDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'PHOTO_TAG_RELATION' (" +
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'PHOTO_ID' INTEGER," + // 1: photoId
                "'TAG_ID' INTEGER);"); // 2: tagId
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'PHOTO_TAG_RELATION'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, PhotoTagRelation entity) {
        stmt.clearBindings();
 
        // A null id is left unbound, so SQLite picks the next row id.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Long photoId = entity.getPhotoId();
        if (photoId != null) {
            stmt.bindLong(2, photoId);
        }
 
        Long tagId = entity.getTagId();
        if (tagId != null) {
            stmt.bindLong(3, tagId);
        }
    }

    /** @inheritdoc */
    @Override
    protected void attachEntity(PhotoTagRelation entity) {
        super.attachEntity(entity);
        // The session lets the relation resolve its tag and photo.
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public PhotoTagRelation readEntity(Cursor cursor, int offset) {
        PhotoTagRelation entity = new PhotoTagRelation(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // photoId
            cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2) // tagId
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, PhotoTagRelation entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setPhotoId(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setTagId(cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(PhotoTagRelation entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(PhotoTagRelation entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }
    
    /** Internal query to resolve the "photoTagRelationList" to-many relationship of OutfitPhoto. */
    public List<PhotoTagRelation> _queryOutfitPhoto_PhotoTagRelationList(Long photoId) {
        synchronized (this) {
            // Built once with a placeholder value; each call sets the real parameter on a copy
            // for the current thread.
            if (outfitPhoto_PhotoTagRelationListQuery == null) {
                QueryBuilder<PhotoTagRelation> queryBuilder = queryBuilder();
                queryBuilder.where(Properties.PhotoId.eq(null));
                outfitPhoto_PhotoTagRelationListQuery = queryBuilder.build();
            }
        }
        Query<PhotoTagRelation> query = outfitPhoto_PhotoTagRelationListQuery.forCurrentThread();
        query.setParameter(0, photoId);
        return query.list();
    }

    /** Internal query to resolve the "photoTagRelationList" to-many relationship of Tag. */
    public List<PhotoTagRelation> _queryTag_PhotoTagRelationList(Long tagId) {
        synchronized (this) {
            if (tag_PhotoTagRelationListQuery == null) {
                QueryBuilder<PhotoTagRelation> queryBuilder = queryBuilder();
                queryBuilder.where(Properties.TagId.eq(null));
                tag_PhotoTagRelationListQuery = queryBuilder.build();
            }
        }
        Query<PhotoTagRelation> query = tag_PhotoTagRelationListQuery.forCurrentThread();
        query.setParameter(0, tagId);
        return query.list();
    }

}
