/*
 * Checks Calculator through its compute-then-getResult pair: compute reports whether the
 * expression was accepted, and getResult is read only after a true answer. Robolectric supplies an
 * application, so resource strings can also be read.
 */
package app.model;

import static org.junit.Assert.*;

import org.robolectric.RuntimeEnvironment;
import android.content.Context;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CalculatorTest {
    @Test
    public void parenthesesAreEvaluatedFirst() {
        Calculator calculator = new Calculator();
        assertTrue(calculator.compute("(2+3)*4"));
        // (2+3)*4 gives 5*4 = 20; without the grouping, 2+3*4 would give 14.
        assertEquals(20.0, calculator.getResult(), 1e-9);
        Context ctx = RuntimeEnvironment.getApplication();
        assertEquals("BauMobil", ctx.getString(de.bravonor.baumobil.R.string.app_name));
    }

    /** In degree mode the inverse functions answer in degrees. */
    @Test
    public void inverseFunctionsAnswerInTheAngleMode() {
        Calculator calculator = new Calculator();
        // The angle mode is set before compute, so asin of 1 comes out as 90 rather than about
        // 1.5708 in radians.
        calculator.setAngleMode(Calculator.AngleMode.DEG);
        assertTrue(calculator.compute("asin1"));
        assertEquals(90.0, calculator.getResult(), 1e-9);
    }
}
