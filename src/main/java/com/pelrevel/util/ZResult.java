/*
 * Holds one mutable string, which is null until a caller assigns it.
 */
package com.pelrevel.util;

/**
 * 成功结果: 登录的code, 或支付页面交给getSource的JSON
 */
public class ZResult {

    public String code;
}
