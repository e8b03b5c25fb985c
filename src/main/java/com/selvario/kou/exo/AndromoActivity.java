package com.selvario.kou.exo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the screen's content view, shows the toolbar (the action bar)
 * with its title and an Up that goes to the first reachable class that the screen names as its
 * parent, and hands the toolbar's colours to the screen.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    private boolean delayedAdsLoaded;

    /**
     * Tells whether a screen's parent can be reached.
     */
    public static class ParentChecker {
        /**
         * @param style the look of the Up affordance; every style offers it
         * @return true if a class the activity names as its parent is an activity of this app
         */
        public boolean isReachable(Activity activity, String style) {
            return activity instanceof AndromoActivity && ((AndromoActivity) activity).findParent() != null;
        }
    }

    // The screen sets its content view here
    protected abstract void setContentView();

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    // class names of the screens Up may go to, the first reachable one wins
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected String getActivityTypeForAnalytics() {
        return "";
    }

    protected String getActivityTitleForAnalytics() {
        return "";
    }

    /**
     * Called once the toolbar's colours are known: its background colour, -1 for none, and the
     * colour of its title.
     */
    protected void onToolbarSwatchReady(int vibrant, int titleColor) {
    }

    /**
     * Called once the screen is first shown, for ads that load after the content.
     */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar toolbar = getSupportActionBar();
        if (toolbar != null) {
            if (isToolbarEnabled()) {
                toolbar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                toolbar.hide();
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (isToolbarEnabled()) {
            onToolbarSwatchReady(ThemeUtils.getThemeColor(this, R.attr.colorPrimary),
                    ThemeUtils.getThemeColor(this, android.R.attr.textColorPrimaryInverse));
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        if (!delayedAdsLoaded) {
            delayedAdsLoaded = true;
            onDelayedAdLoad();
        }
    }

    protected void setToolbarTitle(int titleRes) {
        setTitle(titleRes);
    }

    /**
     * Ends a screen's onCreateOptionsMenu; the base adds no items of its own.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Intent parent = findParent();
            if (parent != null) {
                parent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(parent);
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    // An intent for the first parent class that is an activity of this app, or null
    private Intent findParent() {
        for (String className : getParentClassNamesArray()) {
            Intent intent = new Intent().setClassName(this, className);
            if (getPackageManager().resolveActivity(intent, 0) != null) {
                return intent;
            }
        }
        return null;
    }

}
