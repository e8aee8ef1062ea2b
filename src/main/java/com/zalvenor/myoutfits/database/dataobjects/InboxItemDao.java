/*
 * Maps InboxItem objects to rows of the INBOX_ITEM table through greenDAO's AbstractDao, keyed by
 * the Long in the _id column. createTable and dropTable run the schema SQL. bindValues writes an
 * entity's ten fields into a statement in column order, and the two readEntity methods build or
 * refill an entity from a cursor row that starts at a given offset. The item type crosses into the
 * table as a number: bindValues stores InboxItemType.getValue(), and reading turns that number
 * back into a type, which the entity then keeps as its string form. Null fields are left unbound
 * and so stored as NULL, and NULL columns read back as null.
 */
package com.zalvenor.myoutfits.database.dataobjects;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.zalvenor.myoutfits.enums.InboxItemType;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "INBOX_ITEM".
*/
public class InboxItemDao extends AbstractDao<InboxItem, Long> {

    /**
     * The createTable and dropTable statements write this name out rather than using the constant,
     * so renaming the table means changing all three.
     */
    public static final String TABLENAME = "INBOX_ITEM";

    /**
     * Properties of entity InboxItem.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Property ordinals 0 to 9 must match the column order in createTable and the cursor
         * offsets in readEntity. ITEM_TYPE holds InboxItemType.getValue().
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property IsRead = new Property(1, Boolean.class, "isRead", false, "IS_READ");
        /**
         * Typed Integer although the entity keeps a String, so a QueryBuilder condition on this
         * property must compare against the type's number, not the server's string.
         */
        public final static Property ItemType = new Property(2, Integer.class, "itemType", false, "ITEM_TYPE");
        public final static Property Amount = new Property(3, Integer.class, "amount", false, "AMOUNT");
        public final static Property Name = new Property(4, String.class, "name", false, "NAME");
        public final static Property ImgUrlPrimary = new Property(5, String.class, "imgUrlPrimary", false, "IMG_URL_PRIMARY");
        public final static Property ImgUrlSecondary = new Property(6, String.class, "imgUrlSecondary", false, "IMG_URL_SECONDARY");
        public final static Property LastUpdate = new Property(7, Long.class, "lastUpdate", false, "LAST_UPDATE");
        public final static Property OutfitId = new Property(8, Long.class, "outfitId", false, "OUTFIT_ID");
        public final static Property ExtraInfo = new Property(9, String.class, "extraInfo", false, "EXTRA_INFO");
    }


    public InboxItemDao(DaoConfig config) {
        super(config);
    }
    
    /**
     * The session goes only to the base class; InboxItem has no relations, so nothing here
     * attaches the session to entities.
     */
    public InboxItemDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true the statement does nothing on an existing table; with false,
        // SQLite rejects a second create and execSQL throws.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // _id as INTEGER PRIMARY KEY is SQLite's row id: an insert with a null id gets a fresh
        // number, and one with the server's id keeps it.
        db.execSQL("CREATE TABLE " + constraint + "'INBOX_ITEM' (" +
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'IS_READ' INTEGER," + // 1: isRead
                "'ITEM_TYPE' INTEGER," + // 2: itemType
                "'AMOUNT' INTEGER," + // 3: amount
                "'NAME' TEXT," + // 4: name
                "'IMG_URL_PRIMARY' TEXT," + // 5: imgUrlPrimary
                "'IMG_URL_SECONDARY' TEXT," + // 6: imgUrlSecondary
                "'LAST_UPDATE' INTEGER," + // 7: lastUpdate
                "'OUTFIT_ID' INTEGER," + // 8: outfitId
                "'EXTRA_INFO' TEXT);"); // 9: extraInfo
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // Without ifExists, dropping a table that is not there makes execSQL throw.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'INBOX_ITEM'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, InboxItem entity) {
        // Slots for null fields are never bound below, so this reset is what leaves them NULL when
        // the statement is reused for another entity.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // Bind slots are 1-based, one above the property ordinal: _id (ordinal 0) is slot 1
            // and EXTRA_INFO (ordinal 9) is slot 10.
            stmt.bindLong(1, id);
        }
 
        Boolean isRead = entity.getIsRead();
        if (isRead != null) {
            // Written as 1 or 0; readEntity turns any nonzero value back into true.
            stmt.bindLong(2, isRead ? 1l: 0l);
        }
 
        // getItemType converts the held string with InboxItemType.getTypeByString, and the number
        // bound below is that type's getValue().
        InboxItemType itemType = entity.getItemType();
        if (itemType != null) {
            stmt.bindLong(3, itemType.getValue());
        }
 
        Integer amount = entity.getAmount();
        if (amount != null) {
            stmt.bindLong(4, amount);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(5, name);
        }
 
        String imgUrlPrimary = entity.getImgUrlPrimary();
        if (imgUrlPrimary != null) {
            stmt.bindString(6, imgUrlPrimary);
        }
 
        String imgUrlSecondary = entity.getImgUrlSecondary();
        if (imgUrlSecondary != null) {
            stmt.bindString(7, imgUrlSecondary);
        }
 
        Long lastUpdate = entity.getLastUpdate();
        if (lastUpdate != null) {
            stmt.bindLong(8, lastUpdate);
        }
 
        Long outfitId = entity.getOutfitId();
        if (outfitId != null) {
            stmt.bindLong(9, outfitId);
        }
 
        String extraInfo = entity.getExtraInfo();
        if (extraInfo != null) {
            stmt.bindString(10, extraInfo);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads the key from the first of this entity's columns; offset allows other columns to
        // come before them in the row. A NULL _id gives a null key.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public InboxItem readEntity(Cursor cursor, int offset) {
        // Cursor columns are offset plus the ordinal, so with offset 0 ITEM_TYPE is column 2. The
        // constructor passes the type read from the number through setItemType, so the new entity
        // again holds the type's string form.
        InboxItem entity = new InboxItem(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getShort(offset + 1) != 0, // isRead
            cursor.isNull(offset + 2) ? null : InboxItemType.getInboxTypeByValue(cursor.getInt(offset + 2)), // itemType
            cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3), // amount
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // name
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // imgUrlPrimary
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // imgUrlSecondary
            cursor.isNull(offset + 7) ? null : cursor.getLong(offset + 7), // lastUpdate
            cursor.isNull(offset + 8) ? null : cursor.getLong(offset + 8), // outfitId
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9) // extraInfo
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, InboxItem entity, int offset) {
        // Refills an existing instance: every field is overwritten, with null wherever the column
        // is NULL.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setIsRead(cursor.isNull(offset + 1) ? null : cursor.getShort(offset + 1) != 0);
        // A NULL column clears the type; otherwise the number goes through getInboxTypeByValue and
        // setItemType back to the string form.
        entity.setItemType(cursor.isNull(offset + 2) ? null : InboxItemType.getInboxTypeByValue(cursor.getInt(offset + 2)));
        entity.setAmount(cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3));
        entity.setName(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setImgUrlPrimary(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setImgUrlSecondary(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setLastUpdate(cursor.isNull(offset + 7) ? null : cursor.getLong(offset + 7));
        entity.setOutfitId(cursor.isNull(offset + 8) ? null : cursor.getLong(offset + 8));
        entity.setExtraInfo(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(InboxItem entity, long rowId) {
        // The key is the server's item id, so insertOrReplace of a known item replaces its row.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(InboxItem entity) {
        // A null entity gives a null key instead of throwing.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override
    protected boolean isEntityUpdateable() {
        // Every column has a setter on the entity, which readEntity(cursor, entity, offset) uses
        // to refresh a loaded instance in place.
        return true;
    }
    
}
