package com.ZenmeZa.pws.printing;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The LZWCompressor class compresses 12 bit index values into a BitFile
 * according to the LZW algorithm.
 */

class LZWCompressor {    
    
    /**
     * Compresses the given data to a given number of bits.
     * @param out The output stream to write the compressed data to.
     * @param codeSize The number of bits to compress the data into.
     * @param data The data to compress.
     */
    public static void LZWCompress(OutputStream out, int codeSize, byte[] data) throws IOException {
        int c;
        short prefix = -1, index;
        BitFile output = new BitFile(out);
        LZWStringTable codeTable = new LZWStringTable();
        int tempCodeSize, clearCode, endCode, maxCode;
        // Set up the necessary values
        clearCode = 1 << codeSize;
        endCode = clearCode + 1;
        tempCodeSize = codeSize + 1;
        maxCode = (1 << tempCodeSize) - 1;
        codeTable.ClearTable(codeSize);
        output.WriteBits(clearCode, tempCodeSize);
        
        for (int i = 0; i < data.length; i++) {
            c = data[i];
            if ((index = codeTable.FindCharString(prefix, (byte) c)) != -1) {
                prefix = index;
            } else {
                output.WriteBits(prefix, tempCodeSize);
                if (codeTable.AddCharString(prefix, (byte) c) > maxCode) {
                    tempCodeSize++;
                    if(tempCodeSize > 12) {
                        output.WriteBits(clearCode, tempCodeSize - 1);
                        codeTable.ClearTable(codeSize);
                        tempCodeSize = codeSize + 1;
                    }
                    maxCode = (1 << tempCodeSize) - 1;
                }
                prefix = (short) (c&0xff);
            }
        }
        if (prefix != -1) {
            output.WriteBits(prefix, tempCodeSize);
        }
        output.WriteBits(endCode, tempCodeSize);
        output.Flush();
    }
}
