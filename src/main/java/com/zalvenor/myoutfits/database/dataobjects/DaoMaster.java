/*
 * Ties the four generated DAO classes to one schema version and builds sessions from them. The
 * constructor registers each DAO so its config ends up in daoConfigMap, and newSession hands that
 * map to a DaoSession. OpenHelper creates every table in a new database, and DevOpenHelper
 * migrates older files: known old versions get columns added in place, and any other version is
 * wiped and rebuilt.
 */
package com.zalvenor.myoutfits.database.dataobjects;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import de.greenrobot.dao.AbstractDaoMaster;
import de.greenrobot.dao.identityscope.IdentityScopeType;

public class DaoMaster extends AbstractDaoMaster {
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade with the stored version as oldVersion, so
     * each new version needs a matching branch there or existing data is dropped.
     */
    public static final int SCHEMA_VERSION = 8;

    /**
     * onCreate passes false, so it throws if any of these tables already exists.
     */
    public static void createAllTables(SQLiteDatabase db, boolean ifNotExists) {
        InboxItemDao.createTable(db, ifNotExists);
        OutfitPhotoDao.createTable(db, ifNotExists);
        TagDao.createTable(db, ifNotExists);
        PhotoTagRelationDao.createTable(db, ifNotExists);
    }
    
    /**
     * Deletes every table with its data; ifExists true lets it run on a partly built schema.
     */
    public static void dropAllTables(SQLiteDatabase db, boolean ifExists) {
        InboxItemDao.dropTable(db, ifExists);
        OutfitPhotoDao.dropTable(db, ifExists);
        TagDao.dropTable(db, ifExists);
        PhotoTagRelationDao.dropTable(db, ifExists);
    }

    public DaoMaster(SQLiteDatabase db) {
        super(db, SCHEMA_VERSION);
        registerDaoClass(InboxItemDao.class);
        registerDaoClass(OutfitPhotoDao.class);
        registerDaoClass(TagDao.class);
        registerDaoClass(PhotoTagRelationDao.class);
    }

    public DaoSession newSession() {
        // Session scope caches loaded entities by key, so repeated loads return the same object
        // until DaoSession.clear.
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }

    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }
    
    public static class DevOpenHelper extends OpenHelper {
        public DevOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory);
        }

        /**
         * Runs inside SQLiteOpenHelper's transaction, which then stores newVersion. Each branch
         * adds only the columns that old version lacks. For example, a version 5 file already has
         * DESCRIPTION, ACCESS, THUMBNAIL_URL and LIKES, so it gets IS_LIKED through TIME_CREATED.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.i("greenDAO", "Upgrading schema from version " + oldVersion + " to " + newVersion + " by dropping all tables");

            try {
                // Only version 3 is given LAST_WORN, so files from later versions are expected to
                // have it already.
                if (oldVersion == 3) {
                    db.execSQL("ALTER TABLE 'OUTFIT_PHOTO' ADD 'LAST_WORN' INTEGER;");
                    db.execSQL("ALTER TABLE 'OUTFIT_PHOTO' ADD 'DESCRIPTION' TEXT DEFAULT NULL;");
                    db.execSQL("ALTER TABLE 'OUTFIT_PHOTO' ADD 'ACCESS' INTEGER DEFAULT 0;");
                    db.execSQL("ALTER TABLE 'OUTFIT_PHOTO' ADD 'THUMBNAIL_URL' TEXT DEFAULT NULL;");
                    db.execSQL("ALTER TABLE 'OUTFIT_PHOTO' ADD 'LIKES' INTEGER DEFAULT 0;");
                    db.execSQL("ALTER TABLE 'OUTFIT_PHOTO' ADD 'IS_LIKED' INTEGER DEFAULT 0;");
                    db.execSQL("ALTER TABLE 'OUTFIT_PHOTO' ADD 'USER_ID' INTEGER DEFAULT 0;");
                    db.execSQL("ALTER TABLE 'OUTFIT_PHOTO' ADD 'VIEWS' INTEGER DEFAULT 0;");
                    db.execSQL("ALTER TABLE 'OUTFIT_PHOTO' ADD 'COMMENTS' INTEGER DEFAULT 0;");
                    db.execSQL("ALTER TABLE 'OUTFIT_PHOTO' ADD 'TIME_CREATED' INTEGER;");
                    // ifNotExists true keeps this from throwing if the inbox table is already
                    // there.
                    InboxItemDao.createTable(db, true);
                } else if (oldVersion == 4) {
                    db.execSQL("ALTER TABLE 'OUTFIT_PHOTO' ADD 'DESCRIPTION' TEXT DEFAULT NULL;");
                    db.execSQL("ALTER TABLE 'OUTFIT_PHOTO' ADD 'ACCESS' INTEGER DEFAULT 0;");
                    db.execSQL("ALTER TABLE 'OUTFIT_PHOTO' ADD 'THUMBNAIL_URL' TEXT DEFAULT NULL;");
                    db.execSQL("ALTER TABLE 'OUTFIT_PHOTO' ADD 'LIKES' INTEGER DEFAULT 0;");
                    db.execSQL("ALTER TABLE 'OUTFIT_PHOTO' ADD 'IS_LIKED' INTEGER DEFAULT 0;");
                    db.execSQL("ALTER TABLE 'OUTFIT_PHOTO' ADD 'USER_ID' INTEGER DEFAULT 0;");
                    db.execSQL("ALTER TABLE 'OUTFIT_PHOTO' ADD 'VIEWS' INTEGER DEFAULT 0;");
                    db.execSQL("ALTER TABLE 'OUTFIT_PHOTO' ADD 'COMMENTS' INTEGER DEFAULT 0;");
                    db.execSQL("ALTER TABLE 'OUTFIT_PHOTO' ADD 'TIME_CREATED' INTEGER;");
                    InboxItemDao.createTable(db, true);
                } else if (oldVersion == 5) {
                    db.execSQL("ALTER TABLE 'OUTFIT_PHOTO' ADD 'IS_LIKED' INTEGER DEFAULT 0;");
                    db.execSQL("ALTER TABLE 'OUTFIT_PHOTO' ADD 'USER_ID' INTEGER DEFAULT 0;");
                    db.execSQL("ALTER TABLE 'OUTFIT_PHOTO' ADD 'VIEWS' INTEGER DEFAULT 0;");
                    db.execSQL("ALTER TABLE 'OUTFIT_PHOTO' ADD 'COMMENTS' INTEGER DEFAULT 0;");
                    db.execSQL("ALTER TABLE 'OUTFIT_PHOTO' ADD 'TIME_CREATED' INTEGER;");
                    InboxItemDao.createTable(db, true);
                } else if (oldVersion == 6) {
                    db.execSQL("ALTER TABLE 'OUTFIT_PHOTO' ADD 'COMMENTS' INTEGER DEFAULT 0;");
                    db.execSQL("ALTER TABLE 'OUTFIT_PHOTO' ADD 'TIME_CREATED' INTEGER;");
                    InboxItemDao.createTable(db, true);
                } else if (oldVersion == 7) {
                    db.execSQL("ALTER TABLE 'OUTFIT_PHOTO' ADD 'COMMENTS' INTEGER DEFAULT 0;");
                    InboxItemDao.createTable(db, true);
                } else {
                    // Versions below 3, or any version not listed, lose all stored data here.
                    dropAllTables(db, true);
                    onCreate(db);
                }
            } catch (Exception e) {
                e.printStackTrace();
                dropAllTables(db, true);
                onCreate(db);
            }
        }
    }

    public static abstract class OpenHelper extends SQLiteOpenHelper {

        public OpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            // SQLiteOpenHelper compares SCHEMA_VERSION with the file's stored version to choose
            // between onCreate and onUpgrade.
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.i("greenDAO", "Creating tables for schema version " + SCHEMA_VERSION);
            createAllTables(db, false);
        }
    }
    
}
