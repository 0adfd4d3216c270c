/*
 * Reruns every inherited Radio199660GroupTest test on two more screens. Each parameter goes to the
 * inherited constructor, and the inherited Config and dialog shadow apply unchanged.
 */
package com.mivorio.dev130378.app158040;

import java.util.Arrays;
import java.util.Collection;

import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

/** The screens written as Radio199660: Radio199660GroupTest's scenario run on them. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class Radio199660CopiesTest extends Radio199660GroupTest {

    /**
     * With {0}, each run is named after its screen.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {
                {"Radio71088"},
                {"Radio71090"},
        });
    }

    public Radio199660CopiesTest(String screenName) {
        super(screenName);
    }
}
