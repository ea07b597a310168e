package com.iflytek.cloud;

/**
 * Stand-in for iFlytek's RecognizerResult: a piece of recognized speech as JSON text.
 */
public class RecognizerResult {

    private final String resultString;

    public RecognizerResult(String resultString) {
        this.resultString = resultString;
    }

    public String getResultString() {
        return resultString;
    }
}
