package com.elnovik.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.elnovik.R;
import com.elnovik.connection.HTTPSConnection;
import com.elnovik.database.ClusterDBAdapter;
import com.elnovik.database.TopicDBAdapter;
import com.elnovik.locale.LocaleManager;
import com.elnovik.model.Clusters;
import com.elnovik.model.LatestNewsResultModel;
import com.elnovik.model.Photo;
import com.elnovik.model.RelatedItems;
import com.elnovik.model.Topic;
import com.elnovik.tasks.GetClustersTask;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.LogUtils;
import com.elnovik.utilities.SharedPreference;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Feeds the home-screen widget's headline list (WidgetProvider's widget_listview). The list shows
 * the Major headlines of All News or of My Topics, as the widget's toggle ("widget_mode") says,
 * one row per story: the first in the big look, the others in the normal look, and a last row that
 * goes on in the app. Each answer is kept under the mode's widget_data key and shown again when
 * the server can't be reached. A row's fill-in intent completes WidgetProvider's template: a
 * story row sends READ_ACTION with the item's extras, the last row opens the app.
 */
public class WidgetService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new HeadlinesFactory(getApplicationContext(),
                intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID));
    }

    private static class HeadlinesFactory implements RemoteViewsFactory {
        private static final String TAG = "WidgetService";

        private static final int PAGE_SIZE = 10;
        private static final int VIEW_TYPE_COUNT = 3;
        // Pixel sizes keep each row's picture small enough to cross to the launcher
        private static final int BIG_IMAGE_WIDTH = 480;
        private static final int BIG_IMAGE_HEIGHT = 270;
        private static final int SMALL_IMAGE_SIZE = 160;
        private static final long IMAGE_TIMEOUT_SECONDS = 15;

        private final Context context;
        private final int appWidgetId;
        private volatile List<Clusters> clusters = new ArrayList<>();
        private volatile int mode = WidgetProvider.MODE_ALL_NEWS;

        HeadlinesFactory(Context context, int appWidgetId) {
            this.context = context;
            this.appWidgetId = appWidgetId;
        }

        @Override
        public void onCreate() {
        }

        /**
         * Runs off the main thread when the widget is made or asks for new data (mode switch,
         * refresh alarm): fetches the mode's headlines, or takes the last ones kept.
         */
        @Override
        public void onDataSetChanged() {
            int currentMode = SharedPreference.readInteger("widget_mode", WidgetProvider.MODE_ALL_NEWS);
            boolean myTopics = currentMode == WidgetProvider.MODE_MY_TOPICS;
            String dataKey = myTopics ? Constants.WIDGET_DATA_MY_TOPICS : Constants.WIDGET_DATA_ALL_NEWS;
            String selectedTab = context.getString(myTopics ? R.string.my_topics : R.string.all_news);

            String url;
            if (myTopics) {
                List<Topic> topics = TopicDBAdapter.getInstance(context).getTopicsByTypeIn(
                        Arrays.asList(Constants.FAVOURITE, Constants.FAVOURITE_AND_READ_LATER));
                if (topics.isEmpty()) {
                    // No followed topics: the widget shows its choose-topics empty view
                    mode = currentMode;
                    clusters = new ArrayList<>();
                    return;
                }
                url = LocaleManager.getInstance().getMyTopicsURL(0, PAGE_SIZE, Constants.PERSPECTIVE_MAJOR, topics);
            } else {
                url = LocaleManager.getInstance().getAllNewsURL(0, PAGE_SIZE, Constants.PERSPECTIVE_MAJOR);
            }

            LogUtils.LOGI(TAG, "Widget " + appWidgetId + " loads " + url);
            String json = new HTTPSConnection(context).getDataFromServer(url);
            List<Clusters> loaded = parse(json);
            if (loaded != null) {
                SharedPreference.writeString(dataKey, json);
            } else {
                LogUtils.LOGW(TAG, "No headlines from the server, showing the last ones kept");
                loaded = parse(SharedPreference.readString(dataKey, null));
            }

            List<Clusters> shown = new ArrayList<>();
            if (loaded != null && !loaded.isEmpty()) {
                shown = GetClustersTask.getUpdatedClusterList(loaded, context, selectedTab);
                GetClustersTask.filterBlockedSources(shown, context);
                // Stored like the feeds' stories, so a row opens its item from the database
                ClusterDBAdapter.getInstance(context).storeClusters(shown, selectedTab);
            }
            mode = currentMode;
            clusters = shown;
        }

        private static List<Clusters> parse(String json) {
            if (TextUtils.isEmpty(json)) {
                return null;
            }
            try {
                LatestNewsResultModel result = new Gson().fromJson(json, LatestNewsResultModel.class);
                return result != null ? result.getClusters() : null;
            } catch (JsonParseException e) {
                LogUtils.LOGW(TAG, "Bad headlines answer: " + e.getMessage());
                return null;
            }
        }

        @Override
        public void onDestroy() {
            clusters = new ArrayList<>();
        }

        /**
         * The stories, and the row that goes on in the app when there is any story; none at all
         * lets the widget show its empty view.
         */
        @Override
        public int getCount() {
            List<Clusters> list = clusters;
            return list.isEmpty() ? 0 : list.size() + 1;
        }

        @Override
        public RemoteViews getViewAt(int position) {
            List<Clusters> list = clusters;
            if (position >= list.size()) {
                return getReadMoreView();
            }

            Clusters cluster = list.get(position);
            RelatedItems item = cluster.getShowedItem();
            boolean big = position == 0;
            RemoteViews views = new RemoteViews(context.getPackageName(),
                    big ? R.layout.widget_row_big : R.layout.widget_row_normal);
            if (item == null) {
                return views;
            }

            views.setTextViewText(R.id.textViewArticleTitle, item.getTitle());
            views.setTextViewText(R.id.text_metadata, CommonUtilities.getMetadataText(context, false, item,
                    ContextCompat.getColor(context, R.color.metadata_text_color),
                    ContextCompat.getColor(context, R.color.gray_1), big ? 0 : 1));

            Photo photo = item.getPhoto();
            Bitmap bitmap = photo.hasImage() ? loadBitmap(photo.getUrl(), big) : null;
            if (bitmap != null) {
                views.setImageViewBitmap(R.id.image, bitmap);
                views.setViewVisibility(R.id.image, View.VISIBLE);
            } else {
                views.setViewVisibility(R.id.image, View.GONE);
            }
            views.setViewVisibility(R.id.icon_play,
                    bitmap != null && photo.getType() == Constants.VIDEO ? View.VISIBLE : View.GONE);

            long[] itemIds = new long[list.size()];
            for (int i = 0; i < list.size(); i++) {
                RelatedItems shownItem = list.get(i).getShowedItem();
                itemIds[i] = shownItem != null ? shownItem.getItemID() : 0;
            }

            Intent fillInIntent = new Intent(WidgetProvider.READ_ACTION);
            fillInIntent.putExtra("position", String.valueOf(position));
            fillInIntent.putExtra("associatedSource", item.getAssociatedSource());
            fillInIntent.putExtra("uri", item.getUri());
            fillInIntent.putExtra("title", item.getTitle());
            fillInIntent.putExtra("bundle_key_id", itemIds);
            fillInIntent.putExtra("bundle_index", position);
            fillInIntent.putExtra("bundle_rel_item_id", item.getItemID());
            views.setOnClickFillInIntent(R.id.widget_container, fillInIntent);
            return views;
        }

        /**
         * The last row: opens the app, at My Topics when the widget shows My Topics.
         */
        private RemoteViews getReadMoreView() {
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_row_read_more);
            Intent fillInIntent = new Intent(mode == WidgetProvider.MODE_MY_TOPICS
                    ? WidgetProvider.CHOOSE_TOPICS_ACTION : WidgetProvider.LAUNCH_APP_ACTION);
            views.setOnClickFillInIntent(R.id.widget_container, fillInIntent);
            return views;
        }

        private Bitmap loadBitmap(String url, boolean big) {
            try {
                return Glide.with(context)
                        .load(url)
                        .asBitmap()
                        .centerCrop()
                        .into(big ? BIG_IMAGE_WIDTH : SMALL_IMAGE_SIZE, big ? BIG_IMAGE_HEIGHT : SMALL_IMAGE_SIZE)
                        .get(IMAGE_TIMEOUT_SECONDS, TimeUnit.SECONDS);
            } catch (Exception e) {
                LogUtils.LOGW(TAG, "No picture for the widget from " + url + ": " + e.getMessage());
                return null;
            }
        }

        @Override
        public RemoteViews getLoadingView() {
            return new RemoteViews(context.getPackageName(), R.layout.widget_progress);
        }

        @Override
        public int getViewTypeCount() {
            return VIEW_TYPE_COUNT;
        }

        @Override
        public long getItemId(int position) {
            List<Clusters> list = clusters;
            return position < list.size() ? list.get(position).getClusterID() : -1;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }
    }
}
