/*
 * Implements a bounded, blocking FIFO that hands items between threads, with all access guarded by
 * one ReentrantLock. push() waits on the not-full condition while the queue is at capacity, and
 * pop() waits on the not-empty condition while it is empty; each call signals the other side. The
 * storage is a linked list with two sentinel nodes: headOfQueue.next is the oldest element,
 * tailOfQueue.next is the newest (or the head when empty), and the newest element points back at
 * the tail. An optional Handler receives low and high water mark messages while the lock is held.
 */
package com.sysavia.channel_vision_nvr_2.ConnectionManager;

import android.os.Handler;
import android.util.Log;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class MJStreamQueue<DATA_TYPE> { 
   // Definitions
    private static final int PREDEFINED_QUEUE_LENGTH = 3;
    private static final int PREDEFINED_LOW_WATER_MARK = 1;//the low mark message will be sent out when the size of the queue is smaller this value
    /**
     * A high mark message is sent on every push that leaves 2 or more elements, so with capacity 3
     * it fires on both the second and third push.
     */
    private static final int PREDEFINED_HIGH_WATER_MARK = 2;
    private static final String TAG = "MJStreamQueue";
    
    /**
     * A single list node; its next field links toward the tail sentinel.
     */
    class QueueElement<ELEMENT_TYPE>{
    	public ELEMENT_TYPE element;
    	public QueueElement <ELEMENT_TYPE> next;
    }
    /**
     * Holds the two sentinels and the element count; the sentinels never carry data.
     */
    class QueueStructure<QUEUE_TYPE>{
    	public int count = 0;
    	public QueueElement <QUEUE_TYPE> tailOfQueue = new QueueElement<QUEUE_TYPE>();
    	public QueueElement <QUEUE_TYPE> headOfQueue = new QueueElement<QUEUE_TYPE>();
    	public QueueStructure(){ // it is very important to make this queue empty when it is created
    		tailOfQueue.element =null;
    		tailOfQueue.next = headOfQueue;
    		headOfQueue.element =null;
    		headOfQueue.next = tailOfQueue;
    	}

    }
    /**
     * Capacity; push() waits while count equals it, so a length of 0 makes every push wait.
     */
    private int mQueueLength ;
    private QueueStructure<DATA_TYPE> mQueue;
    final Lock mQueueLock;
    final Condition mQueueNotFullCondition;
    final Condition mQueueNotEmptyCondition;
    Handler mWaterMarkHandler ;
    public static final int MSG_LOW_WATER_MARK = 0x101;
    public static final int MSG_HIGH_WATER_MARK = 0x102;
    
    public MJStreamQueue(){
    	mWaterMarkHandler = null;
    	mQueue = new QueueStructure<DATA_TYPE>();
    	mQueueLength = PREDEFINED_QUEUE_LENGTH;    	
    	mQueueLock = new ReentrantLock();
    	mQueueNotFullCondition = mQueueLock.newCondition();
    	mQueueNotEmptyCondition = mQueueLock.newCondition();
    }
    
    public MJStreamQueue(int length){
    	mWaterMarkHandler = null;
    	mQueue = new QueueStructure<DATA_TYPE>();
    	mQueueLength = length;    	
    	mQueueLock = new ReentrantLock();
    	mQueueNotFullCondition = mQueueLock.newCondition();
    	mQueueNotEmptyCondition = mQueueLock.newCondition();
    }
    
    public int getSize(){
    	return mQueue.count;
    }
    //conditionWait for non-empty  queue, then pop out the first element of the stream
    public DATA_TYPE pop() throws InterruptedException{
    		DATA_TYPE popResult ;
        	// Blocks until an element exists, unlinks the oldest, and returns its value;
        	// InterruptedException comes from await().
        	mQueueLock.lock();
        	try{
        		// A while loop, not an if, re-checks the count after every wakeup.
        		while(mQueue.count == 0){
        			Log.d(TAG,"Queue Empty");
        			mQueueNotEmptyCondition.await();// wait for the non-empty condition
        		}
        		QueueElement <DATA_TYPE> currentElement = mQueue.headOfQueue.next;// skip the pseudo header
        		popResult = currentElement.element;
        		mQueue.headOfQueue.next = currentElement.next;
        		mQueue.count--;
        		if(mQueue.count == 0) // the last element is gone: the tail points at the header again
        			mQueue.tailOfQueue.next = mQueue.headOfQueue;
        		//signal the writter to go on
        		mQueueNotFullCondition.signal();
        		// A low mark message is sent on every pop that leaves 0 or 1 elements.
        		if(mQueue.count <= PREDEFINED_LOW_WATER_MARK  && mWaterMarkHandler !=null) // low water mark reached
                	mWaterMarkHandler.sendEmptyMessage(MSG_LOW_WATER_MARK);
        		
        	}finally{
        		mQueueLock.unlock();
        	}
        return popResult;
    }
    public void setWaterMarkHandler(Handler handler){
    	mWaterMarkHandler = handler;
    }
    //condition push the element to the  non-full queue, waiting while the queue is full
    public boolean push(DATA_TYPE data) throws InterruptedException{
	    mQueueLock.lock();
	    try{
	    	// Blocks while full; each pop signals this condition.
	    	while(mQueue.count == mQueueLength){
	    		Log.d(TAG, "Queue Full");
	    		mQueueNotFullCondition.await();// wait for the non-full condition
	    	}
	    	
	    	QueueElement <DATA_TYPE> currentElement = mQueue.tailOfQueue.next;// the last element of the list, n-thElement-1
	    	
	    	QueueElement <DATA_TYPE>newElement = new QueueElement<DATA_TYPE>();
	    	newElement.element = data;
	    	newElement.next = mQueue.tailOfQueue;
	    	// The new node goes after the current newest (or after the head when empty), and the
	    	// tail is then pointed at it.
	    	currentElement.next = newElement ;
	    	mQueue.tailOfQueue.next = newElement;
	    	mQueue.count++;
	    	// signal the conditionWait
	    	mQueueNotEmptyCondition.signal();
	    	if(mQueue.count >= PREDEFINED_HIGH_WATER_MARK && mWaterMarkHandler !=null) // high water mark reached
            	mWaterMarkHandler.sendEmptyMessage(MSG_HIGH_WATER_MARK);
	    	return true;
	    }finally{
	    	mQueueLock.unlock();
	    }
	    
    }
}
