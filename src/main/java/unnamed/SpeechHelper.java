/*
 * Builds a TextToSpeech engine that speaks one text once the engine reports it is ready.
 * initTextToSpeech creates the engine with an init listener and returns at once. The listener
 * later sets the language, either the forced locale or LocaleHelper's app locale. If language data
 * is missing, it opens the TTS data installer, then speaks with QUEUE_FLUSH. The static tts field
 * keeps the latest engine. The two-argument overload forces Locale.US. Failures show the error_tts
 * toast.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Locale;

public final class SpeechHelper {
  /**
   * Holds the most recently created engine, for SpeechManager to stop; each init listener speaks
   * through its own engine.
   */
  static TextToSpeech tts;

  /**
   * The returned engine is not ready yet, and speech happens later in onInit. The method returns
   * null if construction threw.
   */
  @SuppressWarnings("deprecation")
  public static TextToSpeech initTextToSpeech(final Context context, Locale locale,
                                              final String speech) {
    TextToSpeech textToSpeech = null;
    final String utterance;
    try {
      TextToSpeech.OnInitListener onTtsInitListener = null;
      // A null or empty text speaks tts_no_data. The locale is dropped so the listener uses the
      // app locale, matching the resource's language.
      if (speech == null || speech.equals("")) {
        utterance = context.getResources().getString(R.string.tts_no_data);
        locale = null;
      } else {
        utterance = speech;
      }
      final Locale forcedLocale = locale;
      // The one-element array lets the listener, created first, reach the engine that is assigned
      // to it after construction.
      final TextToSpeech[] engine = new TextToSpeech[1];

      onTtsInitListener = new TextToSpeech.OnInitListener() {

        @Override
        public void onInit(int status) {
          if (status == TextToSpeech.SUCCESS) {
            int nres = 0;
            if (forcedLocale != null) {
              // The engine is assigned after construction, before it reports back here.
              nres = engine[0].setLanguage(forcedLocale);
              // When data is missing or the language is unsupported, the installer opens, but
              // speaking still goes ahead below.
              if (nres == TextToSpeech.LANG_MISSING_DATA
                      || nres == TextToSpeech.LANG_NOT_SUPPORTED) {
                openTtsDataInstall(context);
              }
            } else {
              // set language for tts to app language (for obtaining app locale)
              nres =
                      engine[0].setLanguage(LocaleHelper.getAppLocale(context));
              if (nres == TextToSpeech.LANG_MISSING_DATA
                      || nres == TextToSpeech.LANG_NOT_SUPPORTED) {
                openTtsDataInstall(context);
              }
            }
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
              HashMap<String, String> params = new HashMap<String, String>();
              // The utterance id is the context's hashCode. Before Lollipop it travels in the
              // params map, and later as its own argument.
              params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, context.hashCode() + "");
              engine[0].speak(utterance, TextToSpeech.QUEUE_FLUSH, params);
            } else {
              String uId = context.hashCode() + "";
              engine[0].speak(utterance, TextToSpeech.QUEUE_FLUSH, null, uId);
            }
          } else if (status == TextToSpeech.ERROR) {
            Toast.makeText(context, R.string.error_tts, Toast.LENGTH_LONG).show();
          }
        }
      };

      textToSpeech = new TextToSpeech(context, onTtsInitListener);
      engine[0] = textToSpeech;
      // This replaces any earlier engine held in tts.
      SpeechHelper.tts = textToSpeech;
    } catch (RuntimeException rue) {
      Toast.makeText(context, R.string.error_tts, Toast.LENGTH_LONG).show();
      rue.printStackTrace();
    } catch (Error err) {
      Toast.makeText(context, R.string.error_tts, Toast.LENGTH_LONG).show();
      err.printStackTrace();
    }

    return textToSpeech;

  }

  public static TextToSpeech initTextToSpeech(Context context, String speech) {
    return initTextToSpeech(context, Locale.US, speech);
  }

  /**
   * Opens the engine's data-install screen. A missing handler, or any other runtime exception, is
   * only logged.
   */
  public static void openTtsDataInstall(Context context) {
    try {
      Intent intent = new Intent();
      intent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
      context.startActivity(intent);
    } catch (RuntimeException rue) {
      rue.printStackTrace();
    }

  }


}
