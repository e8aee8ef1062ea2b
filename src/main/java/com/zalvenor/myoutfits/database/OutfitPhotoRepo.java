/*
 * Stores outfit photos through the DAO and splits them by owner, comparing each row's user id with
 * the id kept in preferences. It also keeps an in-memory list of outfit ids marked as viewed. That
 * list lives only as long as this repository and is never written to the database.
 */
package com.zalvenor.myoutfits.database;

import com.zalvenor.myoutfits.database.dataobjects.DaoSession;
import com.zalvenor.myoutfits.database.dataobjects.OutfitPhoto;
import com.zalvenor.myoutfits.database.dataobjects.OutfitPhotoDao;
import com.zalvenor.myoutfits.global.MyOutfits;
import com.zalvenor.myoutfits.utilities.PrefUtils;

import java.util.ArrayList;
import java.util.List;

import de.greenrobot.dao.query.QueryBuilder;

public class OutfitPhotoRepo {
    private OutfitPhotoDao outfitPhotoDao;
    /**
     * Grows on every addViewedOutfitId call, duplicates included; didViewOutfit scans it from the
     * start.
     */
    private List<Long> viewedOutfitsIdList;

    public void addViewedOutfitId(long viewedOutfitId) {
        viewedOutfitsIdList.add(viewedOutfitId);
    }

    public boolean didViewOutfit(long outfitIdToCheck) {
        boolean viewed = false;
        for (Long outfitId : viewedOutfitsIdList) {
            // outfitId is unboxed here, so the comparison is by value.
            if (outfitId == outfitIdToCheck) {
                viewed = true;
                break;
            }
        }
        return viewed;
    }


    public OutfitPhotoRepo(DaoSession daoSession) {
        outfitPhotoDao = daoSession.getOutfitPhotoDao();
        viewedOutfitsIdList = new ArrayList<>();
    }

    public synchronized long insertOrUpdate(OutfitPhoto outfitPhoto) {
        return outfitPhotoDao.insertOrReplace(outfitPhoto);
    }

    public void insertOrUpdate(List<OutfitPhoto> outfitPhoto) {
        for (OutfitPhoto op : outfitPhoto) {
            insertOrUpdate(op);
        }
    }

    public synchronized void clearOutfitPhotos() {
        outfitPhotoDao.deleteAll();
    }

    public synchronized void deleteOutfitPhotoWithId(Long id) {
        if (getOutfitPhotoForId(id) != null) {
            outfitPhotoDao.delete(getOutfitPhotoForId(id));
        }
    }

    public List<OutfitPhoto> getAllMyOutfitPhotos() {
        // Preferences are read on every call, and Long.decode throws NumberFormatException if the
        // stored id is not a number.
        long myUserId = Long.decode(PrefUtils.getUserId(MyOutfits.getContext()));
        QueryBuilder<OutfitPhoto> myOutfits = outfitPhotoDao.queryBuilder().where(OutfitPhotoDao.Properties.UserId.eq(myUserId));
        return myOutfits.list();
    }

    public List<OutfitPhoto> getPublicOutfitPhotos() {
        long myUserId = Long.decode(PrefUtils.getUserId(MyOutfits.getContext()));
        // Matches every row whose user id differs from this user's. For example, with my id 12,
        // rows with user id 7 or 0 match; rows whose USER_ID is NULL do not, since SQL comparisons
        // with NULL are never true.
        QueryBuilder<OutfitPhoto> otherUserIdOutfits = outfitPhotoDao.queryBuilder().where(OutfitPhotoDao.Properties.UserId.notEq(myUserId));
        return otherUserIdOutfits.list();
    }

    public List<OutfitPhoto> getAllOutfitPhotos() {
        return outfitPhotoDao.loadAll();
    }

    public OutfitPhoto getOutfitPhotoForId(Long id) {
        return outfitPhotoDao.load(id);
    }
}
