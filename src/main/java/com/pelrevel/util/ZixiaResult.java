/*
 * A two-way callback: success carries a ZResult and failure carries a ZError.
 */
package com.pelrevel.util;

/**
 * 紫霞页面的回调
 */
public interface ZixiaResult {

    void onSuccess(ZResult result);

    void onFailure(ZError error);
}
