/*
 * Base activity that builds each screen in onCreate. The subclass's setContentView() hook runs
 * first. Then the toolbar, if enabled and present, becomes the support action bar, and the Up
 * arrow is shown when isParentReachable() says so. Up presses go through onOptionsItemSelected,
 * which turns getParentClassNamesArray() into a class with findParentClass and restarts that class
 * on top of the task. After creation, onPostCreate hands the theme's primary color to
 * onToolbarSwatchReady. The protected hooks default to no parent, no Up arrow and an enabled
 * toolbar.
 */
package com.miritix.boyz;

import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: sets the layout through the setContentView() hook, installs the toolbar
 * and leads Up to the first reachable parent screen.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a screen has a parent screen that Up can open.
     */
    public static class NavigationHelper {
        public NavigationHelper() {
        }

        /**
         * Reachable means findParentClass finds a class for the activity.
         */
        public boolean isParentReachable(AndromoActivity activity, String style) {
            return findParentClass(activity) != null;
        }
    }

    /**
     * Takes the first name that loads as a class and is not the activity's own class. For example,
     * names [Missing, Self, Home] give Home. A null array, an empty array or an array whose names
     * are all skipped gives null.
     */
    static Class<?> findParentClass(AndromoActivity activity) {
        String[] names = activity.getParentClassNamesArray();
        if (names == null) {
            return null;
        }
        for (String name : names) {
            try {
                Class<?> parent = Class.forName(name);
                if (parent != activity.getClass()) {
                    return parent;
                }
            } catch (ClassNotFoundException e) {
                // not part of this app: try the next one
            }
        }
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set first, because findViewById below looks up the toolbar in it.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
        // Read after setSupportActionBar, so the Up arrow goes on the installed toolbar; a null
        // action bar is skipped.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && isParentReachable()) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The TypedArray is recycled right after it is read. -1 is passed when the theme sets no
        // colorPrimary, and it is always the accent argument.
        TypedArray a = obtainStyledAttributes(new int[]{R.attr.colorPrimary});
        int windowColor = a.getColor(0, -1);
        a.recycle();
        onToolbarSwatchReady(windowColor, -1);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Class<?> parent = findParentClass(this);
            if (parent != null) {
                Intent intent = new Intent(this, parent);
                // CLEAR_TOP reuses a parent already in the task and closes the screens above it;
                // finish() also closes this one.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    protected abstract void setContentView();

    /**
     * Falls back to the activity title when no support action bar exists, for example when the
     * toolbar is disabled.
     */
    protected void setToolbarTitle(int resId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        } else {
            setTitle(resId);
        }
    }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean baseItems) {
        return super.onCreateOptionsMenu(menu);
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected String getActivityTypeForAnalytics() {
        return "";
    }

    protected String getActivityTitleForAnalytics() {
        return "";
    }

    protected void onToolbarSwatchReady(int windowColor, int accentColor) {
    }

    public void onDelayedAdLoad() {
    }
}
