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
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the own-outfit tests (J8-J11) share: server calls through RestManager, the launch that
 * syncs the local tables, the My Outfits grid and tag list rows.
 */
public final class OwnOutfits {

    private OwnOutfits() {
    }

    /** Runs one RestManager call as the stored user and returns its data. */
    public static JsonElement call(Consumer<RestManager.ResponseHandlerListener> service) {
        final AtomicReference<JsonElement> answer = new AtomicReference<>();
        service.accept(new RestManager.ResponseHandlerListener() {
            @Override
            public void onServerFailure() {
                throw new AssertionError("server failure");
            }

            @Override
            public void onAuthFailure() {
                throw new AssertionError("auth failure");
            }

            @Override
            public void onSuccess(JsonElement data) {
                answer.set(data);
            }
        });
        TestSupport.idleUntil(() -> answer.get() != null);
        return answer.get();
    }

    private static JsonObject mine() {
        return call(l -> RestManager.getInstance().getMyOutfitsAndTags(l)).getAsJsonObject();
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
        return call(l -> RestManager.getInstance().addOutfit(l, description, access, url, url, ids))
                .getAsJsonObject().get("outfit_id").getAsLong();
    }

    /**
     * Launches the app with the stored user: Splash syncs the local tables and opens the main
     * screen, which is returned.
     */
    public static MainActivity openMain() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        AtomicReference<Intent> next = new AtomicReference<>();
        TestSupport.idleUntil(() -> {
            next.set(shadowOf(splash).getNextStartedActivity());
            return next.get() != null;
        });
        return openMain(next.get());
    }

    public static MainActivity openMain(Intent intent) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    public static GridView grid(FragmentActivity main) {
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof MyOutfitsBrowserFragment) {
                return (GridView) fragment.getView().findViewById(R.id.gridViewPhotos);
            }
        }
        throw new AssertionError("My Outfits grid not shown");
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
