package com.mivorio.dev130378.app158040;

import java.util.Arrays;
import java.util.Collection;

import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

/** The screens written as Radio199660: Batch9ScreensTest's scenario run on them. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class Batch10As9ScreensTest extends Batch9ScreensTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {
                {"Radio71088"},
                {"Radio71090"},
        });
    }

    public Batch10As9ScreensTest(String screenName) {
        super(screenName);
    }
}
