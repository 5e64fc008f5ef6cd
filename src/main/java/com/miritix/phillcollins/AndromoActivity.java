package com.miritix.phillcollins;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the screen's content and its action bar, offers Up navigation to
 * a parent screen, and hands the action bar's colours to the screen once it is created.
 */
public abstract class AndromoActivity extends Activity {

    /** Tells whether a screen has a parent screen that Up can lead to. */
    public static class ParentChecker {
        /**
         * True when the activity is a screen that names a parent screen this app declares.
         * @param activity  the screen
         * @param navigationStyle  how Up is offered; the screens ask for "material", the action bar's arrow
         */
        public boolean isReachable(Activity activity, String navigationStyle) {
            // Only this app's screens can name parents; any other activity is never reachable, and
            // a parent counts only if its class resolves in this app.
            return (activity instanceof AndromoActivity) &&
                   ((AndromoActivity) activity).getParentIntent() != null;
        }
    }

    /** Sets the screen's content view; called from onCreate. */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    /** Class names of the screens that can be this screen's parent, the first declared one wins. */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    /** True when Up may lead to a parent screen. */
    protected abstract boolean isParentReachable();

    /** True when the screen shows its action bar. */
    protected abstract boolean isToolbarEnabled();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        final ActionBar actionBar = getActionBar();
        // getActionBar is null when the theme gives no action bar, and then neither the Up arrow
        // nor hiding applies.
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                // The arrow shows only when the screen says a parent is reachable;
                // onOptionsItemSelected checks this again before acting on a click.
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    /**
     * Once the screen is created, hands it the action bar's background colour (the theme's
     * colorPrimary) and the colour of the controls on it (from the theme's toolbar_theme); -1 means
     * the theme gives none.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int controlColor = -1;
        // 0 means the theme sets no toolbar_theme, and the control colour stays -1.
        final int toolbarTheme = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            controlColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
        }
        // The background comes from this screen's theme, while the control colour comes from the
        // toolbar theme overlay.
        onToolbarSwatchReady(ThemeUtils.resolveColorAttr(this, R.attr.colorPrimary), controlColor);
    }

    /**
     * Called once the screen is created, with the action bar's colours.
     * @param backgroundColor  the action bar's background colour, or -1
     * @param controlColor  the colour of the controls shown on it, or -1
     */
    protected void onToolbarSwatchReady(int backgroundColor, int controlColor) {
    }

    /** Shows the string as the action bar's title. */
    protected void setToolbarTitle(int titleRes) {
        final ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            // Without an action bar the title goes to the window instead.
            actionBar.setTitle(titleRes);
        } else {
            setTitle(titleRes);
        }
    }

    /**
     * Finishes the options menu the screen has inflated.
     * @param inflater  the inflater the screen used
     * @param menu  the menu
     * @param addOwnItems  whether this base adds items of its own; it has none to add
     * @return true, so the menu is shown
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addOwnItems) {
        return super.onCreateOptionsMenu(menu);
    }

    /** Up leads to the parent screen, when it is reachable. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the id the action bar gives its Up arrow.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            final Intent parent = getParentIntent();
            if (parent != null) {
                // CLEAR_TOP brings back a parent already in the task and drops the screens above
                // it, instead of stacking a new copy; finish also removes this screen when the
                // parent was not in the task.
                parent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(parent);
                finish();
                return true;
            }
        }
        // Reached when no declared parent resolves, so Up falls back to the platform's handling.
        return super.onOptionsItemSelected(item);
    }

    /** Called when ads may be loaded after onCreate. The ad service is not rebuilt, so nothing calls it. */
    public void onDelayedAdLoad() {
    }

    /** The object to keep across a configuration change; none here. */
    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    /** Keeps what the screen hands to onRetainCustomNonConfigurationInstance. */
    @Override
    public Object onRetainNonConfigurationInstance() {
        // The platform keeps the returned object across the configuration change and hands it back
        // through getLastNonConfigurationInstance.
        return onRetainCustomNonConfigurationInstance();
    }

    /** An intent for the first parent screen this app declares, or null when there is none. */
    private Intent getParentIntent() {
        final String[] classNames = getParentClassNamesArray();
        // null means the screen declares no parents.
        if (classNames == null) {
            return null;
        }
        for (String className : classNames) {
            final Intent intent = new Intent().setClassName(this, className);
            // A class name this app does not declare does not resolve and is skipped, so the next
            // name is tried.
            if (getPackageManager().resolveActivity(intent, 0) != null) {
                return intent;
            }
        }
        return null;
    }
}
