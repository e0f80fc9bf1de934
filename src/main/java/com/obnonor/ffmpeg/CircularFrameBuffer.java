package com.obnonor.ffmpeg;

import java.util.ArrayList;

/**
 * Fixed ring of slots that holds items in order: put writes at mWriteOffset and moves it on. get
 * takes the oldest item, found by counting mAvailable back from the write position. Both share
 * mOffsetLock, and flush clears everything under that lock.
 */
public class CircularFrameBuffer<T> {
  private static final String TAG = "CircularFrameBuffer";

  /**
   * Slot count; a value of 0 would make the modulo in put and get fail.
   */
  private volatile int mBufferSize;
  /**
   * Index of the next slot put fills; it wraps to 0 after the last slot.
   */
  private volatile int mWriteOffset = 0;
  /**
   * Count of unread items, kept below mBufferSize.
   */
  private volatile int mAvailable   = 0;
  private volatile int mIframeCount = 0;
  
  private String mBufferName = null;
  private ArrayList<T> mBuffer;
  private Object mOffsetLock = new Object();

  public CircularFrameBuffer(int size) {
    this(size, null);
  }

  public CircularFrameBuffer(int size, String name) {

    mBufferName = name;
    mBufferSize = size;
    mBuffer = new ArrayList<T>(mBufferSize);

    // populate buffer with objects set to null
    // will be filled in by calls to put
    for (int i = 0; i < mBufferSize; i++) {
      mBuffer.add(null);
    }
  }

  public int available() {
    return this.mAvailable;
  }

  public void put(T item) {
    mBuffer.set(mWriteOffset, item);
    synchronized (mOffsetLock) {
      mWriteOffset = (mWriteOffset + 1) % mBufferSize;
      // cap at mBufferSize-1
      if (mAvailable < mBufferSize - 1) {
        mAvailable   += 1;  
      }
    }
  }

  public T get() {
    T item = null;
    synchronized (mOffsetLock) {
      if(mAvailable > 0)
      {
        // Oldest unread slot. For example, size 4, writeOffset 1, available 3 gives mod(-2,4)=2.
        int readOffset = mod(mWriteOffset - mAvailable, mBufferSize);
        item = mBuffer.get(readOffset);
        if (mAvailable > 0) {
          mAvailable -= 1;
        }
      }
    }
    
    return item;
  }

  /**
   * Floor modulo, so negative offsets wrap into 0..b-1.
   */
  private int mod(int a, int b) {
    return ((a % b) + b) % b;
  }
  
  /**
   * The I-frame counter is set only by incrementIframeCount and flush.
   */
  public int getIframeCount() {
    return mIframeCount;
  }
  
  public void incrementIframeCount() {
    mIframeCount++;
  }
  
  public boolean flush()
  {
    synchronized (mOffsetLock) {
      for (int i = 0; i < mBufferSize; i++) {
        mBuffer.set(i, null);
      }
      
      mIframeCount = 0;
      mAvailable   = 0;
      mWriteOffset = 0;
    }
    
    // Always returns false.
    return false;
  }
}
