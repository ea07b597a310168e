package com.hyphenate.exceptions;

/**
 * Stand-in for Hyphenate's com.hyphenate.exceptions.HyphenateException: a failed chat service
 * call, with its error code and description.
 */
public class HyphenateException extends Exception {

    public HyphenateException(int errorCode, String description) {
        super(errorCode + " " + description);
    }
}
