package com.mivorio.dev130378.app158040;

import java.util.Arrays;
import java.util.Collection;

import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

/** The screens written as Radio5356: Batch6ScreensTest's scenario run on them. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class Batch10As6ScreensTest extends Batch6ScreensTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {
                {"Radio7317"},
        });
    }

    public Batch10As6ScreensTest(String screen) throws ClassNotFoundException {
        super(screen);
    }
}
