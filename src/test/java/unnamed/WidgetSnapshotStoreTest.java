package unnamed;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.view.View;
import android.widget.TextView;

import dk.priss.app.PrissPriceWidget;
import dk.priss.app.PrissTaskWidget;
import dk.priss.app.R;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class WidgetSnapshotStoreTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));

    private static String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    @Test
    public void taskSnapshotIsShown() throws Exception {
        int id = widgets.createWidget(PrissTaskWidget.class, R.layout.widget_priss);
        WidgetSnapshotStore.save(app, Map.of("task_enabled", true, "language", "en"));
        WidgetSnapshotStore.saveSnapshot(app, "task", Map.of("title", "Dishwasher",
                "start_utc", "2099-01-01T10:00:00Z", "end_utc", "2099-01-01T12:00:00Z", "plan_id", "p-1"));
        View widget = widgets.getViewFor(id);
        assertEquals("Dishwasher", text(widget, R.id.widget_title));
        assertEquals("11:00\u201313:00", text(widget, R.id.widget_primary));
    }
}
