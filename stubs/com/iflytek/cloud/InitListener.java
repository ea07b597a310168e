package com.iflytek.cloud;

/**
 * Stand-in for iFlytek's InitListener: the answer of a recognizer's or synthesizer's set-up.
 */
public interface InitListener {

    void onInit(int code);
}
