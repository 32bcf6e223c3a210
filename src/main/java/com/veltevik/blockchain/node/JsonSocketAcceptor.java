/*
 * Listens on TCP port 8147 and starts a JsonServerClientHandler thread for each accepted socket.
 * Handler constructors run here, so iOS client ids are given out in accept order.
 */
package com.veltevik.blockchain.node;

import java.net.ServerSocket;
import java.net.Socket;

final class JsonSocketAcceptor extends Thread{

    public void run() {
        try{
            //サーバソケット作成　引数にてポートを指定
            ServerSocket server = new ServerSocket(8147);

            Socket socket;
            //接続を受け付ける
            while((socket = server.accept()) != null){
                // 接続を別スレッドで処理　ハンドラーは任意で作成
                new JsonServerClientHandler(socket).start();
            }
            server.close();

        }catch(Exception e){
            e.printStackTrace();
        }
    }
}
