package unnamed;

/**
 * Stops the text-to-speech engine that SpeechHelper started last.
 */
public final class SpeechManager {

    public static void stop() {
        if (SpeechHelper.tts != null) {
            SpeechHelper.tts.stop();
            SpeechHelper.tts.shutdown();
        }
    }
}
