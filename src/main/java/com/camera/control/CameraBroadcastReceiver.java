package com.camera.control;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.WifiP2pManager.Channel;
import android.net.wifi.p2p.WifiP2pManager.ConnectionInfoListener;
import android.net.wifi.p2p.WifiP2pManager.GroupInfoListener;
import android.net.wifi.p2p.WifiP2pManager.PeerListListener;
import android.util.Log;

import java.util.Collection;

public class CameraBroadcastReceiver extends BroadcastReceiver {
    
        private WifiP2pManager manager;
        private Channel channel;
        private CameraService service;
        

        /**
         * Only logs the peer count. The list is not kept.
         */
        private PeerListListener peerListListener = new PeerListListener() 
	{
		@Override
		public void onPeersAvailable(WifiP2pDeviceList peers) {
			Collection<WifiP2pDevice> newPeers = peers.getDeviceList();
			Log.d("PEERS FOUND", "= " + Integer.toString(newPeers.size()));
		}
	};
	
        private GroupInfoListener groupInfoListener = new GroupInfoListener() {
            @Override
            public void onGroupInfoAvailable(WifiP2pGroup group) {
                if (group == null) {
                    Log.d("Camera", "groupInfoAvailable group NULL");
                } else {
                    Log.d("Camera", "groupInfoAvailable " + group.getNetworkName() + (group.isGroupOwner() ? " GO" : ""));
                    // The group is stored before acting on it, so the service can read it during
                    // the calls below.
                    service.p2pGroup = group;
                    // The group owner only reports status. A client starts streaming with value 1.
                    if (group.isGroupOwner()) {
                        service.sendStatusMessage();
                    } else {
                        service.setStreaming(1);
                    }
                }
            }
        };

        private ConnectionInfoListener connectionInfoListener = new ConnectionInfoListener() {
            @Override
            public void onConnectionInfoAvailable(WifiP2pInfo info) {
                Log.d("Camera", "InfoAvailable " +
                    (info.groupFormed ? "Grupo formado " : "") +
                    (info.isGroupOwner ? "GO" : ""));
                // Only a client in a formed group records the owner's address.
                if(info.groupFormed && !info.isGroupOwner) {
                    service.setClientAddress(info.groupOwnerAddress);
                }
            }
        };

	/**
	 * manager may be null and is checked before each request. service is used without a check.
	 */
	public CameraBroadcastReceiver(CameraService service, WifiP2pManager manager, Channel channel)
	{
            this.service = service;
            this.manager = manager;
            this.channel = channel;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
        
            if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {
                // Determine if Wifi P2P mode is enabled or not, alert
                // the service.
                Log.d("Camera", "WIFI_P2P_STATE_CHANGED_ACTION");
                // A missing extra reads as -1, which is treated as disabled.
                service.checkCameraAvailable(intent.getIntExtra(
                    WifiP2pManager.EXTRA_WIFI_STATE, -1) == WifiP2pManager.WIFI_P2P_STATE_ENABLED);
            } else if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {
                // The peer list has changed.
                Log.d("Camera", "WIFI_P2P_PEERS_CHANGED_ACTION");
                // Request available peers from the wifi p2p manager. This is an
                // asynchronous call and the result arrives in
                // PeerListListener.onPeersAvailable()
                if (manager != null) {
                    manager.requestPeers(channel, peerListListener);
                }
            } else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
                // Respond to new connection or disconnections
                Log.d("Camera", "WIFI_P2P_CONNECTION_CHANGED_ACTION");
                NetworkInfo networkInfo = intent
                    .getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
                if (networkInfo.isConnected()) {
                    Log.d("Camera", "dispositivo conectado");
                    if (manager != null) {
                        // Both requests are asynchronous, and each result arrives through its own
                        // listener.
                        manager.requestConnectionInfo(channel, connectionInfoListener);
                        manager.requestGroupInfo(channel, groupInfoListener);
                    }
                } else {
                    Log.d("Camera", "dispositivo NO conectado");
                    // Any loss of connection stops streaming with value 0.
                    service.setStreaming(0);
                }
            } else if (WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION.equals(action)) {
                Log.d("Camera", "WIFI_P2P_THIS_DEVICE_CHANGED_ACTION");
                WifiP2pDevice device = intent.getParcelableExtra(
                    WifiP2pManager.EXTRA_WIFI_P2P_DEVICE);
                // A missing device extra leaves the stored address and name unchanged.
                if (device != null) {
                    service.macAddress = device.deviceAddress;
                    service.setDeviceName(device.deviceName);
                }
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                // ACTION_SCREEN_OFF reaches only receivers registered in code, not those declared
                // in the manifest.
                service.startSensors();
            }
	}
}
