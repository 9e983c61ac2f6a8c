/*
 * Gives every screen the same creation order: the subclass's layout hook, then the action bar's up
 * button or hiding, then a toolbar colour callback after creation, and a one-time banner hook
 * after the first resume. Up navigation takes the first of the subclass's parent class names that
 * is a declared activity of this app and not the screen itself. It restarts that parent with
 * CLEAR_TOP and finishes this screen. Subclasses answer the abstract questions that steer these
 * steps.
 */
package com.mivorio.dev455392.app973210;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of every screen: it inflates the screen's layout through the setContentView() hook,
 * sets up the toolbar (the theme's action bar) and navigates up to the parent screen.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * Tells whether a parent screen can be reached: one of the screen's parent class names, other
     * than the screen itself, is an activity of this app.
     */
    public static class ParentNavigation {
        public ParentNavigation() {
        }

        public boolean isReachable(Activity activity, String style) {
            // The style argument is not read, and the cast requires the activity to be a
            // MivorioActivity.
            return findParent((MivorioActivity) activity) != null;
        }

        static ComponentName findParent(MivorioActivity activity) {
            // Names are tried in array order; the first one that resolves wins, and null means
            // none did.
            for (String name : activity.getParentClassNamesArray()) {
                ComponentName parent = new ComponentName(activity, name);
                // Skipping the screen's own class keeps up navigation from restarting the same
                // screen.
                if (name.equals(activity.getClass().getName()))
                    continue;
                try {
                    // getActivityInfo throws NameNotFoundException for a class that is not
                    // declared as an activity in this package.
                    activity.getPackageManager().getActivityInfo(parent, 0);
                    return parent;
                } catch (PackageManager.NameNotFoundException e) {
                    // Not a screen of this app; the next name is tried.
                }
            }
            return null;
        }
    }

    /**
     * The flag is per instance, so each newly created screen runs onDelayedAdLoad once, however
     * often it resumes.
     */
    private boolean delayedAdLoaded;

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    /** Inflates the screen's layout. */
    protected abstract void setContentView();

    /** The class names of the screens this one navigates up to, the first reachable one wins. */
    public abstract String[] getParentClassNamesArray();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The action bar is read after the layout hook; when the theme gives none, both toolbar
        // steps are skipped.
        setContentView();
        ActionBar toolbar = getSupportActionBar();
        if (toolbar != null) {
            if (isToolbarEnabled())
                toolbar.setDisplayHomeAsUpEnabled(isParentReachable());
            else
                toolbar.hide();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The toolbar's colour is the swatch; its text colour is left to the toolbar theme.
        TypedValue value = new TypedValue();
        // -1 is passed when the theme defines no colorPrimary.
        boolean found = getTheme().resolveAttribute(R.attr.colorPrimary, value, true);
        onToolbarSwatchReady(found ? value.data : -1, -1);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!delayedAdLoaded) {
            delayedAdLoaded = true;
            // Posting to the decor view runs the hook on the main thread after onResume returns;
            // the isFinishing check drops it if the screen is closing by then.
            getWindow().getDecorView().post(new Runnable() {
                @Override
                public void run() {
                    if (!isFinishing())
                        onDelayedAdLoad();
                }
            });
        }
    }

    /** Runs once after the screen first shows; subclasses load their banner here. */
    public void onDelayedAdLoad() {
    }

    /**
     * A colour of -1 means no colour; a text colour of -1 means the toolbar theme's own.
     */
    protected void onToolbarSwatchReady(int color, int textColor) {
    }

    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean handled) {
        // The inflater and the handled flag are ignored; this only forwards the menu to the
        // framework's default.
        return super.onCreateOptionsMenu(menu);
    }

    public void setToolbarTitle(int stringRes) {
        setTitle(stringRes);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            ComponentName parent = ParentNavigation.findParent(this);
            // CLEAR_TOP removes the screens above an existing parent in the task instead of
            // stacking a second copy, and finish() drops this screen.
            startActivity(new Intent().setComponent(parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
