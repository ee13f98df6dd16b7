/*
 * Finds the VDMX table in a TrueType file and builds a VDMXTable from it. parseFont reads the
 * table directory after the 12-byte header, copies the matching table's bytes through readTable,
 * and passes them with the stored checksum to VDMXTable, whose constructor calls validateChecksum.
 * Any IOException, including a table that runs past the file end, makes parseFont return null, as
 * does a file without the tag.
 */
package com.ZenmeZa.pws.font.vdmx;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class VDMXParser {
  public static VDMXTable parseFont(File ttf) {
    RandomAccessFile file = null;
    VDMXTable vdmx = null;
    try {
      // Open ttf file
      file = new RandomAccessFile(ttf, "r");
      // Skip the version
      file.skipBytes(4);
      // Get the number of tables
      int numTables = file.readShort() & 0xFFFF;
      // Skip:
      // - search range
      // - entry selector
      // - range shift
      file.skipBytes(2); file.skipBytes(2); file.skipBytes(2);
      // For each table in this file
      for(int i = 0; i < numTables; i++) {
        int tag = file.readInt() & MASK;
        int check = file.readInt() & MASK;
        int off = file.readInt() & MASK;
        int len = file.readInt() & MASK;
        // Rounds up to a multiple of four (len 10 gives pad 12) so the checksum sums whole 32-bit
        // words.
        int pad = (len + 3) & (~3);
        
        switch(tag) {
          case TABLE:
            // If several directory entries carry the tag, the table from the last one is kept.
            byte[] buffer = readTable(file, off, pad);
            vdmx = new VDMXTable(buffer, len, check);
        }
      }
    } catch (IOException ioe) {
      return null;
    } finally {
      try {
        // A failure on close is ignored so it cannot replace the result.
        if (file != null) file.close();
      } catch (IOException ex) { }
    }
    return vdmx;
  }
  private static byte[] readTable(RandomAccessFile file, int offset, int len) throws IOException {
    // Widening to long keeps offset + len from overflowing int before the comparison with the file
    // length.
    if (offset < 0 || len < 0 || (long)offset + (long)len > file.length()) {
      throw new IOException("Table extends beyond end of font file");
    }
    byte[] buffer = new byte[len];
    long pos = file.getFilePointer();
    file.seek(offset);
    file.readFully(buffer);
    // Restoring the pointer lets the directory loop go on with the next 16-byte entry.
    file.seek(pos);
    return buffer;
  }
  protected static boolean validateChecksum(byte[] data, int expect) {
    DataInputStream is = new DataInputStream(new ByteArrayInputStream(data));
    int checksum = 0;
    try {
    // Sums big-endian 32-bit words, wrapping on int overflow; with the padded buffer there is no
    // trailing partial word.
    for(int i = 0; i < (data.length / 4); i++) checksum += is.readInt();
    } catch(IOException ioe) {
      return false;
    } finally {
      try {
        is.close();
      } catch(IOException ioe_) {
        return false;
      }
    }
    return(checksum == expect);
  }
  
  // 'VDMX' table tag
  private static final int TABLE = 0x56444D58;
  private static final int MASK = ~0;
}
