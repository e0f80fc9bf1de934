/*
 * Subclass of NodeState that adds no members of its own.
 */
package com.sysavia.channel_vision_nvr_2.NodeManager;

public class IPCamState extends NodeState{

}
