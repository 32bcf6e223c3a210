/*
 * Handles one line-based JSON client for Main_Server on its own thread. The constructor registers
 * an Agent_IOS under the next iOS client id in ioClientAgents. run() reads UTF-8 lines until end
 * of stream. Brace-wrapped lines whose "type" is "msg" become a Message for
 * Main_Server.processMsg, with code 1, a null Agent and the Agent_IOS. Other lines get a REQ_CHECK
 * reply. The agent is removed when the stream ends or an exception escapes.
 */
package com.veltevik.blockchain.node;

import com.veltevik.blockchain.obj.Message;
import com.veltevik.blockchain.utils.Agent_IOS;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

final class JsonClientHandler extends Thread {
    private Socket socket;

    private Agent_IOS agent;

    JsonClientHandler(Socket sock){
        socket = sock;
        // 接続されたクライアントの情報を取得
        agent = new Agent_IOS(socket, Main_Server.nextIosClientId);
        Main_Server.ioClientAgents.add(agent);
        Main_Server.nextIosClientId++;
    }

    public void run(){
        // クライアントとの接続を開始
        try {
            BufferedReader stdIn = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
            String inputLine;

            while((inputLine=stdIn.readLine())!=null){
                // This is only a brace check: a line such as {bad} still reaches the parser, and
                // its ParseException ends the connection through the outer catch.
                if (inputLine.startsWith("{") && inputLine.endsWith("}")) {
                    JSONParser parser = new JSONParser();
                    JSONObject msg = (JSONObject) parser.parse(inputLine);
                    // A line without a "type" key gives null here, and the equals call then
                    // throws, which also closes the connection.
                    String type = (String) msg.get("type");
                    if(type.equals("msg")){
                        Main_Server.processMsg(new Message(msg) ,1 ,null, socket, agent);
                    }
                } else {
                    System.out.println(Main_Server.logPrefix + "invalid data recieved : " + inputLine);
                    // The rejected line is echoed back in the hash field of a REQ_CHECK message,
                    // sent to this client by its agent id with code 1.
                    Main_Server.sendTo(agent.id,new Message.MessageBuilder().withType(Message.MESSAGE_TYPE.REQ_CHECK).withHash(inputLine).build(), 1);
                }
            }
            socket.close();
            Main_Server.ioClientAgents.remove(agent);
        }catch (Exception e) {
            e.printStackTrace();
            try{
                socket.close();
                Main_Server.ioClientAgents.remove(agent);
            }catch (IOException ex){
                ex.printStackTrace();
            }
        }
    }
}
