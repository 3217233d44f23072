package com.elnovik.widget;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsAdapter;
import android.widget.RemoteViewsService;

import com.android.internal.appwidget.IAppWidgetService;
import com.elnovik.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.FutureTask;

/**
 * Plays the launcher for the home-screen widget next to Robolectric's AppWidgetManager: it stands
 * in for the widget service the manager reports to (partial updates, data-changed notices), fills
 * the widget's list from the RemoteViewsService the provider names, and taps the widget's views
 * and rows.
 */
final class WidgetHost implements InvocationHandler {
    private final ShadowAppWidgetManager manager;
    private final Map<Integer, RemoteViewsService.RemoteViewsFactory> factories = new HashMap<>();
    private final Map<Integer, Intent> serviceIntents = new HashMap<>();
    private final Set<Integer> dataChanged = new HashSet<>();

    private WidgetHost(ShadowAppWidgetManager manager) {
        this.manager = manager;
    }

    /** The launcher of this test's application, as the widget service the manager talks to. */
    static WidgetHost attach() throws Exception {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
        WidgetHost host = new WidgetHost(shadowOf(appWidgetManager));
        Field service = AppWidgetManager.class.getDeclaredField("mService");
        service.setAccessible(true);
        service.set(appWidgetManager, Proxy.newProxyInstance(IAppWidgetService.class.getClassLoader(),
                new Class<?>[]{IAppWidgetService.class}, host));
        return host;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
        if (method.getName().equals("partiallyUpdateAppWidgetIds")) {
            for (int appWidgetId : (int[]) args[1]) {
                ((RemoteViews) args[2]).reapply(RuntimeEnvironment.getApplication(), manager.getViewFor(appWidgetId));
            }
        } else if (method.getName().equals("notifyAppWidgetViewDataChanged")) {
            for (int appWidgetId : (int[]) args[1]) {
                dataChanged.add(appWidgetId);
            }
        }
        Class<?> type = method.getReturnType();
        return type == boolean.class ? Boolean.FALSE : type == int.class ? Integer.valueOf(0) : null;
    }

    /** Adds the widget to the home screen. */
    int add() {
        int appWidgetId = manager.createWidget(WidgetProvider.class, R.layout.widget_layout);
        // The launcher shows the widget inside its AppWidgetHostView, where a list's adapter applies
        new AppWidgetHostView(RuntimeEnvironment.getApplication()).addView(manager.getViewFor(appWidgetId));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .setClass(RuntimeEnvironment.getApplication(), WidgetProvider.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{appWidgetId}));
        shadowOf(Looper.getMainLooper()).idle();
        return appWidgetId;
    }

    /** Removes the last widget from the home screen, as the system tells the provider. */
    void remove(int appWidgetId) {
        Context context = RuntimeEnvironment.getApplication();
        context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setClass(context, WidgetProvider.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId));
        context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setClass(context, WidgetProvider.class));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Whether the provider asked for the list's data again since the last load. */
    boolean isDataChanged(int appWidgetId) {
        return dataChanged.contains(appWidgetId);
    }

    View view(int appWidgetId) {
        return manager.getViewFor(appWidgetId);
    }

    ListView list(int appWidgetId) {
        return manager.getViewFor(appWidgetId).findViewById(R.id.widget_listview);
    }

    /**
     * Loads the list as the launcher does: binds the list's RemoteViewsService once, asks its
     * factory for the data and rows off the main thread, and shows the rows in the list.
     */
    List<View> load(int appWidgetId) throws Exception {
        ListView list = list(appWidgetId);
        Intent intent = serviceIntents.get(appWidgetId);
        if (intent == null) {
            intent = ((RemoteViewsAdapter) list.getAdapter()).getRemoteViewsServiceIntent();
            serviceIntents.put(appWidgetId, intent);
        }
        RemoteViewsService.RemoteViewsFactory factory = factories.get(appWidgetId);
        if (factory == null) {
            RemoteViewsService service = (RemoteViewsService) Robolectric.buildService(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(RemoteViewsService.class), intent)
                    .create().get();
            factory = service.onGetViewFactory(intent);
            factory.onCreate();
            factories.put(appWidgetId, factory);
        }
        dataChanged.remove(appWidgetId);
        final RemoteViewsService.RemoteViewsFactory rows = factory;
        final List<RemoteViews> views = new ArrayList<>();
        onWorker(() -> {
            rows.onDataSetChanged();
            for (int i = 0; i < rows.getCount(); i++) {
                RemoteViews row = rows.getViewAt(i);
                // The service's binder marks each row as a list item, so its fill-in intent counts
                row.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
                views.add(row);
            }
        });
        list.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return views.size();
            }

            @Override
            public Object getItem(int position) {
                return views.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                return views.get(position).apply(parent.getContext(), parent);
            }
        });
        View root = manager.getViewFor(appWidgetId);
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(views.size() * 400 + 200, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, views.size() * 400 + 200);
        List<View> shown = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            shown.add(list.getChildAt(i));
        }
        return shown;
    }

    /** Taps a row of the list. */
    void tapRow(int appWidgetId, int position) {
        ListView list = list(appWidgetId);
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a view of the widget. */
    void tap(int appWidgetId, int viewId) {
        manager.getViewFor(appWidgetId).findViewById(viewId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the work on a worker thread, as the launcher's binder calls come, idling the main looper. */
    static void onWorker(Runnable work) throws Exception {
        FutureTask<Void> task = new FutureTask<>(work, null);
        new Thread(task, "widget-host").start();
        for (int i = 0; i < 800 && !task.isDone(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue("the widget's service did not answer", task.isDone());
        task.get();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
