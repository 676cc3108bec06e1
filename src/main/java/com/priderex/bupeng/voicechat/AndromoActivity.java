package com.priderex.bupeng.voicechat;

import android.app.Activity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toolbar;

/**
 * Base of every screen: sets the screen's content view, its toolbar as the action bar, Up to the
 * parent screen when one is reachable, and the delayed ad load.
 */
public abstract class AndromoActivity extends Activity
{
    /** How long after the screen starts onDelayedAdLoad runs. */
    private static final long AD_LOAD_DELAY_MILLISECS = 1000;
    /**
     * Created with the screen, so adLoader runs on the main thread.
     */
    private final Handler adHandler = new Handler();
    private final Runnable adLoader = new Runnable() {
        @Override
        public void run()
        {
            onDelayedAdLoad();
        }
    };

    /** Sets the screen's own layout; onCreate calls it before the screen looks up its views. */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setActionBar(toolbar);
                // The Up arrow shows only when getParentClass finds a parent, which is the case
                // onOptionsItemSelected acts on.
                getActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        // The toolbar's context lays the toolbar's theme over the screen's: its text colour is the
        // one that shows on the primary colour.
        View toolbar = findViewById(R.id.toolbar);
        // With no toolbar, the screen's own theme supplies both colours.
        TypedArray colors = (toolbar != null ? toolbar.getContext() : this).obtainStyledAttributes(
                new int[] { android.R.attr.textColorPrimary, R.attr.colorPrimary });
        // The indexes follow the attribute array: 1 is colorPrimary and 0 is textColorPrimary. -1
        // stands for an attribute the theme does not set.
        onToolbarSwatchReady(colors.getColor(1, -1), colors.getColor(0, -1));
        // The array is returned to the pool here and must not be read afterwards.
        colors.recycle();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Posted on every start. A screen stopped within the delay never calls onDelayedAdLoad for
        // that start.
        adHandler.postDelayed(adLoader, AD_LOAD_DELAY_MILLISECS);
    }

    @Override
    protected void onStop()
    {
        // Removed before the superclass stops, so a pending load cannot run on a stopped screen.
        adHandler.removeCallbacks(adLoader);
        super.onStop();
    }

    /**
     * Called once the screen's views exist, with the toolbar's colour and the text colour that
     * shows on it, or -1 where a colour is not known.
     */
    protected void onToolbarSwatchReady(int primaryColor, int textColor)
    {
    }

    /** Runs a moment after the screen starts, so that ads load after the screen's own content. */
    public void onDelayedAdLoad()
    {
    }

    protected void setToolbarTitle(int titleResId)
    {
        setTitle(titleResId);
    }

    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean isDetail)
    {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Class<?> parent = getParentClass();
        if (item.getItemId() == android.R.id.home && parent != null) {
            // CLEAR_TOP returns to an existing parent instance instead of stacking a new one, and
            // finish drops this screen.
            startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** The first class named by getParentClassNamesArray that is in this app, or null. */
    private Class<?> getParentClass()
    {
        for (String className : getParentClassNamesArray()) {
            try {
                Class<?> parent = Class.forName(className);
                // A name that resolves to this screen's own class is skipped, so Up never reopens
                // the same screen.
                if (parent != getClass()) {
                    return parent;
                }
            } catch (ClassNotFoundException e) {
                // Not in this app: try the next one.
            }
        }
        return null;
    }

    @Override
    public Object onRetainNonConfigurationInstance()
    {
        // Routes the platform's retain call through the overridable hook below.
        return onRetainCustomNonConfigurationInstance();
    }

    /** Called when the screen is destroyed for a configuration change, before onDestroy. */
    public Object onRetainCustomNonConfigurationInstance()
    {
        return null;
    }

    /** Tells whether a screen's parent, named by its getParentClassNamesArray, is in this app. */
    public static class ParentChecker
    {
        /**
         * The theme argument plays no part in the answer.
         */
        public boolean isReachable(AndromoActivity activity, String theme)
        {
            return activity.getParentClass() != null;
        }
    }
}
