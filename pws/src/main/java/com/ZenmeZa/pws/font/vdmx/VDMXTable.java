/*
 * Parses VDMX table bytes into a map from pixel height to VDMXRecord for one chosen ratio group.
 * The constructor first checks the checksum and returns with an empty map on mismatch. It then
 * scans the ratio records to pick a group, reads the offset array after them, jumps to that group
 * and loads its records through put.
 */
package com.ZenmeZa.pws.font.vdmx;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

public class VDMXTable {
  protected VDMXTable(byte[] data, int len, int check) throws IOException {
    if (!VDMXParser.validateChecksum(data, check)) return;
    
    int bestGroup = -1;
    double bestRatio = Double.MAX_VALUE;
    
    // Set up data input stream
    DataInputStream is = new DataInputStream(new ByteArrayInputStream(data));
    is.readShort(); // version
    is.readShort(); // groups
    // Find best ratio 
    int numRatios = is.readShort() & 0xFFFF;
    for(int i = 0; i < numRatios; i++) {
      double ratio; 
      is.readByte(); // byte charset
      byte xr = (byte)(is.readByte() & 0xFF);
      byte yr1 = (byte)(is.readByte() & 0xFF);
      byte yr2 = (byte)(is.readByte() & 0xFF);
      if(xr == 0) {
        ratio = 0;
      } else {
        double v1 = (double)yr1 / (double)xr;
        double v2 = (double)yr2 / (double)xr;
        double vc = 1.0;
        // Keeps whichever y bound is nearer 1.0 relative to xr; for xr 2, yr1 1, yr2 3 both differ
        // by 0.5 and the tie keeps v1 = 0.5.
        ratio = (Math.abs(v1 - vc) <= Math.abs(v2 - vc)) ? v1 : v2;
      }
      // Initiate with 0 or find best
      if(bestGroup == -1 || (bestRatio != 1.0 && ratio == 0.0)
      || ((bestRatio != 0.0 && Math.abs(ratio - 1.0) < Math.abs(bestRatio - 1.0)))) {
        // The first entry is always taken; afterwards a ratio of 0 wins unless the best is exactly
        // 1.0, and otherwise a ratio nearer 1.0 wins unless the best is 0.
        bestGroup = i;
        bestRatio = ratio;
      }
    }
    // Find and retrieve best offset
    int offset = -1;
    // The offset array follows all ratio records, so every offset is read even after the chosen
    // index.
    for(int i = 0; i < numRatios; i++) {
      int tOffset = is.readShort() & 0xFFFF;
      if(i == bestGroup) offset = tOffset;
    }
    // Position at specified offset
    is.reset(); is.skipBytes(offset);
    // Read the number of records of this table
    int records = is.readShort() & 0xFFFF;
    // The offset counts from the table start, since reset went back to byte 0 with no mark set.
    minSize = is.readByte() & 0xFF;
    maxSize = is.readByte() & 0xFF;
    // For each record
    for(int i = 0; i < records; i++) {
      short yPelHeight = (short)(is.readShort() & 0xFFFF);
      short yMax = is.readShort();
      short yMin = is.readShort();
      this.put(yPelHeight, yMax, yMin);
    }
  }
  
  protected void put(short yPelHeight, short yMax, short yMin) {
    // Keys are boxed Short, so get must box its argument the same way to match.
    table.put(new Short(yPelHeight), new VDMXRecord(yPelHeight, yMax, yMin));
  }
  
  public VDMXRecord get(int h) {
    // A height inside the range can still give null when the group has no record for it.
    if(h < minSize || h > maxSize) return null;
    return (VDMXRecord)table.get(new Short((short)h));
  }
  
  private int minSize;
  private int maxSize;
  private Hashtable table = new Hashtable(256);

}
