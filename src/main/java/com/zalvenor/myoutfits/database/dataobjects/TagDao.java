/*
 * Maps Tag objects to and from the TAG table for the greenDAO framework. Column positions 0 to 2
 * are shared by Properties, the CREATE TABLE statement, bindValues (as bind indexes 1 to 3) and
 * both readEntity methods, so adding or reordering a column means changing all of them together.
 * Writes go through bindValues, reads go through readKey and readEntity starting at a cursor
 * offset, and after an insert the new row id becomes the tag's id. Only the constructor that takes
 * a session lets attachEntity hand entities a non-null session.
 */
package com.zalvenor.myoutfits.database.dataobjects;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "TAG".
*/
public class TagDao extends AbstractDao<Tag, Long> {

    public static final String TABLENAME = "TAG";

    /**
     * Properties of entity Tag.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * The ordinals 0 to 2 must match the cursor offsets in readEntity and the column order in
         * createTable; TagId is the only property flagged as primary key.
         */
        public final static Property TagId = new Property(0, Long.class, "tagId", true, "TAG_ID");
        public final static Property TagName = new Property(1, String.class, "tagName", false, "TAG_NAME");
        public final static Property IsInSearchFilter = new Property(2, Boolean.class, "isInSearchFilter", false, "IS_IN_SEARCH_FILTER");
    }

    /**
     * Set only by the two-argument constructor; with the one-argument constructor it stays null
     * and attachEntity passes null to each entity.
     */
    private DaoSession daoSession;


    public TagDao(DaoConfig config) {
        super(config);
    }
    
    public TagDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true the statement becomes CREATE TABLE IF NOT EXISTS 'TAG' (...), so
        // running it against an existing table does nothing instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // In SQLite an INTEGER PRIMARY KEY column is the rowid, so inserting a tag with a null id
        // gets a generated one.
        db.execSQL("CREATE TABLE " + constraint + "'TAG' (" +
                "'TAG_ID' INTEGER PRIMARY KEY ," + // 0: tagId
                "'TAG_NAME' TEXT," + // 1: tagName
                "'IS_IN_SEARCH_FILTER' INTEGER);"); // 2: isInSearchFilter
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'TAG'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Tag entity) {
        // The statement is reused between entities, and a null field skips its bind; clearing
        // first makes that column NULL instead of repeating the previous entity's value.
        stmt.clearBindings();
 
        Long tagId = entity.getTagId();
        if (tagId != null) {
            stmt.bindLong(1, tagId);
        }
 
        String tagName = entity.getTagName();
        if (tagName != null) {
            stmt.bindString(2, tagName);
        }
 
        Boolean isInSearchFilter = entity.getIsInSearchFilter();
        if (isInSearchFilter != null) {
            // Stored as INTEGER: true binds 1 and false binds 0; readEntity turns any nonzero
            // value back into true.
            stmt.bindLong(3, isInSearchFilter ? 1l: 0l);
        }
    }

    /** @inheritdoc */
    @Override
    protected void attachEntity(Tag entity) {
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The offset is where the TAG columns begin in the cursor; the key is the first of them.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Tag readEntity(Cursor cursor, int offset) {
        Tag entity = new Tag(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // tagId
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // tagName
            cursor.isNull(offset + 2) ? null : cursor.getShort(offset + 2) != 0 // isInSearchFilter
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Tag entity, int offset) {
        // Same decoding as the other readEntity, but fills an existing Tag in place instead of
        // creating one.
        entity.setTagId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setTagName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setIsInSearchFilter(cursor.isNull(offset + 2) ? null : cursor.getShort(offset + 2) != 0);
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Tag entity, long rowId) {
        // Because TAG_ID is the rowid, the row id returned for the insert is the tag's id: an
        // insert that yields row 42 leaves the entity with tagId 42.
        entity.setTagId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Tag entity) {
        // A null entity yields a null key rather than an exception.
        if(entity != null) {
            return entity.getTagId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }
    
}
