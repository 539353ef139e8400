import java.util.Vector;

///////////////////////////////////////////////////////////////////////////////
//	XcomUtTE
//
//  This program compresses and combines maps and terrains for XCOM/UFO and TFTD.
//  See PrintHelp for details.

public class XcomUtTE {

	//  Define constants:
    public static final int uiVersion = 0;

    public static final int BUFFER_SIZE = 4096;
    public static final int STATE_INIT = 0;
    public static final int STATE_BROWSE = 1;
    public static final int STATE_MAP = 2;
    public static final int STATE_MCD = 3;
    public static final int STATE_CHANGE = 4;
    public static final int STATE_WRITE = 5;

    /**
     * Each MCD record is 62 bytes; the next two constants are byte offsets within it.
     */
    public static final int MCD_SIZE = 62;
    public static final int MCD_DEAD = 44;
    public static final int MCD_OPEN = 46;

	//  Declare variables:
    static BBF bbf;					// Used for file io
	static byte[] fileBuffer;       // Points to bbf.fileBuffer

	static int argIndex;
	static boolean fVerbose = true;
	static boolean fDebug = false;
    static int state = STATE_INIT;  // Initial state is INIT

    static int[] count = new int[256]; // General purpose counters
    static int[] table = new int[256]; // General purpose table (256 entries)
    static byte[] buffer;           // Used for simple file handling
    static byte[] mcd;              // Used to access MCDs one at a time

	static Vector maps = new Vector(); // Collection of current map data
	static Vector rmps = new Vector(); // Collection of current route data
	static Vector mcds = new Vector(); // Collection of current mcd data
	static Vector pcks = new Vector(); // Collection of current pck data
    static Vector chgs = new Vector(); // Collection of change requests

    static int baseMCD = 0;         // Temporary to set up map references
    static int basePCK = 0;         // Temporary to set up mcd references
    static int mapMCD = 0;          // Temporary to set up map/mcd mapping

    /**
     * Java bytes are signed; 0xff & b turns -1 into 255.
     */
    static int getUByte(byte b) {   // Converts a byte to an unsigned value
        return 0xff & b;
    }

	public static void main(String[] args) { // Main entry point - app module
                                        // args = Command line arguments
        argIndex = 0;                   // First argument to check
        // PrintHelp exits, so nothing below runs after it.
        if (0 == args.length || args[argIndex].equals("-")) {
			PrintHelp();                // Not enough to let us do anything
        }

        // -quiet is only recognised as the first argument.
        if (argIndex < args.length && // Quiet must be first
            args[argIndex].equalsIgnoreCase("-quiet")) {
            fVerbose = false;
            argIndex++;
        }
        if (fVerbose) {
            PrintVersion();             // Quiet hasn't been selected
        }

        bbf = new BBF(BUFFER_SIZE);     // Initialize BBF with default buffer
        fileBuffer = bbf.getFileBuffer();

        // Each option only switches state; every plain argument that follows is handled by the
        // current state.
        while (argIndex < args.length) { // Process remaining arguments
            if (args[argIndex].equalsIgnoreCase("-debug")) {
                fDebug = !fDebug;       // Toggle debug flag
                                        // Change state to:

            } else if (args[argIndex].equalsIgnoreCase("-browse")) {
                state = STATE_BROWSE;

            } else if (args[argIndex].equalsIgnoreCase("-map")) {
                state = STATE_MAP;

            } else if (args[argIndex].equalsIgnoreCase("-mcd")) {
                state = STATE_MCD;
                // Taken before this set's MCDs are added, so maps that follow point at the most
                // recent -mcd set.
                mapMCD = mcds.size();

            } else if (args[argIndex].equalsIgnoreCase("-change")) {
                state = STATE_CHANGE;

            } else if (args[argIndex].equalsIgnoreCase("-write")) {
                // Cleanup runs as soon as -write is read, before any of its names. Change requests
                // and collections must therefore come earlier on the command line.
                state = STATE_WRITE;
                                        // Do cleanup operations before write

                int X, Y;               // Global counters
                int mcdSize = mcds.size(); // Store beginning values in temporary
                int pckSize = 0;        // Temporary holds current value
                int newMcdSize = 0;     // temporary holds new value

                if (0 < (X = chgs.size())) { // Process change requests before
                                        // cleanup operations
                    Y = mcdSize + 2;    // Y = valid range
                    // Start from the identity mapping so ids without a change request keep their
                    // value.
                    for (int I = 2; I < Y; I++) {
                        table[I] = I;   // Prepare change table processing
                    }
                    // Requests are applied through one table pass, so a later request for the same
                    // source replaces an earlier one, and chains are not followed: 5/7 with 7/9
                    // turns 5 into 7, not 9.
                    while (0 < X--) {   // Cycle through X change requests
                        String sourceTarg = (String) chgs.remove(0);
                                        // Get first source/target chg request
                        int I = sourceTarg.indexOf("/");  // Find separator
                        int target = BBF.getPolynomial(sourceTarg.substring(I+1));
                        int source = BBF.getPolynomial(sourceTarg.substring(0, I));
                        if (fVerbose) {
                            System.out.println("\nTranslating Map Id " + source +
                                " to " + target);
                        }
                        // The source must be a real MCD id (2 or more); the target may be 0 to
                        // remove the cube, but neither may reach past the last loaded MCD.
                        if (source < 2 || source >= Y || target < 0 || target >= Y) {
                            System.out.println("Invalid change request: " +
                                sourceTarg);
                        } else {        // Request is syntax legal, so process
                            table[source] = target;
                        }
                    }               // All requests done

                    for (int I = 0; I < maps.size(); I++) {
                        buffer = (byte[]) maps.get(I);
                        // Bytes 0 to 2 are rows, columns and levels; tile ids start at byte 3.
                        for (int J = 3; J < buffer.length; J++) {
                            int K = getUByte(buffer[J]);
                            if (1 < K) { // 0=no cube, 1=unused
                                buffer[J] = (byte) table[K];
                            }
                        }
                    }               // Compress individual mcds
                }

                // Only the entries that will be indexed by MCD position need clearing.
                for (int I = 0; I < mcdSize; I++) { // Initialize counts table
                    count[I] = 0;
                }
                for (int I = 0; I < maps.size(); I++) { // Compute references
                    buffer = (byte[]) maps.get(I); // get mapxxxx from maps list
                    for (int J = 3; J < buffer.length; J++) { // entire map
                        int K = getUByte(buffer[J]); // get terrain from map
                        if (1 < K) {    // 0=no cube, 1=unused
                            // Map ids 0 and 1 hold no MCD, so map id K names mcds entry K-2; map
                            // byte 5 is mcds[3].
                            count[K - 2]++; // Account for 2 empty mcds
                        	// Dead and open tiles of a referenced MCD are counted too, so they
                        	// survive compression even if no map uses them directly.
                        	mcd = (byte[]) mcds.get(K-2);
                            if (0 != mcd[MCD_DEAD]) {
                                count[getUByte(mcd[MCD_DEAD])]++;
                            }
                            if (0 != mcd[MCD_OPEN]) {
                                count[getUByte(mcd[MCD_OPEN])]++;
                            }
                        }
                    }
                }
                X = mcdSize;
                // Walk from the highest index down so removing one MCD never shifts an entry still
                // to be visited. Each removal lowers every later table entry, turning table into
                // an old-to-new index map. With five MCDs and index 1 unreferenced, table ends as
                // 0,1,1,2,3.
                while (0 < X--) {       // Cycle through entire mcds list
                    table[X] = X;       // List of MCD positions
                    if (0 == count[X]) { // if mcdxxxx has no map references
                        mcds.remove(X); // delete unreferenced mcdxxxx resource
                        for (int I = X + 1; I < mcdSize; I++) {
                            table[I]--; // Restore subsequent mcd numbers from this deletion
                        }
                    }
                }

                if (mcdSize != mcds.size()) {
                    if (fVerbose) {
                        System.out.println("\nMCDs were compressed");
                        if (fDebug) {
                            System.out.println();
                            for (int I = 0; I < mcdSize; I++) {
                                System.out.println("MCD " +
                           			BBF.toPaddedString(count[I], 3) + ": " +
                                	BBF.toPaddedString(I, 3) + " => " +
                                	BBF.toPaddedString(table[I], 3));
                            }
                        }
                    }
                    for (int I = 0; I < maps.size(); I++) { // Map compressed mcd numbers
                        buffer = (byte[]) maps.get(I); // Update each mapxxxx
                        for (int J = 3; J < buffer.length; J++) {
                            int K = getUByte(buffer[J]); // get terrain from map
                            if (1 < K) {    // 0=no cube, 1=unused
                                // The new map id is 2 plus the compressed MCD index; old id 5 with
                                // table[3] = 2 becomes 4.
                                buffer[J] = (byte) (2 + table[K - 2]);
                            }
                        }
                    } // Compress individual pcks
                    newMcdSize = mcds.size(); // Get new number of mcds
                    pckSize = pcks.size();  // Get number of pcks

                    for (int I = 0; I < pckSize; I++) {
                        // Only entries that will be indexed by PCK position need clearing.
                        count[I] = 0;   // Clear pck counters for mcds only
                    }

                    for (int I = 0; I < newMcdSize; I++) {
                        mcd = (byte[]) mcds.get(I); // Map mcdxxxx based on old numbers
                        // table[0] is always 0, since only entries above a removed index are
                        // lowered, so a zero dead or open reference stays zero.
                        mcd[MCD_DEAD] = (byte) table[getUByte(mcd[MCD_DEAD])];
                        mcd[MCD_OPEN] = (byte) table[getUByte(mcd[MCD_OPEN])];
                        // Bytes 0 to 7 of each MCD record are PCK image indices.
                        for (int J = 0; J < 8; J++) { // Get references from mcds only
                            count[getUByte(mcd[J])]++;
                        }
                    }
                    // Same backward scheme as for MCDs, now giving the old-to-new PCK index map.
                    X = pckSize;
                    while (0 < X--) {   // Cycle through entire pck
                        table[X] = X;   // List of PCK positions
                        if (0 == count[X]) { // if pckxxxx has no mcd references
                            pcks.remove(X); // delete unreferenced pckxxxx resource
                            for (int I = X + 1; I < pckSize; I++) {
                            	table[I]--; // Restore subsequent pck numbers
                            }
                        }
                    }

                    // PCK compression is only reached when at least one MCD was removed, because
                    // it sits inside that branch.
                    if (pckSize != pcks.size()) {
                        if (fVerbose) {
                            System.out.println("\nPCKs were compressed");
                            if (fDebug) {
                                System.out.println();
                                for (int I = 0; I < pckSize; I++) {
                                    System.out.println("PCK " +
                                    	BBF.toPaddedString(count[I], 3) + ": " +
                                    	BBF.toPaddedString(I, 3) + " => " +
                                    	BBF.toPaddedString(table[I], 3));
                                }
                            }
                        }           // Map compressed pck numbers

                        for (int I = 0; I < newMcdSize; I++) {
                            mcd = (byte[]) mcds.get(I); // Update each mcdxxxx
                            for (int J = 0; J < 8; J++) { // get references from mcds
                                mcd[J] = (byte) table[getUByte(mcd[J])];
                            }
                        }       // Done cleaning up, proceed with -write
                    }
                }
            } else if (STATE_BROWSE == state) {
                // Per-file counts restart for each browsed file.
                for (int I = 0; I < 256; I++) { // Set count table to zero
                    count[I] = 0;
                }
                buffer = bbf.readFile(args[argIndex]);
                if (null == buffer) {
                    System.out.println("File not found: " + args[argIndex]);
                    // READ_ERROR (19) is used for any missing or mismatched input.
                    System.exit(BBF.READ_ERROR);
                }

				// Display the map dimensions and file name
                System.out.println("\nRows.Cols.Lvls = " + getUByte(buffer[0]) +
                        "." + getUByte(buffer[1]) +
                        "." + getUByte(buffer[2]) + ", Map File: " +
                        args[argIndex] + "\n");
                // Id 0 is an empty cube and is not counted.
                for (int I = 3; I < buffer.length; I++) {
                    int J = getUByte(buffer[I]); // get terrain from map
                    if (0 != J) {   // 0=no cube
                        count[J]++; // Counts for this file
                        // table is not cleared between files, so it accumulates totals for the
                        // summary after the loop.
                        table[J]++; // Totals over all browsed files
                    }
                }
                int J = 0;
                for (int I = 0; I < 256; I++) { // Show used map ids
                    if (0 != count[I]) {
                        J++;
                        if (fVerbose) {
                            System.out.println("Map Id #" + BBF.toRightPaddedString(Integer.toString(I), 3) + " = " +
                                                BBF.toPaddedString(count[I], 6));
                        }
                    }
                }
                System.out.println("\nUnique Map Ids = " + BBF.toPaddedString(J, 3));

            } else if (STATE_MAP == state) {
                if (fVerbose) {
                    System.out.println("\nMap Set: " + args[argIndex]);
                }
                buffer = bbf.readFile("routes/" + args[argIndex] + ".rmp");
                if (null == buffer) {
                    System.out.println("RMP file not found");
                    System.exit(BBF.READ_ERROR);
                }
                rmps.add(buffer);       // Add new rmpxxxx to route map list

                buffer = bbf.readFile("maps/" + args[argIndex] + ".map");
                if (null == buffer) {
                    System.out.println("MAP file not found");
                    System.exit(BBF.READ_ERROR);
                }
                maps.add(buffer);       // Add new mapxxxx to list
                if (fVerbose) {
                    System.out.println("\nRows.Cols.Lvls = " + getUByte(buffer[0]) +
                    "." + getUByte(buffer[1]) +
                    "." + getUByte(buffer[2]));
                }
                                        // offset map values by mapMCD:
                for (int I = 3; I < buffer.length; I++) {
                    int J = getUByte(buffer[I]); // get mcd from map
                    if (0 != J) {       // 0=no cube
                        // Map id 2 plus mapMCD lands on the first MCD of the newest set; the
                        // highest valid id is mcds.size() + 1.
                        J = J + mapMCD;
                        if (J > (1 + mcds.size())) {
                            System.out.println("MAP and MCD files do not match");
                            System.exit(BBF.READ_ERROR);
                        }
                        // Map bytes are rewritten in place to refer to positions in the combined
                        // MCD list.
                        buffer[I] = (byte) J;
                    }
                }

            } else if (STATE_MCD == state) {
                if (fVerbose) {
                    System.out.println("\nTerrain Set: " + args[argIndex]);
                }
                // Snapshots taken before this set is read, so its internal references can be
                // shifted past the earlier sets.
                baseMCD = mcds.size(); // Save appropriate values to translate references
                basePCK = pcks.size();
                if (!bbf.openReadOnlyFile("terrain/" + args[argIndex] + ".mcd")) {
                    System.out.println("MCD file not found");
                    System.exit(BBF.READ_ERROR);
                }

                int I;
                while (-1 != (I = bbf.getData(MCD_SIZE))) {
                    mcd = new byte[MCD_SIZE];
                    System.arraycopy(fileBuffer, I, mcd, 0, MCD_SIZE);
					// Every mcd[n], n = 0 to 7 refers to pckxxxx
                    for (int J = 0; J < 8; J++) { // Convert those pck references
                        // PCK references become indices into the combined pcks list.
                        mcd[J] = (byte) (getUByte(mcd[J]) + basePCK);
					// Add tabxxxx position to current base (# of tabs read)
                    }
                    // Zero means no dead tile and is left as zero; with baseMCD 40, a dead
                    // reference of 3 becomes 43.
                    if (0 != mcd[MCD_DEAD]) {
                        mcd[MCD_DEAD] = (byte) (getUByte(mcd[MCD_DEAD]) + baseMCD); // Next part is mcdxxxx reference
                    }
                    if (0 != mcd[MCD_OPEN]) {
                        mcd[MCD_OPEN] = (byte) (getUByte(mcd[MCD_OPEN]) + baseMCD); // Next part is mcdxxxx reference
                    }
                    mcds.add(mcd);
                }
                bbf.closeFile(); // Read *.tab position information
                if (!bbf.openReadOnlyFile("terrain/" + args[argIndex] + ".tab")) {
                    System.out.println("TAB file not found");
                    System.exit(BBF.READ_ERROR);
                }
                int J = 0;
                I = 0;
                int K = bbf.getUShort();
                while (J < 256) {
                    I = K;
                    K = bbf.getUShort();
                    if (-1 == K) {
                        break;
                    }
                    table[J++] = K - I;
                }
                bbf.closeFile();        // Add tabxxxx size information
                if (!bbf.openReadOnlyFile("terrain/" + args[argIndex] + ".pck")) {
                    System.out.println("PCK file not found");
                    System.exit(BBF.READ_ERROR);
                }
                // The last image runs to the end of the PCK file. Offsets 0, 120, 300 with a 450
                // byte file give sizes 120, 180, 150.
                table[J++] = (int) bbf.getFileSize() - I;
                for (I = 0; I < J; I++) {
                    // Images are read one after another in TAB order, so a PCK shorter than the
                    // TAB claims ends the run here.
                    if (-1 == (K = bbf.getData(table[I]))) {
                        System.out.println("TAB and PCK files do not match");
                        System.exit(BBF.READ_ERROR);
                    }
                    buffer = new byte[table[I]];
                    System.arraycopy(fileBuffer, K, buffer, 0, table[I]);
                    pcks.add(buffer);
                }
                bbf.closeFile();

            } else if (STATE_CHANGE == state) {
                if (0 > args[argIndex].indexOf("/")) {
                    System.out.println("Invalid change syntax: " +
                        args[argIndex]);
                } else {
                    // Only the slash is checked here; the numbers are validated when -write
                    // processes the requests.
                    chgs.add(args[argIndex]);
                }

            } else if (STATE_WRITE == state) {
                String baseName = args[argIndex]; // map[/mcd] base names
                String fileName = baseName;
                // Without a slash, the same base name is used for the map and terrain outputs.
                int I = baseName.indexOf("/");
                if (0 <= I) {
                    fileName = baseName.substring(I + 1);
                    baseName = baseName.substring(0, I);
                }
                                        // Multiple RMP/MAP may be output
                for (int X = 0; X < maps.size(); X++) {
                    // One MAP/RMP pair per collected map set, named base plus a two-digit index,
                    // such as base00 and base01.
                    String newName = baseName + BBF.toZeroPaddedString(X, 2);
                    if (fVerbose) {
                        System.out.println("\nWriting MAP set: " + newName);
                    }
                    BBF.writeFile("maps/" + newName + ".map",
                                 (byte[]) maps.get(X));
                    BBF.writeFile("routes/" + newName + ".rmp",
                                 (byte[]) rmps.get(X));
                } // Multiple MCD/PCK/TAB will not be output
                if (fVerbose) {
                    System.out.println("\nWriting MCD set: " + fileName);
                }
                if (!bbf.openWriteOnlyFile("terrain/" + fileName + ".mcd")) {
                    System.out.println("Error writing MCD file");
                    // WRITE_ERROR (21) is used for any output file that cannot be opened.
                    System.exit(BBF.WRITE_ERROR);
                }
                for (int X = 0; X < mcds.size(); X++) {
                    bbf.putData((byte[]) mcds.get(X), 0, MCD_SIZE);
                }
                bbf.closeFile();
                if (!bbf.openWriteOnlyFile("terrain/" + fileName + ".pck")) {
                    System.out.println("Error writing PCK file");
                    System.exit(BBF.WRITE_ERROR);
                }
                for (int X = 0; X < pcks.size(); X++) {
                    // table is reused here to record where each image starts in the new PCK. The
                    // PCK must therefore be written before the TAB.
                    table[X] = (int) bbf.getFileOffset();
                    buffer = (byte[]) pcks.get(X);
                    bbf.putData(buffer, 0, buffer.length);
                }
                bbf.closeFile();
                if (!bbf.openWriteOnlyFile("terrain/" + fileName + ".tab")) {
                    System.out.println("Error writing TAB file");
                    System.exit(BBF.WRITE_ERROR);
                }
                for (int X = 0; X < pcks.size(); X++) {
                    // Each start offset is written as a 16-bit value.
                    bbf.putShort(table[X]);
                }
                bbf.closeFile();
            } else {            // Initial state not specified
                System.out.println("\nInitial state not specified");
                // A plain argument before any option has no state to handle it.
                System.exit(BBF.SYNTAX_ERROR);
            }
            argIndex++;         // Goto next command line argument
        }                       // Exit program normally

        // Browse reports totals from table instead of the collection counts.
        if (STATE_BROWSE == state) {
            System.out.println("\nBrowse Totals:\n");
            int J = 0;
            for (int I = 0; I < 256; I++) { // Show totals of used map ids
                if (0 != table[I]) {
                    J++;
                    if (fVerbose) {
                        System.out.println("Map Id #" + BBF.toRightPaddedString(Integer.toString(I), 3) +
                        " = " + BBF.toPaddedString(table[I], 6));
                    }
                }
            }
            if (fVerbose) {
                System.out.println("\nUnique Map Ids = " + BBF.toPaddedString(J, 3));
            }
        } else {
            if (fVerbose) {
                System.out.println("\nTotal MAPs = " + maps.size() +
                                ("\nTotal RMPs = " + rmps.size()) +
                                ("\nTotal MCDs = " + mcds.size()) +
                                ("\nTotal PCKs = " + pcks.size()));
            }
        }
        System.exit(0);
    } // (main)

	                     	// PrintVersion - Show our version

    private static void PrintVersion() {
		System.out.println("XcomUtTE 0." + BBF.toZeroPaddedString(uiVersion, 2) +
            " - XcomUtil Terrain Editor" +
            " by Alex Sample, alex@author.example");
    }
                                		// PrintHelp - Tell what we do

    private static void PrintHelp() {
		PrintVersion();
		System.out.println("\n" +
"This program compresses and combines maps and terrains for XCOM/UFO and TFTD.\n" +
"\n" +
"-quiet  = Suppresses all status messages\n" +
"-browse = Followed by full paths to MAP files to browse\n" +
"-mcd    = Followed by base names of MCD/PCK/TAB sets to collect\n" +
"-map    = Followed by base names of MAP/RMP sets to collect\n" +
"-change = Followed by from/to pairs of map ids to globally change\n" +
"-write  = Followed by map[/mcd] base names for new MAP/RMP and MCD/PCK/TAB sets\n" +
"\n" +
"Files in current -map collection use only the files in the most recent -mcd\n" +
"collection.  Any number of -mcd and -map collections may be selected.\n" +
"The browse function displays map information without regard to terrain, but\n" +
"allows any path to be used, including wildcards.  All other functions assume\n" +
"the presence of MAPS, ROUTES, and TERRAIN directories in the current directory.\n"
       );
        System.exit(0);
    } // (PrintHelp)
} // (XcomUtTE)
