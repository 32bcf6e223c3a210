/*
 * Listens on a TCP port and starts a ClientHandler thread for each accepted socket. All handlers
 * share clients and clientCount; clients is a synchronized list wrapper, and the code locks on it
 * while iterating.
 */
package com.veltevik.blockchain.webrtc;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SignalingServer {
	static String logPrefix 							= "WebRTC_Signaling_Server : ";
	static List clients 								= Collections.synchronizedList(new ArrayList());	
	static int clientCount 								= 0;
	private static int port 							= 8882;

	public static  void start(String[] args) {		
		if (args != null) {
			// A non-null args replaces the default port with its first element parsed as an
			// integer.
			port = Integer.parseInt(args[0]);
		}
		System.out.println(logPrefix + "Server started on port:" + port);
		Socket clientSocket;			
		try {
			try (ServerSocket acceptSocket = new ServerSocket(port)) {
				while( (clientSocket = acceptSocket.accept()) != null) {
					// Each handler runs on its own thread, so the loop returns to accept at once.
					new ClientHandler(clientSocket).start();			
				}
				acceptSocket.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	

}
