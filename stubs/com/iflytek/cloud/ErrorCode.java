package com.iflytek.cloud;

/**
 * Stand-in for iFlytek's ErrorCode.
 */
public class ErrorCode {

    public static final int SUCCESS = 0;
}
