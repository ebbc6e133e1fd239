/*
 * Receives the outcome of a login step: ret 0 means success, and any other value means failure,
 * described by msg.
 */
package com.fensatec.missions;

public interface FNLoginHandler {
    void onLoginResult(int ret, String msg);
}
