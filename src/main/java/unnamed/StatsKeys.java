/*
 * Two key strings for monthly and yearly statistics, also grouped in a private array.
 */
package unnamed;

public final class StatsKeys {

  public static final String MONTHLY_STATS_KEY = "iat_monthly";
  public static final String YEARLY_STATS_KEY = "iat_yearly";

  private static final String[] STATS_KEYS = {
          MONTHLY_STATS_KEY,
          YEARLY_STATS_KEY
  };
}
