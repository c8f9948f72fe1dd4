/*
 * Keeps the home-screen widget settings and each widget's saved snapshot in one SharedPreferences
 * file, fetches price and favourite data over HTTP, draws three widget kinds ("price", "task",
 * "favourite") with RemoteViews, and maps launch intents to in-app targets. Per-kind keys use the
 * kind name plus suffixes such as _enabled, _result, _fetched and _attempt, next to shared keys
 * for area, VAT, language and an "epoch" counter. Each writer holds LOCK and increments the epoch.
 * fetchSafe records the epoch before its network call and stores its result only if the epoch is
 * unchanged. After a write, the code redraws the widgets and may broadcast REFRESH_ACTION so the
 * providers fetch again.
 */
package unnamed;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;

import dk.priss.app.MainActivity;
import dk.priss.app.PrissFavouriteWidget;
import dk.priss.app.PrissPriceWidget;
import dk.priss.app.PrissTaskWidget;
import dk.priss.app.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static and work on the single preferences file named by PREFS, so every caller
 * sees the same settings, snapshots and fetched results.
 */
public final class WidgetSnapshotStore {

    private static final String PREFS = "priss_widget_snapshots";

    /**
     * Extra key that updateWidget puts on the open intent and that parseIntentTarget reads and
     * then removes.
     */
    static final String EXTRA_KIND = "priss_widget_kind";

    /**
     * Action sent to the price and favourite providers, both by sendRefreshBroadcasts and by the
     * widget's refresh button.
     */
    public static final String REFRESH_ACTION = "dk.priss.app.WIDGET_REFRESH";

    /**
     * Guards each read-modify-write of the epoch and of stored results. updateWidget and the
     * throttle stamp in fetchSafe read or write without it.
     */
    public static final Object LOCK = new Object();

    /**
     * Wipes every key except the epoch. The epoch is rewritten as old value plus one, not reset.
     * If a fetch captured epoch 4, the new value is 5, so that fetch cannot store its result. A
     * reset to 0 could match an old value again.
     */
    public static final void clearAll(Context context) {
        synchronized (WidgetSnapshotStore.LOCK) {
            SharedPreferences prefs = context.getSharedPreferences(WidgetSnapshotStore.PREFS, 0);
            // Bumping the epoch makes in-flight fetches discard their results
            prefs.edit().clear()
                    .putLong("epoch", prefs.getLong("epoch", 0L) + 1L)
                    .apply();
        }
        // Redraws outside the lock. Every _enabled flag now reads its default of false, so each
        // widget shows its disabled texts.
        updateAllWidgets(context);
    }

    public static final boolean requestPin(Context context, String kind) {
        AppWidgetManager mgr;
        // Pinning needs API level 26, so older devices report false without asking the launcher.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return false;
        }
        mgr = AppWidgetManager.getInstance(context);
        // True only when the launcher supports pinning and accepts the request. The null arguments
        // mean no extras and no success callback.
        return mgr.isRequestPinAppWidgetSupported()
                && mgr.requestPinAppWidget(
                        WidgetSnapshotStore.getWidgetComponent(context, kind), null, null);
    }

    /**
     * Applies a partial settings map, changing only the keys present, except area, which is always
     * written. Invalid area or language values throw before apply, so the editor is dropped and
     * nothing is stored.
     */
    public static final void save(Context context, java.util.Map settings) {
        synchronized (WidgetSnapshotStore.LOCK) {
            SharedPreferences prefs;
            SharedPreferences.Editor editor;
            prefs = context.getSharedPreferences(WidgetSnapshotStore.PREFS, 0);
            // The epoch increment makes fetches that began under the old settings drop their
            // results.
            editor = prefs.edit()
                    .putLong("epoch", prefs.getLong("epoch", 0L) + 1L);
            for (String k : Arrays.asList("price", "task", "favourite")) {
                if (settings.containsKey(k + "_enabled")) {
                    // Only Boolean.TRUE enables a kind. A value such as the string "true" counts
                    // as false and deletes that kind's snapshot, result and fetch time.
                    boolean enabled = Objects.equals(settings.get(k + "_enabled"), Boolean.TRUE);
                    editor.putBoolean(k + "_enabled", enabled);
                    if (!enabled) {
                        editor.remove(k).remove(k + "_result").remove(k + "_fetched");
                    }
                }
            }
            // A missing or null area falls back to the stored one, which defaults to DK2. Any
            // other value is taken through toString before the check below.
            String currentArea = prefs.getString("area", "DK2");
            Object raw = settings.get("area");
            String area = raw != null ? raw.toString() : null;
            if (area == null) {
                area = currentArea;
            }
            String area2 = area;
            if (!Arrays.asList("DK1", "DK2").contains(area2)) {
                throw new IllegalArgumentException("Failed requirement.");
            }
            editor.putString("area", area2);
            if (settings.containsKey("vat_included")) {
                editor.putBoolean("vat_included",
                        Objects.equals(settings.get("vat_included"), Boolean.TRUE));
            }
            if (settings.containsKey("language")) {
                // The check uses equals on the raw value, so only the exact Strings "da" or "en"
                // pass.
                if (!Arrays.asList("da", "en").contains(settings.get("language"))) {
                    throw new IllegalArgumentException("Failed requirement.");
                }
                editor.putString("language", String.valueOf(settings.get("language")));
            }
            // Cached prices no longer match a changed area or VAT setting
            if (!area2.equals(currentArea)
                    || (settings.containsKey("vat_included")
                            && !Objects.equals(settings.get("vat_included"), prefs.getBoolean("vat_included", true)))) {
                editor.remove("price_result").remove("favourite_result");
            }
            editor.apply();
        }
        // Redraws first so the widgets drop invalidated results. The null argument then asks both
        // fetching providers to refresh if enabled.
        updateAllWidgets(context);
        sendRefreshBroadcasts(context, null);
    }

    /**
     * Stores the snapshot for one kind, but only while that kind is enabled. An empty map stores
     * "{}", which clears the snapshot. Validation failures throw before the editor exists, so
     * nothing changes.
     */
    public static final void saveSnapshot(Context context, String kind, java.util.Map values) throws JSONException {
        synchronized (WidgetSnapshotStore.LOCK) {
            SharedPreferences prefs = context.getSharedPreferences(WidgetSnapshotStore.PREFS, 0);
            if (!prefs.getBoolean(kind + "_enabled", false)) {
                return;
            }
            JSONObject snapshot = new JSONObject();
            if (!values.isEmpty()) {
                List<String> keys;
                // Only the keys allowed for the kind are copied. Other entries in values are
                // dropped.
                if (kind.equals("task")) {
                    keys = Arrays.asList("title", "start_utc", "end_utc", "saved_at", "plan_id");
                } else {
                    keys = Arrays.asList("title", "module", "id");
                }
                Iterator it = keys.iterator();
                while (it.hasNext()) {
                    String key = (String) it.next();
                    Object raw = values.get(key);
                    if (raw == null) {
                        continue;
                    }
                    String str = raw.toString();
                    if (str == null) {
                        continue;
                    }
                    // Each kept value is capped at 160 characters, and one longer value rejects
                    // the whole snapshot.
                    if (str.length() > 160) {
                        throw new IllegalArgumentException("Failed requirement.");
                    }
                    snapshot.put(key, str);
                }
                if (kind.equals("task")) {
                    // A missing start_utc gives "" from optString, which Instant.parse rejects, so
                    // both instants must be present in the UTC form Instant.parse accepts.
                    String rawStart = snapshot.optString("start_utc");
                    Instant start = null;
                    try {
                        start = Instant.parse(rawStart);
                    } catch (Exception e) {
                    }
                    if (start == null) {
                        throw new IllegalArgumentException("Failed requirement.");
                    }
                    String rawEnd = snapshot.optString("end_utc");
                    Instant end = null;
                    try {
                        end = Instant.parse(rawEnd);
                    } catch (Exception e) {
                    }
                    if (end == null) {
                        throw new IllegalArgumentException("Failed requirement.");
                    }
                    String planId = snapshot.optString("plan_id");
                    // plan_id must be 1 to 80 ASCII letters, digits or hyphens.
                    Pattern pattern = Pattern.compile("^[A-Za-z0-9-]{1,80}$");
                    if (!pattern.matcher(planId).matches()) {
                        throw new IllegalArgumentException("Failed requirement.");
                    }
                } else {
                    // This branch also runs for kind "price", so any non-empty snapshot other than
                    // a task needs a module and id that pass isValidModuleId.
                    String module = snapshot.optString("module");
                    String id = snapshot.optString("id");
                    if (!WidgetSnapshotStore.isValidModuleId(module, id)) {
                        throw new IllegalArgumentException("Failed requirement.");
                    }
                }
            }
            // Replacing the snapshot removes the old result and increments the epoch. A fetch
            // still running for the previous favourite cannot then store data under the new one.
            SharedPreferences.Editor spb = prefs.edit()
                    .putString(kind, snapshot.toString())
                    .putLong("epoch", prefs.getLong("epoch", 0L) + 1L)
                    .remove(kind + "_result");
            spb.apply();
        }
        updateAllWidgets(context);
        // Only the favourite fetch depends on its snapshot, so only that provider is asked to
        // refresh.
        if (kind.equals("favourite")) {
            sendRefreshBroadcasts(context, "favourite");
        }
    }

    /**
     * Fetches data for price or favourite and stores it, and every return path ends by redrawing
     * the widget. Tasks are never fetched, and a disabled kind is only redrawn.
     */
    public static final void fetchSafe(Context context, String kind) {
        if (kind.equals("task")) {
            updateWidget(context, kind);
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences(WidgetSnapshotStore.PREFS, 0);
        // Captured before the network call and compared under LOCK when the result arrives.
        long epoch = prefs.getLong("epoch", 0L);
        if (!prefs.getBoolean(kind + "_enabled", false)) {
            updateWidget(context, kind);
            return;
        }
        long lastAttempt = prefs.getLong(kind + "_attempt", 0L);
        // At most one fetch attempt every 15 seconds
        if (System.currentTimeMillis() - lastAttempt < 15000L) {
            updateWidget(context, kind);
            return;
        }
        prefs.edit().putLong(kind + "_attempt", System.currentTimeMillis()).apply();
        String vat = prefs.getBoolean("vat_included", true) ? "included" : "excluded";
        String path;
        if (kind.equals("price")) {
            // Example: area DK1 with VAT off gives
            // "/api/v1/mobile/electricity/today?area=DK1&vat=excluded".
            path = "/api/v1/mobile/electricity/today?area=" + prefs.getString("area", "DK2") + "&vat=" + vat;
        } else {
            JSONObject favourite = parse(prefs.getString("favourite", null));
            String module = favourite.optString("module");
            String id = favourite.optString("id");
            // A missing or malformed favourite skips the request. The format check also limits the
            // characters placed into the URL path.
            if (!isValidModuleId(module, id)) {
                updateWidget(context, kind);
                return;
            }
            path = "/api/v1/mobile/details/" + favourite.optString("module") + "/" + favourite.optString("id")
                    + "?vat=" + vat;
        }
        try {
            // The base URL can be overridden with the priss.api.base system property. The path is
            // appended unchanged.
            URLConnection urlConnection = new URL(System.getProperty("priss.api.base", "https://www.voltly.example")
                    .concat(path)).openConnection();
            HttpURLConnection connection = (HttpURLConnection) urlConnection;
            String body;
            try {
                connection.setConnectTimeout(3000);
                connection.setReadTimeout(4000);
                // Redirects are not followed, so a 3xx response fails the status check below like
                // any other non-200 code.
                connection.setInstanceFollowRedirects(false);
                connection.setRequestProperty("Accept", "application/json");
                if (connection.getResponseCode() != 200) {
                    throw new IllegalStateException("Unavailable");
                }
                InputStream inputStream = connection.getInputStream();
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8), 8192)) {
                    char[] buffer = new char[8192];
                    StringBuilder builder = new StringBuilder();
                    int read;
                    // Reading stops with an exception once more than 512000 characters have
                    // arrived, so a stored body never exceeds that size.
                    while ((read = reader.read(buffer)) >= 0) {
                        builder.append(buffer, 0, read);
                        if (builder.length() > 512000) {
                            throw new IllegalStateException("Response too large");
                        }
                    }
                    body = builder.toString();
                }
            } finally {
                // Runs on success and on failure, so the connection is released before parsing.
                connection.disconnect();
            }
            // The body must be a JSON object. An array or invalid JSON throws JSONException, which
            // the catch below absorbs.
            JSONObject result = new JSONObject(body);
            synchronized (WidgetSnapshotStore.LOCK) {
                // Discard the result if the settings changed while fetching
                if (epoch == prefs.getLong("epoch", 0L) && prefs.getBoolean(kind + "_enabled", false)) {
                    prefs.edit().putString(kind + "_result", result.toString())
                            .putLong(kind + "_fetched", System.currentTimeMillis()).apply();
                }
            }
        } catch (Exception e) {
            // A failed fetch keeps the previously stored result
        }
        // Redraws in every case, showing either the new result or whatever was stored before.
        updateWidget(context, kind);
    }

    /**
     * A null changedKind targets both price and favourite. Otherwise only the named kind is
     * targeted. Disabled kinds get no broadcast, and each intent names its provider class
     * explicitly.
     */
    public static final void sendRefreshBroadcasts(Context context, String changedKind) {
        for (String k : Arrays.asList("price", "favourite")) {
            if (changedKind == null || changedKind.equals(k)) {
                SharedPreferences prefs = context.getSharedPreferences(WidgetSnapshotStore.PREFS, 0);
                if (prefs.getBoolean(k + "_enabled", false)) {
                    Class providerClass = Objects.equals(k, "price") ? PrissPriceWidget.class : PrissFavouriteWidget.class;
                    Intent intent = new Intent(context, providerClass)
                            .setAction(WidgetSnapshotStore.REFRESH_ACTION);
                    context.sendBroadcast(intent);
                }
            }
        }
    }

    public static final void updateAllWidgets(Context context) {
        for (String k : Arrays.asList("price", "task", "favourite")) {
            // Kinds are redrawn one after another with no lock held, from whatever the preferences
            // hold at that moment.
            WidgetSnapshotStore.updateWidget(context, k);
        }
    }

    /**
     * Builds the widget only from stored state, with no network access. A disabled kind keeps the
     * default title and the texts that invite the user to open the app and enable it.
     */
    public static final void updateWidget(Context context, String kind) {
        SharedPreferences prefs = context.getSharedPreferences(WidgetSnapshotStore.PREFS, 0);
        boolean english = Objects.equals(prefs.getString("language", "da"), "en");
        boolean enabled = prefs.getBoolean(kind + "_enabled", false);
        // parse returns an empty object for a missing or malformed entry, so the opt* lookups
        // below give defaults instead of throwing.
        JSONObject snapshot = parse(prefs.getString(kind, null));
        JSONObject result = parse(prefs.getString(kind + "_result", null));
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_priss);
        String defaultTitle;
        if (kind.equals("price")) {
            defaultTitle = english ? "Electricity price" : "Elpris";
        } else if (kind.equals("task")) {
            defaultTitle = english ? "Next task" : "N\u00e6ste opgave";
        } else {
            defaultTitle = english ? "Your favourite" : "Din favorit";
        }
        String primaryText = english ? "Open Voltly" : "\u00c5bn Voltly";
        String secondaryText = english ? "Enable in My Voltly \u2192 Widgets" : "Aktiv\u00e9r i Min Voltly \u2192 Widgets";
        String statusText = "";
        if (enabled) {
            if (kind.equals("price")) {
                Instant start = null;
                try {
                    start = Instant.parse(result.optString("interval_start"));
                } catch (Exception e) {
                }
                Instant end = null;
                try {
                    end = Instant.parse(result.optString("interval_end"));
                } catch (Exception e) {
                }
                String price = result.optString("current_price", "");
                // The price is shown only while start <= now < end. With an interval of
                // 10:00–11:00, a call at 11:00 or later shows the awaiting text until a newer
                // result is stored.
                if (end != null && end.compareTo(Instant.now()) > 0) {
                    Instant currentStart = null;
                    try {
                        currentStart = Instant.parse(result.optString("interval_start"));
                    } catch (Exception e) {
                    }
                    if (currentStart != null && currentStart.compareTo(Instant.now()) <= 0) {
                        // optString turns a JSON null into the text "null", so that value is
                        // treated like a missing or blank price.
                        if (!price.trim().isEmpty() && !price.equals("null")) {
                            primaryText = formatPrice(price, english) + " " + (english ? "DKK/kWh" : "kr./kWh");
                        } else {
                            primaryText = english ? "Awaiting price" : "Afventer pris";
                        }
                    } else {
                        primaryText = english ? "Awaiting price" : "Afventer pris";
                    }
                } else {
                    primaryText = english ? "Awaiting price" : "Afventer pris";
                }
                String details = prefs.getString("area", "DK2") + " \u00b7 "
                        + (english ? "Spot price" : "Spotpris") + " \u00b7 "
                        + (prefs.getBoolean("vat_included", true) ? english ? "incl. VAT" : "inkl. moms"
                                : english ? "excl. VAT" : "ekskl. moms");
                // The time range is appended only when both interval ends parse. Otherwise only
                // area, price type and VAT mode are shown.
                secondaryText = start != null && end != null
                        ? details + " \u00b7 " + formatTime(start) + "\u2013" + formatTime(end) + " DK" : details;
                String note = english ? "Network fees and taxes excluded" : "Net og afgifter er ikke med";
                // An unparseable or missing checked_at is shown as a dash.
                statusText = note + " \u00b7 " + formatCheckedAt(result.optString("checked_at"));
            } else if (kind.equals("task")) {
                Instant start = null;
                try {
                    start = Instant.parse(snapshot.optString("start_utc"));
                } catch (Exception e) {
                }
                Instant end = null;
                try {
                    end = Instant.parse(snapshot.optString("end_utc"));
                } catch (Exception e) {
                }
                String savedAt = formatCheckedAt(snapshot.optString("saved_at"));
                // A task stays visible until its end time passes. After that, the widget shows the
                // no-task texts even though the snapshot remains stored.
                if (start != null && end != null && end.compareTo(Instant.now()) > 0) {
                    // optString returns the stored title when present and the localized default
                    // otherwise.
                    defaultTitle = snapshot.optString("title", defaultTitle);
                    primaryText = formatTime(start) + "\u2013" + formatTime(end);
                    secondaryText = english ? "Saved plan \u00b7 open to check"
                            : "Gemt plan \u00b7 \u00e5bn for at kontrollere";
                    statusText = (english ? "Saved" : "Gemt") + " " + savedAt;
                } else {
                    primaryText = english ? "No upcoming task" : "Ingen kommende opgave";
                    secondaryText = english ? "Open your plans" : "\u00c5bn dine planer";
                }
            } else if (kind.equals("favourite")) {
                defaultTitle = snapshot.optString("title", defaultTitle);
                // An empty result means no fetch has been stored yet, so the widget falls through
                // to the generic open-station texts.
                if (result.length() > 0 && Objects.equals(snapshot.optString("module"), "fuel")) {
                    JSONObject priceObject = result.optJSONObject("price");
                    String amount = (priceObject == null ? new JSONObject() : priceObject).optString("amount", "");
                    primaryText = amount.length() > 0 && !amount.equals("null")
                            ? formatPrice(amount, english) + " " + (english ? "DKK/litre" : "kr./liter")
                            : english ? "View price" : "Se pris";
                    secondaryText = english ? "Last reported \u00b7 check station"
                            : "Senest rapporteret \u00b7 tjek stationen";
                    statusText = (english ? "Checked" : "Kontrolleret") + " "
                            + formatCheckedAt(result.optString("checked_at"));
                } else if (result.length() > 0 && Objects.equals(snapshot.optString("module"), "ev")) {
                    JSONArray points = result.optJSONArray("points");
                    int available = 0;
                    if (points != null) {
                        int length = points.length();
                        for (int i = 0; i < length; i++) {
                            JSONObject point = points.optJSONObject(i);
                            // Entries that are not objects are skipped, and only an exact
                            // "available" status is counted.
                            if (Objects.equals(point != null ? point.optString("status") : null, "available")) {
                                available++;
                            }
                        }
                    }
                    primaryText = english ? available + " reported available" : available + " rapporteret ledige";
                    secondaryText = english ? "Check point prices and status" : "Se ladepunkternes priser og status";
                    String fetchedAt = Instant.ofEpochMilli(prefs.getLong("favourite_fetched", 0L)).toString();
                    statusText = (english ? "Fetched" : "Hentet") + " " + formatCheckedAt(fetchedAt);
                } else {
                    primaryText = english ? "Open station" : "\u00c5bn stationen";
                    secondaryText = english ? "Refresh or view in app" : "Opdat\u00e9r eller se i appen";
                }
            }
        }
        // Titles are cut to 100 characters. Stored titles are already at most 160, so this limits
        // the widget further.
        views.setTextViewText(R.id.widget_title, defaultTitle.substring(0, Math.min(defaultTitle.length(), 100)));
        views.setTextViewText(R.id.widget_primary, primaryText);
        views.setTextViewText(R.id.widget_secondary, secondaryText);
        views.setTextViewText(R.id.widget_status, statusText);
        views.setTextViewText(R.id.widget_refresh, english ? "Refresh \u21bb" : "Opdat\u00e9r \u21bb");
        // Hidden for tasks, which never fetch, and for disabled kinds.
        views.setViewVisibility(R.id.widget_refresh, enabled && !kind.equals("task") ? View.VISIBLE : View.GONE);
        int hashCode = kind.hashCode();
        // The action is unique per kind. PendingIntent matching ignores extras, so without it the
        // three open intents could replace each other's extras.
        Intent intent = new Intent(context, MainActivity.class)
                .setAction("dk.priss.app.WIDGET_OPEN.".concat(kind))
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra(WidgetSnapshotStore.EXTRA_KIND, kind);
        if (kind.equals("favourite")) {
            SharedPreferences favouritePrefs = context.getSharedPreferences(WidgetSnapshotStore.PREFS, 0);
            JSONObject favourite = parse(favouritePrefs.getString("favourite", null));
            String module = favourite.optString("module");
            String id = favourite.optString("id");
            // Module and id are added only when valid. Otherwise parseIntentTarget finds them
            // empty and routes to "saved".
            if (isValidModuleId(module, id)) {
                intent.putExtra("priss_widget_module", favourite.optString("module"))
                        .putExtra("priss_widget_id", favourite.optString("id"));
            }
        }
        // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent, so a
        // changed favourite opens the new station.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, hashCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(android.R.id.background, pendingIntent);
        // An explicit component means the refresh broadcast reaches only this kind's provider.
        Intent refreshIntent = new Intent().setComponent(getWidgetComponent(context, kind))
                .setAction(WidgetSnapshotStore.REFRESH_ACTION);
        views.setOnClickPendingIntent(R.id.widget_refresh, PendingIntent.getBroadcast(context, kind.hashCode() + 1,
                refreshIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // Updates every placed instance of this kind. With none placed, the id array is empty.
        manager.updateAppWidget(manager.getAppWidgetIds(getWidgetComponent(context, kind)), views);
    }

    /**
     * Any kind other than the three known names throws here, so updateWidget and requestPin reject
     * unknown kinds.
     */
    public static ComponentName getWidgetComponent(Context context, String kind) {
        switch (kind) {
            case "price":
                return new ComponentName(context, PrissPriceWidget.class);
            case "task":
                return new ComponentName(context, PrissTaskWidget.class);
            case "favourite":
                return new ComponentName(context, PrissFavouriteWidget.class);
        }
        throw new IllegalArgumentException("Unknown widget");
    }

    /**
     * A fuel id is "fuel-" plus a positive integer without a leading zero: "fuel-42" passes and
     * "fuel-042" fails. An ev id is "ev-" plus a UUID-shaped hex string split 8-4-4-4-12. Any
     * other module is invalid.
     */
    public static boolean isValidModuleId(String module, String id) {
        Pattern regex;
        Pattern regex2;
        if (module.equals("fuel")) {
            regex = Pattern.compile("^fuel-[1-9][0-9]*$");
            Matcher m = regex.matcher(id);
            return m.matches();
        } else if (module.equals("ev")) {
            regex2 = Pattern.compile(
                    "^ev-[a-fA-F0-9]{8}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{12}$");
            Matcher m2 = regex2.matcher(id);
            return m2.matches();
        }
        return false;
    }

    /**
     * Renders as day.month hour:minute in Copenhagen time with a " DK" suffix, one or two hours
     * ahead of UTC depending on daylight saving. Null, empty or unparseable input gives a dash.
     */
    public static String formatCheckedAt(String value) {
        Instant instant = null;
        try {
            Instant parsed = Instant.parse(value);
            instant = parsed;
        } catch (Exception e) {
            instant = null;
        }
        if (instant != null) {
            return DateTimeFormatter.ofPattern("dd.MM HH:mm").withZone(ZoneId.of("Europe/Copenhagen"))
                    .format(instant) + " DK";
        }
        return "—";
    }

    /**
     * Same zone as formatCheckedAt, so widget times agree with the status line.
     */
    public static String formatTime(Instant value) {
        return DateTimeFormatter.ofPattern("HH:mm").withZone(ZoneId.of("Europe/Copenhagen")).format(value);
    }

    /**
     * Values are rounded half-up to two decimals, so "0.125" becomes "0.13". When english is false,
     * the decimal point becomes a comma, giving "0,13". Non-numeric input gives a dash.
     */
    public static String formatPrice(String value, boolean english) {
        try {
            BigDecimal decimal = new BigDecimal(value);
            // HALF_UP rounds away from zero, so "-0.125" becomes "-0.13". toPlainString avoids
            // exponent output, so "1E+1" becomes "10.00".
            BigDecimal scaled = decimal.setScale(2, RoundingMode.HALF_UP);
            String plain = scaled.toPlainString();
            String formatted = plain;
            if (!english) {
                CharSequence sequence = formatted.replace('.', ',');
                formatted = sequence.toString();
            }
            return formatted;
        } catch (Exception e) {
            return "—";
        }
    }

    /**
     * Returns the current settings with the same defaults used elsewhere. Its keys match the ones
     * save accepts, so the map can be passed back to save unchanged.
     */
    public static final LinkedHashMap loadSettings(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(WidgetSnapshotStore.PREFS, 0);
        LinkedHashMap rawSettings = new LinkedHashMap();
        rawSettings.put("price_enabled", prefs.getBoolean("price_enabled", false));
        rawSettings.put("task_enabled", prefs.getBoolean("task_enabled", false));
        rawSettings.put("favourite_enabled", prefs.getBoolean("favourite_enabled", false));
        rawSettings.put("area", prefs.getString("area", "DK2"));
        rawSettings.put("vat_included", prefs.getBoolean("vat_included", true));
        rawSettings.put("language", prefs.getString("language", "da"));
        return rawSettings;
    }

    /**
     * Returns a target map or null. A deep link is tried first: action VIEW, https scheme and the
     * expected host. If it does not resolve, the widget extra is tried.
     */
    public static final java.util.Map parseIntentTarget(Intent intent) {
        Uri data = intent != null ? intent.getData() : null;
        if (Objects.equals(intent != null ? intent.getAction() : null, Intent.ACTION_VIEW)
                && Objects.equals(data != null ? data.getScheme() : null, "https")
                && Objects.equals(data.getHost(), "www.voltly.example")) {
            String rawPath = data.getPath();
            String path = null;
            if (rawPath != null) {
                // Drop trailing slashes
                int end = rawPath.length() - 1;
                // Example: "/app/map/" becomes "/app/map". A path of "/" becomes "", which matches
                // no case.
                while (end >= 0 && rawPath.charAt(end) == '/') {
                    end--;
                }
                path = rawPath.subSequence(0, end + 1).toString();
            }
            String target = null;
            if (path != null) {
                switch (path) {
                    case "/app/home": target = "home"; break;
                    case "/app/prices": target = "prices"; break;
                    case "/app/map": target = "map"; break;
                    case "/app/plans": target = "plans"; break;
                    case "/app/profile": target = "profile"; break;
                    case "/app": target = "home"; break;
                }
            }
            if (intent != null) {
                // The data is cleared whenever the link checks pass, even for an unknown path. A
                // second call on the same intent then skips the link branch.
                intent.setData(null);
            }
            if (target != null) {
                Map target2 = Collections.singletonMap("target", target);
                return target2;
            }
        }
        String kind = intent != null ? intent.getStringExtra(WidgetSnapshotStore.EXTRA_KIND) : null;
        if (kind != null && Arrays.asList("price", "task", "favourite").contains(kind)) {
            // Removing the extra makes the widget target apply once. A repeated call on the same
            // intent returns null.
            intent.removeExtra(WidgetSnapshotStore.EXTRA_KIND);
            String targetVal;
            if (Objects.equals(kind, "price")) {
                targetVal = "prices";
            } else if (Objects.equals(kind, "task")) {
                targetVal = "plans";
            } else {
                targetVal = "detail";
            }
            LinkedHashMap widgetTarget = new LinkedHashMap();
            widgetTarget.put("target", targetVal);
            if (kind.equals("favourite")) {
                String rawModule = intent.getStringExtra("priss_widget_module");
                if (rawModule == null) {
                    rawModule = "";
                }
                String rawId = intent.getStringExtra("priss_widget_id");
                if (rawId == null) {
                    rawId = "";
                }
                String module = rawModule;
                String id = rawId;
                if (!WidgetSnapshotStore.isValidModuleId(module, id)) {
                    // A missing or invalid module or id routes to the saved list instead of a
                    // detail screen.
                    return Collections.singletonMap("target", "saved");
                }
                widgetTarget.put("module", module);
                widgetTarget.put("id", id);
            }
            return widgetTarget;
        }
        return null;
    }

    /**
     * Never throws. Null input and malformed JSON both give an empty object.
     */
    public static final JSONObject parse(String raw) {
        try {
            return new JSONObject(raw == null ? "{}" : raw);
        } catch (Exception e) {
            return new JSONObject();
        }
    }
}
