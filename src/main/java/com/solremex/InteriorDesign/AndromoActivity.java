package com.solremex.InteriorDesign;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MenuItem;

/**
 * Base of the app's screens: lays out the subclass's content, titles the action bar and, where a
 * parent screen is reachable, shows Up and goes back to it.
 */
public abstract class AndromoActivity extends Activity {

    /**
     * The subclass layout goes in before the action bar is read.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getActionBar();
        // Up shows only with an action bar and a parent screen of this app.
        if (actionBar != null && isParentReachable()) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        // Without a reachable parent the base class sees the item, so the home screen gets false
        // for it.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            // CLEAR_TOP brings back a parent already in the task, dropping the screens above it,
            // instead of stacking a new copy.
            Intent intent = new Intent().setClassName(this, findParent(this));
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            // Finishing takes this screen off the back stack behind the parent.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /** The first of the parent names that is a screen of this app other than the activity itself. */
    private static String findParent(AndromoActivity activity) {
        for (String name : activity.getParentClassNamesArray()) {
            // Skipping its own class keeps a screen from being its own parent.
            if (name.equals(activity.getClass().getName())) {
                continue;
            }
            try {
                // The lookup throws for a name not declared as an activity of this package.
                activity.getPackageManager().getActivityInfo(new ComponentName(activity, name), 0);
                return name;
            } catch (PackageManager.NameNotFoundException e) {
                // Not a screen of this app.
            }
        }
        // Also null for an empty array or when every name is skipped.
        return null;
    }

    protected abstract void setContentView();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    public static class ParentChecker {
        /**
         * The style argument is not read; only findParent decides.
         */
        public boolean isReachable(AndromoActivity activity, String style) {
            return findParent(activity) != null;
        }
    }
}
