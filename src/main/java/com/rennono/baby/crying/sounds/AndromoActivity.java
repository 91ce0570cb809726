/*
 * Base for the app's AppCompat screens. onCreate first asks the subclass for its layout through
 * the abstract setContentView. Then, only if the subclass enables the toolbar, it installs the
 * layout's toolbar as the support action bar, with an up arrow that follows isParentReachable. The
 * other members are hooks with fixed default answers (no toolbar, no parent, not a detail screen,
 * no custom window colour) for subclasses to override, plus two analytics strings that every
 * subclass must supply.
 */
package com.rennono.baby.crying.sounds;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: the subclass gives the layout, and a layout with a toolbar (id
 * toolbar) gets it as its action bar.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells which theme the app runs with, by the name of the application's theme.
     */
    public static class ThemeHelper {
        public boolean hasTheme(Context context, String name) {
            final int theme = context.getApplicationInfo().theme;
            // Matches a substring of the theme's resource entry name, ignoring case; a theme id of
            // 0 is checked first because 0 names no resource to look up.
            return (theme != 0) && context.getResources().getResourceEntryName(theme).toLowerCase().contains(name.toLowerCase());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout has to be in place before findViewById below can find the toolbar.
        setContentView();
        if (isToolbarEnabled()) {
            final Toolbar toolbar = findViewById(R.id.toolbar);
            // A layout without a view of that id leaves the window's action bar untouched.
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                if (getSupportActionBar() != null)
                    getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
    }

    /**
     * Sets the screen's layout.
     */
    protected abstract void setContentView();

    protected boolean isToolbarEnabled() {
        return false;
    }

    protected void setToolbarTitle(int titleResId) {
        // Falls back to the activity's own title when no toolbar was installed as the action bar.
        if (getSupportActionBar() != null)
            getSupportActionBar().setTitle(titleResId);
        else
            setTitle(titleResId);
    }

    /**
     * Ends a subclass's menu set-up: a menu that the subclass has fully handled is shown as it is,
     * otherwise the base adds what it has.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean handled) {
        // Example: a subclass that built its menu passes handled=true and gets true back at once;
        // with false the result comes from the platform's default menu handling.
        return handled || super.onCreateOptionsMenu(menu);
    }

    /**
     * Called with colours taken from the screen's artwork, when it has any: the swatch for
     * backgrounds and a highlight for content on them (-1 when there is none).
     */
    protected void onToolbarSwatchReady(int swatchColor, int highlight) {
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The parent screen is reachable with the toolbar's up button.
     */
    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The class names of the screens above this one, relative to the package.
     */
    public String[] getParentClassNamesArray() {
        // An empty array means no parent screen by default.
        return new String[0];
    }

    /**
     * Called when the screen's ads may load; the app has no ad service of its own.
     */
    public void onDelayedAdLoad() {
    }

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();
}
