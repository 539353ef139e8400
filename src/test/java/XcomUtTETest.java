/*
 * Runs XcomUtTE end to end as a child JVM on the test's class path, with its working folder set to
 * a JUnit temporary folder, and checks exit codes, console text and the bytes of written files.
 * setUp creates maps/, routes/ and terrain/ and builds two terrain sets, a and b, from synthetic
 * 62-byte MCD records, PCK images and TAB offsets. A test adds MAP and RMP files with mapSet and
 * then calls run. It then compares the program's output files with arrays built by the same
 * helpers. run leaves the merged output and the exit code in fields that the following assertions
 * read.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs XcomUtTE as a user does: a child java process working in a temporary folder
 * that holds maps/, routes/ and terrain/.
 */
class XcomUtTETest {

    /**
     * This folder is also the child's working folder, so relative arguments such as maps/m1.map
     * resolve inside it.
     */
    @TempDir
    Path dir;

    /**
     * Set by every run call and overwritten by the next run in the same test.
     */
    int exitCode;
    String out;

    // Terrain set A: three MCDs, MCD 0 has MCD 2 as its dead tile; images of 2, 3 and 1 bytes.
    static final byte[] A0 = mcd(0, 2, 0, 'a'), A1 = mcd(1, 0, 0, 'b'), A2 = mcd(2, 0, 0, 'c');
    /**
     * Image lengths 2, 3 and 1 give TAB offsets 0, 2 and 5 and a 6-byte PCK.
     */
    static final byte[][] A_IMAGES = {{10, 11}, {20, 21, 22}, {30}};
    // Terrain set B: two MCDs, MCD 0 has MCD 1 as its open tile.
    static final byte[] B0 = mcd(0, 0, 1, 'd'), B1 = mcd(1, 0, 0, 'e');
    /**
     * Lengths 1 and 2 give offsets 0 and 1. After A's 6 PCK bytes these become 6 and 7 in a
     * combined TAB.
     */
    static final byte[][] B_IMAGES = {{40}, {50, 51}};

    @BeforeEach
    void setUp() throws Exception {
        for (String sub : new String[] {"maps", "routes", "terrain"}) {
            Files.createDirectories(dir.resolve(sub));
        }
        terrain("a", A_IMAGES, A0, A1, A2);
        terrain("b", B_IMAGES, B0, B1);
    }

    /** A 62-byte MCD record: PCK references in bytes 0-7, dead at 44, open at 46, a marker at 61. */
    static byte[] mcd(int pck, int dead, int open, int marker) {
        // The marker at 61 lets the expected arrays tell records apart after they are renumbered.
        byte[] record = new byte[62];
        // All eight PCK reference bytes hold the same index, so a shift or renumbering must be
        // applied to every one of them.
        for (int i = 0; i < 8; i++) {
            record[i] = (byte) pck;
        }
        record[44] = (byte) dead;
        record[46] = (byte) open;
        record[61] = (byte) marker;
        return record;
    }

    static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            all.writeBytes(part);
        }
        return all.toByteArray();
    }

    /** The TAB of these images: each start offset as a 16-bit little-endian value. */
    static byte[] tab(byte[]... images) {
        ByteArrayOutputStream tab = new ByteArrayOutputStream();
        int offset = 0;
        for (byte[] image : images) {
            // ByteArrayOutputStream.write keeps only the low 8 bits, so the low byte is written
            // and then the high byte. For A this gives 0,0,2,0,5,0.
            tab.write(offset);
            tab.write(offset >> 8);
            offset += image.length;
        }
        return tab.toByteArray();
    }

    void terrain(String name, byte[][] images, byte[]... records) throws Exception {
        write("terrain/" + name + ".mcd", cat(records));
        write("terrain/" + name + ".pck", cat(images));
        write("terrain/" + name + ".tab", tab(images));
    }

    /** A map set: the MAP (3-byte size, then the map ids) and an RMP whose bytes name it. */
    void mapSet(String name, int... ids) throws Exception {
        // The first three ids are the size that -browse prints as Rows.Cols.Lvls, and each later
        // id is one tile byte. The RMP's content is its own name, so a copied RMP can be traced
        // back to its source.
        write("maps/" + name + ".map", BBFTest.bytes(ids));
        write("routes/" + name + ".rmp", name.getBytes(StandardCharsets.US_ASCII));
    }

    void write(String name, byte[] data) throws Exception {
        Files.write(dir.resolve(name), data);
    }

    byte[] read(String name) throws Exception {
        return Files.readAllBytes(dir.resolve(name));
    }

    void run(String... args) throws Exception {
        String[] command = new String[args.length + 4];
        // Launches the same Java installation and class path as the test, so the compiled XcomUtTE
        // class is found.
        command[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        command[1] = "-cp";
        command[2] = System.getProperty("java.class.path");
        command[3] = "XcomUtTE";
        System.arraycopy(args, 0, command, 4, args.length);
        // stderr is merged into the captured output. The output is read in full before waitFor, so
        // the child cannot block on a full pipe.
        Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
        out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        exitCode = process.waitFor();
    }

    @Test
    void helpListsOptionsWithNoArgumentsOrDashAlone() throws Exception {
        // No arguments and a lone "-" both print the help text and exit with 0.
        for (String[] args : new String[][] {{}, {"-"}}) {
            run(args);
            assertEquals(0, exitCode, out);
            assertTrue(out.startsWith("XcomUtTE 0.00 - XcomUtil Terrain Editor"), out);
            assertTrue(out.contains("-mcd    = Followed by base names of MCD/PCK/TAB sets to collect"), out);
            assertTrue(out.contains("-write  = Followed by map[/mcd] base names"), out);
        }
    }

    @Test
    void browseCountsIdsPerFileAndInTotal() throws Exception {
        // m1 is 2.2.1 with ids 5,0,5,7; m2 is 1.1.2 with ids 5,9. Id 0 is not listed, so m1 has 2
        // unique ids and the totals are 5 three times, 7 and 9 once each, and 3 unique ids.
        mapSet("m1", 2, 2, 1, 5, 0, 5, 7);
        mapSet("m2", 1, 1, 2, 5, 9);
        run("-browse", "maps/m1.map", "maps/m2.map");
        assertEquals(0, exitCode, out);
        assertTrue(out.contains("Rows.Cols.Lvls = 2.2.1, Map File: maps/m1.map"), out);
        assertTrue(out.contains("Rows.Cols.Lvls = 1.1.2, Map File: maps/m2.map"), out);
        String totals = out.substring(out.indexOf("Browse Totals:"));
        // Keeps the text before m2's name, so only m1's counts are in it.
        String m1 = out.substring(0, out.indexOf("maps/m2.map"));
        assertTrue(m1.contains("Map Id #5   =      2\nMap Id #7   =      1\n\nUnique Map Ids =   2"), m1);
        assertTrue(totals.contains("Map Id #5   =      3\nMap Id #7   =      1\nMap Id #9   =      1\n"
                + "\nUnique Map Ids =   3"), totals);

        // -quiet drops the banner and the per-id lines but still prints the unique count.
        run("-quiet", "-browse", "maps/m1.map");
        assertEquals(0, exitCode, out);
        assertFalse(out.contains("XcomUtTE 0.00"), out);
        assertFalse(out.contains("Map Id #"), out);
        assertTrue(out.contains("Unique Map Ids =   2"), out);

        // A missing input stops the run with exit code 19, which the file errors below also use.
        run("-browse", "maps/none.map");
        assertEquals(19, exitCode, out);
        assertTrue(out.contains("File not found: maps/none.map"), out);
    }

    @Test
    void mcdShiftsReferencesPastTheSetsAlreadyCollected() throws Exception {
        mapSet("m", 1, 1, 5, 2, 3, 4, 5, 6);
        run("-mcd", "a", "b", "-map", "m", "-write", "r");
        assertEquals(0, exitCode, out);
        assertTrue(out.contains("Total MCDs = 5\nTotal PCKs = 5"), out);
        // B's PCK references move past A's 3 images, its open reference past A's 3 MCDs.
        assertArrayEquals(cat(A0, A1, A2, mcd(3, 0, 4, 'd'), mcd(4, 0, 0, 'e')), read("terrain/r.mcd"));
        assertArrayEquals(cat(cat(A_IMAGES), cat(B_IMAGES)), read("terrain/r.pck"));
        // A's offsets 0,2,5 are followed by B's 0,1 moved past A's 6 PCK bytes to 6,7.
        assertArrayEquals(new byte[] {0, 0, 2, 0, 5, 0, 6, 0, 7, 0}, read("terrain/r.tab"));
        assertArrayEquals(read("maps/m.map"), read("maps/r00.map"));
    }

    @Test
    void mcdStopsOnMissingOrMismatchedFiles() throws Exception {
        // Missing files are reported in the order MCD, TAB, PCK, because each run adds only the
        // file named in the previous error.
        run("-mcd", "none");
        assertEquals(19, exitCode, out);
        assertTrue(out.contains("MCD file not found"), out);

        write("terrain/t.mcd", A0);
        run("-mcd", "t");
        assertEquals(19, exitCode, out);
        assertTrue(out.contains("TAB file not found"), out);

        // Describes two images, starting at offsets 0 and 2.
        write("terrain/t.tab", new byte[] {0, 0, 2, 0});
        run("-mcd", "t");
        assertEquals(19, exitCode, out);
        assertTrue(out.contains("PCK file not found"), out);

        // The TAB's second image starts at 2, past the end of a 1-byte PCK.
        write("terrain/t.pck", new byte[] {9});
        run("-mcd", "t");
        assertEquals(19, exitCode, out);
        assertTrue(out.contains("TAB and PCK files do not match"), out);
    }

    @Test
    void mapIdsPointIntoTheNewestTerrainCollection() throws Exception {
        // ma is 1.1.3 with ids 2,3,4; mb is 1.2.1 with ids 0,3,2.
        mapSet("ma", 1, 1, 3, 2, 3, 4);
        mapSet("mb", 1, 2, 1, 0, 3, 2);
        run("-mcd", "a", "-map", "ma", "-mcd", "b", "-map", "mb", "-write", "r");
        assertEquals(0, exitCode, out);
        // Maps are written as r00, r01 in the order of the -map options, and each RMP is copied
        // alongside its map.
        assertTrue(out.contains("Total MAPs = 2\nTotal RMPs = 2"), out);
        assertArrayEquals(read("maps/ma.map"), read("maps/r00.map"));
        // mb's ids 3 and 2 move up by A's three MCDs to 6 and 5, while 0 stays 0.
        assertArrayEquals(new byte[] {1, 2, 1, 0, 6, 5}, read("maps/r01.map"));
        assertArrayEquals(read("routes/ma.rmp"), read("routes/r00.rmp"));
        assertArrayEquals(read("routes/mb.rmp"), read("routes/r01.rmp"));

        // B has two MCDs, so map id 4 (B's third) does not exist.
        mapSet("bad", 1, 1, 1, 4);
        run("-mcd", "a", "-mcd", "b", "-map", "bad");
        assertEquals(19, exitCode, out);
        assertTrue(out.contains("MAP and MCD files do not match"), out);

        // With only the RMP gone, the map set still fails with 19.
        Files.delete(dir.resolve("routes/bad.rmp"));
        run("-mcd", "a", "-map", "bad");
        assertEquals(19, exitCode, out);
        assertTrue(out.contains("RMP file not found"), out);

        Files.delete(dir.resolve("maps/ma.map"));
        run("-mcd", "a", "-map", "ma");
        assertEquals(19, exitCode, out);
        assertTrue(out.contains("MAP file not found"), out);
    }

    /** Map ids in use: A's MCD 0 (its dead tile A2 stays), B's two MCDs; A1 and its image go unused. */
    void unusedTileSets() throws Exception {
        mapSet("ma", 1, 1, 2, 2, 0);
        mapSet("mb", 1, 1, 2, 2, 3);
    }

    @Test
    void writeDropsUnusedMcdsAndImagesAndRenumbers() throws Exception {
        unusedTileSets();
        // "m/t" names the maps m00, m01 and the terrain t, so no terrain file takes the map base
        // name.
        run("-mcd", "a", "-map", "ma", "-mcd", "b", "-map", "mb", "-write", "m/t");
        assertEquals(0, exitCode, out);
        assertTrue(out.contains("MCDs were compressed"), out);
        assertTrue(out.contains("PCKs were compressed"), out);
        // Old-to-new lines appear only with -debug.
        assertFalse(out.contains("=>"), out);
        assertTrue(out.contains("Writing MAP set: m01"), out);
        // ma's ids stay the same. mb's ids 2 and 3 would become 5 and 6 past A's three MCDs, and
        // then drop by one for the removed A1, giving 4 and 5.
        assertArrayEquals(new byte[] {1, 1, 2, 2, 0}, read("maps/m00.map"));
        assertArrayEquals(new byte[] {1, 1, 2, 4, 5}, read("maps/m01.map"));
        assertArrayEquals(read("routes/mb.rmp"), read("routes/m01.rmp"));
        // A0's dead reference 2 becomes 1 as A2 moves down. B0's open reference becomes 4, then 3.
        // PCK indices of later records drop by one for A1's removed image.
        assertArrayEquals(cat(mcd(0, 1, 0, 'a'), mcd(1, 0, 0, 'c'), mcd(2, 0, 3, 'd'), mcd(3, 0, 0, 'e')),
                read("terrain/t.mcd"));
        // A1's three image bytes are gone, so the TAB offsets become 0,2,3,4.
        assertArrayEquals(new byte[] {10, 11, 30, 40, 50, 51}, read("terrain/t.pck"));
        assertArrayEquals(new byte[] {0, 0, 2, 0, 3, 0, 4, 0}, read("terrain/t.tab"));
        assertFalse(Files.exists(dir.resolve("terrain/m.mcd")));
    }

    @Test
    void debugPrintsOldToNewTables() throws Exception {
        unusedTileSets();
        run("-debug", "-mcd", "a", "-map", "ma", "-mcd", "b", "-map", "mb", "-write", "m/t");
        assertEquals(0, exitCode, out);
        // The dropped MCD 1 and PCK 1 still print a new number, the one that the next kept entry
        // takes.
        assertTrue(out.contains("MCD   1:   0 =>   0\nMCD   0:   1 =>   1\nMCD   1:   2 =>   1\n"
                + "MCD   1:   3 =>   2\nMCD   2:   4 =>   3\n"), out);
        assertTrue(out.contains("PCK   8:   0 =>   0\nPCK   0:   1 =>   1\nPCK   8:   2 =>   1\n"
                + "PCK   8:   3 =>   2\nPCK   8:   4 =>   3\n"), out);
    }

    @Test
    void changeRenumbersMapIdsBeforeCompression() throws Exception {
        mapSet("ma", 1, 1, 3, 2, 3, 4);
        // The first request turns id 3 into 2. The other three are each reported, and the run
        // still writes its output and exits with 0.
        run("-mcd", "a", "-map", "ma", "-change", "0x1+2/2", "bad", "1/2", "2/1*5", "-write", "r");
        assertEquals(0, exitCode, out);
        assertTrue(out.contains("Translating Map Id 3 to 2"), out);
        assertTrue(out.contains("Invalid change syntax: bad"), out);
        assertTrue(out.contains("Invalid change request: 1/2"), out);
        assertTrue(out.contains("Invalid change request: 2/1*5"), out);
        // Id 3 became 2, so A1 is dropped and id 4 (A2) moves down to 3.
        assertArrayEquals(new byte[] {1, 1, 3, 2, 2, 3}, read("maps/r00.map"));
        // A0's dead reference moves from 2 to 1 with A2.
        assertArrayEquals(cat(mcd(0, 1, 0, 'a'), mcd(1, 0, 0, 'c')), read("terrain/r.mcd"));
    }

    @Test
    void plainArgumentBeforeAnyOptionStops() throws Exception {
        // A plain argument before any option stops the run with exit code 16.
        run("a");
        assertEquals(16, exitCode, out);
        assertTrue(out.contains("Initial state not specified"), out);
    }

    @Test
    void writtenTerrainSetIsCollectedAgainWhole() throws Exception {
        mapSet("ma", 1, 1, 3, 2, 3, 4);
        run("-mcd", "a", "-map", "ma", "-write", "r/rt");
        assertEquals(0, exitCode, out);
        // ma uses all three of A's MCDs, so nothing is dropped in the first write. Collecting rt
        // and r00 again must therefore reproduce the original terrain and map.
        run("-mcd", "rt", "-map", "r00", "-write", "q/qt");
        assertEquals(0, exitCode, out);
        assertArrayEquals(cat(A0, A1, A2), read("terrain/qt.mcd"));
        assertArrayEquals(cat(A_IMAGES), read("terrain/qt.pck"));
        assertArrayEquals(read("terrain/rt.tab"), read("terrain/qt.tab"));
        assertArrayEquals(read("maps/ma.map"), read("maps/q00.map"));
    }
}
