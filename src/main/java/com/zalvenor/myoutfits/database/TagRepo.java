package com.zalvenor.myoutfits.database;

import com.zalvenor.myoutfits.database.dataobjects.DaoSession;
import com.zalvenor.myoutfits.database.dataobjects.Tag;
import com.zalvenor.myoutfits.database.dataobjects.TagDao;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TagRepo {
    private TagDao tagDao;

    public TagRepo(DaoSession daoSession) {
        tagDao = daoSession.getTagDao();
    }

    public synchronized long insertOrUpdate(Tag tag) {
        return tagDao.insertOrReplace(tag);
    }

    /**
     * Unlike the other repos' list versions, this locks for the whole batch, since the nested
     * calls reenter the same lock. It is still not one database transaction.
     */
    public synchronized void insertOrUpdate(List<Tag> tags) {
        for (Tag t : tags) {
            insertOrUpdate(t);
        }
    }

    public synchronized void clearTags() {
        tagDao.deleteAll();
    }

    public synchronized void deleteTagWithId(Long tagId) {
        if (getTagForId(tagId) != null) {
            tagDao.delete(getTagForId(tagId));
        }
    }

    public List<Tag> getAllTags() {
        // loadAll answers an empty result with an immutable list, and callers add to this one.
        List<Tag> tags = new ArrayList<>(tagDao.loadAll());
        // Sorts that copy in place. Tag must implement Comparable, and its compareTo sets the
        // order.
        Collections.sort(tags);
        return tags;
    }

    public List<Tag> getTagsInFilter() {
        // Only tags whose IsInSearchFilter is true, returned unsorted, unlike getAllTags.
        return tagDao.queryBuilder().where(TagDao.Properties.IsInSearchFilter.eq(true)).list();
    }

    public Tag getTagForId(Long id) {
        return tagDao.load(id);
    }

}
