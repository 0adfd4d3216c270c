/*
 * Reruns every test of Radio31865GroupTest on Radio243293 and Radio243294 by subclassing it with
 * its own parameter list.
 */
package com.mivorio.dev130378.app158040;

import java.util.Arrays;
import java.util.Collection;

import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

/** The screens written as Radio31865: Radio31865GroupTest's scenario run on them. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class Radio31865CopiesTest extends Radio31865GroupTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {
                {"Radio243293"},
                {"Radio243294"},
        });
    }

    public Radio31865CopiesTest(String screen) {
        // Each screen name goes to the parent, which does all the work with it.
        super(screen);
    }
}
