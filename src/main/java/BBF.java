import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;

//
// BBF.Java
//
// Class to support processing binary files on a byte-by-byte basis.
//

public class BBF 
  {
  //
  // Parser interface error return codes:
  // 
  public static final int 
    NOT_FOUND    = -1,
    NO_ERROR     =  0,
    WARNING      =  1,
    SYNTAX_ERROR = 16,
    ALLOC_ERROR  = 17,
    OPEN_ERROR   = 18,
    READ_ERROR   = 19,
    SEEK_ERROR   = 20,
    WRITE_ERROR  = 21,
    FATAL_ERROR  = SYNTAX_ERROR ;

  //
  // File and read buffer state:
  //
  private RandomAccessFile raf;
  private String fileName;
  /**
   * fileOffset is the file position of the next unread byte, not the position of raf. Between
   * refills raf sits at fileOffset + bytesRemaining, the end of the buffered data. getData relies
   * on this invariant, and putData and setFileOffset restore it.
   */
  private long   fileOffset;
  private byte[] fileBuffer;
  private int    bufferOffset;
  private int    bufferAligned;
  private int    bufferSize;
  private int    bytesRemaining;

/**
 * Creates a new instance of the binary parser
 * using an internal buffer with a length of 
 * 4096 bytes.
 */
public BBF()
  {
  // bufferSize limits the largest getData request and the longest string that getString accepts.
  bufferSize = 4096;
  fileBuffer = new byte[bufferSize];
  fileName   = null;
  } //end of BBF constructor

/**
 * Creates a new instance of the binary parser
 * with a user specified buffer size
 */
public BBF (int bufferSize)
  {
  this.bufferSize = bufferSize;
  fileBuffer = new byte[bufferSize];
  fileName = null;
  } //end of BBF (int) constructor

/**
 * Opens the specified file for processing using the
 * given RandomAccessFile mode.
 */
private boolean openFile(String path, String mode)
  {
  boolean success = true;
  closeFile();
  try
    {
    raf = new RandomAccessFile(path, mode);
    bufferOffset   = 0;
    bytesRemaining = 0;
    fileOffset     = 0;
    fileName       = path;
    }
  catch (Exception e)
    {
    System.out.println(e);
    success = false;
    } //end try / (open) catch
   return success;
  } //end of openFile function

/**
 * Opens the specified file for reading.
 */
public boolean openReadOnlyFile(String path)
  {
  return openFile(path, "r");
  } //end of openReadOnlyFile function

/**
 * Opens the specified file for reading and writing.
 */
public boolean openReadWriteFile(String path)
  {
  // In "rws" mode every write is synchronously flushed, together with the file metadata, to the
  // storage device.
  return openFile(path, "rws");
  } //end of openReadWriteFile function

/**
 * Deletes any existing file of the same name
 * and opens the specified file for writing.
 */
 public boolean openWriteOnlyFile(String path)
   {
   File f = new File(path);
   try
     {
     // The old file is removed first because writing through raf would otherwise leave any old
     // bytes past the last write in place.
     if (f.exists())
       f.delete();
     }
   catch (Exception e)
     {
     System.out.println(e);
     System.out.println("\nWrite failure on " + fileName);
     System.exit(WRITE_ERROR);
     } //end try / (delete) catch
   return openFile(path, "rws");
   } //end of openWriteOnlyFile function
   
 /** 
  * Returns the current length (in bytes) of the file 
  * being processed. Exits (with error code READ_ERROR) 
  * if an exception occurs.
  */
 public long getFileSize()
   {
   long  fileSize = 0;
   
   try
     {
     fileSize = raf.length();
     }
   catch (Exception e)
     {
     System.out.println(e);
     System.out.println("\nRead error on " + fileName);
     System.exit(READ_ERROR);
     } //end try / (getFileSize) catch
   return fileSize;
   } //end of getFileSize(long) function

 /**
  * Truncates or grows the size of the file to that specified.
  * Exits (with error code SEEK_ERROR) if an exception occurs.
  */
 public void setFileSize(long sizeof)
   {
   try
     {
     raf.setLength(sizeof);
     }
   catch (Exception e)
     {
     System.out.println(e);
     System.out.println("\nWrite failure on " + fileName);
     System.exit(SEEK_ERROR);
     } //end try / (setFileSize) catch
   } //end of setFileSize(long) function     

 /** 
  * Closes the file, regardless of whether is was opened for input
  * or output, and clears the file name.
  */
  public void closeFile()
    {
    // The name is cleared before close, so getFileName returns null even if close fails. Close
    // exceptions are ignored.
    fileName = null;
    try
      {
      raf.close();  
      }
    catch (Exception e)
      {
      }
    } //end of closeFile function

  /**
   * Returns the file's name passed to the file open function, or null if the file has been closed.
   */
  public String getFileName()
    {
    return fileName;
    } //end of getFileName function
    
  /**
   * Returns a reference to the current read/write buffer.
   */
  public byte[] getFileBuffer()
    {
    return fileBuffer;
    } //end of getFileBuffer function

 /**
  * Makes at least byteCount bytes available in the internal buffer,
  * refilling the buffer from the file as needed, and advances past them.
  * Returns the buffer offset of those bytes, or NOT_FOUND if the file
  * does not hold enough data.
  */
   public int getData(int byteCount)
     {
     int  bytes;
     int  bufferOff = bufferOffset;
       
     if (bytesRemaining < byteCount)
       {
       long fileLength = getFileSize();
         
       // If the data already buffered reaches the end of the file, nothing more can be read, so
       // the request fails and the buffer state is left unchanged.
       if (fileLength == (fileOffset + bytesRemaining))
         return NOT_FOUND;
       //
       // Move the unread bytes to the start of the buffer:
       //
       if ((bytesRemaining > 0) && (bufferOffset > 0))
         System.arraycopy(fileBuffer, bufferOffset, fileBuffer, 0, bytesRemaining);
       bufferOffset = 0;
       bufferOff = 0;
       
       // Fill the rest of the buffer, but read no further than the end of the file. For example,
       // with a 4096-byte buffer, 3 unread bytes at offset 4093 and a request for 4: the 3 bytes
       // move to index 0 and up to 4093 bytes are read in at index 3.
       bytes = bufferSize - bytesRemaining;
       if (bytes > (fileLength - (fileOffset + bytesRemaining)))
         bytes = (int) (fileLength - (fileOffset + bytesRemaining));
       if (bytes > 0)
         {
         try
           {
           raf.readFully(fileBuffer, bytesRemaining, bytes);
           }
         catch (Exception e)
           {
           System.out.println(e);
           System.out.println("\nRead error on " + fileName);
           System.exit(READ_ERROR);
           } //end try / (read buffer) catch
         } //end if (data to be read)

       // bytesRemaining keeps the bytes just read even when the request still fails. alignData
       // uses this to learn how much of the file is left.
       bytesRemaining = bytesRemaining + bytes;
       if (bytesRemaining < byteCount)
         return(NOT_FOUND);
       } //end if (insufficient bytes remaining)
        
     bytesRemaining = bytesRemaining - byteCount;   
     bufferOffset   = bufferOffset + byteCount;   
     fileOffset     = fileOffset + byteCount;
     // The returned offset is only valid until the next getData call, because a refill moves the
     // unread bytes to the start of the buffer. A byteCount larger than bufferSize can never
     // succeed.
     return bufferOff;
     } //end of getData(int) function

   /**
    * Reads the entire file into a byte array.
    */
   public byte[] readFile(String path)
     {
     byte[] inputBuff = null;
     File   inFile    = new File(path);
     int    len;
     
     if (0 != (len = (int) inFile.length()))
       {
       try
         {
         FileInputStream inputFile = new FileInputStream(inFile);

         inputBuff = new byte[len];
         if (len != inputFile.readNBytes(inputBuff, 0, len))
           inputBuff = null;
         inputFile.close();
         }
       catch (Exception e)
         {
         inputBuff = null;
         } //end try / (file input) catch
       } //end if (length)
     return inputBuff;
     } //end of function readFile
     
  /**
   * Writes the entire byte array to the specified file
   */
  public static void writeFile(String path, byte[] data)
     {
     try
       {
       FileOutputStream output = new FileOutputStream(path);
       output.write(data, 0, data.length);
       output.close();
       }
     catch (Exception e)
       {
       System.out.println(e);
       System.out.println("\nWrite failure on " + path);
       System.exit(WRITE_ERROR);
       } //end try / (file output) catch
    } //end of writeFile function

   
  /**
   * Reads the next byte of data and returns it as an unsigned int,
   * or NOT_FOUND at end of file.
   */
  public int getUByte()
    {
    int bufferOff;
    int value = NOT_FOUND;
     
    if (NOT_FOUND != (bufferOff = getData(1)))
      value = (0xff & fileBuffer[bufferOff]);
    return value;
    } //end of unsigned getByte(int) function
     
  /**
   * Reads the next two bytes of data (little endian) and returns them as an int.
   */
  public int getUShort()
    {
    int bufferOff;
    int value = NOT_FOUND;
     
    // Little endian order: the bytes 0x34 0x12 give 0x1234.
    if (NOT_FOUND != (bufferOff = getData(2)))
      value = (0xff & fileBuffer[bufferOff]) + ((0xff & fileBuffer[bufferOff + 1]) << 8);
    return value;
    } //end of unsigned getShort(int) function
     
  /**
   * Reads the next four bytes of data (little endian) and returns them as an int.
   */
  public int getUInt()
    {
    int bufferOff;
    int value = NOT_FOUND;
     
    if (NOT_FOUND != (bufferOff = getData(4)))
      value = (0xff & fileBuffer[bufferOff]) + ((0xff & fileBuffer[bufferOff + 1]) << 8)
                                             + ((0xff & fileBuffer[bufferOff + 2]) << 16)   
                                             + ((0xff & fileBuffer[bufferOff + 3]) << 24);
    return value;
    } //end of unsigned getInt(int) function

  /**
   * Reads the next eight bytes of data and returns them combined as an int.
   * (Returns only 32 bits!)
   */
  public int getLong()
    {
    int bufferOff;
    int value = NOT_FOUND;
     
    if (NOT_FOUND != (bufferOff = getData(8)))
      value = (0xff & fileBuffer[bufferOff]) + ((0xff & fileBuffer[bufferOff + 1]) << 8)
                                             + ((0xff & fileBuffer[bufferOff + 2]) << 16)   
                                             + ((0xff & fileBuffer[bufferOff + 3]) << 24);
    return value;
    } //end of unsigned getLong(int) function

   /**
    * Adjusts the buffer's offset and available byte count variables
    * back to the state before the number of bytes were read.
    * Exits (with error code READ_ERROR) if more bytes are returned
    * than precede the current position in the buffer.
    */
    public void returnData(int byteCount)
      {
      // Data can only be stepped back within the current buffer. After a refill, the bytes before
      // bufferOffset are gone.
      if (byteCount > bufferOffset)
        {
        System.out.println("\nReturn failure on " + fileName);
        System.exit(READ_ERROR);
        } //end if (alignment error)
         
      bytesRemaining = bytesRemaining + byteCount;
      bufferOffset   = bufferOffset - byteCount;
      fileOffset     = fileOffset - byteCount;
      } //end of returnData function

  /**
   * Writes byte data to the file at the current file offset.
   * No buffering of the output data is done, and the read
   * buffer is discarded.
   */
  public void putData(byte[] bytes, int bufferOff, int byteCount)
     {
     // Seeks raf back from the end of the buffered data to the logical position. This also
     // discards the read buffer, so the next read comes from the file again.
     setFileOffset(fileOffset);
     try
       {
       raf.write(bytes, bufferOff, byteCount);
       }
     catch (Exception e)
       {
       System.out.println(e);
       System.out.print("\nWrite failure on " + fileName);
       System.exit(WRITE_ERROR);
       } //end try / (write ..) catch
     fileOffset = fileOffset + byteCount;
     } //end of putData(byte[], int, int) function
     
/**
 * Writes data from a single byte (int) to the file using putData
 */
    public void putByte(int value)
      {
      // fileBuffer is used as scratch space for output. The read state is discarded by putData in
      // any case.
      fileBuffer[0] = (byte)  value;
 
      putData(fileBuffer, 0, 1);
      } //end of putByte(int) function
      
/**
 * Writes data from two bytes (int) to the file using putData
 */
    public void putShort(int value)
      {
      fileBuffer[0] = (byte)  value;
      fileBuffer[1] = (byte) (value >> 8);
 
      putData(fileBuffer, 0, 2);
      } //end of putShort(int) function

/**
 * Writes data from four bytes (int) to the file using putData
 */
    public void putInt(int value)
      {
      fileBuffer[0] = (byte)  value;
      fileBuffer[1] = (byte) (value >> 8);
      fileBuffer[2] = (byte) (value >> 16);
      fileBuffer[3] = (byte) (value >> 24);
 
      putData(fileBuffer, 0, 4);
      } //end of putInt(int) function

/**
 * Writes eight bytes derived from an int to the file using putData
 */
    public void putLong(int value)
      {
      fileBuffer[0] = (byte)  value;
      fileBuffer[1] = (byte) (value >> 8);
      fileBuffer[2] = (byte) (value >> 16);
      fileBuffer[3] = (byte) (value >> 24);
      fileBuffer[4] = (byte) ((long) value >> 32);
      fileBuffer[5] = (byte) ((long) value >> 40);
      fileBuffer[6] = (byte) ((long) value >> 48);
      fileBuffer[7] = (byte) ((long) value >> 56);
 
      putData(fileBuffer, 0, 8);
      } //end of putLong(int) function

   /**
    * Forces the buffer to read the specified number of bytes, but if an
    * insufficient number of bytes are left, only the number of bytes
    * left are read. The alignment offset is saved and 
    * may be returned using getAlignedData.
    */
    public int alignData(int byteCount)
      {
      // The number of bytes actually made available.
      int bytesAvailable = byteCount;

      // The bytes are brought into the buffer and then handed back, so nothing is consumed. If
      // fewer than byteCount bytes are left, the failed getData has already buffered all of them,
      // and those are used instead.
      if (0 <= getData(byteCount))
        returnData(byteCount);
      else
        {
        bytesAvailable = getBytesRemaining();
        getData(bytesAvailable);
        returnData(bytesAvailable);
        } //end if (insufficient buffer)
      // Records the buffer offset of the first unread byte after any compaction or refill.
      bufferAligned  = bufferOffset;
      return bytesAvailable;
      } //end of alignData(long) function

   public int getAlignedData()
     {
     return bufferAligned;
     } //end of getAlignedData() function
     
  /**
   * Returns the maximum size of the internal I/O buffer for reading from files.
   */
   public int getBufferSize()
     {
     return bufferSize;
     } //end of getBufferSize() function
     
  /**
   * Returns the number of unread bytes left in the internal I/O buffer for reading from files.
   */
   public int getBytesRemaining()
     {
     return bytesRemaining;
     } //end of getBytesRemaining() function
     
   /**
    * Returns the current offset in the file
    */
   public long getFileOffset()
     {
     return fileOffset;
     } //end of getFileOffset() function
     
  /**
   * Defines the offset of the next read from the file, usually after file has been written with putData
   */
  public void setFileOffset(long offset)
    {
    try
      {
      raf.seek(offset);
      }
    catch (Exception e)
      {
      System.out.println(e);
      System.out.println("\nSeek failure on " + fileName);
      System.exit(SEEK_ERROR);
      }
    // The buffered contents no longer match the new position, so they are discarded.
    fileOffset     = offset;
    bufferOffset   = 0;
    bytesRemaining = 0;
    } //end of setFileOffset(long) function

  /**
   * Returns the byte offset of the start of the found
   * signature, or NOT_FOUND if not found.
   * Buffer offset will be zero if found, since the file
   * offset is reset to the signature.
   */
  public long locateSignature(byte[] signature, int length)
    {
    int bufferOff;

    // The file is scanned one byte at a time. On a first-byte match the byte is stepped back, and
    // the whole signature length is requested from that point.
    while (0 <= (bufferOff = getData(1)))
      {
      if (fileBuffer[bufferOff] == signature[0])
        {
        returnData(1);
        if (length == 1 || NOT_FOUND == (bufferOff = getData(length)))
          break;
        int offset = 0;
        while((offset < length) && (fileBuffer[bufferOff + offset] == signature[offset ]))
          offset++;
        if(offset == length)
          {
          returnData(length );
          // The signature start becomes the new position and the buffer is reset, so the next read
          // begins at the signature.
          setFileOffset(fileOffset);
          break;            
          } //end if (signature located)
        // On a mismatch only the candidate's first byte stays consumed, so the scan resumes at the
        // byte after it. This works after a refill too, because bufferOffset then equals length.
        returnData(length  - 1);
        } //end if (current byte matches first signature byte)
      } //end while (data to look at in file)
    // On success fileOffset is the offset of the first signature byte.
    return (NOT_FOUND == bufferOff)?NOT_FOUND:fileOffset;
    } //end of locateSignature function
   
  /**
   * Returns the next null terminated string from the file buffer, and
   * advances the file offset past its terminator. The buffer is read as
   * needed. Returns null if no data is left.
   */
  public String getString()
     {
     int preString;
     int bufferOff = bufferOffset;
     int bufferLen = bytesRemaining;
     String newString = null;

     // First scan only the bytes already buffered for the zero terminator.
     while((bufferLen > 0) && (0 != fileBuffer[bufferOff]))
       {
       bufferOff++;
       bufferLen--;
       }
     if (0 == bufferLen)
       {
       preString = bufferOff - bufferOffset;
       // No terminator was found, so the buffer is compacted and filled. The scan then resumes
       // after the preString bytes already checked, which now start at the new bufferOffset.
       bufferLen = alignData(bufferSize) - preString;
       bufferOff = bufferOffset + preString;
       while((bufferLen > 0) && (0 != fileBuffer[bufferOff]))
         {
         bufferOff++;
         bufferLen--;
         }
       if(0 == bufferLen)
         {
         // null is returned only when no bytes are left at all. Otherwise a string with no
         // terminator is an error. A full buffer means the string cannot fit.
         if (bufferOff == bufferOffset)
           return null;
         if (bytesRemaining == bufferSize)
           System.out.println("\nString too long error in " + fileName);
         else
           System.out.println("\nLast string missing terminator in " + fileName);
         System.exit(READ_ERROR);
         }
       }
     preString  = bufferOff - bufferOffset;

     // preString is incremented after use, so the string excludes the terminator but the position
     // advances past it. For "abc\0", 3 characters are returned and 4 bytes are consumed.
     newString = new String(fileBuffer, bufferOffset, preString++);

     bytesRemaining = bytesRemaining - (preString);
     fileOffset     = fileOffset + (preString);
     bufferOffset   = bufferOffset + preString;
     return newString;
   } //end of getString function

  /**
   * Writes a null terminated string to the file, and advances
   * the file offset past it.
   */
void putString(String newString)
  {
  // getBytes uses the platform default charset. The encoded bytes plus the terminator must fit in
  // fileBuffer.
  byte[] stringB = newString.getBytes();
  
  //
  // Force null termination of the string:
  //
  System.arraycopy(stringB, 0, fileBuffer, 0, stringB.length);
  fileBuffer[stringB.length] = 0;

  putData(fileBuffer, 0, stringB.length + 1);
  } //end of putString function
  
  /**
   * Generates (once) a table of 256 32-bit polynomial remainders 
   * for the CRC32 = 0xEDB88320 polynomial used in Zlib, PNG, ZIP, etc.
   */
private int[] CRCtable = null;

  private void initCRCtable()
    {
    if (null == CRCtable)
      {
      int count = 0;

      CRCtable = new int[256];
      // 32 × 8 iterations produce the 256 entries. count is both the table index and the byte
      // value whose remainder is stored.
      for(int i = 0; i < 32; i++)
        {
        for(int j = 0; j < 8; j++)
          {
          int remainder = count;

          for(int k = 0; k < 8; k++)
            {
            // Masking after the shift clears the sign bit copied in by the arithmetic shift,
            // making it a logical shift. & binds tighter than ^, so the polynomial is applied
            // after masking.
            if(0 != (remainder & 1))
              remainder = 0x7FFFFFFF & (remainder >> 1) ^ 0xEDB88320;
            else
              remainder = 0x7FFFFFFF & (remainder >> 1);
            } //end for (k ...)
            CRCtable[count++] = remainder;
          } //end for (j ...)
        } //end j (i ...)
      } //end if (table needs to be initialized)
    } //end of initCRCtable()

  /**
   * Computes the CRC32 value using the 0xEDB88320 
   * polynomial for the entire file specified. 
   */
  public int getCRC(String sourcePath) 
     {
     // The CRC starts at all ones and is inverted at the end, as in the standard CRC32.
     int bufferOff, crcValue = 0xFFFFFFFF;

     if (null == CRCtable)
       initCRCtable();
     // This uses this instance's own file state, so any file already open here is replaced and
     // then closed.
     if (!openReadOnlyFile(sourcePath))
       {
       System.out.println("\nOpen failure on " + fileName );
       System.exit(OPEN_ERROR);
       }
     while (0 <= (bufferOff = getData(1)))
       crcValue = (crcValue >> 8) & 0x00FFFFFF ^ CRCtable[0x000000FF & (crcValue ^ fileBuffer[bufferOff])];
     closeFile();
     return ~crcValue;
     } //end of getCRC function

  /**
   * Computes the CRC32 value using the 0xEDB88320 
   * polynomial for the string specified. 
   */
  public int getStringCRC(String sourceString) 
     {
     // A null or empty string yields 0.
     int crcValue = 0;
     
     if ((null != sourceString) && (0 < sourceString.length()))
       {

       if (null == CRCtable)
         initCRCtable();
       byte[] stringB = sourceString.getBytes();
       crcValue = 0xFFFFFFFF;

       for(int i = 0; i < stringB.length; i++ )
         crcValue = (crcValue >> 8) & 0x00FFFFFF ^ CRCtable[0x000000FF & (crcValue ^ stringB[i])];
       crcValue = ~crcValue;
       } //end if (null != sourceString)
     return crcValue;
     } //end of getStringCRC function

public static final String 
  AllBlank = "                                                                ",
  AllZeros = "0000000000000000000000000000000000000000000000000000000000000000";

  /**
   * Returns the specified int as a hex character
   * string of only fieldWidth length, ZERO padded of truncated 
   * (on left) as necessary.
   */
public static String toPaddedHexString(int field, int fieldWidth)
  {
  // Truncation keeps the rightmost fieldWidth characters. For example, 255 at width 4 gives
  // "00FF", and -1 at width 4 gives "FFFF". fieldWidth may not exceed 64 plus the digit count.
  String paddedValue = AllZeros + Integer.toHexString(field).toUpperCase();

  return paddedValue.substring(paddedValue.length() - fieldWidth);
  } //end of function toPaddedHexString(int)

  /**
   * Returns the specified int as a decimal character
   * string of only fieldWidth length, SPACE padded of truncated 
   * (on left) as necessary.
   */
public static String toPaddedString(int field, int fieldWidth)
  {
  // For example, -5 at width 4 gives "  -5".
  String paddedValue = AllBlank + Integer.toString(field);

  return paddedValue.substring(paddedValue.length() - fieldWidth);
  } //end of function toPaddedString(int)

  /**
   * Returns the specified int as a decimal character
   * string of only fieldWidth length, ZERO padded of truncated 
   * (on left) as necessary.
   */
public static String toZeroPaddedString(int field, int fieldWidth)
  {
  String paddedValue = AllZeros + Integer.toString(field);

  return paddedValue.substring(paddedValue.length() - fieldWidth);
  } //end of function toZeroPaddedString(int)

  /**
   * Returns the specified int as a decimal character
   * string of only standard field width, SPACE padded of truncated 
   * (on left) as necessary.
   */
public static String toPaddedString(int field)
  {
  return toPaddedString(field, 8);
  } //end of function toPaddedString(int)

  /**
   * Returns the specified int as a hex character
   * string of only standard field width zero padded (on left).
   */
public static String toPaddedHexString(int field)
  {
  return BBF.toPaddedHexString(field, 8);
  } //end of toPaddedHexString(int)

  /**
   * Returns the specified String as a character
   * string of only fieldWidth length, SPACE padded of truncated 
   * (on left) as necessary.
   */
public static String toLeftPaddedString(String field, int fieldWidth)
  {
  String paddedValue = AllBlank + field;
  
  return paddedValue.substring(paddedValue.length() - fieldWidth);
  } //end of function toLeftPaddedString(String, int)

  /**
   * Returns the specified String as a character
   * string of only fieldWidth length, SPACE padded of truncated 
   * (on right) as necessary.
   */
public static String toRightPaddedString(String field, int fieldWidth)
  {
  // A field longer than fieldWidth is cut on the right. fieldWidth may not exceed the field length
  // plus 64.
  String paddedValue = field + AllBlank;
  
  return paddedValue.substring(0, fieldWidth);
  } //end of function toRightPaddedString(String, int)

  /**
   * Given a string of one or more decimal or hex integers separated
   * by asterisks, compute and return their product.
   */
  private static int getTerm(String factors)
    {
    int term = 1;
    
    // An empty term is worth 0, not 1.
    if (0 == factors.length())
      return 0;
    int asterisk;
    while (0 <= (asterisk = factors.indexOf('*')))
      {
      // The "0x" prefix is checked separately for each factor. For example, "0x10*3" gives 16 × 3
      // = 48.
      if (factors.startsWith("0x"))
        term = term * Integer.parseInt(factors.substring(2, asterisk), 16);
      else
        term = term * Integer.parseInt(factors.substring(0, asterisk));
      factors = factors.substring(asterisk + 1);
      } //end while (more factors in term
    if (factors.startsWith("0x"))
      term = term * Integer.parseInt(factors.substring(2), 16);
    else
      term = term * Integer.parseInt(factors);
    return term;
    } //end of getTerm function
    
  /**
   * Given a string of terms separated (only) by plus or minus
   * signs (but starting with at term without a sign) permitting 
   * terms which are composed of one or more hex or decimal integers
   * separated by asterisks, compute and return its value.
   * Note that spaces are currently not permitted, nor are
   * division symbols. 
   */
  public static int getPolynomial(String polynomial)
    {
    int result = 0;
    
    if (0 < polynomial.length())
      {
      // Lower-casing lets "0X" prefixes match the "0x" test in getTerm.
      String polyString = polynomial.toLowerCase();
      
      boolean minus = false, nextMinus;
      int signIndex1, signIndex2;
      
      while(true)
        {
        signIndex1 = polyString.indexOf('+');
        signIndex2 = polyString.indexOf('-');
        // indexOf returns -1 for each sign that is absent, so equal results mean the remaining
        // text is a single term.
        if (signIndex1 == signIndex2) // that is, both are negative(-1)
          {
          if (minus)
            result = result - getTerm(polyString);
          else
            result = result + getTerm(polyString);
          return result;
          } //end if (no signs)
        nextMinus = false;
        // Splits at whichever sign comes first. The sign found here applies to the next term, not
        // the current one. For example, "0x10*2-3+1" gives 32 - 3 + 1 = 30.
        if ((-1 == signIndex2) || ((-1 != signIndex1) && (signIndex1 < signIndex2)))
          signIndex2 = signIndex1;
        else
          nextMinus = true;
        // A leading '-' gives an empty first term, which getTerm treats as 0. So "-5" evaluates to
        // -5.
        if (minus)
          result = result - getTerm(polyString.substring(0, signIndex2));
        else
          result = result + getTerm(polyString.substring(0, signIndex2));
        minus = nextMinus;
        polyString = polyString.substring(signIndex2 + 1);
        } //end while (terms to be processed
      } //end if (polynomial length not null
    return result;
  } //end of getPolynomial

  } //end of class BBF
