/*
 * Serves one Main_Server connection and decides at construction time whether the peer is a node or
 * an ordinary client. A peer whose IP text is in nodeHosts gets code 2, an id from nextNodeId and
 * a place in nodeAgents. Any other peer gets code 0, an id from nextClientId and a place in
 * clientAgents. run() reads, decrypts and dispatches CBCMessage objects to Main_Server.processMsg
 * with that code. Every exit path removes the agent from the same list it joined.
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

final class ServerConnectionHandler extends Thread {
    private Socket socket;

    private Agent agent;

    /**
     * Defaults to 0 for ordinary clients and is set to 2 only for node hosts. It later picks both
     * the processMsg code and the list the agent is removed from.
     */
    private int connectionType = 0;

    ServerConnectionHandler(Socket sock){
        socket = sock;
        if(Main_Server.nodeHosts.contains(socket.getInetAddress().toString().split("/")[1])){
            System.out.println("node connection");
            connectionType = 2;
            // 接続されたクライアントの情報を取得
            agent = new Agent(socket, Main_Server.nextNodeId);
            Main_Server.nodeAgents.add(agent);
            Main_Server.nextNodeId++;
        }else{
            // 接続されたクライアントの情報を取得
            agent = new Agent(socket, Main_Server.nextClientId);
            Main_Server.clientAgents.add(agent);
            Main_Server.nextClientId++;
        }
    }

    public void run(){
        // クライアントとの接続を開始
        try {
            while(true) {
                try {
                    // A fresh ObjectInputStream per pass means each incoming object must carry its
                    // own serialization header.
                    ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
                    in.setObjectInputFilter(Message.CLASSES);
                    Object readObj;
                    if ((readObj = in.readObject()) instanceof CBCMessage) {
                        CBCMessage cbcMsg = (CBCMessage)readObj;
                        Main_Server.processMsg((Message) CBC.decrypt(cbcMsg.data, "PLACEHOLDER"), connectionType, agent, socket, null);
                    } else {
                        //todo 暗号化されていないデータを受信した場合の処理
                        System.out.println("test3");
                    }
                }catch (EOFException e){
                    System.out.println("remove client id:" + agent.id + " reason:disconnected");
                    socket.close();
                    (connectionType == 2 ? Main_Server.nodeAgents : Main_Server.clientAgents).remove(agent);
                    stop();
                }catch (SocketException e){
                    System.out.println("remove client id:" + agent.id + " reason:disconnected");
                    socket.close();
                    (connectionType == 2 ? Main_Server.nodeAgents : Main_Server.clientAgents).remove(agent);
                    stop();
                }
            }
        }catch (Exception e){
            e.printStackTrace();
            try{
                socket.close();
                (connectionType == 2 ? Main_Server.nodeAgents : Main_Server.clientAgents).remove(agent);
            }catch (IOException ex){
                ex.printStackTrace();
            }
        }
    }
}
