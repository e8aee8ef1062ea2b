package com.zalvenor.myoutfits.database.dataobjects;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.zalvenor.myoutfits.TestSupport;
import com.zalvenor.myoutfits.database.DbManager;
import com.zalvenor.myoutfits.global.MyOutfits;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DaoMasterTest {

    /**
     * The OUTFIT_PHOTO columns after PHOTO_ID and URI, in the order the versions added them
     * (LAST_WORN in 4; DESCRIPTION to LIKES in 5; IS_LIKED to VIEWS in 6; TIME_CREATED in 7;
     * COMMENTS in 8), with the value the old row stores and the value an added column gives it.
     */
    private static final String[] COLUMNS = {"LAST_WORN", "DESCRIPTION", "ACCESS", "THUMBNAIL_URL",
            "LIKES", "IS_LIKED", "USER_ID", "VIEWS", "TIME_CREATED", "COMMENTS"};
    private static final Object[] STORED = {5L, "d", 2, "t", 4, true, 9L, 6, 8L, 1};
    private static final Object[] ADDED = {null, null, 0, null, 0, false, 0L, 0, null, 0};
    /** How many of COLUMNS each old version (3 to 7) already had. */
    private static final int[] OLD_COLUMN_COUNT = {0, 1, 5, 8, 9};

    @Before
    public void setUp() {
        TestSupport.setUpApp();
    }

    /**
     * Rule: an upgrade from versions 3 to 7 keeps photos, tags and relations, adds the missing
     * OUTFIT_PHOTO columns with their defaults and creates INBOX_ITEM.
     */
    @Test
    public void upgradeFromVersions3To7KeepsRowsAndAddsColumns() {
        for (int oldVersion = 3; oldVersion <= 7; oldVersion++) {
            int kept = OLD_COLUMN_COUNT[oldVersion - 3];
            writeOldDatabase(oldVersion, kept);

            DbManager db = DbManager.getInstance();
            OutfitPhoto photo = db.getOutfitPhotoRepo().getOutfitPhotoForId(1L);
            List<Object> expected = new ArrayList<>(Arrays.asList(STORED).subList(0, kept));
            expected.addAll(Arrays.asList(ADDED).subList(kept, ADDED.length));
            assertEquals("from version " + oldVersion, expected, Arrays.<Object>asList(photo.getLastWorn(),
                    photo.getDescription(), photo.getAccess(), photo.getThumbnailUrl(), photo.getLikes(),
                    photo.getIsLiked(), photo.getUserId(), photo.getViews(), photo.getTimeCreated(),
                    photo.getComments()));
            assertEquals("u", photo.getUri());
            assertEquals("work", db.getTagRepo().getTagForId(4L).getTagName());
            assertEquals(4L, (long) db.getPhotoTagRelationRepo().getAllPhotoTagRelations().get(0).getTagId());
            assertTrue(db.getInboxItemRepo().getAllInboxItems().isEmpty());
        }
    }

    /**
     * Rule: an old version the upgrade does not know (here 2) drops every table and starts empty.
     */
    @Test
    public void upgradeFromUnknownVersionDropsAllRows() {
        writeOldDatabase(2, 0);

        DbManager db = DbManager.getInstance();
        assertTrue(db.getOutfitPhotoRepo().getAllOutfitPhotos().isEmpty());
        assertTrue(db.getTagRepo().getAllTags().isEmpty());
        assertTrue(db.getPhotoTagRelationRepo().getAllPhotoTagRelations().isEmpty());
        assertTrue(db.getInboxItemRepo().getAllInboxItems().isEmpty());
    }

    /**
     * Writes the app's database file as an old version left it: OUTFIT_PHOTO with PHOTO_ID, URI
     * and the first columnCount of COLUMNS, TAG and PHOTO_TAG_RELATION, one row in each. The next
     * DbManager opens it.
     */
    private static void writeOldDatabase(int version, int columnCount) {
        TestSupport.setUpApp();
        Context context = MyOutfits.getContext();
        context.deleteDatabase("whattowear_db");
        context.getDatabasePath("whattowear_db").getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("whattowear_db"), null);
        StringBuilder create = new StringBuilder("CREATE TABLE 'OUTFIT_PHOTO' ('PHOTO_ID' INTEGER PRIMARY KEY ,'URI' TEXT");
        StringBuilder insert = new StringBuilder("INSERT INTO OUTFIT_PHOTO (PHOTO_ID, URI");
        Object[] values = new Object[columnCount + 2];
        values[0] = 1L;
        values[1] = "u";
        for (int i = 0; i < columnCount; i++) {
            boolean text = STORED[i] instanceof String;
            create.append(",'").append(COLUMNS[i]).append(text ? "' TEXT" : "' INTEGER");
            insert.append(", ").append(COLUMNS[i]);
            values[i + 2] = STORED[i] instanceof Boolean ? 1 : STORED[i];
        }
        insert.append(") VALUES (?, ?").append(new String(new char[columnCount]).replace("\0", ", ?")).append(")");
        db.execSQL(create.append(");").toString());
        db.execSQL(insert.toString(), values);
        TagDao.createTable(db, false);
        PhotoTagRelationDao.createTable(db, false);
        db.execSQL("INSERT INTO TAG (TAG_ID, TAG_NAME, IS_IN_SEARCH_FILTER) VALUES (?, ?, ?)", new Object[]{4L, "work", 1});
        db.execSQL("INSERT INTO PHOTO_TAG_RELATION (PHOTO_ID, TAG_ID) VALUES (?, ?)", new Object[]{1L, 4L});
        db.setVersion(version);
        db.close();
    }
}
