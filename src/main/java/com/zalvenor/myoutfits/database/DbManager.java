/*
 * Opens the app's SQLite database once and hands out four repositories that all use one
 * DaoSession. getInstance builds the single instance on its first call. The constructor opens the
 * database before it creates the repositories, because each repository takes its DAO from
 * daoSession. Since all four share this session, its identity caches keep one object per loaded
 * row until the session is cleared.
 */
package com.zalvenor.myoutfits.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.zalvenor.myoutfits.database.dataobjects.DaoMaster;
import com.zalvenor.myoutfits.database.dataobjects.DaoSession;
import com.zalvenor.myoutfits.global.MyOutfits;

public class DbManager {

    /**
     * File name of the database; changing it makes the helper open a new, empty file.
     */
    private static final String DB_NAME = "whattowear_db";

    private static DbManager instance;
    private DaoSession daoSession;
    private OutfitPhotoRepo outfitPhotoRepo;
    private TagRepo tagRepo;
    private PhotoTagRelationRepo photoTagRelationRepo;
    private InboxItemRepo inboxItemRepo;

    public static DbManager getInstance() {
        if (instance == null) {
            instance = new DbManager(MyOutfits.getContext());
        }
        return instance;
    }

    private DbManager(Context appContext) {
        setupDatabase(appContext.getApplicationContext());
        outfitPhotoRepo = new OutfitPhotoRepo(daoSession);
        tagRepo = new TagRepo(daoSession);
        photoTagRelationRepo = new PhotoTagRelationRepo(daoSession);
        inboxItemRepo = new InboxItemRepo(daoSession);
    }

    private void setupDatabase(Context appContext) {
        DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(appContext, DB_NAME, null);
        // Opening the database writable is where the helper runs onCreate or onUpgrade against
        // SCHEMA_VERSION, so schema work happens here, on the calling thread.
        SQLiteDatabase db = helper.getWritableDatabase();
        DaoMaster daoMaster = new DaoMaster(db);
        daoSession = daoMaster.newSession();
    }

    public OutfitPhotoRepo getOutfitPhotoRepo() {
        return outfitPhotoRepo;
    }

    public TagRepo getTagRepo() {
        return tagRepo;
    }

    public PhotoTagRelationRepo getPhotoTagRelationRepo() {
        return photoTagRelationRepo;
    }

    public InboxItemRepo getInboxItemRepo() {
        return inboxItemRepo;
    }
}
