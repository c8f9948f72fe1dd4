/*
 * Tests WidgetSnapshotStore and the widgets under Robolectric against a local HTTP server whose
 * answers each test sets by path, so the provider threads make real requests. A typical test
 * places a widget with place, which runs its first fetch, then saves settings or snapshots. It
 * calls deliverAndAwaitFetches to run the broadcasts those saves queue and join the fetch threads,
 * then reads the widget's text views. The server, its answer table and the request log are shared
 * by the whole class, while each test gets a fresh application and widget manager.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import dk.priss.app.MainActivity;
import dk.priss.app.PrissFavouriteWidget;
import dk.priss.app.PrissPriceWidget;
import dk.priss.app.PrissTaskWidget;
import dk.priss.app.R;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class WidgetSnapshotStoreTest {

    /**
     * A valid ev id, used by the tap and favourite tests.
     */
    static final String EV_ID = "ev-0a1b2c3d-4e5f-6a7b-8c9d-0e1f2a3b4c5d";

    /** The API answers by request path: a status and a body. */
    private static final Map<String, Object[]> ANSWERS = new ConcurrentHashMap<>();

    /**
     * Every request URI, query included, in arrival order; tests look for exact paths with their
     * query and count requests.
     */
    private static final List<String> REQUESTS = new CopyOnWriteArrayList<>();

    private static HttpServer server;

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The shadow lets tests place widgets and get each one's rendered view.
     */
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            REQUESTS.add(exchange.getRequestURI().toString());
            // Answers are looked up by path alone, so every query string on one path gets the same
            // answer; a path that has no answer set returns 404 with an empty JSON object.
            Object[] answer = ANSWERS.getOrDefault(exchange.getRequestURI().getPath(), new Object[]{404, "{}"});
            byte[] body = ((String) answer[1]).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders((Integer) answer[0], body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Publishes the server's address as priss.api.base before any test places a widget.
        System.setProperty("priss.api.base", "http://127.0.0.1:" + server.getAddress().getPort());
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
        // ANSWERS lives across all the tests of the class until here, so each test sets every path
        // it relies on.
        ANSWERS.clear();
        REQUESTS.clear();
    }

    /** Delivers the pending broadcasts and waits, with a bound, for the fetches that they start. */
    static void deliverAndAwaitFetches() throws InterruptedException {
        // Idling the main looper first delivers the queued broadcasts, whose providers start their
        // fetch threads, and only then can awaitFetches see those threads. In the reverse order it
        // would join nothing and the test would read stale views.
        shadowOf(Looper.getMainLooper()).idle();
        awaitFetches();
    }

    static void awaitFetches() throws InterruptedException {
        // Threads that have already ended are not listed, so only running fetches are joined. Each
        // join waits at most 10 seconds, so a hung fetch slows the test down instead of stalling
        // it.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("widget-fetch-")) {
                thread.join(10000);
            }
        }
    }

    static String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    static String screen(Activity activity) {
        // MainActivity sets a single TextView as its content, which becomes the first child of
        // android.R.id.content.
        return ((TextView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getText().toString();
    }

    private int place(Class<? extends android.appwidget.AppWidgetProvider> provider) throws InterruptedException {
        // Placing triggers the system update, which starts a fetch; waiting here keeps that fetch
        // from overlapping the test's next steps.
        int id = widgets.createWidget(provider, R.layout.widget_priss);
        deliverAndAwaitFetches();
        return id;
    }

    private void answerPrice(String price, Instant start, Instant end) {
        // interval_start and interval_end come from Instant.toString, so they are ISO-8601 UTC;
        // checked_at is fixed so the status line can be asserted exactly.
        ANSWERS.put("/api/v1/mobile/electricity/today", new Object[]{200, "{\"current_price\":\"" + price
                + "\",\"interval_start\":\"" + start + "\",\"interval_end\":\"" + end
                + "\",\"checked_at\":\"2026-12-16T09:05:00Z\"}"});
    }

    /** Places a task widget, enables it in English and saves a plan from 10:00 to 12:00 UTC in 2099. */
    private int placeTaskWidgetWithPlan() throws Exception {
        int id = place(PrissTaskWidget.class);
        WidgetSnapshotStore.save(app, Map.of("task_enabled", true, "language", "en"));
        WidgetSnapshotStore.saveSnapshot(app, "task", Map.of("title", "Dishwasher",
                "start_utc", "2099-01-01T10:00:00Z", "end_utc", "2099-01-01T12:00:00Z", "plan_id", "p-1"));
        return id;
    }

    /** Places a price widget, enables it in English and lets it fetch a current price of 1.00. */
    private int placeEnabledPriceWidget() throws InterruptedException {
        int id = place(PrissPriceWidget.class);
        // The answer is set after placing and before enabling; the refresh that save queues,
        // delivered below, is the fetch that yields 1.00.
        answerPrice("1.00", Instant.now().minusSeconds(600), Instant.now().plusSeconds(3000));
        WidgetSnapshotStore.save(app, Map.of("price_enabled", true, "language", "en"));
        deliverAndAwaitFetches();
        return id;
    }

    private void allowNextFetch(String kind) {
        // Zeroes the stored <kind>_attempt time in the store's preferences, which lets the next
        // fetch through the 15-second refresh limit.
        app.getSharedPreferences("priss_widget_snapshots", 0).edit().putLong(kind + "_attempt", 0L).apply();
    }

    @Test
    public void settingsAreSavedAndReadBack() {
        // With nothing saved, the defaults are every kind disabled, area DK2, VAT included and
        // Danish.
        assertEquals(Map.of("price_enabled", false, "task_enabled", false, "favourite_enabled", false,
                "area", "DK2", "vat_included", true, "language", "da"), WidgetSnapshotStore.loadSettings(app));
        WidgetSnapshotStore.save(app, Map.of("price_enabled", true, "area", "DK1", "vat_included", false,
                "language", "en"));
        // save merges, so keys left out, here task_enabled and favourite_enabled, keep their
        // values.
        assertEquals(Map.of("price_enabled", true, "task_enabled", false, "favourite_enabled", false,
                "area", "DK1", "vat_included", false, "language", "en"), WidgetSnapshotStore.loadSettings(app));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Only price is enabled, and exactly one refresh broadcast goes out, addressed to the
        // price provider.
        assertEquals(1, sent.size());
        assertEquals(WidgetSnapshotStore.REFRESH_ACTION, sent.get(0).getAction());
        assertEquals(PrissPriceWidget.class.getName(), sent.get(0).getComponent().getClassName());
    }

    @Test
    public void badAreaOrLanguageStoresNothing() {
        assertThrows(IllegalArgumentException.class,
                () -> WidgetSnapshotStore.save(app, Map.of("price_enabled", true, "area", "DK3")));
        assertThrows(IllegalArgumentException.class,
                () -> WidgetSnapshotStore.save(app, Map.of("price_enabled", true, "language", "de")));
        // Either bad value rejects the whole map, so the price_enabled from the same call is not
        // stored.
        assertEquals(false, WidgetSnapshotStore.loadSettings(app).get("price_enabled"));
    }

    @Test
    public void taskSnapshotIsShownUntilItEnds() throws Exception {
        int id = placeTaskWidgetWithPlan();
        View widget = widgets.getViewFor(id);
        assertEquals("Dishwasher", text(widget, R.id.widget_title));
        // The plan's 10:00 to 12:00 UTC shows as 11:00 to 13:00, one hour ahead of UTC, joined by
        // a dash.
        assertEquals("11:00\u201313:00", text(widget, R.id.widget_primary));
        assertEquals(View.GONE, widget.findViewById(R.id.widget_refresh).getVisibility());

        // The view is read again without delivering broadcasts, so saveSnapshot re-renders the
        // widget itself; a task that has ended shows no task.
        WidgetSnapshotStore.saveSnapshot(app, "task", Map.of("start_utc", "2020-01-01T10:00:00Z",
                "end_utc", "2020-01-01T12:00:00Z", "plan_id", "p-1"));
        assertEquals("No upcoming task", text(widgets.getViewFor(id), R.id.widget_primary));
    }

    @Test
    public void badSnapshotsAreRejectedAndDisabledKindsIgnoreThem() throws Exception {
        int id = place(PrissFavouriteWidget.class);
        // Favourite is still disabled, so this snapshot is dropped, and after enabling the widget
        // shows its default title instead of "Ignored".
        WidgetSnapshotStore.saveSnapshot(app, "favourite", Map.of("title", "Ignored", "module", "fuel", "id", "fuel-7"));
        WidgetSnapshotStore.save(app, Map.of("task_enabled", true, "favourite_enabled", true, "language", "en"));
        assertEquals("Your favourite", text(widgets.getViewFor(id), R.id.widget_title));

        WidgetSnapshotStore.saveSnapshot(app, "favourite", Map.of("title", "Q8 Vesterbro", "module", "fuel", "id", "fuel-7"));
        // Each of these is rejected: the id fuel-07, a 161-character title, a plan id with a
        // space, and a task without end_utc.
        assertThrows(IllegalArgumentException.class, () -> WidgetSnapshotStore.saveSnapshot(app, "favourite",
                Map.of("title", "Bad", "module", "fuel", "id", "fuel-07")));
        assertThrows(IllegalArgumentException.class, () -> WidgetSnapshotStore.saveSnapshot(app, "favourite",
                Map.of("title", "x".repeat(161), "module", "fuel", "id", "fuel-7")));
        assertThrows(IllegalArgumentException.class, () -> WidgetSnapshotStore.saveSnapshot(app, "task",
                Map.of("start_utc", "2099-01-01T10:00:00Z", "end_utc", "2099-01-01T12:00:00Z", "plan_id", "p 1")));
        assertThrows(IllegalArgumentException.class, () -> WidgetSnapshotStore.saveSnapshot(app, "task",
                Map.of("start_utc", "2099-01-01T10:00:00Z", "plan_id", "p-1")));
        // Rejected saves leave the last accepted snapshot in place.
        assertEquals("Q8 Vesterbro", text(widgets.getViewFor(id), R.id.widget_title));
    }

    @Test
    public void clearAllShowsEveryWidgetDisabled() throws Exception {
        int id = placeTaskWidgetWithPlan();
        // clearAll resets the settings to their defaults, so the widget shows its disabled state
        // in Danish, the default language.
        WidgetSnapshotStore.clearAll(app);
        View widget = widgets.getViewFor(id);
        assertEquals("N\u00e6ste opgave", text(widget, R.id.widget_title));
        assertEquals("\u00c5bn Voltly", text(widget, R.id.widget_primary));
        assertEquals(false, WidgetSnapshotStore.loadSettings(app).get("task_enabled"));
    }

    @Test
    public void requestPinAsksTheLauncher() {
        // The launcher shadow does not support pin requests until told to, so requestPin returns
        // false; an unknown kind throws.
        assertFalse(WidgetSnapshotStore.requestPin(app, "price"));
        widgets.setRequestPinAppWidgetSupported(true);
        assertTrue(WidgetSnapshotStore.requestPin(app, "favourite"));
        assertThrows(IllegalArgumentException.class, () -> WidgetSnapshotStore.requestPin(app, "weather"));
    }

    @Test
    public void tappingWidgetsOpensMainActivityAtTheirScreen() throws Exception {
        int price = place(PrissPriceWidget.class);
        int favourite = place(PrissFavouriteWidget.class);
        WidgetSnapshotStore.save(app, Map.of("favourite_enabled", true));
        WidgetSnapshotStore.saveSnapshot(app, "favourite", Map.of("title", "Clever", "module", "ev", "id", EV_ID));

        widgets.getViewFor(price).performClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, open).setup();
        // A price widget tap opens the prices screen even though the price kind is disabled.
        assertEquals("prices", screen(controller.get()));

        widgets.getViewFor(favourite).performClick();
        // The second tap reaches the running activity through onNewIntent, which routes again.
        controller.newIntent(shadowOf(app).getNextStartedActivity());
        // MainActivity joins the target map's values with spaces, here in the order target,
        // module, id.
        assertEquals("detail ev " + EV_ID, screen(controller.get()));
    }

    @Test
    public void linksOpenMainActivityAtTheirScreen() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.voltly.example/app/map/"));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, link).setup();
        assertEquals("map", screen(controller.get()));
        // An unknown path parses to null, so the screen keeps its previous target.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.voltly.example/app/nowhere")));
        assertEquals("map", screen(controller.get()));
        assertNull(WidgetSnapshotStore.parseIntentTarget(
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.voltly.example/app/nowhere"))));
    }

    @Test
    public void placedPriceWidgetShowsTheFetchedPriceForItsAreaAndVat() throws Exception {
        answerPrice("1.234", Instant.now().minusSeconds(600), Instant.now().plusSeconds(3000));
        WidgetSnapshotStore.save(app, Map.of("price_enabled", true, "area", "DK1", "vat_included", false,
                "language", "en"));
        // The system's update on placing fetches; the refresh that save() sent is not delivered
        int id = widgets.createWidget(PrissPriceWidget.class, R.layout.widget_priss);
        awaitFetches();
        // vat_included false becomes vat=excluded in the query, and the area is passed as saved.
        assertTrue(REQUESTS.contains("/api/v1/mobile/electricity/today?area=DK1&vat=excluded"));
        View widget = widgets.getViewFor(id);
        // With English settings, 1.234 shows as 1.23, with two decimals and a dot separator.
        assertEquals("1.23 DKK/kWh", text(widget, R.id.widget_primary));
        assertTrue(text(widget, R.id.widget_secondary).startsWith("DK1 \u00b7 Spot price \u00b7 excl. VAT \u00b7 "));
        // The fixed checked_at of 09:05 UTC appears as day.month and 10:05, one hour ahead.
        assertEquals("Network fees and taxes excluded \u00b7 16.12 10:05 DK", text(widget, R.id.widget_status));

        // A changed area drops the stored price before the new one is fetched
        WidgetSnapshotStore.save(app, Map.of("area", "DK2"));
        // The view is read without delivering broadcasts, so the stored price is dropped inside
        // save itself.
        assertEquals("Awaiting price", text(widgets.getViewFor(id), R.id.widget_primary));
    }

    @Test
    public void passedPriceIntervalShowsAwaitingPrice() throws Exception {
        int id = place(PrissPriceWidget.class);
        // The interval ended an hour ago, so the fetched price is not shown; the text is Danish
        // because no language was saved.
        answerPrice("1.234", Instant.now().minusSeconds(7200), Instant.now().minusSeconds(3600));
        WidgetSnapshotStore.save(app, Map.of("price_enabled", true));
        deliverAndAwaitFetches();
        assertEquals("Afventer pris", text(widgets.getViewFor(id), R.id.widget_primary));
    }

    @Test
    public void favouriteWidgetShowsFuelPriceAndEvPoints() throws Exception {
        int id = place(PrissFavouriteWidget.class);
        // Under the default Danish settings, 13.499 shows as 13,50, with two decimals and a comma
        // separator.
        ANSWERS.put("/api/v1/mobile/details/fuel/fuel-7", new Object[]{200,
                "{\"price\":{\"amount\":\"13.499\"},\"checked_at\":\"2026-12-16T07:30:00Z\"}"});
        ANSWERS.put("/api/v1/mobile/details/ev/" + EV_ID, new Object[]{200,
                "{\"points\":[{\"status\":\"available\"},{\"status\":\"occupied\"},{\"status\":\"available\"}]}"});
        WidgetSnapshotStore.save(app, Map.of("favourite_enabled", true, "vat_included", false));
        WidgetSnapshotStore.saveSnapshot(app, "favourite", Map.of("title", "Q8 Vesterbro", "module", "fuel", "id", "fuel-7"));
        deliverAndAwaitFetches();
        assertTrue(REQUESTS.contains("/api/v1/mobile/details/fuel/fuel-7?vat=excluded"));
        assertEquals("13,50 kr./liter", text(widgets.getViewFor(id), R.id.widget_primary));

        // Resets the attempt time so the refresh limit does not hold back the fetch for the new
        // snapshot.
        allowNextFetch("favourite");
        WidgetSnapshotStore.saveSnapshot(app, "favourite", Map.of("title", "Clever", "module", "ev", "id", EV_ID));
        deliverAndAwaitFetches();
        // Two of the three points report available, so the count is 2.
        assertEquals("2 rapporteret ledige", text(widgets.getViewFor(id), R.id.widget_primary));
    }

    @Test
    public void refreshControlFetchesAgainAtMostEvery15Seconds() throws Exception {
        int id = placeEnabledPriceWidget();
        answerPrice("2.00", Instant.now().minusSeconds(600), Instant.now().plusSeconds(3000));
        // This refresh comes right after the enabling fetch, inside the 15-second limit, so the
        // 2.00 answer is never requested and 1.00 stays.
        widgets.getViewFor(id).findViewById(R.id.widget_refresh).performClick();
        deliverAndAwaitFetches();
        assertEquals("1.00 DKK/kWh", text(widgets.getViewFor(id), R.id.widget_primary));

        allowNextFetch("price");
        widgets.getViewFor(id).findViewById(R.id.widget_refresh).performClick();
        deliverAndAwaitFetches();
        assertEquals("2.00 DKK/kWh", text(widgets.getViewFor(id), R.id.widget_primary));
    }

    @Test
    public void failedFetchKeepsTheStoredResult() throws Exception {
        int id = placeEnabledPriceWidget();
        // A server error and a body that is not JSON each still cost one request, but both leave
        // the stored 1.00 on the widget.
        for (Object[] answer : new Object[][]{{500, "{}"}, {200, "not json"}}) {
            ANSWERS.put("/api/v1/mobile/electricity/today", answer);
            allowNextFetch("price");
            int asked = REQUESTS.size();
            // Sends the price refresh broadcast without a tap.
            WidgetSnapshotStore.sendRefreshBroadcasts(app, "price");
            deliverAndAwaitFetches();
            assertEquals(asked + 1, REQUESTS.size());
            assertEquals("1.00 DKK/kWh", text(widgets.getViewFor(id), R.id.widget_primary));
        }
    }

    @Test
    public void favouriteTapWithABadIdOpensTheSavedList() {
        Intent tap = new Intent().putExtra(WidgetSnapshotStore.EXTRA_KIND, "favourite")
                .putExtra("priss_widget_module", "fuel").putExtra("priss_widget_id", "fuel-0");
        // A malformed favourite id routes to the saved list instead of a detail screen.
        assertEquals(Map.of("target", "saved"), WidgetSnapshotStore.parseIntentTarget(tap));
    }
}
