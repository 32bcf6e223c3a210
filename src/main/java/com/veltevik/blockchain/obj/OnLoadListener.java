/*
 * Callbacks for balance loading, incoming amounts, and completed sends.
 */
package com.veltevik.blockchain.obj;

public interface OnLoadListener {
    void OnBalanceLoadListener(String balance);
    void OnReceiveListener(double amount);
    void OnSuccessfullySendListener(double amount, String balance);

}
