/*
 * Callback pair that receives either a thrown exception or a successful string result.
 */
package com.brarofen.paysdkimpl;

public interface NetCallBack {
    void onError(Exception ex);  
    void onSuccess(String ret);
}
