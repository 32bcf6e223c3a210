/*
 * Listens on Main_Server.port and starts a separate ServerConnectionHandler thread for each
 * accepted peer socket; any exception, such as a busy port, ends the listener with a printed
 * trace.
 */
package com.veltevik.blockchain.node;

import java.net.ServerSocket;
import java.net.Socket;

final class ServerConnectionAcceptor extends Thread {

    public void run() {
        try{
            //サーバソケット作成　引数にてポートを指定
            ServerSocket server = new ServerSocket(Main_Server.port);

            Socket socket;
            //接続を受け付ける
            while((socket = server.accept()) != null){
                // 接続を別スレッドで処理　ハンドラーは任意で作成
                new ServerConnectionHandler(socket).start();
            }
            server.close();

        }catch(Exception e){
            e.printStackTrace();
        }
    }
}
