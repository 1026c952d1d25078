package com.zenvero.tech.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Decimal arithmetic on doubles, without binary rounding noise.
 */
public class MathUtil {

    public static double add(double v1, double v2) {
        return BigDecimal.valueOf(v1).add(BigDecimal.valueOf(v2)).doubleValue();
    }

    public static double sub(double v1, double v2) {
        return BigDecimal.valueOf(v1).subtract(BigDecimal.valueOf(v2)).doubleValue();
    }

    /**
     * v1 / v2 to 2 decimals; 0 when v2 is 0 (an average over no days or no readings).
     */
    public static double div(double v1, double v2) {
        if (v2 == 0) {
            return 0;
        }
        return BigDecimal.valueOf(v1).divide(BigDecimal.valueOf(v2), 2, RoundingMode.HALF_UP).doubleValue();
    }
}
