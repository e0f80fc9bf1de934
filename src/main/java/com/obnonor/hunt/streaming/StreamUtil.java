/*
 * Blocking helpers that read, skip, copy or drain exact byte counts from an InputStream. They
 * report a short stream differently: readStream throws on an immediate end and returns false on a
 * later one, skipStream reports nothing, and copy returns the count it moved.
 */
package com.obnonor.hunt.streaming;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamUtil {
	private static final int BUFFER_SIZE = 1024 * 4;
	
	/**
	 * Calls read() repeatedly until length bytes are filled, since one read may return fewer. An
	 * end of stream on the first read throws IOException, and a later one gives false. A length of
	 * 0 gives true, and a NullPointerException, such as from a null stream, is logged and gives
	 * false.
	 */
	public static boolean readStream(InputStream is, byte[] b, int length) throws IOException {
		boolean result = false;
		try {
			
			int ret = is.read(b, 0, length);
			if (ret < 0) {
				throw new IOException();
			}
	
			int bytesRead = ret;
			while (bytesRead < length) {
				ret = is.read(b, bytesRead, length - bytesRead);
				if (ret == -1) {
					break;
				}
				bytesRead += ret;
			}
			if (bytesRead == length)
				result = true;
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * Discards input in 1024-byte blocks and then the remainder, e.g. 2500 bytes as 1024, 1024 and
	 * 452. Lengths of 0 or less return at once.
	 */
	public static void skipStream(InputStream is, int length) throws IOException {
		if (length <= 0) {
			return;
		}
		int lengthLeft = length;
		while (lengthLeft > 1024) {
			byte[] b = new byte[1024];
			readStream(is, b, 1024);
			lengthLeft -= 1024;
		}
		
		byte[] b = new byte[lengthLeft];
		readStream(is, b, lengthLeft);

	}
	
	/**
	 * Reads one byte at a time until the tag bytes arrive in sequence, the stream ends or an
	 * IOException occurs. Returns the number of bytes consumed, including the tag itself.
	 */
	public static int skipUntilTag(InputStream is, byte[] tag) {
		int step = 0;
		int skip = 0;
		
		do {
			try {
				int data = is.read();
				
				if (data == -1) {
					break;
				}
				else {
					skip++;
				}
				
				if ((byte)data == tag[step]) {
					step++;
				}
				else {
					step = 0;
				}			
				
				if (step == tag.length) {
					break;
				}
			} catch (IOException e) {
				e.printStackTrace();
				break;
			}
		} while (true);
		
		return skip;
	}
	
	/**
	 * Drains the stream to its end and decodes all the bytes as UTF-8.
	 */
	public static String toString(InputStream inputStream) throws IOException{
        int readBytes = 0;
        byte[] sBuffer = new byte[BUFFER_SIZE];
        ByteArrayOutputStream dataBuffer = new ByteArrayOutputStream();       
        while ((readBytes = inputStream.read(sBuffer, 0, BUFFER_SIZE)) != -1) {
                dataBuffer.write(sBuffer, 0, readBytes);
        }                                    
        return dataBuffer.toString("UTF-8");
    }
	
	
	/**
	 * Copies up to initialBytesToGo bytes: full 4096-byte buffers first, then reads limited to
	 * what is left, so no byte past the limit is taken, e.g. 10000 as 4096, 4096 and 1808 when
	 * reads fill. Returns the bytes copied, which is fewer on end of stream or after a logged
	 * IOException.
	 */
	public static int copy(final InputStream inputStream, 
	                             final OutputStream outputStream, 
	                             final int initialBytesToGo) {
	    int bytesToGo = initialBytesToGo;
	    byte[] buffer = new byte[BUFFER_SIZE];
	    try {
	        while (bytesToGo >= BUFFER_SIZE) {
	            int bytesRead  = inputStream.read(buffer, 0, BUFFER_SIZE);
	            if (bytesRead < 0)
	                return initialBytesToGo - bytesToGo;

	            outputStream.write(buffer, 0, bytesRead);
	            bytesToGo -= bytesRead;
	        }
	        while (bytesToGo > 0) {
	            int bytesRead  = inputStream.read(buffer, 0, bytesToGo);
	            if (bytesRead < 0)
	                return initialBytesToGo - bytesToGo;

	            outputStream.write(buffer, 0, bytesRead);
	            bytesToGo -= bytesRead;
	        }
	        
	    } catch (IOException e) {
	    	e.printStackTrace();
	    }
	    return initialBytesToGo - bytesToGo;
	}
}
