/*
 * Shows the user's inbox as a paged list. The first page is requested on creation, and each later
 * page is requested when the list is scrolled to its bottom while the last reply said more items
 * exist. Every request sends the ids of the items already held, and new items are appended to the
 * same list the adapter reads. The isGettingMoreItems flag is set before each request and cleared
 * by every callback, and the scroll listener checks it so page loads do not overlap.
 */
package com.zalvenor.myoutfits.activities;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvenor.myoutfits.R;
import com.zalvenor.myoutfits.adapters.viewHolders.BasicInboxItemViewHolder;
import com.zalvenor.myoutfits.database.dataobjects.InboxItem;
import com.zalvenor.myoutfits.helpers.BooleanTypeAdapter;
import com.zalvenor.myoutfits.volley.RestManager;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class InboxActivity extends BaseActivity {

    private static final String TAG = InboxActivity.class.getSimpleName();
    /**
     * True from the start of a request until any of its callbacks runs.
     */
    private volatile boolean isGettingMoreItems = false;

    private ProgressBar pbLoadInboxItems;
    private RecyclerView recyclerInboxItems;
    private ViewGroup layoutLoadingMoreInboxItems;
    /**
     * Null until the first reply is handled; after that it holds every item loaded so far in the
     * order they arrived and is the adapter's only data source.
     */
    private List<InboxItem> listInboxItems;
    private InboxItemsListAdapter adapter;
    /**
     * Taken from the reply's more_items value and forced to false on a parse error, which stops
     * further paging.
     */
    private boolean moreItemsToShow = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inbox);
        setToolbar();
        layoutLoadingMoreInboxItems = (ViewGroup) findViewById(R.id.layoutLoadingMoreInboxItems);
        recyclerInboxItems = (RecyclerView) findViewById(R.id.recyclerInboxItems);
        recyclerInboxItems.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        recyclerInboxItems.setLayoutManager(new LinearLayoutManager(this));
        recyclerInboxItems.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (!isGettingMoreItems) {
                    // canScrollVertically(1) is false once the list cannot move further down. For
                    // example, after a page whose more_items was true, scrolling to the end shows
                    // the footer and asks for the next page.
                    if (moreItemsToShow && !recyclerView.canScrollVertically(1)) {
                        layoutLoadingMoreInboxItems.setVisibility(View.VISIBLE);
                        getInboxItems();
                    }
                }
            }
        });
        pbLoadInboxItems = (ProgressBar) findViewById(R.id.pbLoadInboxItems);
        // The full-screen progress bar is used only for the first load; later pages use the footer
        // layout.
        pbLoadInboxItems.setVisibility(View.VISIBLE);
        getInboxItems();
    }

    private void setToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        TextView titleTextView = (TextView) toolbar.findViewById(R.id.titleTextView);
        titleTextView.setText(R.string.title_inbox_activity);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    private void getInboxItems() {

        // Set before the request so a scroll event in the meantime does not start a second one.
        isGettingMoreItems = true;

        // The ids of items already held are sent with the request; on the first call this list is
        // empty.
        List<Long> itemIdListToFilterBy = new ArrayList<>();
        if (listInboxItems != null) {
            for (InboxItem inboxItem : listInboxItems) itemIdListToFilterBy.add(inboxItem.getId());
        }

        RestManager.getInstance().getInboxItems(new RestManager.ResponseHandlerListener() {
            @Override
            public void onSuccess(JsonElement response) {
                // Cleared before the finishing check, so the flag is reset even when the screen is
                // closing.
                isGettingMoreItems = false;
                if (isFinishing()) return;
                pbLoadInboxItems.setVisibility(View.GONE);
                layoutLoadingMoreInboxItems.setVisibility(View.GONE);
                try {
                    GsonBuilder builder = new GsonBuilder();
                    // BooleanTypeAdapter is registered for Boolean values so that Gson uses it
                    // when it parses the inbox items.
                    builder.registerTypeAdapter(Boolean.class, new BooleanTypeAdapter());
                    Gson gson = builder.create();
                    moreItemsToShow = response.getAsJsonObject().get("more_items").getAsBoolean();
                    JsonArray inboxItemJsonArray = response.getAsJsonObject().getAsJsonArray("inbox_items");
                    Type inboxItemTypesListType = new TypeToken<List<InboxItem>>(){}.getType();
                    List<InboxItem> listNewItems = gson.fromJson(inboxItemJsonArray, inboxItemTypesListType);
                    if (listInboxItems == null) {
                        listInboxItems = new ArrayList<>();
                    }
                    // New items are appended rather than replacing the list, which keeps earlier
                    // pages on screen.
                    listInboxItems.addAll(listNewItems);
                    loadInboxItems();
                } catch (Exception e) {
                    Log.e(TAG, "Json parsing failed with following error ->");
                    e.printStackTrace();
                    Toast.makeText(InboxActivity.this, getString(R.string.error_general), Toast.LENGTH_SHORT).show();
                    moreItemsToShow = false;
                    if (listInboxItems == null) {
                        listInboxItems = new ArrayList<>();
                    }
                    loadInboxItems();
                }
            }

            @Override
            public void onServerFailure() {
                // Failures leave moreItemsToShow as it was, so if more items were expected,
                // scrolling to the bottom again retries the load.
                isGettingMoreItems = false;
                if (isFinishing()) return;
                layoutLoadingMoreInboxItems.setVisibility(View.GONE);
                pbLoadInboxItems.setVisibility(View.GONE);
                Toast.makeText(InboxActivity.this, getString(R.string.error_general), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onAuthFailure() {
                isGettingMoreItems = false;
                if (isFinishing()) return;
                layoutLoadingMoreInboxItems.setVisibility(View.GONE);
                pbLoadInboxItems.setVisibility(View.GONE);
                Toast.makeText(InboxActivity.this, getString(R.string.error_general), Toast.LENGTH_SHORT).show();
            }
        }, itemIdListToFilterBy);
    }

    private void loadInboxItems() {
        // The first call creates and attaches the adapter; later calls rebind the whole list with
        // notifyDataSetChanged.
        if (adapter == null) {
            adapter = new InboxItemsListAdapter();
            recyclerInboxItems.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }

        // Checked after each load. The list only grows, so it is empty only while no page has
        // returned any items.
        if (listInboxItems.isEmpty()) {
            // show emptyTextView
            findViewById(R.id.textViewEmptyInbox).setVisibility(View.VISIBLE);
        }
    }

    public class InboxItemsListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_inbox, parent, false);
            return new BasicInboxItemViewHolder(view, InboxActivity.this);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Every view holder comes from onCreateViewHolder as a BasicInboxItemViewHolder, so
            // this check only guards the cast.
            if (holder instanceof BasicInboxItemViewHolder) {
                BasicInboxItemViewHolder viewHolder = (BasicInboxItemViewHolder) holder;
                viewHolder.populate(getItem(position));
            }
        }

        @Override
        public int getItemCount() {
            // listInboxItems is not null here, because the adapter is created only in
            // loadInboxItems, which runs after the list has been set.
            return listInboxItems.size();
        }

        private InboxItem getItem(int index) {
            return listInboxItems.get(index);
        }
    }
}
