/*
 * Wraps two JCE DES ciphers in ECB mode with no padding, one for each direction, both built from
 * the first 8 bytes of the key. Each call transforms exactly one 8-byte block. Provider failures,
 * including a key shorter than 8 bytes, become RuntimeExceptions that carry only the message text.
 */
package crypto;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Single DES on one 8-byte block. In and out may be the same array.
 */
public class BlockCipher {
    private Cipher encryptor;
    private Cipher decryptor;

    public BlockCipher(byte[] key) {
        try {
            SecretKeySpec spec = new SecretKeySpec(key, 0, 8, "DES");
            encryptor = Cipher.getInstance("DES/ECB/NoPadding");
            encryptor.init(Cipher.ENCRYPT_MODE, spec);
            decryptor = Cipher.getInstance("DES/ECB/NoPadding");
            decryptor.init(Cipher.DECRYPT_MODE, spec);
        }
        catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
    }

    public void encrypt(byte[] in, int inOff, byte[] out, int outOff) {
        run(encryptor, in, inOff, out, outOff);
    }

    public void decrypt(byte[] in, int inOff, byte[] out, int outOff) {
        run(decryptor, in, inOff, out, outOff);
    }

    private void run(Cipher cipher, byte[] in, int inOff, byte[] out, int outOff) {
        try {
            // doFinal returns a new array, so copying the block out afterwards lets in and out
            // overlap.
            byte[] block = cipher.doFinal(in, inOff, 8);
            System.arraycopy(block, 0, out, outOff, 8);
        }
        catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
    }
}
