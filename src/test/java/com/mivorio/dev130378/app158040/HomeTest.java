/*
 * Checks that the launcher intent resolves to Home000, that the home lists every home_screens
 * entry by its "<entry>_activity_title" string, and that a tap starts the activity class named by
 * that entry. startApp resolves the launch intent through the package manager as a launcher would.
 * It then builds the activity with that intent and idles the main looper so posted work has run
 * before the assertions.
 */
package com.mivorio.dev130378.app158040;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.widget.ListView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    private Home000 startApp() {
        Context ctx = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(ctx.getPackageName());
        // The package manager answers from the app's manifest, so this fails if no activity
        // declares the LAUNCHER category.
        ResolveInfo ri = ctx.getPackageManager().resolveActivity(launch, 0);
        assertNotNull("a LAUNCHER activity", ri);
        assertEquals(Home000.class.getName(), ri.activityInfo.name);
        launch.setClassName(ctx, ri.activityInfo.name);
        Home000 home = Robolectric.buildActivity(Home000.class, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return home;
    }

    @Test
    public void appStartsOnHomeListingEachEntryByItsTitle() {
        Home000 home = startApp();
        assertEquals(home.getString(R.string.app_name), home.getSupportActionBar().getTitle().toString());
        assertFalse("the home has no Up", home.isParentReachable());

        String[] entries = home.getResources().getStringArray(R.array.home_screens);
        ListView list = (ListView) home.findViewById(R.id.home_list);
        assertEquals(entries.length, list.getCount());
        for (int i = 0; i < entries.length; i++) {
            // getIdentifier returns 0 when no string of that name exists, so every entry needs its
            // own title string.
            int title = home.getResources().getIdentifier(entries[i] + "_activity_title", "string",
                    home.getPackageName());
            assertTrue(entries[i] + "_activity_title", title != 0);
            assertEquals(home.getString(title), list.getItemAtPosition(i));
        }
    }

    @Test
    public void tapOnAScreenEntryStartsThatScreen() {
        Home000 home = startApp();
        String[] entries = home.getResources().getStringArray(R.array.home_screens);
        int position = -1;
        // Takes the first entry that is not the email entry, since that one starts a mail intent
        // rather than an activity in this package.
        for (int i = 0; i < entries.length && position < 0; i++) {
            if (!entries[i].equals(Home000.EMAIL_ENTRY)) {
                position = i;
            }
        }
        assertTrue("a screen entry on the home", position >= 0);

        ListView list = (ListView) home.findViewById(R.id.home_list);
        // Unlike the email test, this click passes a real row view and the adapter's item id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position,
                list.getItemIdAtPosition(position));

        Intent started = shadowOf(home).getNextStartedActivity();
        assertNotNull(started);
        // An entry name is a simple class name in the app package, so the started component is the
        // package name, a dot, and the entry.
        assertEquals(home.getPackageName() + "." + entries[position], started.getComponent().getClassName());
    }
}
