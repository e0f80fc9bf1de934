package com.sysavia.channel_vision_nvr_2.NodeManager;

import static org.junit.Assert.assertEquals;

import com.sysavia.channel_vision_nvr_2.Parameters.DeviceType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.Hashtable;

/** GetCameraType's reply names the kind of device and its channels. */
@RunWith(RobolectricTestRunner.class)
public class NodeStateTest {

	private static NodeState parse(String reply) {
		Hashtable<String, String> table = new Hashtable<String, String>();
		for (String item : reply.split("<br>"))
			table.put(item.split("=")[0], item.split("=")[1]);
		NodeState state = new NodeState();
		state.setIPCamOrDvr(table);
		state.setVideoNum(table);
		return state;
	}

	@Test
	public void cameraTypeGivesKindAndChannels() {
		// low byte 0xAA-0xB9 a camera, 0xBA-0xBE or 0x39 a video server, anything else a recorder
		int[] low = { 0xAA, 0xB9, 0xBA, 0xBE, 0x39, 0xA9, 0xBF, 0x60 };
		DeviceType[] kind = { DeviceType.IPCam, DeviceType.IPCam, DeviceType.VideoServer, DeviceType.VideoServer,
				DeviceType.VideoServer, DeviceType.NVR, DeviceType.NVR, DeviceType.NVR };
		for (int i = 0; i < low.length; i++) {
			NodeState state = parse("CameraType=" + (0x40000 | low[i]) + "<br>VideoNum=1");
			assertEquals(Integer.toHexString(low[i]), kind[i], state.m_DeviceType);
			assertEquals(kind[i] == DeviceType.IPCam, state.isIPCam);
			assertEquals(kind[i] == DeviceType.VideoServer, state.isVideoServer);
		}
		// without VideoNum, bits 16-19 give the channels: 0->1, 1->2, 2->4, 3->8, 4->16, 5->9, else none
		int[] channels = { 1, 2, 4, 8, 16, 9, 0 };
		for (int code = 0; code < channels.length; code++)
			assertEquals(channels[code], parse("CameraType=" + ((code << 16) | 0x60)).getVideoNumber());
		assertEquals(16, parse("CameraType=96<br>VideoNum=16").getVideoNumber());
		// a video server 0xBA counts channels in bits 16-19, or in IO_InputNum where 2 counts as 1
		assertEquals(4, parse("CameraType=" + (4 << 16 | 0xBA)).getVideoNumber());
		assertEquals(4, parse("CameraType=" + (4 << 16 | 0xBA) + "<br>VideoNum=4<br>IO_InputNum=4").getVideoNumber());
		assertEquals(1, parse("CameraType=" + (2 << 16 | 0xBA) + "<br>VideoNum=2<br>IO_InputNum=2").getVideoNumber());
	}

	@Test
	public void theWiderOfTwoStreamsIsTheHighOneByNameOrSize() {
		NodeSite site = new NodeSite();
		Hashtable<String, String> d1 = new Hashtable<String, String>(Collections.singletonMap("Resolution", "d1"));
		Hashtable<String, String> vga = new Hashtable<String, String>(Collections.singletonMap("Resolution", "vga"));
		site.setStreamHigher(vga, d1);
		assertEquals(1, site.getStream(true));
		site.setStreamHigher(d1, vga);
		assertEquals(0, site.getStream(true));
		Hashtable<String, String> qqvga = new Hashtable<String, String>(Collections.singletonMap("Resolution", "qqvga"));
		site.setStreamHigher(qqvga, vga);
		assertEquals(1, site.getStream(true));
		// a name without a size that it does not know leaves the order as it was
		site.setStreamHigher(vga, new Hashtable<String, String>(Collections.singletonMap("Resolution", "720p")));
		assertEquals(1, site.getStream(true));
	}
}
