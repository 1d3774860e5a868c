/*
 * Stand-in for the parts of the phone's Wi-Fi Direct that Robolectric's WifiP2pManager shadow
 * lacks: service discovery (DNS-SD), whose requests would fail on the bare Channel that
 * Robolectric hands out, the device name, and the configuration of a connection. It keeps the
 * service requests and the response listener, answers each request on the main looper as the
 * system does, and lets the caller play a peer whose service is found.
 * Registered for all tests in robolectric.properties.
 */
package com.camera.control.device;

import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.WifiP2pManager.ActionListener;
import android.net.wifi.p2p.WifiP2pManager.Channel;
import android.net.wifi.p2p.WifiP2pManager.DnsSdServiceResponseListener;
import android.net.wifi.p2p.WifiP2pManager.DnsSdTxtRecordListener;
import android.net.wifi.p2p.nsd.WifiP2pServiceRequest;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiP2pManager;

@Implements(WifiP2pManager.class)
public class ShadowWifiP2pDiscovery extends ShadowWifiP2pManager {
    private final List<WifiP2pServiceRequest> serviceRequests = new ArrayList<WifiP2pServiceRequest>();
    private DnsSdServiceResponseListener serviceListener;
    private int discoveries;
    private WifiP2pConfig connection;
    private String deviceName;

    @Implementation
    protected void setDnsSdResponseListeners(Channel channel, DnsSdServiceResponseListener servListener,
            DnsSdTxtRecordListener txtListener) {
        serviceListener = servListener;
    }

    @Implementation
    protected synchronized void addServiceRequest(Channel channel, WifiP2pServiceRequest request, ActionListener listener) {
        serviceRequests.add(request);
        answer(listener, -1);
    }

    @Implementation
    protected synchronized void clearServiceRequests(Channel channel, ActionListener listener) {
        serviceRequests.clear();
        answer(listener, -1);
    }

    @Implementation
    protected synchronized void discoverServices(Channel channel, ActionListener listener) {
        if (serviceRequests.isEmpty()) {
            answer(listener, WifiP2pManager.NO_SERVICE_REQUESTS);
        } else {
            discoveries++;
            answer(listener, -1);
        }
    }

    @Implementation
    protected void connect(Channel channel, WifiP2pConfig config, ActionListener listener) {
        connection = config;
        super.connect(channel, config, listener);
    }

    @Implementation
    protected void setDeviceName(Channel channel, String name, ActionListener listener) {
        deviceName = name;
        answer(listener, -1);
    }

    /** The configuration of the last connection asked for. */
    public WifiP2pConfig getConnection() {
        return connection;
    }

    public String getDeviceName() {
        return deviceName;
    }

    /** How many discoveries were started with service requests in place. */
    public synchronized int getDiscoveries() {
        return discoveries;
    }

    /** A peer's service is found: the response listener hears of it on the main looper. */
    public void foundService(final String instanceName, final String registrationType, final WifiP2pDevice device) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                serviceListener.onDnsSdServiceAvailable(instanceName, registrationType, device);
            }
        });
    }

    private void answer(final ActionListener listener, final int failure) {
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (failure < 0) {
                        listener.onSuccess();
                    } else {
                        listener.onFailure(failure);
                    }
                }
            });
        }
    }
}
