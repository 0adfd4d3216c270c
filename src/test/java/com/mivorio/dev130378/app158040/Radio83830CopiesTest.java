/*
 * Reruns every test of Radio83830GroupTest on the screens that screens() lists, here only
 * Radio83857. The constructor passes the name to the parent, which builds the class name,
 * resources and file names from it.
 */
package com.mivorio.dev130378.app158040;

import java.util.Arrays;
import java.util.Collection;

import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

/** The screens written as Radio83830: Radio83830GroupTest's scenario run on them. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class Radio83830CopiesTest extends Radio83830GroupTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {
                {"Radio83857"},
        });
    }

    public Radio83830CopiesTest(String screen) {
        super(screen);
    }
}
