package crypto;

import java.security.SecureRandom;

/**
 * Two-key triple block cipher (encrypt-decrypt-encrypt) in CBC mode.
 */
public class TripleDES {
    /**
     * key1 is used for the outer two steps of each block, key2 for the middle one.
     */
    private byte key1[] = new byte[8];
    private byte key2[] = new byte[8];
    private BlockCipher cipher1;
    private BlockCipher cipher2;
    public boolean decrypting = false;
    private static final SecureRandom random = new SecureRandom();

    /**
     * key needs at least 16 bytes: key1 from bytes 0-7 and key2 from bytes 8-15.
     */
    public void setKey(byte key[]) {
        // set key
        System.arraycopy(key, 0, key1, 0, 8);
        System.arraycopy(key, 8, key2, 0, 8);
        this.cipher1 = new BlockCipher(key1);
        this.cipher2 = new BlockCipher(key2);
    }

    /**
     * Scratch blocks are shared by every call, so one instance must not be used by two threads at
     * once.
     */
    byte[] scratch1 = new byte[8];
    byte[] scratch2 = new byte[8];

    // encrypt a block
    public void encryptBlock(byte[] data, int in_off, byte[] result, int out_off) {
        // xor into scratch2, leaving the caller's data as it was
        for (int i = 0; i < 8; i++)
            scratch2[i] = (byte)(data[i+in_off] ^ result[i+out_off-8]);
        // encrypt
        cipher1.encrypt(scratch2, 0, scratch1, 0);
        // Encrypt with key1, decrypt with key2, encrypt with key1. The xor above reads
        // result[out_off-8], the preceding cipher block, so out_off must be at least 8.
        cipher2.decrypt(scratch1, 0, scratch2, 0);
        cipher1.encrypt(scratch2, 0, result, out_off);
    }

    // decrypt a block
    public void decryptBlock(byte[] data, int in_off, byte[] result, int out_off) {
        // decrypt
        if (decrypting) {
            // With decrypting set, only the key2 decryption runs, instead of the three-step
            // inverse.
            cipher2.decrypt(data, in_off, result, out_off);
        } else {
            // Inverse of encryptBlock: decrypt with key1, encrypt with key2, decrypt with key1.
            cipher1.decrypt(data, in_off, scratch1, 0);
            cipher2.encrypt(scratch1, 0, scratch2, 0);
            // The xor that follows reads data[in_off-8], the preceding cipher block, so in_off
            // must be at least 8.
            cipher1.decrypt(scratch2, 0, result, out_off);
        }
        // xor
        for (int i = 0; i < 8; i++)
            result[i+out_off] ^= data[i+in_off-8];
    }

    // encrypt n bytes
    // returns the iv block followed by the encrypted blocks
    public byte[] encrypt(byte[] data) {
        byte[] scratch = new byte[8];
        // Layout: iv block, whole blocks, then one tail block. 20 bytes give (2+1+1)*8 = 32.
        byte[] result = new byte[(data.length/8+1+1)*8];
        // random iv
        byte[] iv = new byte[8];
        random.nextBytes(iv);
        System.arraycopy(iv, 0, result, 0, 8);
        // The iv is stored single-encrypted with key1, and the first block chains on that stored
        // value.
        cipher1.encrypt(result, 0, result, 0);
        // tail block, its content length in the last byte
        int p = 0;
        // The tail takes the bytes after the last whole block and is zero-filled to 8.
        for (int i = (data.length/8)*8; i < (data.length/8+1)*8; i++)
            if (i < data.length)
                scratch[p++] = data[i];
            else
                scratch[p++] = 0;
        // The last byte counts the real bytes in the tail, 0 to 7. Input that is a multiple of 8
        // gets a tail holding only zeros.
        scratch[7] = (byte)(data.length - (data.length/8)*8);
        for (int i = 1; i <= data.length/8; i++)
            encryptBlock(data, (i-1)*8, result, i*8);
        // The tail is written last, after all whole blocks.
        encryptBlock(scratch, 0, result, (data.length/8+1)*8);
        return result;
    }

    // decrypt n bytes
    // returns null if the input is too short
    public byte[] decrypt(byte[] data, int offset, int len) {
        // check length
        if (len < 8 + 8)
            return null;

        // Every block after the iv is decrypted, the tail included.
        int count = len/8-1;
        byte[] dec = new byte[len - 8];
        byte l = 8;
        for (int i = 0; i < count; i++) {
            decryptBlock(data, offset + (i+1)*8, dec, i*8);
            if (i == count-1) {
                // The tail's last byte gives its length. A value outside 0..7 counts as a full 8.
                l = dec[i*8+7];
                if (l > 7 || l < 0)
                    l = 8;
            }
        }
        // For 32 bytes in with tail length 4: (32/8 - 2) * 8 + 4 = 20.
        int final_len =
            (len/8-2)*8 // total len - head len - tail block
            + l;        // tail block content len
        byte[] result = new byte[final_len];
        System.arraycopy(dec, 0, result, 0, final_len);
        return result;
    }
}
