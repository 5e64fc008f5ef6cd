/*
 * Opens each launcher activity of the app's own package in turn under Robolectric and prints its
 * action bar title, the items of its playlist and the visible views of its music controls. start
 * brings up the media server and calls Host.install. It registers AudioService and
 * AudioCacheService with Host.answerBinds, then asks the package manager for the MAIN/LAUNCHER
 * activities. show builds each screen, waits for its list to fill and passes the controls to dump,
 * which walks the view tree depth first. The server is closed in a finally block, so it stops even
 * when a screen fails.
 */
package com.miritix.phillcollins;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import mediaserver.MediaServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Not a test: "starts" the app under Robolectric, the way a user opens it from the launcher, and
 * prints what each launcher screen shows. Its name matches none of Surefire's default includes, so
 * plain `mvn test` skips it; run it with
 *   mvn -q test -Dtest=AppLauncher
 * The media server stand-in serves the screens' remote tracks on localhost:8085 meanwhile.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    /**
     * Nothing is asserted here; the printed lines are the result.
     */
    @Test
    public void start() throws Exception {
        // Started before any screen is built, so a playlist read during setup finds the server
        // already listening.
        MediaServer server = MediaServer.start(8085, new File("stubs/server/media"));
        try {
            Host.install();
            // Both services are registered before any activity is built, because setup() below
            // runs the lifecycle through resume and a screen may bind at once.
            Host.answerBinds(AudioService.class, "com.miritix.phillcollins.audio.action.START");
            Host.answerBinds(AudioCacheService.class, "com.miritix.phillcollins.AudioCache.action.START");
            Context context = RuntimeEnvironment.getApplication();
            // setPackage limits the query to this app's activities; a copy of this intent with the
            // class name set becomes each screen's launch intent, as a launcher would send it.
            Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(context.getPackageName());
            for (ResolveInfo info : context.getPackageManager().queryIntentActivities(main, 0)) {
                // activityInfo.name is the full class name Class.forName needs; asSubclass throws
                // ClassCastException if the class is not an Activity.
                show(Class.forName(info.activityInfo.name).asSubclass(Activity.class),
                        new Intent(main).setClassName(context, info.activityInfo.name));
            }
        } finally {
            server.close();
        }
    }

    private static void show(Class<? extends Activity> screen, Intent launch) {
        // Closing the controller at the end of the try block ends the activity's lifecycle, also
        // when an exception is thrown.
        try (ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, launch).setup()) {
            Activity activity = controller.get();
            // Every launcher screen's layout must hold R.id.recycler; without it list is null and
            // the wait below fails with a NullPointerException.
            RecyclerView list = activity.findViewById(R.id.recycler);
            // An expandable list arrives from the playlist manager, after reading the remote playlist.
            Host.until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0
                    && list.getChildCount() > 0, 10000);
            System.out.println("started " + screen.getSimpleName() + ": \"" + activity.getActionBar().getTitle() + "\"");
            PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
            for (int i = 0; i < adapter.getItemCount(); i++) {
                AudioItem item = adapter.getItem(i);
                // source is an enum and is printed by its lower-cased name.
                System.out.println("  " + (i + 1) + ". " + item.title + " (" + item.source.name().toLowerCase() + "): " + item.description);
            }
            dump(activity.findViewById(R.id.music_controls), "  ");
        }
    }

    /**
     * Prints one line per shown view: its simple class name, its ID's entry name when it has one,
     * a TextView's text in quotes and an invisible marker. Children follow, two spaces deeper.
     */
    private static void dump(View view, String indent) {
        // A GONE view and its whole subtree are skipped, while an INVISIBLE one is still printed
        // and walked, only marked.
        if (view.getVisibility() == View.GONE) {
            return;
        }
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID) {
            // getResourceEntryName gives the bare name, so R.id.recycler prints as #recycler.
            line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
        }
        if (view instanceof TextView) {
            line.append(" \"").append(((TextView) view).getText()).append('"');
        }
        if (view.getVisibility() == View.INVISIBLE) {
            line.append(" (invisible)");
        }
        System.out.println(line);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                dump(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
