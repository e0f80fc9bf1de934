package com.obnonor.HuntAutoDiscovery;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.obnonor.lib.utils.LogUtil;
import com.sysavia.channel_vision_nvr_2.IPCamApplication;
import com.sysavia.channel_vision_nvr_2.ListNodeEditView.ListNodeEditView;
import com.sysavia.channel_vision_nvr_2.R;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Finds devices on the network: sends one UDP datagram "HUNT_DISCOVERY" to discovery_target at
 * discovery_port and lists every reply "name=<name><br>ip=<ip><br>port=<port>". Picking one opens
 * ListNodeEditView with the name, IP and port filled in.
 */
public class HuntAutoDiscovery extends SherlockFragmentActivity {

	private static final String PROBE = "HUNT_DISCOVERY";
	/**
	 * Replies are collected until none comes for this many ms.
	 */
	private static final int REPLY_TIMEOUT = 2000;

	/**
	 * true: the device is added as an IP camera, false: as a DVR.
	 */
	private boolean mIsIPCam;
	private TextView mMessage;
	private ListView mDeviceListView;
	private ArrayList<Map<String, String>> mDevices = new ArrayList<Map<String, String>>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hunt_auto_discovery);

		ActionBar mActionBar = getSupportActionBar();
		mActionBar.setTitle(R.string.actionbar_back);
		mActionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);

		mIsIPCam = getIntent().getBooleanExtra("IPCAM_OR_DVR", true);
		mMessage = (TextView) findViewById(R.id.hunt_auto_discovery_message);
		mDeviceListView = (ListView) findViewById(R.id.hunt_auto_discovery_list);
		mDeviceListView.setAdapter(new SimpleAdapter(this, mDevices, android.R.layout.simple_list_item_2,
				new String[] { "name", "address" }, new int[] { android.R.id.text1, android.R.id.text2 }));
		mDeviceListView.setOnItemClickListener(onItemClickEditNode);

		new DiscoveryAsync().execute(getString(R.string.discovery_target), getResources().getInteger(R.integer.discovery_port));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		}
		return true;
	}

	private class DiscoveryAsync extends AsyncTask<Object, Void, ArrayList<Map<String, String>>> {

		@Override
		protected ArrayList<Map<String, String>> doInBackground(Object... param) {
			ArrayList<Map<String, String>> devices = new ArrayList<Map<String, String>>();
			DatagramSocket socket = null;
			try {
				socket = new DatagramSocket();
				socket.setBroadcast(true);
				socket.setSoTimeout(REPLY_TIMEOUT);
				byte[] probe = PROBE.getBytes("US-ASCII");
				socket.send(new DatagramPacket(probe, probe.length, InetAddress.getByName((String) param[0]), (Integer) param[1]));
				byte[] buffer = new byte[1024];
				while (true) {
					DatagramPacket reply = new DatagramPacket(buffer, buffer.length);
					socket.receive(reply);
					String text = new String(reply.getData(), 0, reply.getLength(), "US-ASCII");
					LogUtil.d("Discovery reply " + text);
					// key=value pairs separated by "<br>", as the devices answer their CGIs.
					Map<String, String> device = new HashMap<String, String>();
					for (String statement : text.trim().split("<br>")) {
						int equal = statement.indexOf('=');
						if (equal > 0) {
							device.put(statement.substring(0, equal), statement.substring(equal + 1));
						}
					}
					device.put("address", device.get("ip") + ":" + device.get("port"));
					devices.add(device);
				}
			} catch (SocketTimeoutException e) {
				// No more replies.
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (socket != null) {
					socket.close();
				}
			}
			return devices;
		}

		@Override
		protected void onPostExecute(ArrayList<Map<String, String>> devices) {
			mDevices.clear();
			mDevices.addAll(devices);
			((SimpleAdapter) mDeviceListView.getAdapter()).notifyDataSetChanged();
			if (devices.isEmpty()) {
				mMessage.setText(R.string.discovery_no_device);
			} else {
				mMessage.setVisibility(View.GONE);
			}
		}
	}

	private AdapterView.OnItemClickListener onItemClickEditNode = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Map<String, String> device = mDevices.get(position);
			// ListNodeEditView only takes the extras for a new node (selection -1).
			if (mIsIPCam) {
				IPCamApplication.getInstance().setIPCamSelected(-1);
			} else {
				IPCamApplication.getInstance().setDvrSelected(-1);
			}
			Intent intentToEdit = new Intent(HuntAutoDiscovery.this, ListNodeEditView.class);
			intentToEdit.putExtra(ListNodeEditView.KEY_NODE_NAME, device.get("name"));
			intentToEdit.putExtra(ListNodeEditView.KEY_NODE_IP, device.get("ip"));
			intentToEdit.putExtra(ListNodeEditView.KEY_NODE_PORT, device.get("port"));
			startActivity(intentToEdit);
			finish();
		}
	};
}
