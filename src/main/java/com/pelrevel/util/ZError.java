/*
 * Holds the numeric code and message of a failure, set through the constructor.
 */
package com.pelrevel.util;

/**
 * 失败结果
 */
public class ZError {

    public int errcode;

    public String errmsg;

    public ZError(int errcode, String errmsg) {
        this.errcode = errcode;
        this.errmsg = errmsg;
    }
}
