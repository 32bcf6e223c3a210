/*
 * Serves one SQL-side client for Main_Server_SQL on its own thread. The constructor registers an
 * Agent under nextClientId in Main_Server_SQL.clients. run() reads unencrypted Message objects and
 * passes each to Main_Server_SQL.processMsg with code 0, this agent, the socket and no Agent_IOS.
 * End of stream, a socket error or any other exception closes the socket and removes the agent
 * from clients.
 */
package com.veltevik.blockchain.node;

import com.veltevik.blockchain.obj.Message;
import com.veltevik.blockchain.utils.Agent;

import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.net.Socket;
import java.net.SocketException;

final class SqlServerClientHandler extends Thread {
    private Socket socket;

    private Agent agent;

    SqlServerClientHandler(Socket sock){

        socket = sock;
        // 接続されたクライアントの情報を取得
        agent = new Agent(socket, Main_Server_SQL.nextClientId);
        Main_Server_SQL.clients.add(agent);
        Main_Server_SQL.nextClientId++;
    }

    public void run(){
        // クライアントとの接続を開始
        try {
            while(true) {
                try {
                    // Constructing the stream reads a serialization header each time, so the
                    // sender must start every object with a new header.
                    ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
                    in.setObjectInputFilter(Message.CLASSES);
                    Object readObj;
                    if ((readObj = in.readObject()) instanceof Message) {
                        // Code 0 matches what ServerConnectionHandler passes for peers not listed
                        // in nodeHosts.
                        Main_Server_SQL.processMsg((Message) readObj, 0, agent, socket, null);
                    } else {
                        System.out.println("test3");
                    }
                }catch (EOFException e){
                    System.out.println("remove client id:" + agent.id + " reason:disconnected");
                    socket.close();
                    Main_Server_SQL.clients.remove(agent);
                    stop();
                }catch (SocketException e){
                    System.out.println("remove client id:" + agent.id + " reason:disconnected");
                    socket.close();
                    Main_Server_SQL.clients.remove(agent);
                    stop();
                }
            }
        }catch (Exception e){
            e.printStackTrace();
            try{
                socket.close();
                Main_Server_SQL.clients.remove(agent);
            }catch (IOException ex){
                ex.printStackTrace();
            }
        }
    }
}
