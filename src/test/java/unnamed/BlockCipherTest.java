/*
 * Checks the DES block cipher used for saved passwords in two ways: one block against a published
 * worked example, and a triple round trip where three 8-byte key parts encrypt, decrypt and
 * encrypt a block and the reverse sequence must restore it. One BlockCipher instance is re-keyed
 * with setKey before every step, so each result depends on setKey replacing the previous key.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

/** DES as Utils.cryptBlocks uses it for saved passwords. */
public class BlockCipherTest {

    /**
     * Turns hex text into bytes two digits at a time; an odd trailing digit is dropped by the
     * integer division, e.g. "ABC" gives one byte from "AB".
     */
    private static byte[] hex(String text) {
        byte[] bytes = new byte[text.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            // parseInt yields up to 255 here; the cast keeps the low 8 bits, so values above 127
            // become negative bytes.
            bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    @Test
    public void encryptsTheStandardExampleBlock() {
        // The worked example of the DES description: key 133457799BBCDFF1.
        BlockCipher cipher = new BlockCipher();
        cipher.setKey(hex("133457799BBCDFF1"), 0);
        byte[] out = new byte[8];
        cipher.encryptBlock(hex("0123456789ABCDEF"), 0, out, 0);
        assertArrayEquals(hex("85E813540F0AB405"), out);
    }

    @Test
    public void tripleDesAsCryptBlocksChainsItIsUndone() {
        // Three 8-byte key parts sit at offsets 0, 8 and 16 of one 24-byte array; setKey's second
        // argument picks the part.
        byte[] key = hex("0123456789ABCDEF23456789ABCDEF01456789ABCDEF0123");
        byte[] plain = "password".getBytes();
        // The block is worked on in place, so plain stays untouched for the final comparison.
        byte[] block = (byte[]) plain.clone();
        BlockCipher cipher = new BlockCipher();
        // encrypt-decrypt-encrypt with the key parts at 0, 8, 16 ...
        cipher.setKey(key, 0);
        cipher.encryptBlock(block, 0, block, 0);
        cipher.setKey(key, 8);
        cipher.decryptBlock(block, 0, block, 0);
        cipher.setKey(key, 16);
        cipher.encryptBlock(block, 0, block, 0);
        // ... and decrypt-encrypt-decrypt with them in reverse order.
        cipher.setKey(key, 16);
        cipher.decryptBlock(block, 0, block, 0);
        cipher.setKey(key, 8);
        cipher.encryptBlock(block, 0, block, 0);
        cipher.setKey(key, 0);
        cipher.decryptBlock(block, 0, block, 0);
        assertArrayEquals(plain, block);
    }
}
