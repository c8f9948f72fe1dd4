/*
 * Routes every incoming intent, the first in onCreate and later ones in onNewIntent, through
 * WidgetSnapshotStore.parseIntentTarget. The values of the map it returns replace the text of a
 * single text view, so after a favourite tap the screen reads, for example, "detail ev <id>".
 */
package dk.priss.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import java.util.Map;

import unnamed.WidgetSnapshotStore;

/**
 * Opened from the launcher, a widget tap or a link. The app's screens are not part of this code,
 * so it shows where it was routed: the target, and module and id for a detail.
 */
public class MainActivity extends Activity {

    private TextView screen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The one TextView is the whole content, and "home" stays when the launch intent names no
        // target.
        screen = new TextView(this);
        screen.setText("home");
        setContentView(screen);
        route(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        route(intent);
    }

    private void route(Intent intent) {
        Map<String, String> target = WidgetSnapshotStore.parseIntentTarget(intent);
        // A null target, as for an unknown link path, leaves the previous text, so the screen
        // stays where it was.
        if (target != null) {
            screen.setText(String.join(" ", target.values()));
        }
    }
}
