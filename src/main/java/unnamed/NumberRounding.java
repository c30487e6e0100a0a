package unnamed;

import java.math.BigDecimal;

public final class NumberRounding {

    /**
     * The second argument is ignored. new BigDecimal(d) keeps the exact binary value, so 2.675 is
     * really 2.67499999... and rounds to 2.67, not 2.68.
     */
    public static double roundTwoDecimals(double d, int dummy_) {
        BigDecimal bd = new BigDecimal(d);
        System.out.println(bd);
        bd = bd.setScale(2, BigDecimal.ROUND_HALF_UP);
        return bd.doubleValue();
    }

    /**
     * Like roundTwoDecimals but to any scale; the last argument is ignored.
     */
    private static double roundToScale(double d, int scale, int dummy_) {
        BigDecimal bd = new BigDecimal(d);
        System.out.println(bd);
        bd = bd.setScale(scale, BigDecimal.ROUND_HALF_UP);
        return bd.doubleValue();
    }

}
