package com.mivorio.dev130378.app158040;

import java.util.Arrays;
import java.util.Collection;

import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

/** The screens written as Radio31865: Batch7ScreensTest's scenario run on them. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class Batch10As7ScreensTest extends Batch7ScreensTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {
                {"Radio243293"},
                {"Radio243294"},
        });
    }

    public Batch10As7ScreensTest(String screen) {
        super(screen);
    }
}
