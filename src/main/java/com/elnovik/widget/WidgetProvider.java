/*
 * Runs a home-screen news list widget. createRemoteViews builds each widget's views with a remote
 * list adapter and click broadcasts that all come back to this same receiver, and onReceive routes
 * those broadcasts by action string. A tapped row opens its item in ItemViewActivity (with a
 * rebuilt back stack), in WebViewActivity or in an external browser, depending on two stored
 * booleans. A stored "widget_mode" integer, read by both onReceive and createRemoteViews, picks
 * all-news or my-topics styling. Switching mode writes the new value, partially restyles the
 * tapped widget and asks its list to reload. A repeating alarm, set in onEnabled and cancelled in
 * onDisabled, sends UPDATE_ACTION to refresh list data.
 */
package com.elnovik.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.TaskStackBuilder;
import androidx.core.content.ContextCompat;

import com.elnovik.ItemViewActivity;
import com.elnovik.MainActivity;
import com.elnovik.R;
import com.elnovik.WebViewActivity;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.grow.EventParameter;
import com.elnovik.utilities.LogUtils;
import com.elnovik.utilities.SharedPreference;

import java.util.concurrent.TimeUnit;

public class WidgetProvider extends AppWidgetProvider {
    private static String TAG = "WidgetProvider";

    /**
     * Action strings that onReceive matches. The row click template below sets no action, so each
     * row's fill-in intent has to supply READ_ACTION for a tap to be handled.
     */
    public static final String UPDATE_ACTION = "com.elnovik.update_action";
    public static final String READ_ACTION = "read_action";
    public static final String INIT_ACTION = "init_action";
    public static final String ALL_NEWS_MODE_ACTION = "all_news_mode";
    public static final String MY_TOPICS_MODE_ACTION = "my_news_mode";
    public static final String CHOOSE_TOPICS_ACTION = "choose_topics_action";
    public static final String LAUNCH_APP_ACTION = "launch_app";

    /**
     * Values stored under "widget_mode". MODE_ALL_NEWS is also the default whenever nothing has
     * been stored yet.
     */
    public static final int MODE_ALL_NEWS = 1;
    public static final int MODE_MY_TOPICS = 2;


    @Override
    public void onReceive(Context context, Intent intent) {
        AppWidgetManager mgr = AppWidgetManager.getInstance(context);

        // This is -1 when the broadcast carries no widget id, as with the alarm's UPDATE_ACTION
        // intent.
        int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
        // The mode is read once before dispatch, so the mode-switch branches compare against the
        // stored value before they overwrite it.
        int mode = SharedPreference.readInteger("widget_mode", MODE_ALL_NEWS);

        // This handles a list row tap. The extras (position, associatedSource, uri) come from that
        // row's fill-in intent merged into the click template.
        if (intent.getAction().equals(READ_ACTION)) {
            AnalyticsManager.logOutOfSession("Launched from widget",
                    EventParameter.from("item position", intent.getExtras().getString("position")),
                    EventParameter.from("item source", intent.getExtras().getString("associatedSource")),
                    EventParameter.from("mode", mode == MODE_ALL_NEWS ? "all_news_mode" : "my_news_mode"));

            Intent newIntent = new Intent();
            // All row extras are copied so that whichever activity opens still receives the item's
            // data.
            newIntent.putExtras(intent.getExtras());
            newIntent.putExtra("from_widget", true);
            // NEW_TASK is required because the activity is started from a receiver context rather
            // than from an activity.
            newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

            // With skipToSiteEnabled on, the item opens in the external browser when
            // externalBrowserEnabled is also on, otherwise in WebViewActivity. With it off, the
            // item opens in ItemViewActivity.
            if (SharedPreference.readBoolean("skipToSiteEnabled", false)) {
                if (SharedPreference.readBoolean("externalBrowserEnabled", false)) {
                    newIntent.setAction(Intent.ACTION_VIEW);
                    newIntent.setData(Uri.parse(intent.getExtras().getString("uri")));
                } else {
                    newIntent.setClass(context, WebViewActivity.class);
                }
                context.startActivity(newIntent);
            } else {
                newIntent.setClass(context, ItemViewActivity.class);

                // addNextIntentWithParentStack puts the manifest-declared parent activities of
                // ItemViewActivity in front of it, so pressing Back leads into the app. Index 0 is
                // the root of that stack.
                TaskStackBuilder builder = TaskStackBuilder.create(context)
                        .addNextIntentWithParentStack(newIntent);

                if (mode == MODE_MY_TOPICS) {
                    // In my-topics mode, only the root intent gets select_nav = 3. The item intent
                    // itself is left unchanged.
                    builder.editIntentAt(0).putExtra("select_nav", 3);
                }

                builder.startActivities();
            }
        }

        if (intent.getAction().equals(UPDATE_ACTION)) {
            int[] appWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);

            // Alarm broadcasts carry no id array, so every placed instance of this provider is
            // looked up instead.
            if (appWidgetIds == null) {
                ComponentName componentName = new ComponentName(context, WidgetProvider.class);
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                appWidgetIds = appWidgetManager.getAppWidgetIds(componentName);
            }

            // This only invalidates list data, which makes the remote adapter reload its rows. The
            // widget layout and click intents are not rebuilt.
            mgr.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.widget_listview);
        }

        if (intent.getAction().equals(CHOOSE_TOPICS_ACTION)) {
            Intent newIntent = new Intent(context, MainActivity.class);
            newIntent.putExtra("open_my_topics", true);
            newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(newIntent);
        }

        if (intent.getAction().equals(LAUNCH_APP_ACTION)) {
            AnalyticsManager.logOutOfSession("Launched from widget");
            Intent newIntent = new Intent(context, MainActivity.class);
            newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(newIntent);
        }

        if (intent.getAction().equals(ALL_NEWS_MODE_ACTION)) {
            // Tapping the already-selected mode returns at once, which also skips super.onReceive.
            if (mode == MODE_ALL_NEWS) {
                return;
            }

            SharedPreference.writeInteger("widget_mode", MODE_ALL_NEWS);
            // This fresh RemoteViews holds only the style changes. partiallyUpdateAppWidget merges
            // them, so the adapter and click intents set in createRemoteViews stay in place. These
            // calls are the inverse of showMyTopicsMode and must stay in step with it.
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
            views.setInt(R.id.mode_my_topics, "setBackgroundResource", R.drawable.widget_topic_unselected_left);
            views.setInt(R.id.mode_all_news, "setBackgroundResource", R.drawable.widget_topic_selected_right);
            views.setTextColor(R.id.mode_all_news, ContextCompat.getColor(context, R.color.primary));
            views.setTextColor(R.id.mode_my_topics, ContextCompat.getColor(context, R.color.white));
            views.setTextViewText(R.id.empty_view_text, context.getString(R.string.empty_widget_text));
            views.setViewVisibility(R.id.empty_view_action, View.GONE);

            // Only the tapped widget is restyled, although the stored mode is shared. Other
            // instances keep their old styling until their next onUpdate.
            mgr.partiallyUpdateAppWidget(appWidgetId, views);
            mgr.notifyAppWidgetViewDataChanged(appWidgetId, R.id.widget_listview);
        }

        if (intent.getAction().equals(MY_TOPICS_MODE_ACTION)) {
            if (mode == MODE_MY_TOPICS) {
                return;
            }

            SharedPreference.writeInteger("widget_mode", MODE_MY_TOPICS);
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
            showMyTopicsMode(context, views);

            mgr.partiallyUpdateAppWidget(appWidgetId, views);
            mgr.notifyAppWidgetViewDataChanged(appWidgetId, R.id.widget_listview);
        }

         // super.onReceive dispatches the standard widget broadcasts to onUpdate, onEnabled and
         // onDisabled. Action-specific branches above fall through to it unless they returned
         // early.
         super.onReceive(context, intent);
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);

        LogUtils.LOGI(TAG, "onEnabled");
        AnalyticsManager.logOutOfSession("Widget is enabled", EventParameter.from("value", true));
        // The first update alarm fires one interval after the widget is enabled, not immediately.
        scheduleAlarms(context);
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        AnalyticsManager.logOutOfSession("Widget is enabled", EventParameter.from("value", false));
        LogUtils.LOGI(TAG, "onDisabled");
        // Cancelling works because getUpdateWidgetPendingIntent rebuilds an intent equal to the
        // one that was scheduled.
        cancelAlarms(context);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            // Each widget gets a full, fresh set of views, with adapter and click intents bound to
            // its own id.
            appWidgetManager.updateAppWidget(appWidgetId, createRemoteViews(context, appWidgetId));
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    public RemoteViews createRemoteViews(Context context, int appWidgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_layout);

        Intent intent = new Intent(context, WidgetService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // Intent equality ignores extras. Putting the intent's own URI form into its data makes
        // the intent differ per widget id, so each widget gets its own adapter instead of sharing
        // one.
        intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));

        views.setRemoteAdapter(R.id.widget_listview, intent);

        Intent clickIntent = new Intent(context, WidgetProvider.class);
        clickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // The same URI trick makes each widget's click template a separate PendingIntent, even
        // though every getBroadcast call here uses request code 0.
        clickIntent.setData(Uri.parse(clickIntent.toUri(Intent.URI_INTENT_SCHEME)));

        // The list item template must stay mutable so each row can fill in its own extras
        final PendingIntent clickPI;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            clickPI = PendingIntent.getBroadcast(context, 0, clickIntent, PendingIntent.FLAG_MUTABLE);
        } else {
            // Below Android S, FLAG_UPDATE_CURRENT replaces the extras of an already existing
            // matching PendingIntent with this intent's extras.
            clickPI = PendingIntent.getBroadcast(context, 0, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        views.setPendingIntentTemplate(R.id.widget_listview, clickPI);

        Intent allNewsIntent = new Intent(context, WidgetProvider.class);
        allNewsIntent.setAction(ALL_NEWS_MODE_ACTION);
        allNewsIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // The data URI encodes both the action and the widget id. This keeps the four button
        // PendingIntents of every widget distinct from one another and from the row template.
        allNewsIntent.setData(Uri.parse(allNewsIntent.toUri(Intent.URI_INTENT_SCHEME)));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // These button intents are never filled in, so they can be immutable.
            views.setOnClickPendingIntent(R.id.mode_all_news, PendingIntent.getBroadcast(context, 0, allNewsIntent, PendingIntent.FLAG_IMMUTABLE));
        } else {
            views.setOnClickPendingIntent(R.id.mode_all_news, PendingIntent.getBroadcast(context, 0, allNewsIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        }

        Intent myTopicsIntent = new Intent(context, WidgetProvider.class);
        myTopicsIntent.setAction(MY_TOPICS_MODE_ACTION);
        myTopicsIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        myTopicsIntent.setData(Uri.parse(myTopicsIntent.toUri(Intent.URI_INTENT_SCHEME)));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            views.setOnClickPendingIntent(R.id.mode_my_topics, PendingIntent.getBroadcast(context, 0, myTopicsIntent, PendingIntent.FLAG_IMMUTABLE));
        } else {
            views.setOnClickPendingIntent(R.id.mode_my_topics, PendingIntent.getBroadcast(context, 0, myTopicsIntent, PendingIntent.FLAG_UPDATE_CURRENT));

        }

        Intent chooseTopicsIntent = new Intent(context, WidgetProvider.class);
        chooseTopicsIntent.setAction(CHOOSE_TOPICS_ACTION);
        chooseTopicsIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        chooseTopicsIntent.setData(Uri.parse(chooseTopicsIntent.toUri(Intent.URI_INTENT_SCHEME)));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            views.setOnClickPendingIntent(R.id.empty_view_action, PendingIntent.getBroadcast(context, 0, chooseTopicsIntent, PendingIntent.FLAG_IMMUTABLE));
        } else {
            views.setOnClickPendingIntent(R.id.empty_view_action, PendingIntent.getBroadcast(context, 0, chooseTopicsIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        }

        Intent launchAppIntent = new Intent(context, WidgetProvider.class);
        launchAppIntent.setAction(LAUNCH_APP_ACTION);
        launchAppIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        launchAppIntent.setData(Uri.parse(launchAppIntent.toUri(Intent.URI_INTENT_SCHEME)));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            views.setOnClickPendingIntent(R.id.app_name, PendingIntent.getBroadcast(context, 0, launchAppIntent, PendingIntent.FLAG_IMMUTABLE));
        } else {
            views.setOnClickPendingIntent(R.id.app_name, PendingIntent.getBroadcast(context, 0, launchAppIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        }

        // Only my-topics styling is applied here. In all-news mode, the layout's own styling is
        // left as it is.
        if (SharedPreference.readInteger("widget_mode", MODE_ALL_NEWS) == MODE_MY_TOPICS) {
            showMyTopicsMode(context, views);
        }

        // The empty view is shown in place of the list whenever the adapter reports no rows.
        views.setEmptyView(R.id.widget_listview, R.id.empty_view);
        return views;
    }

    /**
     * This is shared by createRemoteViews and the MY_TOPICS_MODE_ACTION branch. It also shows the
     * choose-topics button, whose click sends CHOOSE_TOPICS_ACTION.
     */
    private static void showMyTopicsMode(Context context, RemoteViews views) {
        views.setInt(R.id.mode_my_topics, "setBackgroundResource", R.drawable.widget_topic_selected_left);
        views.setInt(R.id.mode_all_news, "setBackgroundResource", R.drawable.widget_topic_unselected_right);
        views.setTextColor(R.id.mode_all_news, ContextCompat.getColor(context, R.color.white));
        views.setTextColor(R.id.mode_my_topics, ContextCompat.getColor(context, R.color.primary));
        views.setTextViewText(R.id.empty_view_text, context.getString(R.string.empty_widget_text_my_topics));
        views.setViewVisibility(R.id.empty_view_action, View.VISIBLE);
    }

    static void scheduleAlarms(Context context) {
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent alarmIntent = getUpdateWidgetPendingIntent(context);
        // widget_freq is in milliseconds and defaults to 10 minutes, which is 600000 ms. The same
        // value serves as both the first delay and the repeat interval.
        long initialFrequency = SharedPreference.readLong("widget_freq", (TimeUnit.MINUTES.toMillis(10)));
        // ELAPSED_REALTIME counts from boot and does not wake the device, so a refresh due while
        // the device sleeps is delivered once it wakes.
        alarmMgr.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + initialFrequency, initialFrequency, alarmIntent);
    }

    static void cancelAlarms(Context context) {
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent alarmIntent = getUpdateWidgetPendingIntent(context);
        alarmMgr.cancel(alarmIntent);
    }

    /**
     * The action, target class and request code 0 are identical on every call. That is why the
     * PendingIntent passed to cancel matches the one passed to setRepeating.
     */
    private static PendingIntent getUpdateWidgetPendingIntent(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return PendingIntent.getBroadcast(context, 0,
                    new Intent(WidgetProvider.UPDATE_ACTION).setClass(context, WidgetProvider.class), PendingIntent.FLAG_IMMUTABLE);
        } else {
            return PendingIntent.getBroadcast(context, 0,
                    new Intent(WidgetProvider.UPDATE_ACTION).setClass(context, WidgetProvider.class), PendingIntent.FLAG_UPDATE_CURRENT);
        }
    }
}
