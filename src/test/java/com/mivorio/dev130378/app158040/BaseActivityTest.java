/*
 * Tests the shared activity base through a minimal subclass whose fields record what the base
 * class hands it. One test drives the Up menu item to the home screen. One test gives the screen a
 * parent list that cannot be resolved and checks that Up is refused with nothing started. One test
 * checks that the toolbar colour callback and the delayed ad load arrive only once the main looper
 * is idled after onCreate.
 */
package com.mivorio.dev130378.app158040;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.LinearLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

    /** A screen as the radio screens are written: parent array, helper, toolbar title. */
    public static class Screen extends MivorioActivity {
        /**
         * Static, so every Screen instance shares one helper; reachability is always asked for the
         * "material" style.
         */
        private static MivorioActivity.ActivityHelper helper = new MivorioActivity.ActivityHelper();
        String[] parents;
        int swatchColor = 0;
        int adLoads;

        @Override
        protected void setContentView() {
            setContentView(new LinearLayout(this));
        }

        @Override
        protected String getActivityTitleForAnalytics() {
            return "Screen";
        }

        @Override
        protected String getActivityTypeForAnalytics() {
            return "Radio";
        }

        @Override
        protected boolean isParentReachable() {
            return helper.isReachable(this, "material");
        }

        @Override
        public String[] getParentClassNamesArray() {
            // A test sets this before setup() to replace the resource array; while it is null the
            // screen reports the app's own parent classes.
            return parents != null ? parents : getResources().getStringArray(R.array.activity_000_classes);
        }

        @Override
        public void onDelayedAdLoad() {
            super.onDelayedAdLoad();
            // Runs after the base class's own load, so the count shows how many delayed loads were
            // delivered to this screen.
            adLoads++;
        }

        @Override
        protected void onToolbarSwatchReady(int swatchColor, int textColor) {
            this.swatchColor = swatchColor;
        }
    }

    @Test
    public void upGoesToTheHome() {
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        assertTrue(screen.isParentReachable());

        MenuItem up = new RoboMenuItem(android.R.id.home);
        assertTrue(screen.onOptionsItemSelected(up));

        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(Home000.class.getName(), started.getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TOP makes an existing home instance come back with the activities
        // above it cleared, instead of a new home being stacked on top.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void parentIsNotReachableForAnotherStyleOrAMissingParent() {
        ActivityController<Screen> controller = Robolectric.buildActivity(Screen.class);
        Screen screen = controller.get();
        // The first name resolves to no class and the second is this screen itself; it is set
        // before setup() so creation already sees this list.
        screen.parents = new String[] {"com.mivorio.dev130378.app158040.NoSuchHome", Screen.class.getName()};
        controller.setup();
        assertFalse(screen.isParentReachable());
        // A fresh helper asked about a style other than material also answers false.
        assertFalse(new MivorioActivity.ActivityHelper().isReachable(screen, "holo"));

        assertFalse(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertEquals(null, shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void afterOnCreateTheToolbarColoursAndTheDelayedAdLoadArrive() {
        ActivityController<Screen> controller = Robolectric.buildActivity(Screen.class).create();
        Screen screen = controller.get();
        // Right after create() the delayed load is still queued on the main looper, so nothing has
        // been counted yet.
        assertEquals(0, screen.adLoads);

        // Idling runs the queued main-looper messages, which deliver both the swatch colour and
        // the single ad load.
        shadowOf(Looper.getMainLooper()).idle();
        // the toolbar theme (ThemeOverlay.AppCompat.Dark.ActionBar over AppTheme) has the app's primary colour
        assertEquals(Color.parseColor("#3F51B5"), screen.swatchColor);
        assertEquals(1, screen.adLoads);
    }
}
