/*
 * Checks that the home list shows the Email3002 entry by its title and that clicking it starts a
 * SENDTO intent carrying the address, subject and greeting body the test expects. The row position
 * is looked up in the home_screens array, so the test still finds the entry if the list is
 * reordered.
 */
package com.mivorio.dev130378.app158040;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EmailTest {

    @Test
    public void homeEmailEntryStartsTheComposeScreen() {
        Home000 home = Robolectric.buildActivity(Home000.class).setup().get();
        ListView list = (ListView) home.findViewById(R.id.home_list);
        int position = Arrays.asList(home.getResources().getStringArray(R.array.home_screens)).indexOf("Email3002");
        assertEquals("E-mail Us", list.getItemAtPosition(position));
        // The click passes no row view and uses the position as the row id.
        list.performItemClick(null, position, position);

        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, intent.getAction());
        assertEquals("mailto:radio@example.com", intent.getDataString());
        assertArrayEquals(new String[] {"radio@example.com"}, intent.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Mivorio Radio", intent.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Hello,\n\n", intent.getStringExtra(Intent.EXTRA_TEXT));
    }
}
