/*
 * Builds one DAO per entity type for a session and keeps their identity caches apart from any
 * other session. The constructor clones each registered config before giving it a scope, so no
 * caches are shared through DaoMaster's map. It then creates the DAOs and registers them by entity
 * class for the session's generic entity methods. clear empties all four caches at once.
 */
package com.zalvenor.myoutfits.database.dataobjects;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Map;

public class DaoSession extends AbstractDaoSession {

    private final DaoConfig inboxItemDaoConfig;
    private final DaoConfig outfitPhotoDaoConfig;
    private final DaoConfig tagDaoConfig;
    private final DaoConfig photoTagRelationDaoConfig;

    private final InboxItemDao inboxItemDao;
    private final OutfitPhotoDao outfitPhotoDao;
    private final TagDao tagDao;
    private final PhotoTagRelationDao photoTagRelationDao;

    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // daoConfigMap.get returns null for a DAO class that DaoMaster did not register, and the
        // clone call then throws NullPointerException.
        inboxItemDaoConfig = daoConfigMap.get(InboxItemDao.class).clone();
        inboxItemDaoConfig.initIdentityScope(type);

        outfitPhotoDaoConfig = daoConfigMap.get(OutfitPhotoDao.class).clone();
        outfitPhotoDaoConfig.initIdentityScope(type);

        tagDaoConfig = daoConfigMap.get(TagDao.class).clone();
        tagDaoConfig.initIdentityScope(type);

        photoTagRelationDaoConfig = daoConfigMap.get(PhotoTagRelationDao.class).clone();
        photoTagRelationDaoConfig.initIdentityScope(type);

        inboxItemDao = new InboxItemDao(inboxItemDaoConfig, this);
        outfitPhotoDao = new OutfitPhotoDao(outfitPhotoDaoConfig, this);
        tagDao = new TagDao(tagDaoConfig, this);
        photoTagRelationDao = new PhotoTagRelationDao(photoTagRelationDaoConfig, this);

        registerDao(InboxItem.class, inboxItemDao);
        registerDao(OutfitPhoto.class, outfitPhotoDao);
        registerDao(Tag.class, tagDao);
        registerDao(PhotoTagRelation.class, photoTagRelationDao);
    }
    
    /**
     * After this, loads build new objects from the database, and objects handed out earlier are no
     * longer the cached copies; database rows are not touched.
     */
    public void clear() {
        inboxItemDaoConfig.getIdentityScope().clear();
        outfitPhotoDaoConfig.getIdentityScope().clear();
        tagDaoConfig.getIdentityScope().clear();
        photoTagRelationDaoConfig.getIdentityScope().clear();
    }

    public InboxItemDao getInboxItemDao() {
        return inboxItemDao;
    }

    public OutfitPhotoDao getOutfitPhotoDao() {
        return outfitPhotoDao;
    }

    public TagDao getTagDao() {
        return tagDao;
    }

    public PhotoTagRelationDao getPhotoTagRelationDao() {
        return photoTagRelationDao;
    }

}
