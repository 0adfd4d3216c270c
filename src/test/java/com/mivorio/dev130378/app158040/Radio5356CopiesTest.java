/*
 * Runs every test of Radio5356GroupTest again, with its setup and scenario unchanged, on the
 * screen listed here.
 */
package com.mivorio.dev130378.app158040;

import java.util.Arrays;
import java.util.Collection;

import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

/** The screens written as Radio5356: Radio5356GroupTest's scenario run on them. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class Radio5356CopiesTest extends Radio5356GroupTest {

    /**
     * This screens() has the same signature as the superclass's and hides it, so the runner uses
     * only this list.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {
                {"Radio7317"},
        });
    }

    public Radio5356CopiesTest(String screen) throws ClassNotFoundException {
        super(screen);
    }
}
