/*
 * Runs a paged grid of camera tiles from posted messages: in IP camera mode the tiles show cameras
 * from the pool, otherwise channels of the selected DVR. INITIATE_INFORMATION binds each tile of
 * mCurrentPage to its device, INITIATE_THREAD starts a QuadNodeUpdateThread that polls each
 * occupied tile on its own thread, and DESTROY_THREAD stops it. Tile messages turn a tile index
 * into an absolute one (page times split mode plus tile), keep it in camClicked, then open a view,
 * confirm a delete or start an edit. Editing a DVR channel downloads its config on a save thread,
 * which then posts playLocalFile back here to read that file.
 */
package com.sysavia.channel_vision_nvr_2.QuadIPCamView;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obnonor.lib.thread.StopableThread;
import com.obnonor.lib.utils.LogUtil;
import com.obnonor.lib.utils.UrlUtil;
import com.sysavia.channel_vision_nvr_2.IPCamHandler;
import com.sysavia.channel_vision_nvr_2.ListNodeEditView.ListNodeEditView;
import com.sysavia.channel_vision_nvr_2.ListNodeEditView.NVR_Camera_EditView;
import com.sysavia.channel_vision_nvr_2.LiveView.NodeThumbView;
import com.sysavia.channel_vision_nvr_2.NodeManager.DvrController;
import com.sysavia.channel_vision_nvr_2.NodeManager.IPCamController;
import com.sysavia.channel_vision_nvr_2.R;
import com.sysavia.channel_vision_nvr_2.SingleIPCamView.SingleIPCamView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class QuadIPCamHandler extends IPCamHandler{

	private static final String TAG = "QuadIPCamHandler";
    /**
     * Set only when the constructor runs in DVR mode.
     */
    private DvrController mDvr;
	private IPCamController mIPCam;
    /**
     * mTotalView bounds which tiles are occupied; showInformation(int) recomputes it for every
     * tile it binds.
     */
    private Integer mTotalPage;
    private Integer mTotalView;
    private Integer mCurrentPage;
    private NodeThumbView[] mIPCamView;
    private LinearLayout[] mQuadView;
    private TextView[] mIPCamText;
    private TextView[] mIPCamIPText;
    private QuadNodeUpdateThread mThread;
    private int mSplitMode = 4;
    private int videoServer;
	/**
	 * viewClicked is the tile index within the page; camClicked is the absolute index built from
	 * it, read later by playLocalFile and parserHybridStatus.
	 */
	private int viewClicked;
	private int camClicked;
	/**
	 * Written by a save thread: the downloaded config file and the two-digit channel text used to
	 * build its property keys.
	 */
	private File NVR_cfgFile;
	private String NVR_cfgCH;
	
    // Message codes
    public final static int INITIATE_THREAD = 0x301;
    public final static int DESTROY_THREAD = 0x303;
    public final static int REFRESH_THREAD = 0x302;
    public final static int INITIATE_INFORMATION = 0x304;
    public final static int UPDATE_PAGE_INFO = 0x0201;
    public final static int PREVIOUS_PAGE = 0x0401;
    public final static int NEXT_PAGE = 0x0402;
    public final static int SET_VIEW_SELECTED = 0x0501;
    public final static int MSG_GO_LISTVIEW = 0x0701;
    public final static int MSG_GO_MATRIXVIEW = 0x0703;
    public final static int MSG_GO_SINGLEVIEW = 0x0704;
    public final static int MSG_GO_NODEEDITVIEW = 0x0705;
    public final static int MSG_NODEDELETE = 0x0706;
	public final static int MSG_EDIT_SINGLEVIEW = 0x0707;
	
    public QuadIPCamHandler(
    		Context context, 
    		LinearLayout[] quadView,
    		NodeThumbView[] image,
    		TextView[] text,
    		TextView[] ipText,
    		int page){
    	super(context);
    	
    	
    	// Initialize all Views to created referance
       	mQuadView = quadView;
       	mIPCamView = image;
       	mIPCamText = text;
       	mIPCamIPText = ipText;  
       	
       	mCurrentPage = page;
    	
    	// Copied once here, so a later change to QuadIPCamView.DeviceIsVideoServer is not seen by
    	// this handler.
    	videoServer = QuadIPCamView.DeviceIsVideoServer;
    	
        if(mIPCamApplication.inIPCamMode()){
        	int selected = mIPCamApplication.getIPCamSelected();
        	// A selection of -1 is replaced with 0 and stored back, so the first device is used.
        	if(selected == -1){
        		selected = 0;
        		mIPCamApplication.setIPCamSelected(selected);
        	}
            mTotalView = mIPCamPool.getIpcamSize();
            // Rounds up so a partial last page still counts: 9 cameras with a split mode of 4 give
            // ceil(2.25) = 3 pages.
            mTotalPage = (int)Math.ceil(
            		(float)mTotalView/
            		(float)mIPCamApplication.getIpcamSplitMode());
        }else{
        	int selected = mIPCamApplication.getDvrSelected();
        	if(selected == -1){
        		selected = 0;
        		mIPCamApplication.setDvrSelected(selected);
        	}
            mDvr = mIPCamApplication.getIPCamPool()
            		.getDvr(selected);
            
            mTotalView = mDvr.getState().getVideoNumber();
            
            mTotalPage = (int)Math.ceil(
            		(float)mTotalView/
            		(float)mDvr.getDvrSplitMode());
        }
    }

    @Override
    public void handleMessage(Message msg) {

    	switch(msg.what){
    	case INITIATE_THREAD:
    		startViewUpdateThreads();
    		break;
    	case REFRESH_THREAD:
    		refreshViewUpdateThreads();
    		break;
    	case DESTROY_THREAD:
    		stopViewUpdateThreads();
    		break;
    	case INITIATE_INFORMATION:
    		showInformation();
    		break;
    	case SET_VIEW_SELECTED:
    		mIPCamApplication.setIPCamSelected(msg.arg1);
    		break;
    	// Refresh request whose arg1 is the camera's pool index (IPCamApplication.InitiateIpcam).
    	case MSG_IPCAM_DATA_REFRESH:
            Log.d(TAG, "MSG_IPCAM_DATA_REFRESH");
            refreshViewUpdateThreadsForIPCam(msg.arg1);
            break;
    	case MSG_GO_SINGLEVIEW:
    		
    		viewClicked = msg.arg1;
    		if(mIPCamApplication.inIPCamMode()){
    			// Absolute pool index of the tapped tile: page 1, split mode 4 and tile 2 give
    			// camera 6.
    			camClicked = mCurrentPage*mIPCamApplication.getIpcamSplitMode() + viewClicked;
    			IPCamController currentIPCam = mIPCamPool.getIPCam(camClicked);
    			// Only an online camera opens the single view; an offline one only gets a toast
    			// with its name.
    			if(currentIPCam.getState().isOnline()){
    				mIPCamApplication.setIPCamSelected(camClicked);
    				
    				Intent intentToSingleIPCamView = new Intent(mContext, SingleIPCamView.class);
    				mContext.startActivity(intentToSingleIPCamView);
    				
    			}else{
    				Toast.makeText(
    						mContext, 
    						"IPCam " + 
    						currentIPCam.getSite().getName() + 
    						" Not Online", 
    						Toast.LENGTH_LONG).show();
    			}
    		}else{
    			// Here the DVR's own online state is checked, and the index is stored as the
    			// selected channel rather than the selected camera.
    			if(mDvr.getState().isOnline()){
    				
    				camClicked = mCurrentPage*mDvr.getDvrSplitMode() + viewClicked;
    				mIPCamApplication.setChannelSelected(camClicked);
    				
    				Intent intentToSingleDvrView = new Intent(mContext, SingleIPCamView.class);
    				mContext.startActivity(intentToSingleDvrView);
    				
    			}else{
    				Toast.makeText(
    						mContext, 
    						"Dvr " + 
    						mDvr.getSite().getName() + 
    						" Not Online", 
    						Toast.LENGTH_LONG).show();
    			}
    		}
    		break;
    	case MSG_GO_NODEEDITVIEW:
    		viewClicked = msg.arg1;

    		// Uses the IP camera split mode to turn the tile into a pool index before opening the
    		// editor for that camera.
    		camClicked = mCurrentPage*mIPCamApplication.getIpcamSplitMode() + viewClicked;
			mIPCamApplication.setIPCamSelected(camClicked);
    		
			Intent intentToEditIPCamView = new Intent(mContext, ListNodeEditView.class);
			mContext.startActivity(intentToEditIPCamView);
    		
    		break;
    	case MSG_NODEDELETE:
    		
    		viewClicked = msg.arg1;

    		camClicked = mCurrentPage*mIPCamApplication.getIpcamSplitMode() + viewClicked;			
    		// Only asks for confirmation; the camera is removed in itemDelete once the user
    		// accepts.
    		checkItemDelete(camClicked);    		
    		break;

    	case MSG_EDIT_SINGLEVIEW:
    		
    		viewClicked = msg.arg1;

    		camClicked = mCurrentPage*mDvr.getDvrSplitMode() + viewClicked;
    		// Config channels count from 1, so camClicked 4 becomes channel 5 and keys like
    		// CAM05_IPADDR; the download runs off the handler thread.
    		save save = new save(camClicked + 1);
    		save.start();
    		break;
    	
    	}

    	// Every message, whether handled above or not, is also passed to the superclass.
    	super.handleMessage(msg);
    }
    
	/**
	 * Field initialisers run when the thread object is created, so splitMode and the size of valid
	 * follow the mode at that moment.
	 */
	private class QuadNodeUpdateThread extends StopableThread{
    	
		// Number of views in each page
		private int splitMode = mIPCamApplication.inIPCamMode()?
				mIPCamApplication.getIpcamSplitMode():
				mDvr.getDvrSplitMode();
		
		// Record views that are valid
		boolean[] valid = new boolean[splitMode];
		
		
		public void run(){

			// First absolute index on this page: with 6 views, page 1 and split mode 4, start is
			// 4, so tiles 0 and 1 get a polling thread and tiles 2 and 3 are marked invalid.
			int start = mCurrentPage*splitMode;
			
		 	/*
		  	 * Create individual view thread here
		  	 * The total number of threads will be
		  	 * equal to the number of camera on the page
		  	 */
		 	for(int i = 0; i < splitMode; i++){
                
				// Check and see if thread's view is valid
				if((start+i) >= 0 && (start+i) < mTotalView){
					
					valid[i] = true;
					quadviewPlayer(i);
					
				}else{
					
					valid[i] = false;
				}
		 	}
	 	
			super.run();
    	}
		
		// Create individual threads for each view
		private void quadviewPlayer(final int currentView){
			// One untracked thread per occupied tile; it ends only through its own loop condition.
			Thread QuadViewThread = new Thread(new Runnable(){
				
	    		public void run() {
	            	
	    			// Once update() returns false or the view is missing, the tile is marked
	    			// invalid and its thread ends.
	    			while(threadRunning && valid[currentView])
	    			{
			            if(valid[currentView]){
			            	
			            	if(mIPCamView[currentView] != null){
						
			            		valid[currentView] = mIPCamView[currentView].update();
			            		
			            	}else{
			            		
			            		valid[currentView] = false;
			            	}
			            }
	    			}
	            }
	    	});
	    	QuadViewThread.start();
		}
		
	}
	
	
	/**
	 * Downloads the device's camera config to NVR.cfg in the app's private storage (it holds the
	 * channel cameras' logins), then posts playLocalFile to this handler.
	 */
	public class save extends Thread {
		private String mUrl;
		private InputStream inputStream;

		public save(int ch) {
			System.out.println("save file");
			// Pads to two digits for the property keys: channel 3 gives "03" and channel 12 gives
			// "12"; this writes the shared NVR_cfgCH field.
			if (ch<10){
				NVR_cfgCH = String.valueOf(ch);
				NVR_cfgCH = "0"+NVR_cfgCH;
			}else 
				NVR_cfgCH = String.valueOf(ch);
		}
		
		@Override
		public void run() {
			
			// Tries the NVR config address first and falls back to the DVR one; if neither gives a
			// stream the thread ends without writing a file or posting anything, so no editor
			// opens.
			mUrl = mDvr.getSite().getNVR_Camera_CFG_Info();
			inputStream = UrlUtil.getInputStream(mUrl);
			if (inputStream == null) {
				mUrl = mDvr.getSite().getDVR_Camera_CFG_Info();
				inputStream = UrlUtil.getInputStream(mUrl);
				if (inputStream == null) 
					return;
			}
			File filesDir = mContext.getFilesDir();
			String APPfile = mContext.getResources().getString(
					R.string.app_name);
			// The file goes in a folder named after the app inside the private files directory,
			// created on first use.
			String photoPath = filesDir.getPath() + "/" + APPfile;
			File Createfile = new File(photoPath);

			if (!Createfile.exists())
				Createfile.mkdirs();

			// FileOutputStream truncates, so each download replaces the previous NVR.cfg.
			File file = new File(photoPath, "NVR.cfg");
			byte[] buffer = new byte[512];
			int bufferLength;
			try {
				FileOutputStream fileOutput = new FileOutputStream(file);
				// Copies in chunks of up to 512 bytes until read returns no bytes.
				while ((bufferLength = inputStream.read(buffer)) > 0) {
					fileOutput.write(buffer, 0, bufferLength);
				}
				fileOutput.close();
				// NVR_cfgFile is set only after the copy finishes and the file is closed; post
				// then runs playLocalFile on this handler's thread, where it starts an activity or
				// shows a dialog. Any failure in the copy is only printed and nothing is posted.
				NVR_cfgFile = file;
				System.out.println("save sussces");
				post(playLocalFile);
			} catch (Exception e) {
				e.printStackTrace();				
			}
			super.run();
		}
	}

	private Runnable playLocalFile = new Runnable(){

		// This runnable is a single shared instance, so Device and hybrid_selectCH_Status keep
		// their values from earlier runs.
		int Device= 0; // 1 when the device reports a hybrid status
		String Camera_Name;
		String Camera_IP;
		String Camera_Port;
		String Camera_Account;
		String Camera_Password;
		String HYBRID_STATUS;
		String hybrid_selectCH_Status;
		
		@Override
		public void run() {
			
			// Does nothing until a save thread has stored a downloaded file.
			if(NVR_cfgFile!=null){
				
				Properties properties = new Properties();
				// If the file cannot be read the error is only printed; properties stays empty and
				// every lookup below returns null.
				try {
					FileInputStream fis = new FileInputStream(NVR_cfgFile.getAbsolutePath());
					properties.load(fis);
				} catch (FileNotFoundException e) {e.printStackTrace();
				} catch (IOException e) {e.printStackTrace();}
			
				Camera_Name = mDvr.getSite().getChannelName(camClicked);
				HYBRID_STATUS = properties.getProperty("HYBRID_STATUS");
				
				// Keys join the padded channel text, for example CAM05_IPADDR when camClicked is
				// 4.
				Camera_IP = properties.getProperty("CAM"+NVR_cfgCH+"_IPADDR");
				Camera_Port = properties.getProperty("CAM"+NVR_cfgCH+"_PORT");
				Camera_Account = properties.getProperty("CAM"+NVR_cfgCH+"_USER");
				Camera_Password = properties.getProperty("CAM"+NVR_cfgCH+"_PASSWORD");
				
				Log.d(TAG,"Test-Edit_camClick = " + camClicked);
				// The chosen channel is also stored as the selected camera before the editor is
				// launched.
				mIPCamApplication.setIPCamSelected(camClicked);
				
				Intent intentToEditIPCamView = new Intent(mContext, NVR_Camera_EditView.class);
				intentToEditIPCamView.putExtra("Camera_CH", camClicked);
				intentToEditIPCamView.putExtra("Camera_Name", Camera_Name);
				intentToEditIPCamView.putExtra("Camera_IP", Camera_IP);
				intentToEditIPCamView.putExtra("Camera_Port", Camera_Port);
				intentToEditIPCamView.putExtra("Camera_Account", Camera_Account);
				intentToEditIPCamView.putExtra("Camera_Password", Camera_Password);
				
				if (HYBRID_STATUS != null) {
					Log.d(TAG,"is HYBRID");
					Device = 1;
					hybrid_selectCH_Status = parserHybridStatus(HYBRID_STATUS);
				}
				
				// A channel whose HYBRID_STATUS bit reads "1" gets a dialog and the editor is not
				// started; any other channel opens the editor with the extras above.
				if ( (Device == 1)&&(hybrid_selectCH_Status.equals("1")) ) {
					mIPCamApplication.createDialog(mContext,"","unable edit that the analog cam!");
				}
				else 
					mContext.startActivity(intentToEditIPCamView);
			}
		}
	};

	/**
	 * HYBRID_STATUS is a decimal number read bit by bit, with bit k standing for channel k. For
	 * example, "5" is 101, so camClicked 1 reads "0" and camClicked 2 and 3 read "1" and "0".
	 */
	private String parserHybridStatus(String status){

		// Integer.valueOf throws NumberFormatException if the value is not a decimal integer; the
		// bit index comes from the shared camClicked, not from an argument.
		int hybrid_status = Integer.valueOf(status);
		return String.valueOf((hybrid_status >> camClicked) & 1);
	}

    
    private void showInformation(){
    	
    	Log.d(TAG, "startViewUpdateThreads " + mCurrentPage + " " + mTotalPage);
    	// mSplitMode is refreshed from the current mode first, since showInformation(int) uses it
    	// for every tile index.
    	if(mIPCamApplication.inIPCamMode()){
    		mSplitMode = mIPCamApplication.getIpcamSplitMode();
    	}else{
    		mSplitMode = mDvr.getDvrSplitMode();
    	}
    	
    	// Show information for each view of the page
    	int j = 0;
    	
    	while(j < mSplitMode){
    		showInformation(j);
			j++;
    	}
    }

    private void showInformation(int view){
    	
        int i;

        // Absolute index of the tile: page 2, split mode 4 and tile 1 give index 9.
        int currentView = mCurrentPage*mSplitMode;
        
        i=currentView+view;
    	
        int ipcamSelectedCH;
		ipcamSelectedCH = (mCurrentPage-1)*4;
        // For a video server the count is the video number of the selected camera rather than the
        // pool size.
        if(mIPCamApplication.inIPCamMode()){
        	if(videoServer==1){
        		mIPCam = mIPCamApplication.getIPCamPool().getIPCam(mIPCamApplication.getIPCamSelected());
        		mTotalView = mIPCam.getState().getVideoNumber();
        	}
        	else{
        		mTotalView = mIPCamPool.getIpcamSize();
        	}
        }else{
        	mTotalView = mDvr.getState().getVideoNumber();
        }
        
        if(i >= 0 && i < mTotalView){
        	mQuadView[view].setVisibility(View.VISIBLE);
        	// Name and address labels are only shown in the four-tile layout.
        	if (mSplitMode != 4 ) {
        		mIPCamText[view].setVisibility(View.GONE);
        		mIPCamIPText[view].setVisibility(View.GONE);
        	}
        	
        	if(mIPCamApplication.inIPCamMode()){
        		
        		if(videoServer==1){
        			// Tile ids are the absolute index offset by ID_QUAD_VIEW; in video server mode
        			// every tile binds the same selected camera with its own channel index i.
        			mIPCamView[view].setId(i+QuadIPCamView.ID_QUAD_VIEW);
        			mIPCamView[view].setVideoServer(mIPCam, i);
        			mIPCamView[view].start();
        		}else{
        			mIPCamText[view].setText(mIPCamPool.getIPCam(i).getSite().getName());
                	mIPCamIPText[view].setText(
                			mIPCamPool.getIPCam(i).getSite().getIp() 
                    	    + ":" + mIPCamPool.getIPCam(i).getSite().getPort());
                	mIPCamView[view].setId(i+QuadIPCamView.ID_QUAD_VIEW);
                	mIPCamView[view].setIpcam(mIPCamPool.getIPCam(i));
                	mIPCamView[view].start();
        		}
        		       		
        	}else{
        		
        		mIPCamText[view].setText(mDvr.getSite().getName() + " - " + mDvr.getSite().getChannelName(i));
        		mIPCamIPText[view].setText(mDvr.getSite().getIp() 
            		    + ":" + mDvr.getSite().getPort());
        		mIPCamView[view].setId(i+QuadIPCamView.ID_QUAD_VIEW);
        		mIPCamView[view].setDvr(mDvr, i);
            	mIPCamView[view].start();

        	}
        	
        }else{
        	
			// Tiles past the last device get id -1 and a reset view, and INVISIBLE keeps their
			// space in the grid.
			mIPCamView[view].setId(-1);
            mIPCamView[view].reset();
        	mQuadView[view].setVisibility(View.INVISIBLE);
        	
        }
        
    }

	private void startViewUpdateThreads(){
		
		// A new update thread is made on each call; refreshViewUpdateThreads stops the old one
		// before calling this.
		mThread = new QuadNodeUpdateThread();
		mThread.start();
		
	}
	
	private void stopViewUpdateThreads(int view){
		
		mIPCamText[view].setText("");
		mIPCamIPText[view].setText("");
		mIPCamView[view].setId(-1);
	}

	private void stopViewUpdateThreads(){
		
		// The null check makes repeated DESTROY_THREAD messages do nothing after the first.
		if(mThread != null){
			mThread.stopThread();
			mThread = null;
		}
	}
	
	private void refreshViewUpdateThreads(){

    	stopViewUpdateThreads();
    	startViewUpdateThreads();		
	}
	
	private void refreshViewUpdateThreads(int view){

	}

	private void refreshViewUpdateThreadsForIPCam(int ipcam){

		// Maps a pool index to its tile on the current page: page 1, split mode 4 and camera 6
		// give tile 2, while camera 2 gives -2 and is ignored.
		int currentView = mCurrentPage*mIPCamApplication.getIpcamSplitMode();

		int currentRelativeSn = ipcam - currentView;
		
		Log.v(TAG, "ipcam: " + Integer.toString(ipcam));
		Log.v(TAG, "currentView: " + Integer.toString(currentRelativeSn));
		
		if(currentRelativeSn >= 0 && currentRelativeSn < mIPCamApplication.getIpcamSplitMode()){
			refreshViewUpdateThreads(currentRelativeSn);
		}
	}

	private void checkItemDelete(final int selectedIPCamSN){
		
		AlertDialog.Builder checkAlertBuilder=new AlertDialog.Builder(mContext);  
        
        String selectedName = null;
        String checkString = null;
        selectedName = mIPCamPool.getIPCam(selectedIPCamSN).getSite().getName();
        checkString = mContext.getString(R.string.check_delete_dialog) + " " + selectedName;
        checkAlertBuilder.setMessage(checkString);        
        // Only the positive button deletes; the negative button has an empty listener and just
        // closes the dialog.
        checkAlertBuilder.setPositiveButton("確定", new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				itemDelete(selectedIPCamSN);
			}  	
        });  
        checkAlertBuilder.setNegativeButton("取消", new DialogInterface.OnClickListener()  {  
        
            public void onClick(DialogInterface dialog, int which) { 		
            	
        }});  

        AlertDialog checkIpcamDialog =checkAlertBuilder.create();  
        
        checkIpcamDialog.show();  
        
	}
	
	public void itemDelete(final int selectedIPCamSN){
		
		// The push-setting request runs on a worker thread, and its reply is only logged. The
		// removal below does not wait for it, so the address is taken before.
		final String url = mIPCamPool.getIPCam(selectedIPCamSN).getSite().getPushSetApi(false);
		new Thread(new Runnable(){
			@Override
			public void run() {
				String str = UrlUtil.getString(url);
				LogUtil.d("getPushSetApi" + str);				
				
			}			
		}).start();
		
		// On success the update thread is restarted and the activity's pager is rebuilt, which
		// needs mContext to be a QuadIPCamView.
		Boolean finalResult = mIPCamPool.removeIPCam(selectedIPCamSN);     

	    if(finalResult){

    		refreshViewUpdateThreads();
            QuadIPCamView activity = (QuadIPCamView) mContext;
            activity.refreshViewPager();
        	
			Log.e(TAG, "Removing IPCam: " + selectedIPCamSN);	

	    }else{
	    	
			String errorMessage = null;
			String selectedIPCamName = null;
			
			// On failure the name is read again from the pool at the same index for the toast.
			selectedIPCamName = mIPCamPool.getIPCam(selectedIPCamSN).getSite().getName();
			errorMessage = mContext.getString(R.string.error_remove_ipcam) + " " + selectedIPCamName;
			Toast.makeText(mContext, errorMessage, Toast.LENGTH_SHORT).show(); 
			Log.e(TAG, "Error Removing IPCam: " + selectedIPCamName);	
	    }							
	}
	
}
