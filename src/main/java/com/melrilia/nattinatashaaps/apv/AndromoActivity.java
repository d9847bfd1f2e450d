/*
 * Abstract base activity for the audio screens. onCreate calls the subclass's setContentView()
 * right after the framework's onCreate. onPostCreate then passes the theme's colorPrimary to
 * onToolbarSwatchReady, with -1 for the text colour, so each subclass must have its views inflated
 * by then. The other abstract methods are queries that each screen answers. ActivityHelper answers
 * the parent question from the activity's declared parent through NavUtils.
 */
package com.melrilia.nattinatashaaps.apv;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base class of the audio screens: sets the screen's content view, the title and the toolbar
 * colour of its controls. The title bar is the theme's window action bar.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a screen has a parent it can navigate up to.
     */
    public static class ActivityHelper {
        /**
         * The theme name is not read; the result is true only when the activity declares a parent
         * activity.
         */
        public boolean isParentReachable(Activity activity, String themeName) {
            return NavUtils.getParentActivityName(activity) != null;
        }
    }

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    public abstract String[] getParentClassNamesArray();

    /**
     * Gives the screen the toolbar colour and its text colour; -1 means none, take it from the
     * theme.
     */
    protected abstract void onToolbarSwatchReady(int color, int textColor);

    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before any subclass code placed after super.onCreate, so subclasses can find their
        // views there.
        setContentView();
    }

    /**
     * Runs after the screen's own onCreate, once its controls are inflated.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * Called by the screens after they inflated their menu; the flag is not used.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        // Delegates to the standard one-argument callback, so the result is the framework's
        // default for that menu.
        return super.onCreateOptionsMenu(menu);
    }
}
