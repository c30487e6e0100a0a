package unnamed;

import java.math.BigDecimal;

public final class NumberRounding {

    /**
     * The second argument is ignored. BigDecimal.valueOf(d) rounds the decimal form of d, so 2.675
     * gives 2.68; its exact binary value, 2.67499999..., would round down to 2.67.
     */
    public static double roundTwoDecimals(double d, int dummy_) {
        BigDecimal bd = BigDecimal.valueOf(d);
        System.out.println(bd);
        bd = bd.setScale(2, BigDecimal.ROUND_HALF_UP);
        return bd.doubleValue();
    }

    /**
     * Like roundTwoDecimals but to any scale; the last argument is ignored.
     */
    private static double roundToScale(double d, int scale, int dummy_) {
        BigDecimal bd = BigDecimal.valueOf(d);
        System.out.println(bd);
        bd = bd.setScale(scale, BigDecimal.ROUND_HALF_UP);
        return bd.doubleValue();
    }

}
