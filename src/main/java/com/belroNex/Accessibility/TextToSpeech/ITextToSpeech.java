/*
 * Declares text-to-speech setup, a readiness callback and queued speaking, with completion
 * reported through a listener.
 */
package com.belroNex.Accessibility.TextToSpeech;

import com.belroNex.Util.promises.IPromise;

import java.util.Locale;

public interface ITextToSpeech {
	
	IPromise<ITextToSpeech, String> initialize(Locale locale);
	
	void ready(TextToSpeechReady readyListener);

	void speak(String text, ITextToSpeechListener listener);
}
