/*
 * Lists the blocked sources (general settings › manage sources) with BlockedSourceListAdapter,
 * whose remove button unblocks a source in SourceDBAdapter. When the screen is left after any
 * source was unblocked, event_sources_changed (blocked_source false) tells the open feeds to
 * reload, since their filtered clusters may now show again.
 */
package com.elnovik;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elnovik.database.SourceDBAdapter;
import com.elnovik.model.Source;
import com.elnovik.viewadapters.BlockedSourceListAdapter;

import java.util.ArrayList;
import java.util.List;

public class ManageSourceActivity extends ActionBarFragmentActivity {

    private RecyclerView recyclerView;
    private View emptyView;
    private BlockedSourceListAdapter adapter;
    /**
     * Number of blocked sources loaded in onCreate; finish compares the adapter's remaining count
     * with it to tell whether any source was unblocked.
     */
    private int blockedCount;

    /**
     * Only removals are watched, since unblocking a source takes its row out of the adapter and
     * can leave the list empty.
     */
    private final RecyclerView.AdapterDataObserver emptyObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            updateEmptyView();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_sources);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back);
            getSupportActionBar().setTitle(R.string.blocked_sources);
        }

        emptyView = findViewById(R.id.empty_view);
        ((TextView) emptyView.findViewById(R.id.text_empty_title)).setText(R.string.empty_sources);

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        List<Source> blockedSources = new ArrayList<>();
        for (String name : SourceDBAdapter.getInstance(this).getAllSourcesNames()) {
            blockedSources.add(new Source(name));
        }
        // Recorded before the adapter is made, so the baseline is the list as first shown.
        blockedCount = blockedSources.size();
        adapter = new BlockedSourceListAdapter(this, blockedSources);
        // Registered before the first updateEmptyView so that later removals keep the empty view
        // in step with the list.
        adapter.registerAdapterDataObserver(emptyObserver);
        recyclerView.setAdapter(adapter);
        updateEmptyView();
    }

    /**
     * Shows exactly one of the empty view and the list, depending on whether the adapter has rows
     * left.
     */
    private void updateEmptyView() {
        boolean empty = adapter.getItemCount() == 0;
        emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
        recyclerView.setVisibility(empty ? View.GONE : View.VISIBLE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void finish() {
        // A lower count means at least one source was unblocked, e.g. 5 on opening and 3 now gives
        // 3 < 5, so the feeds are told; an unchanged count sends nothing.
        if (adapter != null && adapter.getItemCount() < blockedCount) {
            Intent intent = new Intent("event_sources_changed");
            intent.putExtra("blocked_source", false);
            // setPackage limits delivery to receivers in this app.
            sendBroadcast(intent.setPackage(getPackageName()));
            // Moving the baseline to the current count keeps a second finish call from
            // broadcasting the same change again.
            blockedCount = adapter.getItemCount();
        }
        super.finish();
    }

    @Override
    protected void onDestroy() {
        // The null check covers an adapter that was never made in onCreate.
        if (adapter != null) {
            adapter.unregisterAdapterDataObserver(emptyObserver);
        }
        super.onDestroy();
    }
}
