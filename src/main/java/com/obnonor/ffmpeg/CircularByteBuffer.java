/*
 * Queues bytes in a 2×limit array: write appends after the stored bytes, and read takes them from
 * mHead, moving what is left to index 0 once mHead reaches the limit.
 */
package com.obnonor.ffmpeg;

import com.obnonor.lib.utils.LogUtil;

public class CircularByteBuffer<T>
{
  private int    mHead;
  private int    mSize;
  private int    mLimit;
  private byte[] mBuffer;

  public CircularByteBuffer(int nBufferSize)
  {
    mLimit = nBufferSize;
    mHead = 0;
    mSize = 0;
    mBuffer = new byte[mLimit * 2];
  }
  
  public int size()
  {
    return mSize;
  }
  
  public int read(byte[] dst, int offset ,int length)
  {
    int rt = 0;
    // Short reads return only what is stored; for example, asking for 50 with 20 stored gives 20.
    if(mSize >= length)
    {
      rt = length;
    }
    else
    {
      LogUtil.w("No Enough Data");
      rt = mSize;
    }
    
    synchronized (this)
    {
      System.arraycopy(mBuffer, mHead, dst, offset, rt);
      mHead += rt;
      mSize -= rt;
      
      if(mHead >= mLimit)
      {
        System.arraycopy(mBuffer, mHead, mBuffer, 0, mSize);
        mHead = 0;
      }
    }

    return rt;
  }
  
  public int write(byte[] src, int offset, int length)
  {
    int remains = mLimit - mSize;
    
    // All or nothing: a write that does not fit stores nothing and returns 0.
    if(remains >= length)
    {
      synchronized (this)
      {
        System.arraycopy(src, offset, mBuffer, mHead + mSize, length);
        mSize += length;
      }
    }
    else
    {
      LogUtil.e("No Space Remain");
      length = 0;
    }
    
    return length;
  }
  
  public void flush()
  {
    mHead = 0;
    mSize = 0;
  }
}
