/*
 * Maps OutfitPhoto objects to rows of the OUTFIT_PHOTO table through greenDAO's AbstractDao, keyed
 * by PHOTO_ID. bindValues writes the twelve column fields into a statement in ordinal order, and
 * the readEntity methods build or refill a photo from a cursor row. attachEntity hands each
 * attached photo the DaoSession kept from the two-argument constructor, so the photo can load its
 * photo-tag relations. Only these twelve columns pass through here: the server's tag id string and
 * the cached relation list are neither written nor read. Null fields are stored as NULL and read
 * back as null.
 */
package com.zalvenor.myoutfits.database.dataobjects;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "OUTFIT_PHOTO".
*/
public class OutfitPhotoDao extends AbstractDao<OutfitPhoto, Long> {

    /**
     * The createTable and dropTable statements write this name out rather than using the constant.
     */
    public static final String TABLENAME = "OUTFIT_PHOTO";

    /**
     * Properties of entity OutfitPhoto.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Property ordinals 0 to 11 must match the column order in createTable and the cursor
         * offsets in readEntity. Columns 2 to 11 are the ones DaoMaster.DevOpenHelper.onUpgrade
         * adds to older tables, so their names and types must stay as it writes them.
         */
        public final static Property PhotoId = new Property(0, Long.class, "photoId", true, "PHOTO_ID");
        public final static Property Uri = new Property(1, String.class, "uri", false, "URI");
        public final static Property LastWorn = new Property(2, Long.class, "lastWorn", false, "LAST_WORN");
        public final static Property Description = new Property(3, String.class, "description", false, "DESCRIPTION");
        public final static Property Access = new Property(4, Integer.class, "access", false, "ACCESS");
        public final static Property ThumbnailUrl = new Property(5, String.class, "thumbnailUrl", false, "THUMBNAIL_URL");
        public final static Property Likes = new Property(6, Integer.class, "likes", false, "LIKES");
        public final static Property IsLiked = new Property(7, Boolean.class, "isLiked", false, "IS_LIKED");
        public final static Property UserId = new Property(8, Long.class, "userId", false, "USER_ID");
        public final static Property Views = new Property(9, Integer.class, "views", false, "VIEWS");
        public final static Property TimeCreated = new Property(10, Long.class, "timeCreated", false, "TIME_CREATED");
        public final static Property Comments = new Property(11, Integer.class, "comments", false, "COMMENTS");
    }

    /**
     * Kept only for attachEntity. It stays null when the one-argument constructor is used, and
     * photos attached by such a DAO throw DaoException from getPhotoTagRelationList.
     */
    private DaoSession daoSession;


    public OutfitPhotoDao(DaoConfig config) {
        super(config);
    }
    
    public OutfitPhotoDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        // Stored here as well as in the base class, because attachEntity must pass the session to
        // each photo.
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true the statement does nothing on an existing table; with false,
        // SQLite rejects a second create and execSQL throws.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // PHOTO_ID as INTEGER PRIMARY KEY is SQLite's row id, so a photo inserted with the
        // server's outfit id keeps it, and one inserted with a null id gets a fresh number.
        db.execSQL("CREATE TABLE " + constraint + "'OUTFIT_PHOTO' (" +
                "'PHOTO_ID' INTEGER PRIMARY KEY ," + // 0: photoId
                "'URI' TEXT," + // 1: uri
                "'LAST_WORN' INTEGER," + // 2: lastWorn
                "'DESCRIPTION' TEXT," + // 3: description
                "'ACCESS' INTEGER," + // 4: access
                "'THUMBNAIL_URL' TEXT," + // 5: thumbnailUrl
                "'LIKES' INTEGER," + // 6: likes
                "'IS_LIKED' INTEGER," + // 7: isLiked
                "'USER_ID' INTEGER," + // 8: userId
                "'VIEWS' INTEGER," + // 9: views
                "'TIME_CREATED' INTEGER," + // 10: timeCreated
                "'COMMENTS' INTEGER);"); // 11: comments
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // Dropping removes every stored photo row; without ifExists, a missing table makes execSQL
        // throw.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'OUTFIT_PHOTO'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, OutfitPhoto entity) {
        // Null fields are skipped rather than bound, so clearing first stops a reused statement
        // from keeping the previous entity's value in that slot.
        stmt.clearBindings();
 
        // Bind slots are the ordinal plus one: PHOTO_ID (ordinal 0) is slot 1 and COMMENTS
        // (ordinal 11) is slot 12.
        Long photoId = entity.getPhotoId();
        if (photoId != null) {
            stmt.bindLong(1, photoId);
        }
 
        String uri = entity.getUri();
        if (uri != null) {
            stmt.bindString(2, uri);
        }
 
        Long lastWorn = entity.getLastWorn();
        if (lastWorn != null) {
            stmt.bindLong(3, lastWorn);
        }
 
        String description = entity.getDescription();
        if (description != null) {
            stmt.bindString(4, description);
        }
 
        Integer access = entity.getAccess();
        if (access != null) {
            stmt.bindLong(5, access);
        }
 
        String thumbnailUrl = entity.getThumbnailUrl();
        if (thumbnailUrl != null) {
            stmt.bindString(6, thumbnailUrl);
        }
 
        // A null like count stays NULL in the column and reads back as null, not 0.
        Integer likes = entity.getLikes();
        if (likes != null) {
            stmt.bindLong(7, likes);
        }
 
        Boolean isLiked = entity.getIsLiked();
        if (isLiked != null) {
            // Stored as INTEGER 1 or 0, like the tag's search filter flag.
            stmt.bindLong(8, isLiked ? 1l: 0l);
        }
 
        Long userId = entity.getUserId();
        if (userId != null) {
            stmt.bindLong(9, userId);
        }
 
        Integer views = entity.getViews();
        if (views != null) {
            stmt.bindLong(10, views);
        }
 
        Long timeCreated = entity.getTimeCreated();
        if (timeCreated != null) {
            stmt.bindLong(11, timeCreated);
        }
 
        // serverDeterminedRelatedTagIds has no slot and is not stored; a photo's tags are kept as
        // rows of the photo-tag relation table instead.
        Integer comments = entity.getComments();
        if (comments != null) {
            stmt.bindLong(12, comments);
        }
    }

    /** @inheritdoc */
    @Override
    protected void attachEntity(OutfitPhoto entity) {
        // The base attach runs first; the next line then gives the photo this DAO's session, which
        // may be null (see the field).
        super.attachEntity(entity);
        // The session lets the photo resolve its photo-tag relation list.
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads the key from the first of this entity's columns; a NULL PHOTO_ID gives a null key.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public OutfitPhoto readEntity(Cursor cursor, int offset) {
        // Built with the twelve-argument constructor, so serverDeterminedRelatedTagIds stays null
        // and the session is unset until attachEntity runs. With offset 0, LIKES is column 6 and
        // IS_LIKED is column 7.
        OutfitPhoto entity = new OutfitPhoto(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // photoId
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // uri
            cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2), // lastWorn
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // description
            cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4), // access
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // thumbnailUrl
            cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6), // likes
            cursor.isNull(offset + 7) ? null : cursor.getShort(offset + 7) != 0, // isLiked
            cursor.isNull(offset + 8) ? null : cursor.getLong(offset + 8), // userId
            cursor.isNull(offset + 9) ? null : cursor.getInt(offset + 9), // views
            cursor.isNull(offset + 10) ? null : cursor.getLong(offset + 10), // timeCreated
            cursor.isNull(offset + 11) ? null : cursor.getInt(offset + 11) // comments
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, OutfitPhoto entity, int offset) {
        // Refills an existing photo. Each column overwrites its field, but the tag id string, the
        // session and any cached photo-tag relation list stay, so a refreshed photo keeps showing
        // its old relations until resetPhotoTagRelationList.
        entity.setPhotoId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setUri(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setLastWorn(cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2));
        entity.setDescription(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setAccess(cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4));
        entity.setThumbnailUrl(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setLikes(cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6));
        // Any nonzero stored value reads as true.
        entity.setIsLiked(cursor.isNull(offset + 7) ? null : cursor.getShort(offset + 7) != 0);
        entity.setUserId(cursor.isNull(offset + 8) ? null : cursor.getLong(offset + 8));
        entity.setViews(cursor.isNull(offset + 9) ? null : cursor.getInt(offset + 9));
        entity.setTimeCreated(cursor.isNull(offset + 10) ? null : cursor.getLong(offset + 10));
        entity.setComments(cursor.isNull(offset + 11) ? null : cursor.getInt(offset + 11));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(OutfitPhoto entity, long rowId) {
        // PHOTO_ID is INTEGER PRIMARY KEY, so the row id is the photo's key.
        entity.setPhotoId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(OutfitPhoto entity) {
        // A null entity gives a null key. As in the entity's equals and hashCode, the key is
        // photoId alone.
        if(entity != null) {
            return entity.getPhotoId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override
    protected boolean isEntityUpdateable() {
        // Every column has a setter on the entity, which readEntity(cursor, entity, offset) uses
        // to refresh a loaded photo in place.
        return true;
    }
    
}
