/*
 * Converts book files to and from an encoded form by rearranging bytes and putting a fixed 32-byte
 * marker in front, either in Java or through native methods from the loaded library. The Java path
 * reads a whole file into memory with readFileByBytes, transforms it with enc_buf or dec_buf, and
 * writes it with writeFileByBytes. For inputs of 1024 bytes or more, dec_buf undoes what enc_buf
 * produced.
 */
package com.ixneren;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class encryption
{
	// marker prepended to encoded data, checked before decoding
	static byte[] HEADERBYTE = { 1, 2, -104, 104, 50, -39, 111, -97, 29, 42, -98, 109, 60, -39, 106, -98, -19, -86, 94, 125, 60, -45, 106, -114, 29, 26, 62, 61, 108, -42, -102, -118 };
	
    static{
        // Runs once when the class is initialised, so the native encode and dec methods are bound
        // before any call; if the library cannot be found, initialisation fails with
        // UnsatisfiedLinkError.
        System.loadLibrary("ca_readerc");
    }
    
    public native static int encode(String src_file, String dst_file);
    public native static int dec(String src_file, String dst_file);
    /**
     * A missing or unreadable source yields an empty array, which is shorter than 1024 bytes, so
     * dec_buf rejects it and -1 is returned.
     */
    public static int decode_java(String src, String dst){
    	byte[] src_data = readFileByBytes(src);
    	byte[] dst_data = dec_buf(src_data);
    	if (dst_data == null)
    		return -1; // not an encoded book: nothing is written
    	writeFileByBytes(dst, dst_data);
    	return dst_data.length;
    }
    
    /**
     * Inputs under 1024 bytes are written back unchanged, so the result then equals the source
     * length, not source plus 32.
     */
    public static int encode_java(String src, String dst){
    	byte[] src_data = readFileByBytes(src);
    	byte[] dst_data = enc_buf(src_data);
    	writeFileByBytes(dst, dst_data);
    	return dst_data.length;
    }
    
    /**
     * Errors are printed and swallowed, so the result holds whatever was read before the failure,
     * possibly nothing.
     */
    public static byte[] readFileByBytes(String fileName) {  
        InputStream in = null;  
        ByteArrayOutputStream bs = new ByteArrayOutputStream();  
        try {  
            in = new FileInputStream(fileName);  
            byte[] buf = new byte[1024];  
            int i = -1;  
            while ((i = in.read(buf)) != -1) {  
                bs.write(buf, 0, i);  
            }  
        } catch (Exception e) {  
            e.printStackTrace();  
        } finally {  
            if (in != null) {  
                try {  
                    in.close();  
                } catch (IOException e) {  
                }  
            }  
        }  
        return bs.toByteArray();  
    }  
    public static void writeFileByBytes(String fileName, byte[] bytes){
        OutputStream out = null;  
        
        try {  
            out = new FileOutputStream(fileName);  
            out.write(bytes, 0, bytes.length);
        } catch (Exception e) {  
            e.printStackTrace();  
        } finally {  
            if (out != null) {  
                try {  
                	out.flush();
                	out.close();
                } catch (IOException e) {  
                }  
            }  
        }  
    }
    
    /**
     * Works in place, so the caller's array is changed as well. Each pair of bytes is swapped,
     * leaving a final odd byte alone. Then each 4-byte group in the first 1024 bytes swaps its
     * halves. For a group a b c d, the first step gives b a d c and the second gives d c b a, a
     * full reversal.
     */
    public static byte[] enc_buf(byte[] src_data){
    	int len = src_data.length;
		int end_len = len;
		if(len >= 1024){
			if(end_len % 2!= 0)
				end_len--;
			
			for(int i=0;i<end_len;i+=2)
			{
				byte tmp = src_data[i];
				src_data[i] = src_data[i+1];
				src_data[i+1] = tmp;
			}

			for(int i=0;i<1024;i+=4)
			{
				byte tmp = src_data[i];
				src_data[i]=src_data[i+2];
				src_data[i+2]=tmp;

				tmp = src_data[i+1];
				src_data[i+1]=src_data[i+3];
				src_data[i+3]=tmp;
			}
			byte[] enc_data = new byte[len + 32];
			System.arraycopy(HEADERBYTE, 0,enc_data, 0, 32);  
			System.arraycopy(src_data, 0, enc_data, 32, len);			
			return enc_data;
		}
		else {
			return src_data;
		}
    }
    
    /**
     * Steps run in reverse order on bytes 32 to 1055, then pairs from 32 onward. Since 32 is even,
     * these pairs line up with the ones swapped during encoding, and an odd trailing byte again
     * stays put. Encoded data is always at least 1056 bytes long.
     */
    public static byte[] dec_buf(byte[] src_data){
    	int len = src_data.length;
		int end_len = len;
		if(len >= 1024){
			boolean is_enc = true;
			for(int i=0; i<32; ++i)
				if(src_data[i] != HEADERBYTE[i]){
					is_enc = false;
					break;
				}
			if(!is_enc)
				return null;
			for(int i=32;i<1056;i+=4)
			{
				byte tmp = src_data[i];
				src_data[i]=src_data[i+2];
				src_data[i+2]=tmp;

				tmp = src_data[i+1];
				src_data[i+1]=src_data[i+3];
				src_data[i+3]=tmp;
			}

			if(end_len % 2!= 0)
				end_len--;
			
			for(int i=32;i<end_len;i+=2)
			{
				byte tmp = src_data[i];
				src_data[i] = src_data[i+1];
				src_data[i+1] = tmp;
			}
			
			byte[] dec_data = new byte[len-32];
			System.arraycopy(src_data, 32, dec_data, 0, len-32);  
			
			return dec_data;
		}
		else {
			return null;//如果整个文件小于1024，直接返回空
		}
    }
}
