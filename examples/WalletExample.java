/*
 * Runs a wallet client against one full node given by host and port, then waits up to 10 seconds
 * for the first balance report. With an address and amount as the third and fourth arguments, it
 * also sends that amount and prints both balances.
 */
import com.veltevik.blockchain.node.Main_Client;
import com.veltevik.blockchain.obj.Node;
import com.veltevik.blockchain.obj.OnLoadListener;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A wallet app on the wallet library: keys in walletkey/, chain in walletdata/.
 * java -cp "target/classes:target/lib/*" examples/WalletExample.java HOST PORT [ADDRESS AMOUNT]
 */
public class WalletExample {
    public static void main(String[] args) throws Exception {
        ArrayList<Node> nodes = new ArrayList<>();
        nodes.add(new Node(args[0], Integer.parseInt(args[1])));
        // Counted down only by the balance callback, so main waits for the first loaded balance
        // rather than for a fixed time.
        CountDownLatch loaded = new CountDownLatch(1);
        Main_Client wallet = new Main_Client("walletdata", "walletkey", nodes, new OnLoadListener() {
            public void OnBalanceLoadListener(String balance) {
                System.out.println("balance loaded: " + balance);
                loaded.countDown();
            }

            public void OnReceiveListener(double amount) {
                System.out.println("received: " + amount);
            }

            public void OnSuccessfullySendListener(double amount, String balance) {
                System.out.println("sent: " + amount + ", balance " + balance);
            }
        });
        System.out.println("wallet: " + Main_Client.getWalletAddress());
        // The result of await is ignored, so after 10 seconds without a balance the program goes
        // on anyway.
        loaded.await(10, TimeUnit.SECONDS);
        if (args.length >= 4) {
            System.out.println("send: " + wallet.send(args[2], args[3]));
            // Gives the send time to settle before the balances are read.
            Thread.sleep(2000);
            System.out.println("balance: " + Main_Client.getBalance());
            System.out.println("balance of " + args[2] + ": " + Main_Client.getBalance(args[2]));
        }
        // Ends the JVM even while the wallet's own threads are still running.
        System.exit(0);
    }
}
