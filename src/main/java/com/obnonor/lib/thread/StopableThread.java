package com.obnonor.lib.thread;

/**
 * A thread whose loops run while threadRunning is true. The flag is true from construction, so
 * loops started by a subclass's run() go at once; stopThread() asks them to end. run() itself
 * does nothing, so subclasses may call super.run() when they have started their work.
 */
public class StopableThread extends Thread {

	protected volatile boolean threadRunning = true;

	public void stopThread() {
		threadRunning = false;
	}

	public boolean isRunning() {
		return threadRunning;
	}
}
