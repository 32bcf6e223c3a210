/*
 * Serves one connected peer for Main_Client on its own thread. The constructor registers an Agent
 * under the next agent id in Main_Client.agents. run() then reads serialized CBCMessage objects in
 * a loop, decrypts each into a Message and passes it to Main_Client.processMsg with this agent and
 * socket. The peer closing, a socket error or any other exception closes the socket and drops the
 * agent from the shared list.
 */
package com.veltevik.blockchain.node;

import com.veltevik.blockchain.obj.CBCMessage;
import com.veltevik.blockchain.obj.Message;
import com.veltevik.blockchain.utils.Agent;
import com.veltevik.blockchain.utils.CBC;

import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.net.Socket;
import java.net.SocketException;

final class ClientHandler extends Thread {
    private Socket socket;

    private Agent agent;

    ClientHandler(Socket sock){
        socket = sock;
        // 接続されたクライアントの情報を取得
        agent = new Agent(socket, Main_Client.nextAgentId);
        Main_Client.agents.add(agent);
        Main_Client.nextAgentId++;
    }

    public void run(){
        // クライアントとの接続を開始
        try {
            while(true) {
                try {
                    // Building a new ObjectInputStream on each pass reads a fresh serialization
                    // header, so the sender must write every object with its own stream header.
                    ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
                    in.setObjectInputFilter(Message.CLASSES);
                    Object readObj;
                    if ((readObj = in.readObject()) instanceof CBCMessage) {
                        CBCMessage cbcMsg = (CBCMessage)readObj;
                        Main_Client.processMsg((Message) CBC.decrypt(cbcMsg.data, "PLACEHOLDER"), agent, socket);
                    } else {
                        //todo 暗号化されていないデータを受信した場合の処理
                        System.out.println("test3");
                    }
                }catch (EOFException e){
                    System.out.println("remove client id:" + agent.id + " reason:disconnected");
                    socket.close();
                    Main_Client.agents.remove(agent);
                    // stop() is what leaves the otherwise endless loop once the peer is gone.
                    stop();
                }catch (SocketException e){
                    System.out.println("remove client id:" + agent.id + " reason:disconnected");
                    socket.close();
                    Main_Client.agents.remove(agent);
                    stop();
                }
            }
        }catch (Exception e){
            e.printStackTrace();
            try{
                socket.close();
                Main_Client.agents.remove(agent);
            }catch (IOException ex){
                ex.printStackTrace();
            }
        }
    }
}
