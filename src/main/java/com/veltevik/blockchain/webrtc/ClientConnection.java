/*
 * Wraps one signaling socket, reading newline-delimited text from the peer and writing replies as
 * serialized Java objects. On construction it scans the shared client list for a stored offer. It
 * then either forwards that offer, tagged with the new and offering client ids, or asks the peer
 * to produce one. readMessage stores any offer it reads, so later connections can be matched
 * against it.
 */
package com.veltevik.blockchain.webrtc;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.util.List;

final class ClientConnection {
	
	
	Socket socket;
	private BufferedReader reader;
	private ObjectOutputStream writer; 
	/**
	 * Empty means no offer is stored yet; later connections treat any non-empty value as an
	 * available offer.
	 */
	String offer                       = "";
	private int messageCount           = 0;
	
	int clientId						= 0;
	private String remoteIp 			= "";
	private int hasOffer				= 0;
	
	ClientConnection(Socket clientSocket,int currentClientCount) {
		clientId = currentClientCount;
		socket = clientSocket;
		try {
			reader = new BufferedReader(new InputStreamReader(clientSocket.getInputStream()));
			writer = new ObjectOutputStream(clientSocket.getOutputStream());
			remoteIp = clientSocket.getInetAddress().getHostAddress();
			System.out.println(SignalingServer.logPrefix + "New WebRTC client with IP:" + remoteIp );
			
			//Discover whether a client has an offer.
			String offerMsg = "";
			synchronized (SignalingServer.clients) {
				// If several clients hold offers, offerMsg is overwritten each time, so the last
				// match in list order wins.
				for (ClientConnection client : (List<ClientConnection>) SignalingServer.clients) {
					if (!client.offer.equals("")) {
						//WE FOUND OFFER
						offerMsg = "offer//"+clientId + "//"+client.clientId+"//"+client.offer;
					}
				}
			}
			
			if (!offerMsg.equals("")) {
				hasOffer = 1;
				send(offerMsg);
			} else {
				hasOffer = 0;
				send("givemeoffer");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	final String readMessage() {
		try {
			String msg = reader.readLine();
		
			
			
			// A line opening as a JSON object with type offer becomes this client's offer.
			if (msg.startsWith("{\"type\":\"offer\"")) {
				offer = msg;	
				System.out.println(SignalingServer.logPrefix + "OFFER = " + offer);
			} else if (msg.startsWith("answer")) {				
				// The answer text is split on "//", and field 3 holds the answer body.
				System.out.println(SignalingServer.logPrefix + "ANSWER = " + msg.split("//")[3]);
			}
			
			
			return msg;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Synchronized because other handler threads call send through broadcast and sendToClient, and
	 * their writes must not interleave on one ObjectOutputStream.
	 */
	final synchronized void send(Object msg) {
		try {			
			writer.writeObject(msg);
			writer.flush();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
