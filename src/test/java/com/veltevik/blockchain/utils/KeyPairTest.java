/*
 * Creates a key pair in a folder that does not yet exist and checks the two key files and the
 * address form: 36 characters beginning "BDCE". It checks that validate refuses an address with
 * its last character changed, as well as short strings. It reloads the keys through the File
 * constructor and gets the same address and private key. A folder that exists but holds no key
 * files makes the constructor throw IllegalStateException.
 */
package com.veltevik.blockchain.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KeyPairTest {

    @Test
    void walletsValidateAndKeysReload(@TempDir Path dir) {
        Path folder = dir.resolve("keys");
        KeyPair created = new KeyPair(folder.toString());
        assertTrue(Files.exists(folder.resolve("public.key")) && Files.exists(folder.resolve("private.key")));
        assertEquals(36, created.wallet.length());
        assertTrue(created.wallet.startsWith("BDCE"));
        assertTrue(KeyPair.validate(created.wallet));

        char last = created.wallet.charAt(35);
        // Changes the last character, to 3 if it was 2 and otherwise to 2, so the address differs
        // in exactly one place.
        assertFalse(KeyPair.validate(created.wallet.substring(0, 35) + (last == '2' ? '3' : '2')));
        assertFalse(KeyPair.validate("BDCE12"));
        assertFalse(KeyPair.validate("BD"));

        KeyPair loaded = new KeyPair(folder.toFile());
        assertEquals(created.wallet, loaded.wallet);
        // getWallet derives the address from the encoded public key and matches the stored one.
        assertEquals(created.wallet, loaded.getWallet(loaded.getPublicKey().getEncoded()));
        assertEquals(created.getPrivateKey(), loaded.getPrivateKey());

        // a folder without keys stops the start at once instead of leaving them null
        assertThrows(IllegalStateException.class, () -> new KeyPair(dir.toString()));
    }
}
