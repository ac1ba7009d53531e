/*
 * Plain unit checks that call the library classes directly, with no connection. Two of them start
 * the MIDlet first, because the string table and the record stores need it. Results are compared
 * with the JDK's MessageDigest, with round trips, or with fixed values.
 */
import static org.junit.Assert.*;

import java.security.MessageDigest;
import java.util.Arrays;

import org.junit.Test;

import crypto.Base64;
import crypto.MD5;
import crypto.TripleDES;

/** The rules the jobs rest on: digests, the session cipher, version checks, text tables, stores. */
public class RulesTest {

    @Test
    public void digestCountsLengthsPast256Megabytes() throws Exception {
        // 260 chunks of 1 MiB total 272,629,760 bytes, above 2^28. Their bit length,
        // 2,181,038,080, no longer fits a signed 32-bit int.
        byte[] chunk = new byte[1 << 20];
        MD5 md5 = new MD5();
        md5.reset();
        MessageDigest reference = MessageDigest.getInstance("MD5");
        for (int i = 0; i < 260; ++i) {
            md5.update(chunk, chunk.length);
            reference.update(chunk);
        }
        assertArrayEquals(reference.digest(), md5.finish());
    }

    @Test
    public void cipherLeavesThePlainTextAndDecodesIt() {
        TripleDES cipher = new TripleDES();
        cipher.setKey("0123456789abcdef".getBytes());
        byte[] plain = "sixteen bytes!!!".getBytes();
        byte[] copy = plain.clone();
        byte[] sealed = cipher.encrypt(plain);
        // The copy taken before encrypting catches any change made in place to the input array.
        assertArrayEquals(copy, plain);
        assertArrayEquals(copy, cipher.decrypt(sealed, 0, sealed.length));
    }

    @Test
    public void base64DecodesEmptyAndPaddingOnlyText() {
        // Both the empty text and padding alone must decode to zero bytes.
        assertEquals(0, Base64.decode("").length);
        assertEquals(0, Base64.decode("==").length);
        assertEquals("ab", new String(Base64.decode(Base64.encode("ab".getBytes()))));
    }

    @Test
    public void anOlderVersionDoesNotSatisfyANewerOne() {
        // The version offered comes first and the required one second, as the passing 2.1 against
        // 2.0 case shows.
        assertFalse(CommonUtils.isVersionSupported("1.0", "2.0"));
        assertTrue(CommonUtils.isVersionSupported("2.1", "2.0"));
    }

    // A localized table is UTF-16 low byte first: U+040A (0A 04) and U+0A85 (85 0A) hold a 0A byte.
    @Test
    public void localizedTextKeepsCharactersHoldingALineBreakByte() {
        Harness.midlet();
        String language = main.language;
        // Setting "uk" selects the localized table; the old language is restored in finally, so
        // later tests keep it even if an assert fails.
        main.language = "uk";
        try {
            StringTable table = new StringTable("t", false);
            assertEquals("\u040a\u0a85", table.getString("a"));
            // Key "c" checks that the entries after the tricky characters still parse.
            assertEquals("d", table.getString("c"));
        } finally {
            main.language = language;
        }
    }

    @Test
    public void storesKeepAndDeleteWhatTheyHold() {
        Harness.midlet();
        Logger store = new Logger("rules", 0);
        store.setValue("k", "v");
        assertEquals("k", store.removeByValue("v"));
        assertEquals("v", new Logger("rules", 0).getValue("k"));
        // The second argument picks the action: 0 writes the bytes, 1 reads them, 2 deletes, after
        // which a read gives null.
        Logger.accessStore(77, 0, new byte[] { 1, 2 });
        assertTrue(Arrays.equals(new byte[] { 1, 2 }, Logger.accessStore(77, 1, null)));
        Logger.accessStore(77, 2, null);
        assertNull(Logger.accessStore(77, 1, null));
    }
}
