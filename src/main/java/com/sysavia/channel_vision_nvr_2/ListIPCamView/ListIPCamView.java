/*
 * Shows the stored cameras or recorders in one list, picking the IPCam list or the DVR list from
 * the application's mode, and routes taps, long presses, the action bar and the bottom button bar
 * to viewing, editing, adding, searching, sorting and event-log screens. The list data lives in a
 * shared pool taken from the application; onResume builds an adapter over it, turns the button
 * listeners on and registers a message handler for the time the screen is visible. Changes to the
 * pool, whether from sorting, deletion, connect requests or handler messages, are applied by
 * posting refreshListView through ListRefreshHandler, which hands the pool's current list to the
 * active adapter. An edit flag switches the action bar, options menu, button bar and adapters
 * between a normal and an edit layout. Listeners are removed while an action is starting and put
 * back by activateButtons.
 */
package com.sysavia.channel_vision_nvr_2.ListIPCamView;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.obnonor.HuntAutoDiscovery.HuntAutoDiscovery;
import com.obnonor.lib.utils.LogUtil;
import com.obnonor.lib.utils.UrlUtil;
import com.sysavia.channel_vision_nvr_2.ConnectionManager.NodeConnection;
import com.sysavia.channel_vision_nvr_2.IPCamApplication;
import com.sysavia.channel_vision_nvr_2.IPCamHandler;
import com.sysavia.channel_vision_nvr_2.IPCamPool;
import com.sysavia.channel_vision_nvr_2.IPCamService;
import com.sysavia.channel_vision_nvr_2.ListDvrView.ListDvrAdapter;
import com.sysavia.channel_vision_nvr_2.ListNodeEditView.ListNodeEditView;
import com.sysavia.channel_vision_nvr_2.NodeManager.DvrController;
import com.sysavia.channel_vision_nvr_2.NodeManager.IPCamController;
import com.sysavia.channel_vision_nvr_2.NodeManager.NodeController;
import com.sysavia.channel_vision_nvr_2.NodeManager.NodeSite;
import com.sysavia.channel_vision_nvr_2.Parameters;
import com.sysavia.channel_vision_nvr_2.PushVideo.PushListActivity;
import com.sysavia.channel_vision_nvr_2.QuadDvrView.QuadDvrView;
import com.sysavia.channel_vision_nvr_2.QuadIPCamView.QuadIPCamView;
import com.sysavia.channel_vision_nvr_2.R;
import com.sysavia.channel_vision_nvr_2.SingleIPCamView.SingleIPCamView;
import com.sysavia.channel_vision_nvr_2.iProSecuMainMenu;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class ListIPCamView extends SherlockFragmentActivity {
    private static final String TAG = "ListIPCamView";
    /**
     * IDs given to the context menu entries in onCreateContextMenu and matched again in
     * onContextItemSelected.
     */
    public static final int MENU_ITEM_INSERT    = 1;
    public static final int MENU_ITEM_REMOVE    = 2;
    public static final int MENU_ITEM_EDIT      = 3;
    
    /**
     * Replaced by a new connection on every checkFw call, from that call's worker thread.
     */
    protected NodeConnection mConnection;

    private NodeSite mNodeSite;
    private NodeController mController;

    private IPCamApplication mIPCamApplication;
    private Context mContext;
    private IPCamPool mIPCamPool;

    private ListView     mListIPCamView;
    private ListIPCamAdapter mIPCamAdapter;
    private ListDvrAdapter mDvrAdapter;
    private ListIPCamHandler mListIPCamHandler;

    /**
     * Sort key passed to the pool: 0 sorts by IP, 1 by title and 2 by status, as mapped in
     * tabSelected and SortIPCam. It starts at 1, so the title tab is highlighted on the first
     * resume.
     */
    private int          mSortState = 1;
    /**
     * Written by the worker thread in checkFw and read by the caller only after that thread has
     * been joined.
     */
    private boolean     mFwIsNew;
    /**
     * True while the list is in edit mode; it is handed to every adapter and refresh and selects
     * the action bar layout and options menu.
     */
    private boolean     mEditState = false;
    private ProgressDialog mProgressDialog = null;
    
    private LinearLayout mSortByTitleBtn;
    private LinearLayout mSortByIpBtn;
    private LinearLayout mSortByStatusBtn;

    private LinearLayout mSortIPCamButton;
    private LinearLayout mAddIPCamButton;
    private LinearLayout mSearchIPCamButton;
    private LinearLayout mQuadIPCamButton;
    private LinearLayout mEventButton;
    private LinearLayout mButtonBar;
    
    /**
     * A no-argument Handler binds to the Looper of the thread that builds the activity, the main
     * thread, so every refreshListView posted here touches the adapters on the UI thread, even
     * when posted from a task callback.
     */
    private Handler ListRefreshHandler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_ipcam);

        mSortByTitleBtn    = (LinearLayout) findViewById(R.id.list_sort_by_title);
        mSortByIpBtn       = (LinearLayout) findViewById(R.id.list_sort_by_ip);
        mSortByStatusBtn   = (LinearLayout) findViewById(R.id.list_sort_by_status);
        mListIPCamView     = (ListView)     findViewById(R.id.ipcam_list_view);
        mSortIPCamButton   = (LinearLayout) findViewById(R.id.list_ipcam_sort_ipcam_button);
        mAddIPCamButton    = (LinearLayout) findViewById(R.id.list_ipcam_add_ipcam_button);
        mSearchIPCamButton = (LinearLayout) findViewById(R.id.list_ipcam_search_ipcam_button);
        mQuadIPCamButton   = (LinearLayout) findViewById(R.id.list_ipcam_go_quad_view_button);
        mEventButton       = (LinearLayout) findViewById(R.id.list_ipcam_event_log);

        mButtonBar = (LinearLayout) findViewById(R.id.list_tab_button);

        mIPCamApplication = IPCamApplication.getInstance();
        mContext = this;
        
        // Only created here; it receives messages just between register() in onResume and
        // deregister() in onPause.
        mListIPCamHandler = new ListIPCamHandler(this);

        // The pool is fetched once here, but onResume may swap in a fresh one from the application
        // when returning from the editor.
        mIPCamPool = mIPCamApplication.getIPCamPool();
    }
    @Override
    protected void onResume(){
        super.onResume();
        // Restores the highlighted sort tab and its listeners for the sort state kept across
        // pauses.
        tabSelected(mSortState);
        // The edit flag survives leaving and returning, so the matching action bar is rebuilt on
        // every resume.
        if (mEditState) {
            EditStateActionBar();
        } else {
            NormalStateActionBar();
        }

        // When returning from the editor with isVideoServerBack set, the pool is emptied and
        // marked as loading; the list size is recorded in the application before removeAll()
        // clears it. The adapter built below then starts from the application's new pool.
        if (mIPCamApplication.inIPCamMode()) {
            mIPCamApplication.setListView();
            if(ListNodeEditView.isVideoServerBack)
            {
                ListNodeEditView.isVideoServerBack = false;
                
                int rightListSize = mIPCamPool.getIPCamList().size();
                mIPCamApplication.setRightListSize(rightListSize);
                mIPCamPool.removeAll();
                mIPCamApplication.setListViewLoading();
                mIPCamPool = mIPCamApplication.getIPCamPool();
                // The posted refresh runs only after onResume returns, so it reaches the adapter
                // created just below rather than the old one.
                ListRefreshHandler.post(new refreshListView());
            }
            
            // A new adapter is built on every resume from the pool's current list, so the rows
            // match the pool order that the click handlers index into.
            ArrayList<IPCamController> list = mIPCamPool.getIPCamList();
            mIPCamAdapter = new ListIPCamAdapter(this, list, mEditState);
            mListIPCamView.setAdapter(mIPCamAdapter);
        } else {
            // Posted before the adapter is set, but it runs on a later turn of the main loop, so
            // it finds the new mDvrAdapter.
            ListRefreshHandler.post(new refreshListView());
            ArrayList<DvrController> list = mIPCamPool.getDvrList();
            mDvrAdapter = new ListDvrAdapter(this, list, mEditState);
            mListIPCamView.setAdapter(mDvrAdapter);
        }

        // Puts back listeners that deactivateButtons removed before another screen was opened;
        // AddIPCam, SearchIPCam and EventLog leave them off until this point.
        activateButtons();
        
        // Paired with deregister() in onPause so refresh messages arrive only while this screen is
        // in front.
        mListIPCamHandler.register();

    }

    @Override
    protected void onPause() {
        mListIPCamHandler.deregister();
        super.onPause();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getSupportMenuInflater().inflate(R.menu.button_list_edit, menu);
        return true;
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The menu is rebuilt on each prepare: outside edit mode it gets the edit/sort items, in
        // edit mode it stays empty. supportInvalidateOptionsMenu calls elsewhere trigger this
        // rebuild after the flag changes.
        menu.clear();
        if (!mEditState) getSupportMenuInflater().inflate(R.menu.button_list_edit, menu);
        
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        
        switch (item.getItemId()) {
        // In edit mode the up arrow acts as Done, leaving edit mode; otherwise it goes back
        // through iProSecuMainMenu.goBack.
        case android.R.id.home:
            if (mEditState) {
                // action bar done function here
                mEditState = false;
                // The flag is cleared before the refresh is posted, so the adapter is handed false
                // and redraws its rows in normal form.
                ListRefreshHandler.post(new refreshListView());
                mButtonBar.setVisibility(View.VISIBLE);
                supportInvalidateOptionsMenu();
                NormalStateActionBar();
            } else {
                // action bar home function here
                iProSecuMainMenu.goBack(this);
            }
            break;
            
        case R.id.menu_edit:
            if (!mEditState) {
                mEditState = true;
                // The flag is set before posting, so the refresh hands true to the adapter; the
                // button bar is hidden while editing.
                ListRefreshHandler.post(new refreshListView());
                mButtonBar.setVisibility(View.GONE);
                supportInvalidateOptionsMenu();
                EditStateActionBar();
            }
            break;
            
        case R.id.menu_sort:
            ShowSortDialog();
            break;
            
        default:
            ret = super.onOptionsItemSelected(item);
            break;
        }
        
        return ret;
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = true;
        // Back mirrors the up arrow: it ends edit mode if active and otherwise leaves the screen.
        // Any other key goes to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mEditState) {
                // action bar done function here
                mEditState = false;
                ListRefreshHandler.post(new refreshListView());
                mButtonBar.setVisibility(View.VISIBLE);
                supportInvalidateOptionsMenu();
                NormalStateActionBar();
                
            } else {
                // action bar home function here
                iProSecuMainMenu.goBack(this);
            }
        } else {
            ret = super.onKeyDown(keyCode, event);
        }
        
        return ret;
    }
    
    /**
     * Offers the sorting_modes entries with no row preselected (-1). Picking a row closes the
     * dialog and uses that row index directly as the sort state, e.g. row 2 becomes state 2. The
     * tab highlight is left as it was until tabSelected next runs.
     */
    private void ShowSortDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setSingleChoiceItems(
            R.array.sorting_modes, 
            -1,
            new DialogInterface.OnClickListener () {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    mSortState = which;
                    new SortIPCamAsync().execute(mSortState);
                }
            }
        );
        
        // Nothing runs on Cancel; AlertDialog closes itself when one of its buttons is pressed.
        builder.setNegativeButton(R.string.dialog_cancel,
                new DialogInterface.OnClickListener() {
                    
                    public void onClick(DialogInterface dialog, int which) {
                        // nothing
                    }
                });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }
    /**
     * Clears all three tabs and gives each the SortIPCam listener, then marks the tab for the
     * given state and removes its listener, so tapping the current sort does nothing. For example,
     * state 0 selects the IP tab and leaves title and status clickable. Any other value leaves all
     * three unselected and clickable.
     */
    private void tabSelected(int state) {
        mSortByTitleBtn.setSelected(false);
        mSortByIpBtn.setSelected(false);
        mSortByStatusBtn.setSelected(false);
        
        mSortByTitleBtn.setOnClickListener(SortIPCam);
        mSortByIpBtn.setOnClickListener(SortIPCam);
        mSortByStatusBtn.setOnClickListener(SortIPCam);
        
        switch (state) {
        case 0:
            mSortByIpBtn.setSelected(true);
            mSortByIpBtn.setOnClickListener(null);
            break;
            
        case 1:
            mSortByTitleBtn.setSelected(true);
            mSortByTitleBtn.setOnClickListener(null);
            break;
            
        case 2:
            mSortByStatusBtn.setSelected(true);
            mSortByStatusBtn.setOnClickListener(null);
            break;
        }
    }

    /**
     * Runs the whole download on a new thread. It tries the NVR config URL first and the DVR URL
     * when the first yields no stream; if both fail it returns without writing anything.
     */
    private void download_cfg_file(DvrController controller) {
        final DvrController node = controller;
        new Thread(new Runnable() {
            public void run() {
                // Prepare the storage path in the app's private storage (the file holds logins)
                File filesDir = mContext.getFilesDir();
                String APP_dir = mContext.getResources().getString(R.string.app_name);
                String storage_path = filesDir.getPath() + "/" + APP_dir;

                String cfg_url = node.getSite().getNVR_Camera_CFG_Info();

                InputStream inputStream = UrlUtil.getInputStream(cfg_url);
                if ( inputStream == null ) {
                    // If the NVR cfg url fails, try the DVR cfg url
                    inputStream = UrlUtil.getInputStream(node.getSite().getDVR_Camera_CFG_Info());
                    if ( inputStream == null ) {
                        return;
                    }
                }

                File dir_path = new File(storage_path);

                // Create the dir if it doesnt already exist
                if (!dir_path.exists()) {
                    dir_path.mkdirs();
                }

                // Always written to <app files>/<app_name>/NVR.cfg, replacing any earlier
                // copy.
                File file = new File(storage_path, "NVR.cfg");
                // Copies in 512-byte chunks. read() returns -1 at end of stream, which the > 0
                // test treats as the end of the loop.
                byte[] buffer = new byte[512];

                try {
                    FileOutputStream fileOutput = new FileOutputStream(file.getAbsolutePath());
                    int bufferLength = 0;
                    while ( (bufferLength = inputStream.read(buffer)) > 0 ) {
                        fileOutput.write(buffer, 0, bufferLength);
                    }
                    fileOutput.close();

                    Log.d(TAG, "Success with downloading CFG file.");
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Handles the three sort tabs: title maps to 1, IP to 0 and status to 2. The sort runs
     * asynchronously, and the listeners come back right after it is started; the non-cancelable
     * progress dialog it shows is what blocks input until sorting ends.
     */
    private View.OnClickListener SortIPCam = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            deactivateButtons();
            
            switch (v.getId()) {
            case R.id.list_sort_by_title:
                mSortState = 1;
                break;
            case R.id.list_sort_by_ip:
                mSortState = 0;
                break;
            case R.id.list_sort_by_status:
                mSortState = 2;
                break;
            }
            new SortIPCamAsync().execute(mSortState);
            // The tab is highlighted right away, before the background sort finishes.
            tabSelected(mSortState);
            activateButtons();
        }
    };

    /**
     * Sets both the IPCam and DVR selections to -1, a value no list position takes, before opening
     * the editor. The listeners stay off until onResume runs again on return.
     */
    private View.OnClickListener AddIPCam = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            deactivateButtons();
            mIPCamApplication.setIPCamSelected(-1);
            mIPCamApplication.setDvrSelected(-1);
            Intent intentAddIPCam = new Intent(mContext, ListNodeEditView.class);
            mContext.startActivity(intentAddIPCam);
        }

    };
    /**
     * The extra carries the mode as a boolean: true in IPCam mode, false in DVR mode.
     */
    private View.OnClickListener SearchIPCam = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            deactivateButtons();
            Intent intentToAutoDiscovery = new Intent(ListIPCamView.this, HuntAutoDiscovery.class);
            intentToAutoDiscovery.putExtra("IPCAM_OR_DVR", mIPCamApplication.inIPCamMode());
            startActivity(intentToAutoDiscovery);
        }

    };
    /**
     * Opens the event log for IPCam or NVR devices according to the current mode, with FROM_PUSH
     * false.
     */
    private View.OnClickListener EventLog = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            deactivateButtons();
            Intent intentToEventLog = new Intent(ListIPCamView.this,PushListActivity.class);
            if(mIPCamApplication.inIPCamMode())
            {
            	intentToEventLog.putExtra("EXTRA_TARGET_DEVICE", Parameters.DeviceType.IPCam);
            }
            else
            {
            	intentToEventLog.putExtra("EXTRA_TARGET_DEVICE", Parameters.DeviceType.NVR);
            }
            intentToEventLog.putExtra("FROM_PUSH", false);
        
            ListIPCamView.this.startActivity(intentToEventLog);
        }

    };
    /**
     * Maps the view-type row to a split mode: 1 to 4, 2 to 9 and 3 to 16. For example, row 2 sets
     * split mode 9 and opens the grid view with VIEWTYPE 2 and isVideoServer 0. Row 0, which
     * GoQuadIPCam preselects, opens nothing and only closes the dialog.
     */
    DialogInterface.OnClickListener viewTypeSelected
    = new DialogInterface.OnClickListener() {

        public void onClick(DialogInterface dialog, int viewTypeIndex) {
            if (viewTypeIndex > 0) {
                switch (viewTypeIndex) {
                case 1:
                    mIPCamApplication.setIpcamSplitMode(4);
                    break;
                case 2:
                    mIPCamApplication.setIpcamSplitMode(9);
                    break;
                case 3:
                    mIPCamApplication.setIpcamSplitMode(16);
                    break;
                }
                Intent intentToQuad = new Intent(mContext, QuadIPCamView.class);
                intentToQuad.putExtra("VIEWTYPE", viewTypeIndex);
                intentToQuad.putExtra("isVideoServer", 0);
                mContext.startActivity(intentToQuad);
            }
            dialog.dismiss();
        }
    };
    /**
     * Offers the grid view only when the pool has at least one IPCam; with none it shows a toast.
     * The listeners come back as soon as the dialog is shown, not when it closes.
     */
    private View.OnClickListener GoQuadIPCam = new View.OnClickListener() {
        public void onClick(View v) {
            deactivateButtons();
            if(mIPCamPool.getIpcamSize().intValue() > 0)
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setSingleChoiceItems(R.array.viewtype, 0, viewTypeSelected);
                builder.setNegativeButton(R.string.dialog_cancel,
                    new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which){}
                    }
                );
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
            else
                Toast.makeText(mContext, R.string.error_no_ipcam, Toast.LENGTH_SHORT).show();
            activateButtons();
        }
    };
    /**
     * Uses the tapped position directly as an index into the pool, which holds because the adapter
     * was built from that same pool list. It branches on the node state: online opens the single
     * view, loading or bad account shows a toast naming the node, and any other state asks the
     * service to connect.
     */
    private AdapterView.OnItemClickListener GoSingleIPCam = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> arg0, View arg1, int position,
                long arg3) {
            deactivateButtons();
            
            IPCamController currentIPCamController = mIPCamPool.getIPCam(position);
            if (currentIPCamController.getState().isOnline()) {
                mIPCamApplication.setIPCamSelected(position);
                Log.d(TAG, "ListView - MacState = " + currentIPCamController.getSite().getMac());
                Log.d(TAG, "ListView - PushState = " + currentIPCamController.getSite().getPushState());
                // Chooses the firmware flag: an empty MAC means old; otherwise a push state other
                // than "NOT_SET" means new, and "NOT_SET" means old. For example, a MAC with push
                // state "NOT_SET" gives old firmware.
                if (currentIPCamController.getSite().getMac().equals("")) { 
                	// No MAC address: treat the IPCam as old firmware
                	mIPCamApplication.enterFwIsOld();
                    Intent intentToSingleIPCamView = new Intent(mContext, SingleIPCamView.class);
                    mContext.startActivity(intentToSingleIPCamView);
                    
                } else if (!currentIPCamController.getSite().getPushState().equals("NOT_SET")) {
                    mIPCamApplication.enterFwIsNew();
                    Intent intentToSingleIPCamView = new Intent(mContext, SingleIPCamView.class);
                    mContext.startActivity(intentToSingleIPCamView);
                    
                } else {
                    mIPCamApplication.enterFwIsOld();
                    Intent intentToSingleIPCamView = new Intent(mContext, SingleIPCamView.class);
                    mContext.startActivity(intentToSingleIPCamView);
                    
                }
                
            } else if (currentIPCamController.getState().isLoading()) {
                String isStillLoading = mContext.getString(R.string.is_still_loading);
                String message = currentIPCamController.getSite().getName() + " " + isStillLoading;
                Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
                
            } else if (currentIPCamController.getState().isBadAccount()) {
                String hasBadAccount = mContext.getString(R.string.has_bad_account);
                String message = currentIPCamController.getSite().getName() + " " + hasBadAccount;
                Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
                
            } else {
                Integer camId = mIPCamPool.getIPCam(position).getSite().getId();
                // The node is marked loading before the service is started, so a second tap during
                // the connection takes the loading branch and only shows a toast.
                mIPCamPool.getIPCam(position).getState().setLoading();
                Intent intentLoadIPCamParameter = new Intent(mContext, IPCamService.class);
                // ask the service to load the IPCam parameters
                intentLoadIPCamParameter.putExtra("Command", IPCamService.COMMAND_IPCAM_CONNECT);
                intentLoadIPCamParameter.putExtra("IPCamId", camId);
                mContext.startService(intentLoadIPCamParameter);
                // Redraws the list so the tapped row shows its new loading state at once.
                ListRefreshHandler.post(new refreshListView());
                
            }
            activateButtons();
        }
    };
    /**
     * Works like GoSingleIPCam for DVRs, but it never removes the listeners first. Online DVRs
     * open with channel 0 selected: a recorder reporting exactly one video goes to the single
     * view, any other count goes to the grid view. The firmware flag depends only on the push
     * state, with no MAC test.
     */
    private AdapterView.OnItemClickListener GoSingleDvr = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> arg0, View arg1, int position,
                long arg3) {
            DvrController currentDvrController = mIPCamPool.getDvr(position);
            
            if (currentDvrController.getState().isOnline()) {
                // DVR selected! Set the dvr to the application
                // so we can reference in the single dvr view
                mIPCamApplication.setDvrSelected(position);
                mIPCamApplication.setChannelSelected(0);
                Intent intentGoDvrView;
                
                if (currentDvrController.getState().getVideoNumber() == 1 ) {
                    intentGoDvrView = new Intent(mContext, SingleIPCamView.class);
                    
                } else {
                    intentGoDvrView = new Intent(mContext, QuadDvrView.class);
                    
                }
                if (!currentDvrController.getSite().getPushState().equals("NOT_SET")) {
                    mIPCamApplication.enterFwIsNew();
                } else {
                    mIPCamApplication.enterFwIsOld();
                }
                
                mContext.startActivity(intentGoDvrView);
                
            } else if (currentDvrController.getState().isLoading()) {
                String dvrName = currentDvrController.getSite().getName();
                String isStillLoading = mContext.getString(R.string.is_still_loading);
                Toast.makeText(mContext, dvrName + " " + isStillLoading, Toast.LENGTH_SHORT).show();
                
            } else if (currentDvrController.getState().isBadAccount()) {
                String dvrName = currentDvrController.getSite().getName();
                String hasBadAccount = mContext.getString(R.string.has_bad_account);
                Toast.makeText(mContext, dvrName + " " + hasBadAccount, Toast.LENGTH_SHORT).show();
                
            } else {
                mIPCamPool.getDvr(position).getState().setLoading();
                Intent intentLoadDvrParameter = new Intent(mContext, IPCamService.class);
                // ask the service to load the DVR parameters
                intentLoadDvrParameter.putExtra("Command", IPCamService.COMMAND_DVR_CONNECT);
                intentLoadDvrParameter.putExtra("DvrId", mIPCamPool.getDvr(position).getSite().getId());
                mContext.startService(intentLoadDvrParameter);
                ListRefreshHandler.post(new refreshListView());
                
            }
            activateButtons();
        }
    };

    /**
     * The item-click listener follows the mode, and the activity itself handles long presses for
     * the context menu. The sort button gets no listener here, just as in deactivateButtons.
     */
    private void activateButtons() {
        if (mIPCamApplication.inIPCamMode()) {
            mListIPCamView.setOnItemClickListener(GoSingleIPCam);
        } else {
            mListIPCamView.setOnItemClickListener(GoSingleDvr);
        }
        mListIPCamView.setOnCreateContextMenuListener(this);
        mSortIPCamButton.setOnClickListener(null);
        mAddIPCamButton.setOnClickListener(AddIPCam);
        mSearchIPCamButton.setOnClickListener(SearchIPCam);
        mQuadIPCamButton.setOnClickListener(GoQuadIPCam);
        mEventButton.setOnClickListener(EventLog);
    }
    /**
     * Removes every list and button listener so no further action can start until activateButtons
     * runs.
     */
    private void deactivateButtons() {
        mListIPCamView.setOnItemClickListener(null);
        mListIPCamView.setOnCreateContextMenuListener(null);
        mSortIPCamButton.setOnClickListener(null);
        mAddIPCamButton.setOnClickListener(null);
        mSearchIPCamButton.setOnClickListener(null);
        mQuadIPCamButton.setOnClickListener(null);
        mEventButton.setOnClickListener(null);
    }

    /**
     * Stores the index in the selection that matches the current mode, then opens the editor.
     */
    public void itemEdit(int selectedIPCamSN) {
        if (mIPCamApplication.inIPCamMode()) {
            mIPCamApplication.setIPCamSelected(selectedIPCamSN);
        } else {
            mIPCamApplication.setDvrSelected(selectedIPCamSN);
        }
        Intent intentEditIPCam = new Intent(mContext, ListNodeEditView.class);
        mContext.startActivity(intentEditIPCam);
    }
    /**
     * Sends the push-deregister request for the device on a worker thread through its own
     * connection, while the pool removal runs here. A successful removal refreshes the list; a
     * failed one shows a toast and logs an error with the device name.
     */
    public void itemDelete(final int selectedIPCamSN) {
        // deregister the push event server for this device, then remove it
    	
    	Boolean removeResult;
        
        if (mIPCamApplication.inIPCamMode()) {
        	// remove
            final String getPushSetApi = mIPCamPool.getIPCam(selectedIPCamSN).getSite().getPushSetApi(false);
            // The request runs on its own thread and its result is only logged; the removal does
            // not wait for it.
            new Thread(new Runnable() {
                 public void run() {
                     try {
                         String getPushSetApiResult = new NodeConnection().getTextFromURL(getPushSetApi);
                         LogUtil.d("getPushSetApi"+ getPushSetApiResult);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                 }
            }).start();        	
            // The pool returns a Boolean, which the test below unboxes.
            removeResult = mIPCamPool.removeIPCam(selectedIPCamSN);
        } else {
        	// remove
            final String getPushSetApi = mIPCamPool.getDvr(selectedIPCamSN).getSite().getPushSetApi(false);
            new Thread(new Runnable() {
                 public void run() {
                     try {
                         String getPushSetApiResult = new NodeConnection().getTextFromURL(getPushSetApi);
                         LogUtil.d("getPushSetApi"+ getPushSetApiResult);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                 }
            }).start();        	
            removeResult = mIPCamPool.removeDvr(selectedIPCamSN);
        }
        // On success the list is redrawn; on failure a toast shows the error text followed by the
        // node name.
        if(removeResult)  ListRefreshHandler.post(new refreshListView());
        else {
            String name;
            if (mIPCamApplication.inIPCamMode()) {
                name = mIPCamPool.getIPCam(selectedIPCamSN).getSite().getName();
            } else {
                name = mIPCamPool.getDvr(selectedIPCamSN).getSite().getName();
            }
            String errorMessage = mContext.getString(R.string.error_remove_ipcam) + " " + name;
            Toast.makeText(mContext, errorMessage, Toast.LENGTH_SHORT).show();
            Log.e(TAG, "Error Removing IPCam: " + name);
        }
    }
    /**
     * Asks for confirmation first; only OK calls itemDelete with the same index, and Cancel does
     * nothing.
     */
    public void checkItemDelete(final int selectedIPCamSN) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if (mIPCamApplication.inIPCamMode()) {
            mIPCamPool.getIPCam(selectedIPCamSN).getSite().getName();
        } else {
            mIPCamPool.getDvr(selectedIPCamSN).getSite().getName();
        }
        String checkMessage = mContext.getString(R.string.check_delete_dialog);
        builder.setTitle(checkMessage);

        builder.setPositiveButton(R.string.dialog_ok,
            new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    itemDelete(selectedIPCamSN);
                }
        });
        builder.setNegativeButton(R.string.dialog_cancel,
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {}
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }
    
    /**
     * Creates a new NodeConnection in the mConnection field.
     * The flag returned is the one the worker thread sets; the call waits for it.
     */
    public boolean checkFw(final int selectedIPCamSN) 
    {
        // The worker sets mFwIsNew to true for any non-null response and to false on an exception.
        // A null response with no exception leaves the flag at its last value.
        Thread check = new Thread(new Runnable() {
            public void run() {
                mConnection = new NodeConnection();
                String CheckApi = mIPCamPool.getIPCam(selectedIPCamSN).getSite().CheckFW();
                try 
                {
                    String result = mConnection.getTextFromURL(CheckApi);

                    if(result != null)
                    {
                        LogUtil.d("getPushSetApi_CheckFW = "+ result);
                        mFwIsNew = true;
                    }
                } 
                catch (Exception e) 
                {
                    mFwIsNew = false;
                    e.printStackTrace();
                }
            }
        });
        check.start();
        // join() makes the caller's thread wait for the whole network request. An interrupt is
        // ignored, and the flag is returned as it stands then.
        try { check.join(); } catch (InterruptedException e) {}
        return mFwIsNew;      	
    }	

    /**
     * The ListView is registered for this in activateButtons, so menuInfo is an
     * AdapterContextMenuInfo whose position indexes the pool list. The header shows the node's
     * name, followed by Edit and Delete entries.
     */
    @Override  
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) 
    {  
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
        String name;
        
        if (mIPCamApplication.inIPCamMode()) {
            name = mIPCamPool.getIPCam(info.position).getSite().getName();
        } else {
            name = mIPCamPool.getDvr(info.position).getSite().getName();
        }
        menu.setHeaderTitle(name);
        menu.add(0, MENU_ITEM_EDIT, 0, R.string.menu_edit).setIcon(android.R.drawable.ic_menu_edit);
        menu.add(0, MENU_ITEM_REMOVE, 0, R.string.menu_delete).setIcon(android.R.drawable.ic_menu_delete);

    }

    /**
     * Returns false for every item. Remove opens the confirmation dialog and Edit opens the
     * editor, both using the long-pressed position.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        super.onContextItemSelected(item);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        // info.position is the index of the selected item
        int selectedIPCamSN = info.position ;
        switch (item.getItemId()) {
            case MENU_ITEM_REMOVE: // remove this ipcam from listview
                checkItemDelete(selectedIPCamSN);
            default:
                Log.e(TAG, "Invalid Context Item Selected: " + item.getItemId());
                break;
            case MENU_ITEM_EDIT:	// edit
                itemEdit(selectedIPCamSN);
                break;
        }
        return false;
    }

    /**
     * Shows the title as "done" with the up arrow; pressing it is handled in
     * onOptionsItemSelected, which ends edit mode.
     */
    private void EditStateActionBar() {
        ActionBar actionBar = getSupportActionBar();
        
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE|ActionBar.DISPLAY_HOME_AS_UP);
        actionBar.setTitle(R.string.actionbar_done);
    }
    
    /**
     * Inflates a new centered custom title on each call and picks its text by mode. In DVR mode it
     * also hides the grid-view button.
     */
    private void NormalStateActionBar() {
        ActionBar actionBar = getSupportActionBar();
        
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM|ActionBar.DISPLAY_SHOW_HOME|ActionBar.DISPLAY_HOME_AS_UP);
        
        // Inflate the custom title view
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);  
        View view = inflater.inflate(R.layout.action_bar_title, null);
        ActionBar.LayoutParams mParams = new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
        mParams.gravity = Gravity.CENTER;
        view.setLayoutParams(mParams);
        
        // Change action bar title based on the current display
        TextView actionBarTitle = (TextView) view.findViewById(R.id.actionbar_title);
        if(mIPCamApplication.inIPCamMode())
        {
            actionBarTitle.setText(R.string.title_activity_ipcam);
        }
        else
        {
            actionBarTitle.setText(R.string.title_activity_dvr);
            mQuadIPCamButton.setVisibility(View.GONE);
        }
        
        actionBar.setCustomView(view);
    }
    
    /**
     * Hands the pool's current list for the active mode, along with the edit flag, to the existing
     * adapter. It does nothing when that mode's adapter has not been created yet.
     */
    private class refreshListView implements Runnable {
        public void run() {
            if (mIPCamApplication.inIPCamMode()) {
                ArrayList<IPCamController> list = mIPCamPool.getIPCamList();
                if (mIPCamAdapter != null) {
                    mIPCamAdapter.refreshList(list, mEditState);
                }
            } else {
                ArrayList<DvrController> list = mIPCamPool.getDvrList();
                if (mDvrAdapter != null) {
                    mDvrAdapter.refreshList(list, mEditState);
                }
            }
        }
    }
    /**
     * Always rebuilds the IPCam adapter from the pool, whatever the current mode.
     */
    public void setListView() {
        ArrayList<IPCamController> list = mIPCamPool.getIPCamList();
        mIPCamAdapter = new ListIPCamAdapter(this, list, mEditState);
        mListIPCamView.setAdapter(mIPCamAdapter);
    }
    
    /**
     * The three refresh messages post a list refresh, and any other message code is logged as an
     * error. Every message is then passed on to IPCamHandler.
     */
    private class ListIPCamHandler extends IPCamHandler {

        public ListIPCamHandler(Context context) {
            super(context);
            
        }

        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;

            switch(what) {
            // node state updates that require a list refresh
            case MSG_IPCAM_DATA_REFRESH:
            case MSG_DVR_DATA_REFRESH:
            case MSG_IPCAM_IMAGE_REFRESH:
                ListRefreshHandler.post(new refreshListView());
                break;

            default:
                Log.e(TAG, "Error Message: " + Integer.toString(what));
                break;
            }
            super.handleMessage(msg);
        }
        
    }
   
    /**
     * params[0] is the sort state. onPreExecute shows an indeterminate, non-cancelable progress
     * dialog on the UI thread, doInBackground sorts the pool list for the current mode off the UI
     * thread, and onPostExecute redraws the list and closes the dialog.
     */
    private class SortIPCamAsync extends AsyncTask<Integer, Void, Void> {
        
        /**
         * A separate dialog for each task, distinct from the activity's own mProgressDialog field.
         */
        ProgressDialog mProgressDialog;
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            String message = mContext.getString(R.string.sorting_ipcam);
            mProgressDialog = ProgressDialog.show(mContext, null, message, true, false);
        }

        @Override
        protected Void doInBackground(Integer... params) {
            if (mIPCamApplication.inIPCamMode()) {
                mIPCamPool.sortIPCam(params[0]);
            } else {
                mIPCamPool.sortDvr(params[0]);
            }
            return null;
        }
        
        @Override
        protected void onPostExecute(Void result) {
            // The refresh is posted, so it runs on a later turn of the main loop, after the dialog
            // has been dismissed.
            ListRefreshHandler.post(new refreshListView());
            mProgressDialog.dismiss();
            super.onPostExecute(result);
        }
    }
}
