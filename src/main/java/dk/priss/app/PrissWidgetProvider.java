/*
 * Each widget kind's provider turns the system's update and the app's REFRESH_ACTION broadcast
 * into one fetch of its kind through WidgetSnapshotStore.fetchSafe. The fetch runs on a thread
 * named "widget-fetch-<kind>", and the tests wait for it by that prefix.
 */
package dk.priss.app;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

import unnamed.WidgetSnapshotStore;

/**
 * The provider of one widget kind. The system's update and the refresh action both fetch, which
 * blocks on the network, so the fetch runs on its own thread while goAsync keeps the receiver alive.
 */
abstract class PrissWidgetProvider extends AppWidgetProvider {

    private final String kind;

    PrissWidgetProvider(String kind) {
        this.kind = kind;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // super runs first and dispatches the standard widget actions, which reach onUpdate; the
        // refresh action is not one of them, so it is handled here.
        super.onReceive(context, intent);
        if (WidgetSnapshotStore.REFRESH_ACTION.equals(intent.getAction())) {
            fetch(context);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] appWidgetIds) {
        fetch(context);
    }

    private void fetch(Context context) {
        // Null when onUpdate is called outside onReceive
        PendingResult pending = goAsync();
        Context app = context.getApplicationContext();
        new Thread(() -> {
            try {
                WidgetSnapshotStore.fetchSafe(app, kind);
            } finally {
                if (pending != null) {
                    // finish is in finally so the held broadcast is released even if the fetch
                    // throws.
                    pending.finish();
                }
            }
        }, "widget-fetch-" + kind).start();
    }
}
