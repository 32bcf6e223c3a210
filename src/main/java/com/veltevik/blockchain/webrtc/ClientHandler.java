/*
 * Runs one thread per accepted socket, relaying signaling messages between clients. Construction
 * registers a ClientConnection in the shared list, using the current counter as its id. run loops
 * on readMessage until it returns null and handles each message by kind. Offers are acknowledged
 * with the sender's id. Answers go to the client named in field 2, and then both that client and
 * this one are closed and removed. Other messages go to every listed client, the sender included.
 */
package com.veltevik.blockchain.webrtc;

import java.io.IOException;
import java.net.Socket;
import java.util.Iterator;

final class ClientHandler extends Thread{
	private Socket clientSocket   = null;
    private ClientConnection connection	   = null;
    
	
	ClientHandler(Socket socket) {		
		System.out.println(SignalingServer.logPrefix + "New WebRTC client with ID:" + SignalingServer.clientCount);		
		clientSocket = socket;
		// The id is taken before the counter is incremented, so the first client gets 0.
		connection = new ClientConnection(socket,SignalingServer.clientCount);
		SignalingServer.clients.add(connection);
		SignalingServer.clientCount++;
	}
	
	@Override
	public final void run()  {
		
		String msg = null;
		try {
			while ((msg = connection.readMessage()) !=null) {
				if (msg.startsWith("{\"type\":\"offer\"")) {
					connection.send("myId:" + connection.clientId); 
				} else if (msg.startsWith("answer")) {
					// For "answer//4//1//sdp", field 2 selects client 1, which receives "sdp".
					int clientId = Integer.parseInt(msg.split("//")[2]);
					sendToClient(Integer.parseInt(msg.split("//")[2]),msg.split("//")[3]);
					closeClient(clientId);
					clientSocket.close();
					// The loop continues after this; readMessage on the closed socket catches the
					// failure and returns null, which ends it.
					SignalingServer.clients.remove(connection);				
					
					System.out.println(SignalingServer.logPrefix + "Connections = " + SignalingServer.clients.size());
					
				} else {
					broadcast(msg);
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs however the loop ends, so the connection always leaves the shared list.
			SignalingServer.clients.remove(connection);
			try {
				clientSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private static void closeClient(int clientId) {
		synchronized (SignalingServer.clients) {
			// An explicit iterator lets matching entries be removed mid-iteration; holding the
			// list's lock keeps other threads from changing it meanwhile.
			for (Iterator iterator = SignalingServer.clients.iterator(); iterator.hasNext();) {
				ClientConnection client = (ClientConnection) iterator.next();
				if (client.clientId == clientId) {
					try {
						client.socket.close();
						iterator.remove();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			
			}
		}
		
	}

	private static void sendToClient(int clientId, String msg) {
		synchronized (SignalingServer.clients) {
			for (Iterator iterator = SignalingServer.clients.iterator(); iterator.hasNext();) {
				ClientConnection client = (ClientConnection) iterator.next();
				if (client.clientId == clientId) {
					client.send(msg);
				}
			
			}
		}
		
	}

	private static void broadcast(String msg)
	{
		synchronized (SignalingServer.clients) {
			for (Iterator iterator = SignalingServer.clients.iterator(); iterator.hasNext();) {
				ClientConnection client = (ClientConnection) iterator.next();
				client.send(msg);
			}
		}
	}

}
