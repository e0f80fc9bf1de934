/*
 * Plays one IPCamController on its own thread: run calls playMJ once, then updateMJ in a loop
 * while threadRunning is true.
 */
package com.sysavia.channel_vision_nvr_2.QuadIPCamView;

import com.sysavia.channel_vision_nvr_2.NodeManager.IPCamController;

public class QuadIPCamMJThread extends Thread {
	  private volatile Boolean threadRunning = false;
	  private boolean startDisplay;  
	  
	  private IPCamController mIPCamController;
	  private int mSuccessiveNullImage;

	  public QuadIPCamMJThread(IPCamController ipcam){
		  mIPCamController = ipcam;
	  }
	
	  public void setRunning(Boolean run){
		  threadRunning = run;
	  }
	  
	  public Boolean isRunning() {
		return threadRunning;
	  }
	  
	  
	  @Override
	  public void run() 
	  {		  
		  // threadRunning starts false, so setRunning(true) must come before start or the loop is
		  // skipped; any exception ends the thread.
		  try{	
			  mIPCamController.playMJ();
			  while(threadRunning){
				  mIPCamController.updateMJ();
			  }
		  } catch (Exception ex){
			  ex.printStackTrace();
		  }
	  }
  
}
