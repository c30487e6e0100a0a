package unnamed;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.util.Locale;

public final class LocaleHelper {
  /**
   * Returns the configured locale if its language matches the app's language string,
   * otherwise {@link Locale#US}.
   */
  public static Locale getAppLocale(Context context) {
    // Compares only the language part of the configured locale with the app's language string, so
    // a regional variant such as fr_CA still counts as a match and is returned whole.
    return isAppLanguage(context) ? context.getResources().getConfiguration().locale : Locale.US;
  }

  /**
   * Exact, case-sensitive match of Locale.getLanguage() against the R.string.lang resource value.
   */
  private static boolean matchesAppLanguage(Context context, Locale locale) {
    return locale.getLanguage().equals(context.getResources().getString(R.string.lang));
  }

  private static boolean isAppLanguage(Context context) {
    return matchesAppLanguage(context, context.getResources().getConfiguration().locale);
  }


  /**
   * Returns a lowercase two-letter code, or null when neither source gives exactly two characters
   * or the lookup throws.
   */
  private static String getSimCountry(Context context) {
    String result = null;
    try {
      TelephonyManager manager = (TelephonyManager) context
              .getSystemService(Context.TELEPHONY_SERVICE);
      if (manager != null) {
        String simCountryIso = manager.getSimCountryIso();
        // The SIM value is preferred; the network value is consulted only when this one is absent
        // or not two characters long.
        if (simCountryIso != null && simCountryIso.length() == 2) {
          // SIM country code is available
          result = simCountryIso.toLowerCase(Locale.US);
        } else if (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
          // Don't obtain country from network when device is CDMA
          String networkCountryIso = manager.getNetworkCountryIso();
          if (networkCountryIso != null && networkCountryIso.length() == 2) {
            // Network country code is available
            result = networkCountryIso.toLowerCase(Locale.US);
          }
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    // Stays null when the telephony service is unavailable or any exception was swallowed above.
    return result;
  }

}
