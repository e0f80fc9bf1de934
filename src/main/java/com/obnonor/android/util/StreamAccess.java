package com.obnonor.android.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * Helps read from streams
 * 
 */
public class StreamAccess
{
  /**
   * Skips N bytes from a stream.
   * 
   * @throws IOException
   * */
  public static void skipStream(InputStream stream, int n) throws IOException
  {
    if (n < 0)
      throw new IOException();
    else {
      // Skipping reads and discards the bytes in chunks of at most 1024, so n = 2500 reads 1024,
      // 1024, then 452 bytes.
      int left = n;

      // Read it in chunks
      while (left > 1024) {
        byte[] trash = new byte[1024];
        readStream(stream, trash, 1024);
        left -= 1024;
      }

      // When n is 0 this asks readStream for zero bytes, which returns false without touching the
      // stream.
      byte[] trash = new byte[left];
      readStream(stream, trash, left);
    }
  }

  /**
   * Reads N bytes from a stream.
   * 
   * @throws IOException
   * */
  public static boolean readStream(InputStream is, byte[] buffer, int n) throws IOException
  {
    return readStream(is, buffer, 0, n);
  }

  /**
   * Reads N bytes from a stream.
   * 
   * @throws IOException
   * */
  public static boolean readStream(InputStream is, byte[] buffer, int off, int n)
      throws IOException
  {
    boolean status = false;

    try
    {
      // A negative offset or a count of zero or less reads nothing and reports false.
      if((off < 0) || (n <= 0))
      {
        return status;
      }

      int inTotal = is.read(buffer, off, n);
      int in = inTotal;
      if (in >= 0) {
        // A single read may return fewer bytes than asked, so reading repeats until n bytes arrive
        // or the stream ends.
        while ( (inTotal < n) && (in != -1) && (is != null)) {
          in = is.read(buffer, off + inTotal, n - inTotal);
          if (in == -1 || is == null)
            break;
          inTotal += in;
        }
  
        // True only when exactly n bytes arrived; if the stream ends early, the partial data stays
        // in the buffer and false is returned.
        if (inTotal == n)
          status = true;
      }
    } catch(IndexOutOfBoundsException e) {
      e.printStackTrace();
    } catch(NullPointerException e) {
      e.printStackTrace();
    }

    return status;
  }
  
  /**
   * Reads N bytes from a stream.
   * 
   * @throws IOException
   * */
  public static boolean readStream(InputStream is, byte[] buffer)
      throws IOException
  {
    return readStream(is, buffer, 0, buffer.length);
  }
  
  /**
   * Skip until tag is found.
   */
  public static boolean skipUntilTag(InputStream is, byte[] tag)
  {
    int tagPointer = 0;

    try
    {
      while(true)
      {
        int data = is.read();
        if(data == -1)
        {
          return false;
        }
  
        byte d = (byte)data;
        
        if(d == tag[tagPointer])
        {
          ++tagPointer;
          // True is returned once the stream is positioned just after the last byte of the tag;
          // false means the stream ended first.
          if(tagPointer == tag.length)
          {
            break;
          }
        }
        else
        {
          // The bytes matched so far are the tag's own first bytes: the match goes on from the
          // longest of their tails that, followed by d, starts the tag again (none: from 0).
          int shift = 1;
          for (; shift <= tagPointer; ++shift)
          {
            int i = 0;
            while (shift + i < tagPointer && tag[i] == tag[shift + i])
              ++i;
            if (shift + i == tagPointer && tag[i] == d)
              break;
          }
          tagPointer -= shift - 1;
        }
      }
    } catch(IOException e) {
      e.printStackTrace();
      // A failed read has not found the tag.
      return false;
    }
    
    return true;
  }

}
