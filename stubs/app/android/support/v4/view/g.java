package android.support.v4.view;

import android.view.MenuItem;

/**
 * Stand-in for the obfuscated {@code android.support.v4.view.g} of the library the screens were built
 * with: the menu-item helper that shows and hides the refresh spinner, which is the item's action view
 * (a ProgressBar declared in the menu). It hands on to the framework {@link MenuItem}.
 */
public final class g {

    private g() {
    }

    /** Shows the item's action view. */
    public static boolean b(MenuItem item) {
        return item.expandActionView();
    }

    /** Hides the item's action view. */
    public static boolean a(MenuItem item) {
        return item.collapseActionView();
    }
}
