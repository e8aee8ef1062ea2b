/*
 * Wraps the inbox item DAO with insert-or-replace, delete and load calls; writes are synchronized
 * on this repository, reads are not.
 */
package com.zalvenor.myoutfits.database;

import com.zalvenor.myoutfits.database.dataobjects.DaoSession;
import com.zalvenor.myoutfits.database.dataobjects.InboxItem;
import com.zalvenor.myoutfits.database.dataobjects.InboxItemDao;

import java.util.List;

public class InboxItemRepo {
    private InboxItemDao inboxItemDao;

    public InboxItemRepo(DaoSession daoSession) {
        inboxItemDao = daoSession.getInboxItemDao();
    }

    public synchronized long insertOrUpdate(InboxItem item) {
        return inboxItemDao.insertOrReplace(item);
    }

    /**
     * This method is not synchronized itself, so each item takes the lock separately and other
     * writers may run between items; an empty list does nothing.
     */
    public void insertOrUpdate(List<InboxItem> items) {
        for (InboxItem item : items) {
            insertOrUpdate(item);
        }
    }

    public synchronized void clearInboxItems() {
        inboxItemDao.deleteAll();
    }

    public synchronized void deleteInboxItemWithId(Long id) {
        // An id with no row is ignored rather than passed to delete.
        if (getInboxItemForId(id) != null) {
            inboxItemDao.delete(getInboxItemForId(id));
        }
    }

    public List<InboxItem> getAllInboxItems() {
        return inboxItemDao.loadAll();
    }

    public InboxItem getInboxItemForId(Long id) {
        return inboxItemDao.load(id);
    }
}
