/*
 * Creates or loads an elliptic-curve key pair on the secp192r1 curve and derives a checksummed
 * wallet string from its public key. A constructor either generates a pair with the BouncyCastle
 * provider and writes it as public.key and private.key into a folder, or reads both files back
 * from an existing folder. Both paths end by passing the X.509 public key bytes to getWallet.
 * getWallet hashes the key with SHA3-256 and then MD5, adds an 8-hex-character SHA3-256 checksum,
 * and base-33 encodes the resulting 20 bytes after a fixed prefix. validate reverses the base-33
 * step and recomputes the checksum, and it shares the divmod helper and the alphabet and INDEXES
 * tables with encodeBase33.
 */
package com.veltevik.blockchain.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.xml.bind.DatatypeConverter;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import uk.org.bobulous.java.crypto.keccak.FIPS202;

public class KeyPair {
    private static final char[] alphabet = "123456789ABCDEFGHJKLMNPQRSTUVWXYZ".toCharArray();
    /**
     * Reverse lookup from an ASCII code to its alphabet position, filled by the static block; 128
     * entries cover every char that validate looks up.
     */
    private static final int[] INDEXES = new int[128];
    /**
     * Digit value 0, the character '1', which also stands for each leading zero byte.
     */
    private static final char ENCODED_ZERO = alphabet[0];

    static {
        // The JDK's SunEC no longer offers secp192r1; BouncyCastle goes first so that the
        // provider-less KeyFactory and Signature lookups of the callers find it too.
        Security.insertProviderAt(new BouncyCastleProvider(), 1);
        // Every slot starts at -1 so characters outside the alphabet decode to -1 in validate; the
        // second loop then records the real positions, e.g. INDEXES['A'] = 9.
        for (int i = 0; i < INDEXES.length; i++) {
            INDEXES[i] = -1;
        }
        for (int i = 0; i < alphabet.length; i++) {
            INDEXES[alphabet[i]] = i;
        }
    }

    private PublicKey publicKey;
    private PrivateKey privateKey;
    /**
     * Set on both constructor paths, generated or loaded, from the X.509 public key bytes.
     */
    public String wallet;

    /**
     * Generates a new pair and writes its files into the current working directory, replacing any
     * public.key and private.key already there.
     */
    public KeyPair() {
        generateAndStore(".");
    }

    /**
     * A missing folder gets a fresh pair saved into it. An existing folder must hold public.key
     * (X.509) and private.key (PKCS#8); otherwise an IllegalStateException tells why.
     */
    public KeyPair(String location){
        File folder = new File(location);
        boolean fileExite = folder.exists();
        // Only the folder's existence is checked; a folder that exists without the key files
        // reaches the FileInputStream below and ends in an IllegalStateException wrapping the
        // IOException.
        if(!fileExite){
            generateAndStore(location);
            return;
        }


        try {
            File keyfile = new File(location+"/public.key");
            FileInputStream fis = new FileInputStream(location+"/public.key");
            // The array is sized from the file length and filled by a single read call.
            byte[] encodedPublicKey = new byte[(int) keyfile.length()];
            fis.read(encodedPublicKey); fis.close();

            keyfile = new File(location+"/private.key");
            fis =  new FileInputStream(location+"/private.key");
            byte[] encodedPrivateKey = new byte[(int) keyfile.length()];
            fis.read(encodedPrivateKey); fis.close();

            KeyFactory keyFactory = KeyFactory.getInstance("EC");
            PublicKey pubkey = keyFactory.generatePublic(new X509EncodedKeySpec(
                    encodedPublicKey));
            PrivateKey privkey = keyFactory.generatePrivate(new PKCS8EncodedKeySpec(
                    encodedPrivateKey));
            this.publicKey = pubkey;
            this.privateKey=privkey;

            // The wallet is not stored; it is recomputed from the loaded key.
            this.wallet = getWallet(this.publicKey.getEncoded());
            System.out.println("wallet = " + this.wallet);

        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        } catch (InvalidKeySpecException e) {
            throw new IllegalStateException(e);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }

    }

    /**
     * Delegates to the String constructor, so the same missing-folder rule applies.
     */
    public KeyPair(File location) {
        this(location.getPath());
    }

    /**
     * An unavailable BC provider or curve throws IllegalStateException.
     */
    private void generateAndStore(String location){
        try {
            KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC", "BC");
            ECGenParameterSpec ecsp = new ECGenParameterSpec("secp192r1");

            kpg.initialize(ecsp);
            java.security.KeyPair kp = kpg.genKeyPair();
            this.privateKey = kp.getPrivate();

            publicKey = kp.getPublic();

            this.wallet = getWallet(this.publicKey.getEncoded());
            System.out.println("wallet = " + this.wallet);

            // validate fails when the encoded part is not exactly 32 characters or the checksum
            // does not match. The recursive call then generates a new pair, which overwrites
            // privateKey, publicKey and wallet. The save below, run after the recursion returns,
            // therefore writes that replacement pair a second time.
            boolean valid_check = validate(this.wallet);
            System.out.println("valid = " + valid_check);
            if(!valid_check) generateAndStore(location);

            try {
                // A write failure is only printed, so the pair stays usable in memory while the
                // folder may lack the files.
                saveKeys(location,privateKey.getEncoded(),publicKey.getEncoded());
            } catch (IOException e) {
                e.printStackTrace();
            }

        } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
            throw new IllegalStateException(e);
        } catch (InvalidAlgorithmParameterException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void saveKeys(String dirlocation, byte[] encodedPrivateKey, byte[] encodedPublicKey) throws IOException {
        File s = new File(dirlocation);
        if (!s.exists()) {
            s.mkdirs();
        }
        // Wrapping the bytes in the spec classes and calling getEncoded yields the same binary
        // encodings that were passed in, so the files hold the plain X.509 and PKCS#8 bytes.
        X509EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(encodedPublicKey);
        FileOutputStream fos = new FileOutputStream(dirlocation+"/public.key");
        fos.write(publicKeySpec.getEncoded());
        fos.close();

        PKCS8EncodedKeySpec privateKeySpec = new PKCS8EncodedKeySpec(encodedPrivateKey);
        fos = new FileOutputStream(dirlocation+"/private.key");
        fos.write(privateKeySpec.getEncoded());
        fos.close();
    }

    /**
     * The constructors derive their wallet here too, so pass an X.509 encoded key to match them.
     * Reads no instance state.
     */
    public String getWallet(byte[] pubAddress){
        // For key bytes K: hex = MD5(SHA3-256(K)) as 32 uppercase hex characters; the checksum
        // part is the first 8 hex characters of SHA3-256(SHA3-256(bytes of hex)).
        byte[] hash = hashSha3(pubAddress);
        String hex = md5Hex(hash);
        hash = hashSha3Text(hex);
        String hex2 = sha3Hex(hash);
        // 32 + 8 = 40 hex characters, which bytesFromHex turns into the 20 bytes that validate
        // later splits back at hex position 32.
        String checkSum = hex + hex2.substring(0, 8);
        // A 20-byte value is below 2^160, and 33^32 exceeds that, so the encoded part has at most
        // 32 characters and the whole wallet at most 36.
        String wallet = "BDCE" + encodeBase33(FIPS202.bytesFromHex(checkSum));
        return wallet;
    }

    /**
     * Treats input as a big-endian unsigned number and writes it in radix 33, most significant
     * digit first, with each leading zero byte becoming one '1'.
     */
    private static String encodeBase33(byte[] input) {
        if (input.length == 0) {
            return "";
        }
        int zeroCount = 0;
        while (zeroCount < input.length && input[zeroCount] == 0) {
            ++zeroCount;
        }
        // divmod overwrites the array it divides, so the caller's bytes are copied first.
        input = Arrays.copyOf(input, input.length);
        // Radix 33 needs about 1.59 digits per byte, so two per byte always fits.
        char[] encoded = new char[input.length * 2]; // upper bound
        int outputStart = encoded.length;
        // Each pass divides what is left by 33 and stores the remainder as the next digit from the
        // right; once the current leading byte reaches zero, later divisions start one byte
        // further on, and the loop ends when every byte is zero.
        for (int inputStart = zeroCount; inputStart < input.length; ) {
            encoded[--outputStart] = alphabet[divmod(input, inputStart, 256, 33)];
            if (input[inputStart] == 0) {
                ++inputStart; // optimization - skip leading zeros
            }
        }
        // Division can leave zero digits at the front; they are dropped here, and the exact count
        // of leading zero bytes is restored below.
        while (outputStart < encoded.length && encoded[outputStart] == ENCODED_ZERO) {
            ++outputStart; // skip leading zeros in the encoded result
        }
        while (--zeroCount >= 0) {
            encoded[--outputStart] = ENCODED_ZERO;
        }
        // Return encoded string (including encoded leading zeros).
        return new String(encoded, outputStart, encoded.length - outputStart);
    }


    /**
     * In-place long division: number holds digits in the given base, most significant first, from
     * firstDigit on; each digit is replaced by its quotient digit and the remainder is returned.
     * Example: {1, 0} in base 256 is 256; divided by 33 the array becomes {0, 7} and 25 is
     * returned, since 7 × 33 + 25 = 256.
     */
    private static byte divmod(byte[] number, int firstDigit, int base, int divisor) {
        int remainder = 0;
        for (int i = firstDigit; i < number.length; i++) {
            int digit = number[i] & 0xFF;
            int temp = remainder * base + digit;
            number[i] = (byte) (temp / divisor);
            remainder = temp % divisor;
        }
        return (byte) remainder;
    }

    private static byte[] hashSha3(byte[] input) {
        final FIPS202.HashFunction hashFunction = FIPS202.HashFunction.SHA3_256;
        return hashFunction.apply(input);
    }

    private static byte[] hashSha3Text(String str) {
        byte[] input = str.getBytes();
        final FIPS202.HashFunction hashFunction = FIPS202.HashFunction.SHA3_256;
        return hashFunction.apply(input);
    }
    private static String sha3Hex(byte[] input) {
        final FIPS202.HashFunction hashFunction = FIPS202.HashFunction.SHA3_256;
        return FIPS202.hexFromBytes(hashFunction.apply(input));
    }

    private static String md5Hex(byte[] input) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(input);
            byte digestBytes[] = md.digest();
            return DatatypeConverter.printHexBinary(digestBytes).toUpperCase();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // Reached only when MD5 is unavailable; getWallet then throws NullPointerException at the
        // next hash.
        return null;
    }


    /**
     * wallet must be non-null; the first four characters are dropped without comparing them to
     * "BDCE".
     */
    public static boolean validate(String wallet){
        // Any total length other than 36 fails, before the rest is decoded.
        if(wallet.length() != 36){
            return false;
        }

        // Leaves the radix-33 characters of the encoded part, 32 of them after the length check.
        String input = wallet.substring(4);
        byte[] bytes = {};
        if (input.length() == 0) {
            bytes = new byte[0];
        } else {
            byte[] input33 = new byte[input.length()];
            // Transform the String to a byte sequence of alphabet indexes (-1 for unknown characters)
            for (int i = 0; i < input.length(); ++i) {
                char c = input.charAt(i);
                int digit33 = -1;
                if (c >= 0 && c < 128) {
                    digit33 = INDEXES[c];
                }
                input33[i] = (byte) digit33;
            }
            // Count leading zeroes
            int zeroCount = 0;
            // Leading '1' characters stand for leading zero bytes of the original value; they are
            // counted here and added back at the end, matching encodeBase33.
            while (zeroCount < input33.length && input33[zeroCount] == 0) {
                ++zeroCount;
            }
            // The encoding
            byte[] temp = new byte[input.length()];
            int j = temp.length;

            int startAt = zeroCount;
            while (startAt < input33.length) {
                // Reverse of encodeBase33: divide the radix-33 digits by 256, emitting bytes least
                // significant first.
                byte mod = divmod(input33, startAt, 33, 256);
                if (input33[startAt] == 0) {
                    ++startAt;
                }
                temp[--j] = mod;
            }
            // Do no add extra leading zeroes, move j to first non null byte.
            while (j < temp.length && temp[j] == 0) {
                ++j;
            }
            // Stepping back zeroCount positions puts that many zero bytes before the first
            // non-zero byte; temp starts zero-filled, so those slots already hold 0.
            bytes = Arrays.copyOfRange(temp, j - zeroCount, temp.length);
        }

        // For a wallet made by getWallet, this gives back the 40 hex characters: 32 of MD5 text
        // followed by 8 of checksum.
        String checksum = FIPS202.hexFromBytes(bytes);
        final String resCheck = checksum.substring(32);
        // Recomputes the checksum over the first 32 hex characters with the same SHA3-256 text
        // hash, then SHA3-256 hex, chain that getWallet used.
        final String confirmationCheck = sha3Hex(hashSha3Text(checksum.substring(0, 32))).substring(0, 8);
        if(confirmationCheck.equals(resCheck)){
            return true;
        }else{
            return false;
        }
    }





    public PrivateKey getPrivateKey() {
        return this.privateKey;
    }
    public PublicKey getPublicKey(){
        return this.publicKey;
    }
}
