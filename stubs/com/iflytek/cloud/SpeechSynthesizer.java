package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for iFlytek's SpeechSynthesizer (text to speech). The service and the speaker are
 * absent: set-up reports success, and speaking a text reports its begin and completion at once.
 * Events are posted to the main looper.
 */
public class SpeechSynthesizer {

    private static SpeechSynthesizer synthesizer;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable speaking;
    private String lastText;

    public static SpeechSynthesizer createSynthesizer(Context context, final InitListener listener) {
        synthesizer = new SpeechSynthesizer();
        synthesizer.handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onInit(ErrorCode.SUCCESS);
            }
        });
        return synthesizer;
    }

    /**
     * The synthesizer created last.
     */
    public static SpeechSynthesizer getSynthesizer() {
        return synthesizer;
    }

    public boolean setParameter(String key, String value) {
        return true;
    }

    public int startSpeaking(String text, final SynthesizerListener listener) {
        stopSpeaking();
        lastText = text;
        speaking = new Runnable() {
            @Override
            public void run() {
                listener.onSpeakBegin();
                speaking = null;
                listener.onCompleted(null);
            }
        };
        handler.post(speaking);
        return ErrorCode.SUCCESS;
    }

    public void stopSpeaking() {
        if (speaking != null) {
            handler.removeCallbacks(speaking);
            speaking = null;
        }
    }

    public boolean isSpeaking() {
        return speaking != null;
    }

    /**
     * The text given to startSpeaking last.
     */
    public String getLastText() {
        return lastText;
    }

    public boolean destroy() {
        stopSpeaking();
        return true;
    }
}
