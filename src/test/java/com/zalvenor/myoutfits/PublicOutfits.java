package com.zalvenor.myoutfits;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListAdapter;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.zalvenor.myoutfits.activities.ViewPublicPhotoActivity;
import com.zalvenor.myoutfits.database.dataobjects.OutfitPhoto;
import com.zalvenor.myoutfits.enums.OutfitAccessType;
import com.zalvenor.myoutfits.global.MyOutfits;
import com.zalvenor.myoutfits.volley.RestManager;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

import in.srain.cube.views.GridViewWithHeaderAndFooter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests of other users' outfits share: a second user who owns public outfits,
 * the server's view of outfits and profiles for the signed-in user, and the paged galleries.
 */
public final class PublicOutfits {

    /** The owner's {userId, password}. */
    public final String[] credentials;
    /** The owner's public outfits, oldest first. */
    public final List<Long> outfitIds = new ArrayList<>();

    private PublicOutfits(String[] credentials) {
        this.credentials = credentials;
    }

    /**
     * Signs up a user with this name and this many public outfits; that user stays signed in.
     */
    public static PublicOutfits newOwner(String name, int count) {
        PublicOutfits owner = new PublicOutfits(TestSupport.signUpAnonymously());
        TestSupport.call(l -> RestManager.getInstance().updateMyUserProfile(l, name, null, null, null, null));
        for (int i = 0; i < count; i++) {
            owner.outfitIds.add(OwnOutfits.addOutfit(name + " outfit " + i, OutfitAccessType.PUBLIC));
        }
        return owner;
    }

    public long userId() {
        return Long.parseLong(credentials[0]);
    }

    /**
     * The outfit as the signed-in user gets it (getoutfit).
     */
    public static OutfitPhoto outfit(long outfitId) {
        JsonObject data = TestSupport.call(l -> RestManager.getInstance().getOutfit(l, outfitId)).getAsJsonObject();
        return new Gson().fromJson(data.get("outfit"), OutfitPhoto.class);
    }

    /**
     * The user's profile as the signed-in user gets it (getuserprofile).
     */
    public static JsonObject profile(long userId) {
        return TestSupport.call(l -> RestManager.getInstance().getUserDetails(l, userId)).getAsJsonObject();
    }

    /**
     * Opens the public photo screen the way the galleries do.
     */
    public static ViewPublicPhotoActivity view(long outfitId) {
        Intent intent = new Intent(MyOutfits.getContext(), ViewPublicPhotoActivity.class)
                .putExtra(ViewPublicPhotoActivity.EXTRA_OUTFIT_PHOTO, outfit(outfitId));
        return Robolectric.buildActivity(ViewPublicPhotoActivity.class, intent).setup().get();
    }

    /**
     * Waits for the gallery grid's first batch of 12, asks for more and returns the ids then shown.
     */
    public static List<Long> twoPages(GridViewWithHeaderAndFooter grid) {
        TestSupport.idleUntil(() -> grid.getOriginalAdapter() != null);
        final ListAdapter adapter = grid.getOriginalAdapter();
        assertEquals(12, adapter.getCount());
        grid.setSelection(adapter.getCount());
        shadowOf(Looper.getMainLooper()).idle();
        grid.findViewById(R.id.textViewLoadMoreOutfits).performClick();
        TestSupport.idleUntil(() -> adapter.getCount() > 12);
        List<Long> ids = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            ids.add(((OutfitPhoto) adapter.getItem(i)).getPhotoId());
        }
        return ids;
    }
}
