/*
 * Holds an input byte buffer and a result array for frame coding, along with public input and
 * output lengths.
 */
package com.dralafen.rcforb.client.codecs;

/**
 * Base class for frame decoders and encoders 
 */
public class Frame {
    byte[] buf;
    byte[] res;

    public int len_in;
    public int len_out;

    // Constructor
    public Frame(byte[] buffer, int l_in, int l_out){
        // Stores the caller's array, not a copy. res is sized once here from l_out, and
        // setOutLength never resizes it.
        buf = buffer; res = new byte[l_out];
        len_in = l_in; len_out = l_out;
    }

    public byte[] getData(){
	return buf;
    }

    public byte[] getResData(){
	return res;
    }
	
    public void setInLength(int length){
	len_in = length;
    }
	
    public void setOutLength(int length){
	len_out = length;
    }
}
