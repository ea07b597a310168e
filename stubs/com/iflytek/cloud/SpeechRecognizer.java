package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for iFlytek's SpeechRecognizer (speech to text). The microphone is a device and the
 * service is absent: set-up reports success, a session reports its begin and end, and results
 * come only from a test's call to {@link #deliverResult}. Events are posted to the main looper.
 */
public class SpeechRecognizer {

    private static SpeechRecognizer recognizer;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private RecognizerListener listener;

    public static SpeechRecognizer createRecognizer(Context context, final InitListener listener) {
        recognizer = new SpeechRecognizer();
        recognizer.handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onInit(ErrorCode.SUCCESS);
            }
        });
        return recognizer;
    }

    /**
     * The recognizer created last.
     */
    public static SpeechRecognizer getRecognizer() {
        return recognizer;
    }

    public boolean setParameter(String key, String value) {
        return true;
    }

    public int startListening(final RecognizerListener listener) {
        this.listener = listener;
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onBeginOfSpeech();
            }
        });
        return ErrorCode.SUCCESS;
    }

    /**
     * Ends the recording; results of the session may still follow.
     */
    public void stopListening() {
        final RecognizerListener current = listener;
        if (current == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                current.onEndOfSpeech();
            }
        });
    }

    public void cancel() {
        listener = null;
        handler.removeCallbacksAndMessages(null);
    }

    public boolean destroy() {
        cancel();
        return true;
    }

    /**
     * What the service would recognize: hands the JSON text to the current session's listener;
     * the last piece ends the session.
     */
    public void deliverResult(String json, boolean isLast) {
        RecognizerListener current = listener;
        if (current == null) {
            return;
        }
        if (isLast) {
            listener = null;
        }
        current.onResult(new RecognizerResult(json), isLast);
    }
}
