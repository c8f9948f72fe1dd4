/*
 * Drives a full session by hand: it places one widget of each kind, saves settings and task and
 * favourite snapshots, taps the price widget's refresh control and then the widget, and prints
 * what each widget shows and the text MainActivity ends on. After every step that sends
 * broadcasts, deliverAndAwaitFetches runs them and joins the fetch threads they start, so the
 * printout shows finished fetches.
 */
package unnamed;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.view.View;

import dk.priss.app.MainActivity;
import dk.priss.app.PrissFavouriteWidget;
import dk.priss.app.PrissPriceWidget;
import dk.priss.app.PrissTaskWidget;
import dk.priss.app.R;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * Runs the app under Robolectric, its host here, against the API stand-in, as the README's Start
 * section says. Its name keeps it out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetHostRun {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowAppWidgetManager launcher = shadowOf(AppWidgetManager.getInstance(app));
        // The launcher places one widget of each kind, and the system updates them
        int price = launcher.createWidget(PrissPriceWidget.class, R.layout.widget_priss);
        int task = launcher.createWidget(PrissTaskWidget.class, R.layout.widget_priss);
        int favourite = launcher.createWidget(PrissFavouriteWidget.class, R.layout.widget_priss);
        // Runs the update broadcasts from placing, before any kind is enabled.
        WidgetSnapshotStoreTest.deliverAndAwaitFetches();

        WidgetSnapshotStore.save(app, Map.of("price_enabled", true, "task_enabled", true, "favourite_enabled", true,
                "area", "DK1", "vat_included", true, "language", "en"));
        // The start falls on a whole minute twenty minutes ahead: at 10:07:30 it becomes 10:27, so
        // the task shows whole-minute times.
        Instant start = Instant.now().plus(20, ChronoUnit.MINUTES).truncatedTo(ChronoUnit.MINUTES);
        // Times are passed here as Instants, where the tests pass ISO strings.
        WidgetSnapshotStore.saveSnapshot(app, "task", Map.of("title", "Dishwasher", "start_utc", start,
                "end_utc", start.plus(2, ChronoUnit.HOURS), "saved_at", Instant.now(), "plan_id", "plan-1"));
        WidgetSnapshotStore.saveSnapshot(app, "favourite", Map.of("title", "Q8 Vesterbro", "module", "fuel",
                "id", "fuel-42"));
        // Delivers the refresh broadcasts that saving the settings and snapshots queued.
        WidgetSnapshotStoreTest.deliverAndAwaitFetches();

        // The user taps the price widget's refresh control, then the widget itself
        launcher.getViewFor(price).findViewById(R.id.widget_refresh).performClick();
        WidgetSnapshotStoreTest.deliverAndAwaitFetches();
        launcher.getViewFor(price).performClick();
        // getNextStartedActivity takes the intent the tap started, and setup runs the activity
        // through create, start and resume, so route has already run.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();

        for (int id : new int[]{price, task, favourite}) {
            View widget = launcher.getViewFor(id);
            System.out.println(WidgetSnapshotStoreTest.text(widget, R.id.widget_title) + "\n  "
                    + WidgetSnapshotStoreTest.text(widget, R.id.widget_primary) + "\n  "
                    + WidgetSnapshotStoreTest.text(widget, R.id.widget_secondary) + "\n  "
                    + WidgetSnapshotStoreTest.text(widget, R.id.widget_status));
        }
        System.out.println("MainActivity: " + WidgetSnapshotStoreTest.screen(activity));
    }
}
