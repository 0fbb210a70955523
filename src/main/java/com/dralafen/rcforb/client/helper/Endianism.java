/*
 * Reads four bytes starting at startIndex as a signed little-endian int.
 */
package com.dralafen.rcforb.client.helper;

/**
 * Endianism class
 *
 */
public class Endianism
{
    /**
     * Converts byte array to integer
     * @param data byte field
     * @param startIndex index to start from in the field
     * @return integer
     */
    public static final int GetLittleEndianIntegerFromByteArray(byte[] data, int startIndex) {
        // The lower bytes are masked to 0 to 255, but the top byte keeps its sign. So
        // {0xFF,0xFF,0xFF,0xFF} gives -1 and {1,0,0,0} gives 1.
        return (data[startIndex + 3] << 24) | ((data[startIndex + 2] & 255) << 16) | ((data[startIndex + 1] & 255) << 8) | (data[startIndex] & 255);
    }
};
