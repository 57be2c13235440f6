/*
 * An abstract base activity that fixes the start-up order for every screen. onCreate first
 * inflates the layout through the subclass's setContentView hook, then, if isToolbarEnabled,
 * installs R.id.toolbar as the support action bar. onPostCreate runs only after the subclass's own
 * onCreate. It reads the toolbar colours from the theme, hands them to onToolbarSwatchReady, and
 * then queues onDelayedAdLoad. The up arrow and where it leads come from isDetailActivity,
 * isParentReachable and getParentClassNamesArray, which both onCreate and onOptionsItemSelected
 * read.
 */
package com.prirodex.walii;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Locale;

/**
 * Base of the app's screens. onCreate sets the screen's layout through the setContentView() hook
 * and, with isToolbarEnabled(), makes its R.id.toolbar the action bar, with the up arrow when the
 * screen can go up. Once created, the toolbar colours go to onToolbarSwatchReady and the delayed
 * ad load runs.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Null unless the toolbar is enabled and the layout holds R.id.toolbar; onPostCreate and
     * setToolbarTitle skip their toolbar work while it is null.
     */
    private Toolbar toolbar;

    /**
     * Sets the screen's layout; onCreate calls it before the subclass looks up any view.
     */
    protected abstract void setContentView();

    /**
     * A detail screen goes up by closing itself, back to the screen that opened it.
     */
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Class names of the screens that up leads to; the first one is started.
     */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    /**
     * Up to a parent also needs a non-empty parent array, so with these defaults no screen shows
     * the up arrow.
     */
    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return false;
    }

    protected String getActivityTypeForAnalytics() {
        return null;
    }

    protected String getActivityTitleForAnalytics() {
        return null;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * primaryColor is the toolbar's colorPrimary and titleColor the text colour of its
     * toolbar_theme; each is -1 when the theme does not set it.
     */
    protected void onToolbarSwatchReady(int primaryColor, int titleColor) {
    }

    /**
     * Posted once the screen is created, for the ad to load after the screen itself.
     */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must run before the findViewById below, which needs the inflated layout to find the
        // toolbar.
        setContentView();
        if (isToolbarEnabled()) {
            this.toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (this.toolbar != null) {
                setSupportActionBar(this.toolbar);
                // Example: a non-detail screen with isParentReachable true but an empty parent
                // array gets no arrow; a detail screen always gets one.
                getSupportActionBar().setDisplayHomeAsUpEnabled(isDetailActivity() || (isParentReachable() && getParentClassNamesArray().length > 0));
            }
        }
    }

    /**
     * The toolbar colours are handed over here, after the subclass's onCreate has inflated the
     * views they tint.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (this.toolbar != null) {
            // A result of 0 means the toolbar_theme attribute resolves to nothing, and the title
            // colour then stays -1.
            int themeResId = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
            // The title colour is read through a context that ThemeUtils.wrap builds with the
            // toolbar theme, so it comes from that theme rather than from the activity's own.
            int titleColor = themeResId != 0 ? ThemeUtils.getTextColor(ThemeUtils.wrap(this, themeResId)) : -1;
            onToolbarSwatchReady(ThemeUtils.getAttrColor(this, R.attr.colorPrimary), titleColor);
        }
        // View.post queues the call on the main thread's message queue, so it runs after
        // onPostCreate returns and behind the start-up messages already queued.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                onDelayedAdLoad();
            }
        });
    }

    /**
     * This does nothing when no toolbar was installed, so any screen may call it.
     */
    protected void setToolbarTitle(int resId) {
        if (this.toolbar != null) {
            this.toolbar.setTitle(resId);
        }
    }

    /**
     * The screens add their own items first; the flag is false at every call and the base adds
     * nothing, so the menu is shown.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
        return true;
    }

    /**
     * Up closes a detail screen, and otherwise brings the first parent screen back to the top.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the id that the action bar gives its up arrow.
        if (item.getItemId() == android.R.id.home) {
            String[] parents = getParentClassNamesArray();
            if (!isDetailActivity() && parents.length > 0) {
                // FLAG_ACTIVITY_CLEAR_TOP brings an existing instance of the parent forward and
                // closes the screens above it, instead of stacking a new copy.
                startActivity(new Intent().setClassName(this, parents[0]).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }
            // In every case this screen closes; a detail screen, or one with no parents, only does
            // this.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Reads the activity's manifest theme through PackageManager and compares its resource entry
     * name without regard to case.
     */
    public static class ThemeChecker {

        /**
         * True when the activity's theme is named with the given name, such as "material".
         */
        public boolean isTheme(Activity activity, String themeName) {
            try {
                int theme = activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).getThemeResource();
                // A theme of 0 returns false before getResourceEntryName is reached. Example: an
                // entry name Theme_Material_Light lowercases to theme_material_light, which
                // contains "material".
                return theme != 0 && activity.getResources().getResourceEntryName(theme).toLowerCase(Locale.US).contains(themeName.toLowerCase(Locale.US));
            } catch (PackageManager.NameNotFoundException | Resources.NotFoundException e) {
                // A missing component or a missing resource both count as no match.
                return false;
            }
        }
    }
}
