/*
 * Creates the platform TextToSpeech engine, settles a promise with the outcome and then notifies
 * readiness listeners. From ICE_CREAM_SANDWICH on, the engine is requested from the Google package
 * directly. Below that, the default engine starts and a background thread switches to the Google
 * engine when it is installed, or else launches the voice-data installer. Both paths end in
 * checkLanguage, which resolves and calls triggerReady only for an available locale. speak stores
 * each listener under the spoken text, which is also the utterance id that onUtteranceCompleted
 * receives.
 */
package com.belroNex.Accessibility.TextToSpeech.android;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.speech.tts.TextToSpeech.OnInitListener;
import android.speech.tts.TextToSpeech.OnUtteranceCompletedListener;
import android.util.Log;

import com.belroNex.Accessibility.TextToSpeech.ITextToSpeech;
import com.belroNex.Accessibility.TextToSpeech.ITextToSpeechListener;
import com.belroNex.Accessibility.TextToSpeech.TextToSpeechManager;
import com.belroNex.DriverMC.R;
import com.belroNex.Util.WeakRunnable;
import com.belroNex.Util.promises.IPromise;
import com.belroNex.Util.promises.Promise;

import java.util.HashMap;
import java.util.Locale;

@SuppressWarnings("ALL")
public class TextToSpeechManagerImpl extends TextToSpeechManager implements OnUtteranceCompletedListener {

    private static final String TAG = "TextToSpeechManager";
    private TextToSpeech mTextToSpeech;
    private static final String GOOGLE_TTS_PACKAGE = "com.google.android.tts";
    /**
     * Maps an utterance id, which is the spoken text, to its completion listener; replaced with a
     * new map on each initialize call.
     */
    private HashMap<String,ITextToSpeechListener> mListeners;

    public TextToSpeechManagerImpl(Context context) {
        super(context);
    }

    @SuppressWarnings("deprecation")
    @Override
    public IPromise<ITextToSpeech,String> initialize(Locale locale) {
        Promise<ITextToSpeech, String> result = new Promise<ITextToSpeech, String>();
        mListeners = new HashMap<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
            mTextToSpeech = initializeInternalAboveICS(result,locale);
        }else{
            mTextToSpeech = initializeInternal(result,locale);
        }
        return result;
    }

    @SuppressWarnings("deprecation")
    private TextToSpeech initializeInternal(final Promise<ITextToSpeech, String> promise, final Locale locale) {
        return new TextToSpeech(getContext(), new OnInitListener() {
            @Override
            public void onInit(final int status) {
                // The post-init work runs on a new thread, so its sleeps and the engine switch do
                // not block the thread delivering onInit.
                new Thread(new WeakRunnable<TextToSpeechManagerImpl>(TextToSpeechManagerImpl.this) {
                    public void run() {
                        if (status == TextToSpeech.ERROR) {
                            promise.reject(getContext().getString(R.string.text2speech_init_error));
                        }else{
                            try {
                                // Waits 300 ms before switching engines; an interrupt only
                                // shortens the wait.
                                Thread.sleep(300);
                            }catch(InterruptedException e){

                            }
                            try {
                                //Force install GOOGLE tts
                                PackageManager pm = getPackageManager();
                                // Without the Google engine the installer is launched instead, and
                                // this call neither resolves nor rejects the promise.
                                if (isPackageInstalled(pm, GOOGLE_TTS_PACKAGE)) {
                                    // Every failure here rejects with the same localized
                                    // init-error string, a failed engine switch included.
                                    if (mTextToSpeech.setEngineByPackageName(GOOGLE_TTS_PACKAGE) == TextToSpeech.ERROR) {
                                        promise.reject(getContext().getString(R.string.text2speech_init_error));
                                        return;
                                    }
                                    try {
                                        Thread.sleep(300);
                                    }catch(InterruptedException e){

                                    }
                                    checkLanguage(promise, locale);
                                } else {
                                    installVoiceData();
                                }
                            }catch (Exception e){
                                // Any exception from the package lookup, the engine switch or
                                // checkLanguage becomes a rejection.
                                promise.reject(getContext().getString(R.string.text2speech_init_error));
                            }
                        }

                    }
                }).start();
            }
        });
    }

    @SuppressWarnings("deprecation")
    private void checkLanguage(final Promise<ITextToSpeech, String> promise,final Locale locale) {
        // Missing data and unsupported are handled separately; every other code, including the
        // country and variant available codes, is treated as usable.
        int res = mTextToSpeech.isLanguageAvailable(locale);
        if (res == TextToSpeech.LANG_MISSING_DATA) {
            //Install Language Data
            installVoiceData();
        } else if (res == TextToSpeech.LANG_NOT_SUPPORTED) {
            promise.reject(getContext().getString(R.string.text2speech_init_error));
        } else {
            // Language and completion listener are set before resolving, so code run on readiness
            // can speak and still receive completion callbacks.
            mTextToSpeech.setLanguage(locale);
            mTextToSpeech.setOnUtteranceCompletedListener(this);
            promise.resolve(this);
            triggerReady();
        }
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private TextToSpeech initializeInternalAboveICS(final Promise<ITextToSpeech, String> promise, final Locale locale) {
        // The third constructor argument asks for the Google engine package up front, so this path
        // has no delays and no engine switch.
        return new TextToSpeech(getContext(), new OnInitListener() {
            @Override
            public void onInit(final int status) {
                if (status == TextToSpeech.ERROR) {
                    promise.reject(getContext().getString(R.string.text2speech_init_error));
                }else{
                    try {
                        checkLanguage(promise, locale);
                    }catch (Exception e){
                        promise.reject(getContext().getString(R.string.text2speech_init_error));
                    }
                }
            }
        },GOOGLE_TTS_PACKAGE);
    }

    private void installVoiceData() {
        // FLAG_ACTIVITY_NEW_TASK is needed because the context may not be an Activity, and the
        // intent is limited to the Google engine package.
        Intent intent = new Intent(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setPackage(GOOGLE_TTS_PACKAGE);
        // If no activity handles the intent, the failure is only logged; no promise or listener
        // hears of it.
        try {
            Log.v(TAG, "Installing voice data: " + intent.toUri(0));
            getContext().startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            Log.e(TAG, "Failed to install TTS data, no acitivty found for " + intent + ")");
        }
    }

    private boolean isPackageInstalled(PackageManager pm, String packageName) {
        try {
            pm.getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private PackageManager getPackageManager() {
        return getContext().getPackageManager();
    }

    @SuppressWarnings("deprecation")
    @Override
    public void speak(String text, ITextToSpeechListener listener) {
        // Before initialize has created the engine this does nothing, and the listener is never
        // called.
        if (mTextToSpeech != null) {
            HashMap<String, String> map = new HashMap<>();
            // Because the text is the key, speaking the same text again before it completes
            // replaces the earlier listener, and only the latest one is called, once.
            mListeners.put(text, listener);
            map.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, text);
            mTextToSpeech.speak(text, TextToSpeech.QUEUE_ADD, map);
        }
    }

    @Override
    public void onUtteranceCompleted(String utteranceId) {
        // Entries are removed on completion, so the map holds only text still queued.
        if (mListeners.containsKey(utteranceId)){
            ITextToSpeechListener l =  mListeners.remove(utteranceId);
            // speak can store a null listener, so the removed value is checked before use.
            if (l != null){
                l.onSpeckCompleted();
            }
        }
    }
}
