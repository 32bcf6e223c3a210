/*
 * Listens on Main_Server.jsonPort and starts a separate JsonClientHandler thread for each accepted
 * socket, so clients are served side by side; any exception ends the listener with a printed
 * trace.
 */
package com.veltevik.blockchain.node;

import java.net.ServerSocket;
import java.net.Socket;

final class JsonClientAcceptor extends Thread {

    public void run() {
        try{
            //サーバソケット作成　引数にてポートを指定
            ServerSocket server = new ServerSocket(Main_Server.jsonPort);

            Socket socket;
            //接続を受け付ける
            while((socket = server.accept()) != null){
                // 接続を別スレッドで処理　ハンドラーは任意で作成
                new JsonClientHandler(socket).start();
            }
            server.close();

        }catch(Exception e){
            e.printStackTrace();
        }
    }
}
