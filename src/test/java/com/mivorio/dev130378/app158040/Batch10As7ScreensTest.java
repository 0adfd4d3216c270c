package com.mivorio.dev130378.app158040;

import java.util.Arrays;
import java.util.Collection;

import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

/** Issue 10's screens written as Radio31865 (issue 7): its batch's scenario run on them. */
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
