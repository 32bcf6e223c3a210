package com.veltevik.blockchain.node;

import com.veltevik.blockchain.obj.Node;
import com.veltevik.blockchain.obj.OnLoadListener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * A wallet app on the wallet library, for the tests: args are chain folder, key folder and the
 * node's port; reads "send ADDRESS AMOUNT", "balance [ADDRESS]" and "last" from standard input.
 */
public final class WalletProcess {
    public static void main(String[] args) throws IOException {
        ArrayList<Node> nodes = new ArrayList<>();
        nodes.add(new Node("127.0.0.1", Integer.parseInt(args[2])));
        // args[0] and args[1] go to Main_Client as they are.
        Main_Client wallet = new Main_Client(args[0], args[1], nodes, new OnLoadListener() {
            public void OnBalanceLoadListener(String balance) {
                System.out.println("balance loaded: " + balance);
            }

            public void OnReceiveListener(double amount) {
                System.out.println("received: " + amount);
            }

            // Only the amount is printed; the balance passed in is not.
            public void OnSuccessfullySendListener(double amount, String balance) {
                System.out.println("sent: " + amount);
            }
        });
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            // The limit of -1 keeps trailing empty fields, so "send X " gives words[2] as an empty
            // string.
            String[] words = line.split(" ", -1);
            if (words[0].equals("send")) {
                System.out.println("send: " + wallet.send(words[1], words[2]));
            } else if (words[0].equals("balance")) {
                // "balance" without an address asks for the wallet's own balance; lines with any
                // other first word are ignored.
                System.out.println("balance: " + (words.length > 1 ? Main_Client.getBalance(words[1]) : Main_Client.getBalance()));
            } else if (words[0].equals("last")) {
                System.out.println("last: " + Main_Client.getLastBlock());
            }
        }
        // Exits the JVM once input ends, whatever other threads are still running.
        System.exit(0);
    }
}
