package com.mivorio.dev130378.app158040;

import java.util.Arrays;
import java.util.Collection;

import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

/** The screens written as Radio83830: Batch8ScreensTest's scenario run on them. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class Batch10As8ScreensTest extends Batch8ScreensTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {
                {"Radio83857"},
        });
    }

    public Batch10As8ScreensTest(String screen) {
        super(screen);
    }
}
