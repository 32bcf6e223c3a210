/*
 * Serves one Main_Client_SQL peer on its own thread. The constructor registers an Agent under the
 * next agent id in Main_Client_SQL.agents. run() reads serialized objects in a loop and passes
 * each plain Message straight to Main_Client_SQL.processMsg, with no decryption step. On
 * disconnect or any other exception the socket is closed and the agent removed.
 */
package com.veltevik.blockchain.node;

import com.veltevik.blockchain.obj.Message;
import com.veltevik.blockchain.utils.Agent;

import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.net.Socket;
import java.net.SocketException;

final class SqlClientHandler extends Thread {
    private Socket socket;

    private Agent agent;

    SqlClientHandler(Socket sock){

        socket = sock;
        // 接続されたクライアントの情報を取得
        agent = new Agent(socket, Main_Client_SQL.nextAgentId);
        Main_Client_SQL.agents.add(agent);
        Main_Client_SQL.nextAgentId++;
    }

    public void run(){
        // クライアントとの接続を開始
        try {
            while(true) {
                try {
                    // The stream is rebuilt on every pass, so each object must be sent with its
                    // own serialization header.
                    ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
                    in.setObjectInputFilter(Message.CLASSES);
                    Object readObj;
                    // Unlike the CBC handlers, the object read is used as a Message directly. Any
                    // other object is only logged and the loop goes on reading.
                    if ((readObj = in.readObject()) instanceof Message) {
                        Main_Client_SQL.processMsg((Message) readObj, agent, socket);
                    } else {
                        System.out.println("test3");
                    }
                }catch (EOFException e){
                    System.out.println("remove client id:" + agent.id + " reason:disconnected");
                    socket.close();
                    Main_Client_SQL.agents.remove(agent);
                    // stop() ends this thread and is what breaks out of the while(true) loop.
                    stop();
                }catch (SocketException e){
                    System.out.println("remove client id:" + agent.id + " reason:disconnected");
                    socket.close();
                    Main_Client_SQL.agents.remove(agent);
                    stop();
                }
            }
        }catch (Exception e){
            e.printStackTrace();
            try{
                socket.close();
                Main_Client_SQL.agents.remove(agent);
            }catch (IOException ex){
                ex.printStackTrace();
            }
        }
    }
}
