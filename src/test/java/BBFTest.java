/*
 * Exercises BBF's buffered file calls with an 8-byte buffer, so that multi-byte values, strings
 * and signature searches cross buffer refills. Inputs are written into a JUnit temporary folder
 * through file(), and the test then opens them with one of BBF's open calls. Written output is
 * compared with Files.readAllBytes, and checksums are compared with java.util.zip.CRC32. The
 * static whole-file helpers, text padders and the polynomial parser are checked apart from any
 * open file.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.CRC32;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** BBF's public calls, in process, on small files; an 8-byte buffer makes reads cross refills. */
class BBFTest {

    /**
     * JUnit supplies a fresh folder for each test, so files never carry over between tests.
     */
    @TempDir
    Path dir;

    /**
     * Returns the path as a string because BBF's open and CRC calls take string paths.
     */
    String file(String name, byte[] data) throws Exception {
        Path path = dir.resolve(name);
        Files.write(path, data);
        return path.toString();
    }

    /**
     * Narrows each int to a byte, so values such as 0xAB can be listed without casts; values above
     * 127 wrap to negative bytes. XcomUtTETest.mapSet also uses this.
     */
    static byte[] bytes(int... values) {
        byte[] data = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            data[i] = (byte) values[i];
        }
        return data;
    }

    @Test
    void readsLittleEndianValuesAcrossRefills() throws Exception {
        // The layout is a byte at 0, the short 0x1234 at 1, the int 0x12345678 at 3, the long 7 at
        // 7, then 0xAB 0xCD at 15, for 17 bytes in all.
        String path = file("in.bin", bytes(0x01, 0x34, 0x12, 0x78, 0x56, 0x34, 0x12,
                7, 0, 0, 0, 1, 0, 0, 0, 0xAB, 0xCD));
        BBF bbf = new BBF(8);
        assertTrue(bbf.openReadOnlyFile(path));
        assertEquals(1, bbf.getUByte());
        assertEquals(0x1234, bbf.getUShort());
        // Stepping back two bytes makes the same short at offset 1 readable again.
        bbf.returnData(2);
        assertEquals(0x1234, bbf.getUShort());
        assertEquals(0x12345678, bbf.getUInt());
        // One byte is left in the buffer, so the eight bytes are read through a refill.
        assertEquals(7, bbf.getLong());
        // The consumed bytes add up to 1 + 2 + 4 + 8 = 15.
        assertEquals(15, bbf.getFileOffset());
        // Only two bytes are left: they are buffered, nothing is consumed.
        assertEquals(2, bbf.alignData(8));
        // getAlignedData is an index into the buffer, and here it points at the first unread byte.
        assertEquals((byte) 0xAB, bbf.getFileBuffer()[bbf.getAlignedData()]);
        assertEquals(15, bbf.getFileOffset());
        // A 4-byte read with only 2 bytes left fails without consuming them, as the next short
        // read of 0xCDAB shows.
        assertEquals(BBF.NOT_FOUND, bbf.getUInt());
        assertEquals(0xCDAB, bbf.getUShort());
        assertEquals(BBF.NOT_FOUND, bbf.getUByte());
        bbf.closeFile();
        // Closing also clears the remembered file name.
        assertNull(bbf.getFileName());
        // A missing file gives false rather than an exception.
        assertFalse(bbf.openReadOnlyFile(dir.resolve("none.bin").toString()));
    }

    @Test
    void writesValuesAndRewritesInPlace() throws Exception {
        // The 40 zero bytes make any leftover tail visible in the comparison below.
        String path = file("out.bin", new byte[40]);
        BBF bbf = new BBF(8);
        // The old, longer file is replaced, not overwritten.
        assertTrue(bbf.openWriteOnlyFile(path));
        bbf.putByte(0x11);
        bbf.putShort(0x2233);
        bbf.putInt(0x44556677);
        bbf.putLong(1);
        bbf.putLong(-2);
        // Writes two bytes from index 1, that is 8 and 7, which brings the file to 1+2+4+8+8+2 =
        // 25 bytes.
        bbf.putData(bytes(9, 8, 7), 1, 2);
        bbf.closeFile();
        assertArrayEquals(bytes(0x11, 0x33, 0x22, 0x77, 0x66, 0x55, 0x44,
                1, 0, 0, 0, 0, 0, 0, 0,
                0xFE, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 8, 7), Files.readAllBytes(Path.of(path)));

        assertTrue(bbf.openReadWriteFile(path));
        assertEquals(25, bbf.getFileSize());
        // Offset 7 is where the first long was written.
        bbf.setFileOffset(7);
        assertEquals(1, bbf.getLong());
        assertEquals(-2, bbf.getLong());
        bbf.setFileOffset(1);
        // This overwrites the short at offset 1. The int read next continues at offset 3, so
        // writes and reads move one shared position.
        bbf.putShort(0x5566);
        assertEquals(0x44556677, bbf.getUInt());
        // Keeping 7 bytes leaves only the byte, short and int, so the read after them gets
        // NOT_FOUND.
        bbf.setFileSize(7);
        assertEquals(7, bbf.getFileSize());
        bbf.setFileOffset(0);
        assertEquals(0x11, bbf.getUByte());
        assertEquals(0x5566, bbf.getUShort());
        assertEquals(0x44556677, bbf.getUInt());
        assertEquals(BBF.NOT_FOUND, bbf.getUByte());
        bbf.closeFile();
    }

    @Test
    void stringsRoundTripAcrossRefills() throws Exception {
        String path = dir.resolve("strings.bin").toString();
        BBF bbf = new BBF(8);
        assertTrue(bbf.openWriteOnlyFile(path));
        // Each string is written with a trailing NUL, and the empty string becomes a lone NUL, for
        // 3+6+1+4 = 14 bytes.
        for (String s : new String[] {"ab", "cdefg", "", "hij"}) {
            bbf.putString(s);
        }
        bbf.closeFile();
        assertArrayEquals("ab\0cdefg\0\0hij\0".getBytes(StandardCharsets.US_ASCII), Files.readAllBytes(Path.of(path)));

        assertTrue(bbf.openReadOnlyFile(path));
        assertEquals("ab", bbf.getString());
        // "cdefg" starts in the first buffer and ends after the refill.
        assertEquals("cdefg", bbf.getString());
        assertEquals("", bbf.getString());
        assertEquals("hij", bbf.getString());
        assertEquals(14, bbf.getFileOffset());
        // At end of file getString returns null rather than an empty string.
        assertNull(bbf.getString());
        bbf.closeFile();
    }

    @Test
    void locatesSignatureAfterPartialMatchAndAcrossRefill() throws Exception {
        // The first 'a' is at 3, followed by "bz"; the full "abc" is at 7 to 9.
        String path = file("sig.bin", "zzzabzzabcz".getBytes(StandardCharsets.US_ASCII));
        byte[] signature = "abc".getBytes(StandardCharsets.US_ASCII);
        BBF bbf = new BBF(8);
        assertTrue(bbf.openReadOnlyFile(path));
        // "ab" at 3 is followed by 'z'; "abc" at 7 straddles the 8-byte buffer.
        assertEquals(7, bbf.locateSignature(signature, 3));
        // After the search the position sits on the match, so the next byte read is its 'a'. The
        // second search then starts at 8 and finds no further full match.
        assertEquals('a', bbf.getUByte());
        assertEquals(BBF.NOT_FOUND, bbf.locateSignature(signature, 3));
        bbf.closeFile();
    }

    @Test
    void crcsMatchCrc32AndLeaveTheOpenFileReadable() throws Exception {
        byte[] data = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII);
        String path = file("crc.bin", data);
        CRC32 crc = new CRC32();
        crc.update(data);
        BBF bbf = new BBF(8);
        // CRC32's long value is narrowed to int to compare with BBF's int result.
        assertEquals((int) crc.getValue(), bbf.getCRC(path));
        crc.reset();
        crc.update("hello".getBytes(StandardCharsets.US_ASCII));
        assertEquals((int) crc.getValue(), bbf.getStringCRC("hello"));
        // An empty string gives 0, which is also CRC32's value for no input.
        assertEquals(0, bbf.getStringCRC(""));

        assertTrue(bbf.openReadOnlyFile(path));
        assertEquals('0', bbf.getUByte());
        // A string CRC taken while a file is open must leave the file name and read position as
        // they were.
        bbf.getStringCRC("hello");
        assertEquals(path, bbf.getFileName());
        // The '0' is already consumed, so "1234" is read little-endian as 0x34333231.
        assertEquals(0x34333231, bbf.getUInt());
        // "5678" runs past the first buffer, so it needs a refill from the open file.
        assertEquals(0x38373635, bbf.getUInt());
        bbf.closeFile();
    }

    @Test
    void readsAndWritesWholeFiles() throws Exception {
        String path = dir.resolve("whole.bin").toString();
        BBF.writeFile(path, bytes(1, 2, 3));
        assertArrayEquals(bytes(1, 2, 3), new BBF().readFile(path));
        // readFile returns null for a missing file.
        assertNull(new BBF().readFile(dir.resolve("none.bin").toString()));
    }

    @Test
    void padsAndTruncatesFields() {
        assertEquals("00FF", BBF.toPaddedHexString(255, 4));
        // A negative value keeps only its low hex digits, so -1 at width 4 gives "FFFF".
        assertEquals("FFFF", BBF.toPaddedHexString(-1, 4));
        assertEquals("000000FF", BBF.toPaddedHexString(255));
        assertEquals("  -5", BBF.toPaddedString(-5, 4));
        // A value too wide for the field keeps its rightmost digits, so 12345 at width 3 gives
        // "345". The one-argument forms use a width of 8.
        assertEquals("345", BBF.toPaddedString(12345, 3));
        assertEquals("      42", BBF.toPaddedString(42));
        assertEquals("007", BBF.toZeroPaddedString(7, 3));
        assertEquals("  ab", BBF.toLeftPaddedString("ab", 4));
        assertEquals("ab  ", BBF.toRightPaddedString("ab", 4));
        assertEquals("abcd", BBF.toRightPaddedString("abcdef", 4));
    }

    @Test
    void evaluatesPolynomials() {
        // 0x10*2-3+1 is 16*2-3+1 = 30, and an uppercase 0X prefix is also accepted.
        assertEquals(30, BBF.getPolynomial("0x10*2-3+1"));
        assertEquals(48, BBF.getPolynomial("3*0X10"));
        assertEquals(-5, BBF.getPolynomial("-5"));
        // The hex number ends at '+', so this is 1+2 = 3. The -change test in XcomUtTETest relies
        // on this form.
        assertEquals(3, BBF.getPolynomial("0x1+2"));
        assertEquals(0, BBF.getPolynomial(""));
    }
}
