package com.mivorio.dev130378.app158040;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen. onCreate calls the setContentView() hook, then sets up the toolbar (the
 * action bar of the app theme). Up goes to the parent named by getParentClassNamesArray() when
 * isParentReachable(). After onCreate the toolbar colours are handed to onToolbarSwatchReady and
 * onDelayedAdLoad runs. Each visit is tracked as a screen view.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /** The navigation style whose screens reach their parent by Up. */
    public static final String NAVIGATION_STYLE = "material";

    /**
     * Helper class for up-navigation: the parent is reachable when the screen's theme belongs to
     * the given style family ("material": the theme defines colorPrimary) and its parent class
     * names an activity class of the app.
     */
    public static class ActivityHelper {

        public boolean isReachable(MivorioActivity activity, String style) {
            if (!NAVIGATION_STYLE.equals(style)) {
                return false;
            }
            TypedValue value = new TypedValue();
            if (!activity.getTheme().resolveAttribute(R.attr.colorPrimary, value, true)) {
                return false;
            }
            return findParentClass(activity) != null;
        }

        /** The first class of the parent names that is an Activity other than this screen, or null. */
        static Class<?> findParentClass(MivorioActivity activity) {
            String[] names = activity.getParentClassNamesArray();
            if (names == null) {
                return null;
            }
            for (String name : names) {
                try {
                    Class<?> cls = Class.forName(name);
                    if (Activity.class.isAssignableFrom(cls) && cls != activity.getClass()) {
                        return cls;
                    }
                } catch (ClassNotFoundException e) {
                    // not in this build: try the next name
                }
            }
            return null;
        }
    }

    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable toolbarSwatchRunnable = new Runnable() {
        @Override
        public void run() {
            int swatchColor = -1;
            int textColor = -1;
            int toolbarTheme = ThemeUtils.resolveAttribute(MivorioActivity.this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                Context themed = ThemeUtils.getThemedContext(MivorioActivity.this, toolbarTheme);
                TypedValue value = new TypedValue();
                if (themed.getTheme().resolveAttribute(R.attr.colorPrimary, value, true)
                        && value.type >= TypedValue.TYPE_FIRST_COLOR_INT
                        && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
                    swatchColor = value.data;
                }
                textColor = ThemeUtils.getTextColor(themed);
            }
            onToolbarSwatchReady(swatchColor, textColor);
        }
    };

    private final Runnable delayedAdLoadRunnable = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /** Sets this screen's layout: each screen calls setContentView(int) with its own layout. */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /** True when the screen colours its window itself. */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /** True for a detail pane of a two-pane layout. */
    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    /** Class names of this screen's parent, first loadable one wins. */
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /** Runs once after onCreate; screens load their banner here. */
    public void onDelayedAdLoad() {
    }

    /**
     * Called after onCreate with the toolbar's background and text colours, each -1 when the
     * toolbar theme has none.
     */
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
    }

    protected void setToolbarTitle(int titleResId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleResId);
        }
        setTitle(titleResId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
        handler.post(toolbarSwatchRunnable);
        handler.post(delayedAdLoadRunnable);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Analytics.trackView(getActivityTypeForAnalytics() + ": " + getActivityTitleForAnalytics());
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(toolbarSwatchRunnable);
        handler.removeCallbacks(delayedAdLoadRunnable);
        super.onDestroy();
    }

    /**
     * The screens pass their inflater on so the base can add its own items to the same menu; the
     * flag says whether the menu is shown.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        return super.onCreateOptionsMenu(menu) && flag;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            Class<?> parent = ActivityHelper.findParentClass(this);
            if (parent != null) {
                Intent intent = new Intent(this, parent);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }
}
