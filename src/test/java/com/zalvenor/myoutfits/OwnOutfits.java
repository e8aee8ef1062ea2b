package com.zalvenor.myoutfits;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zalvenor.myoutfits.activities.MainActivity;
import com.zalvenor.myoutfits.activities.SplashActivity;
import com.zalvenor.myoutfits.database.dataobjects.OutfitPhoto;
import com.zalvenor.myoutfits.database.dataobjects.Tag;
import com.zalvenor.myoutfits.enums.OutfitAccessType;
import com.zalvenor.myoutfits.fragments.MyOutfitsBrowserFragment;
import com.zalvenor.myoutfits.volley.RestManager;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the own-outfit tests share: the server's view of the outfits, the launch that
 * syncs the local tables, the My Outfits grid and tag list rows.
 */
public final class OwnOutfits {

    private OwnOutfits() {
    }

    private static JsonObject mine() {
        return TestSupport.call(l -> RestManager.getInstance().getMyOutfitsAndTags(l)).getAsJsonObject();
    }

    /** The stored user's tags on the server, name to id. */
    public static Map<String, Long> serverTags() {
        Map<String, Long> tags = new HashMap<>();
        for (JsonElement tag : mine().getAsJsonArray("tags")) {
            tags.put(tag.getAsJsonObject().get("tag_name").getAsString(), tag.getAsJsonObject().get("tag_id").getAsLong());
        }
        return tags;
    }

    public static JsonObject serverOutfit(long outfitId) {
        for (JsonElement outfit : mine().getAsJsonArray("outfits")) {
            if (outfit.getAsJsonObject().get("outfit_id").getAsLong() == outfitId) {
                return outfit.getAsJsonObject();
            }
        }
        return null;
    }

    /** Adds an outfit (with images that do not exist) on the server and returns its id. */
    public static long addOutfit(String description, OutfitAccessType access, Long... tagIds) {
        List<String> ids = new ArrayList<>();
        for (Long id : tagIds) {
            ids.add(String.valueOf(id));
        }
        String url = TestSupport.server().getRootUrl() + "/images/none.jpg";
        return TestSupport.call(l -> RestManager.getInstance().addOutfit(l, description, access, url, url, ids))
                .getAsJsonObject().get("outfit_id").getAsLong();
    }

    /**
     * Launches the app with the stored user: Splash syncs the local tables and opens the main
     * screen, which is returned.
     */
    public static MainActivity openMain() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        return openMain(TestSupport.nextStartedActivity(splash));
    }

    public static MainActivity openMain(Intent intent) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    public static GridView grid(FragmentActivity main) {
        return (GridView) tab(main, MyOutfitsBrowserFragment.class).getView().findViewById(R.id.gridViewPhotos);
    }

    /**
     * The main screen's tab fragment of this class, held by its HomeFragment.
     */
    public static Fragment tab(FragmentActivity main, Class<? extends Fragment> type) {
        Fragment home = main.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        for (Fragment fragment : home.getChildFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return fragment;
            }
        }
        throw new AssertionError(type.getSimpleName() + " not shown");
    }

    public static List<Long> gridIds(FragmentActivity main) {
        GridView grid = grid(main);
        List<Long> ids = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            ids.add(((OutfitPhoto) grid.getAdapter().getItem(i)).getPhotoId());
        }
        return ids;
    }

    /** The shown row of the tag of that name, scrolled to. */
    public static View row(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Tag && ((Tag) item).getTagName().equals(name)) {
                list.setSelection(i);
                shadowOf(Looper.getMainLooper()).idle();
                return list.getChildAt(i - list.getFirstVisiblePosition());
            }
        }
        throw new AssertionError("no row " + name);
    }
}
