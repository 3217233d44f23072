/*
 * More coverage of a story, or its videos: the article options build the intent with
 * CommonUtilities.goToMoreCoverage (bundle_cluster_id, bundle_rel_item_id of the item shown and
 * bundle_key_is_video). The cluster's related items are taken from the stored item, or fetched
 * with GetSingleClusterTask by the item's id when it is not stored with its cluster. The list
 * holds every other source's item, or only the videos (every video of the cluster, the shown one
 * included). A tap goes through CommonUtilities.onRelatedItemClicked as on the feed, so videos
 * play and articles open in the item view, paged over this list's articles and marked as coming
 * from more coverage (showing cluster false).
 */
package com.elnovik;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elnovik.database.RelatedItemDBAdapter;
import com.elnovik.model.Clusters;
import com.elnovik.model.RelatedItems;
import com.elnovik.tasks.GetSingleClusterTask;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.ImageLoader;
import com.elnovik.utilities.LogUtils;

import java.util.ArrayList;
import java.util.List;

public class CoverageVideoFeedActivity extends ActionBarFragmentActivity {
    private static final String TAG = "CoverageVideoFeed";

    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private View emptyView;

    private long relatedItemId;
    private boolean showVideos;
    private GetSingleClusterTask singleClusterTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_show_clusters);

        relatedItemId = getIntent().getLongExtra("bundle_rel_item_id", -1L);
        showVideos = getIntent().getBooleanExtra("bundle_key_is_video", false);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setVisibility(View.VISIBLE);
            setSupportActionBar(toolbar);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back);
            getSupportActionBar().setTitle(showVideos ? R.string.videos : R.string.more_sources);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        progressBar = (ProgressBar) findViewById(R.id.progress);
        emptyView = findViewById(R.id.empty_view);
        ((TextView) emptyView.findViewById(R.id.text_empty_title)).setText(R.string.no_results);

        RelatedItems storedItem = RelatedItemDBAdapter.getInstance(this).getRelatedItemsWithServerId((int) relatedItemId);
        if (storedItem != null && storedItem.clusters != null && !storedItem.clusters.getRelatedItems().isEmpty()) {
            showCluster(storedItem.clusters);
        } else {
            fetchCluster();
        }
    }

    private void fetchCluster() {
        progressBar.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
        singleClusterTask = new GetSingleClusterTask(new GetSingleClusterTask.GetSingleClusterTaskListener() {
            @Override
            public void onError() {
                LogUtils.LOGW(TAG, "Could not fetch the cluster of item " + relatedItemId);
                progressBar.setVisibility(View.GONE);
                showItems(null, new ArrayList<RelatedItems>());
            }

            @Override
            public void onSuccess(Clusters result) {
                progressBar.setVisibility(View.GONE);
                showCluster(result);
            }
        }, this, false);
        singleClusterTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, relatedItemId);
    }

    private void showCluster(Clusters cluster) {
        List<RelatedItems> items = new ArrayList<>();
        for (RelatedItems item : cluster.getRelatedItems()) {
            if (showVideos ? item.isVideo() : item.getItemID() != relatedItemId) {
                items.add(item);
            }
        }
        showItems(cluster, items);
    }

    private void showItems(Clusters cluster, List<RelatedItems> items) {
        if (items.isEmpty()) {
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
            return;
        }
        emptyView.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
        recyclerView.setAdapter(new CoverageAdapter(this, cluster, items));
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
    protected void onStop() {
        super.onStop();
        if (singleClusterTask != null && singleClusterTask.getStatus() != AsyncTask.Status.FINISHED) {
            singleClusterTask.cancel(true);
        }
    }

    /**
     * One row per item: its title, image and "source • time" line, with the play mark on videos.
     */
    private static class CoverageAdapter extends RecyclerView.Adapter<CoverageAdapter.ViewHolder> {
        private final Context context;
        private final Clusters cluster;
        private final List<RelatedItems> items;
        private final long[] articleIds;
        private final ImageLoader imageLoader;

        CoverageAdapter(Context context, Clusters cluster, List<RelatedItems> items) {
            this.context = context;
            this.cluster = cluster;
            this.items = items;
            this.imageLoader = new ImageLoader(context);
            // The item view pages over the articles only, as the feed's does.
            List<Long> ids = new ArrayList<>();
            for (RelatedItems item : items) {
                if (!item.isVideo()) {
                    ids.add(item.getItemID());
                }
            }
            this.articleIds = CommonUtilities.listToPrimitive(ids);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_image2, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {
            final RelatedItems item = items.get(position);
            holder.title.setText(item.getTitle());
            holder.metadata.setText(CommonUtilities.getMetadataText(context, true, item,
                    ContextCompat.getColor(context, R.color.metadata_text_color),
                    ContextCompat.getColor(context, R.color.gray_1), 0));
            imageLoader.loadImage(item.getPhoto(), holder.image, false, null);
            holder.videoMark.setVisibility(item.isVideo() ? View.VISIBLE : View.GONE);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CommonUtilities.onRelatedItemClicked(context, item, cluster, articleIds, false);
                }
            });
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        static class ViewHolder extends RecyclerView.ViewHolder {
            final TextView title;
            final TextView metadata;
            final ImageView image;
            final ImageView videoMark;

            ViewHolder(View view) {
                super(view);
                title = (TextView) view.findViewById(R.id.textViewArticleTitle);
                metadata = (TextView) view.findViewById(R.id.article_source);
                image = (ImageView) view.findViewById(R.id.imageView);
                videoMark = (ImageView) view.findViewById(R.id.ic_video_play);
            }
        }
    }
}
