/*
 * Holds one height entry of a VDMX group; getDescent negates yMin, so a yMin of -4 reads as
 * descent 4.
 */
package com.ZenmeZa.pws.font.vdmx;

public class VDMXRecord {
  protected VDMXRecord(short y, short ymax, short ymin) {
    this.yPelHeight = y;
    this.yMax = ymax;
    this.yMin = ymin;
  }
  public int getSize() { return yPelHeight; }
  public int getAscent() { return yMax; }
  public int getDescent() { return -yMin; }
  
  protected short yPelHeight;
  protected short yMax;
  protected short yMin;
}
