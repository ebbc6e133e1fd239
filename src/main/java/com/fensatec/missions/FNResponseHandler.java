/*
 * Receives whether a request got an answer, and the answer text.
 */
package com.fensatec.missions;

public interface FNResponseHandler {
    void onResponse(boolean isSuccess, String msg);
}
