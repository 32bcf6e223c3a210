/*
 * Stand-in for the FIPS202 library, which no package registry serves. It holds only the members
 * this project calls: the SHA3-256 digest hands on to the JDK's MessageDigest, and hex text is
 * upper-case.
 */
package uk.org.bobulous.java.crypto.keccak;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

public final class FIPS202 {

    private FIPS202() {
    }

    public enum HashFunction {
        SHA3_256("SHA3-256");

        private final String algorithm;

        HashFunction(String algorithm) {
            this.algorithm = algorithm;
        }

        public byte[] apply(byte[] input) {
            try {
                return MessageDigest.getInstance(algorithm).digest(input);
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Upper-case hex text of the bytes. */
    public static String hexFromBytes(byte[] bytes) {
        return HexFormat.of().withUpperCase().formatHex(bytes);
    }

    /** Bytes of hex text, either case. */
    public static byte[] bytesFromHex(String hex) {
        return HexFormat.of().parseHex(hex);
    }
}
