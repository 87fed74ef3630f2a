/*
 * Callback run when an utterance queued through speak has finished playing.
 */
package com.belroNex.Accessibility.TextToSpeech;

public interface ITextToSpeechListener {

    void onSpeckCompleted();
}
