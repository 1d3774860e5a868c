/*
 * Plays the controlling device in tests: three loopback server sockets stand in for its control
 * and file ports, and static helpers fake the Wi-Fi Direct state and broadcasts that make the
 * phone connect. A test calls join to form the group, accept to take the phone's control
 * connection, send and next to exchange lines, and file to read uploads, then drop or close to
 * end. Each accept and each control-link read times out after 8 seconds, so a missing connection
 * fails the test instead of hanging.
 */
package com.camera.control;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;

import com.camera.control.device.ShadowWifiP2pDiscovery;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * The controlling peer on 127.0.0.1: its control link on port 42709 and the file ports 42710
 * (photos) and 42711 (videos). It reaches the phone as a Wi-Fi Direct group owner does.
 */
final class Peer {
    /**
     * Sent as the device address in the this-device broadcast that join fakes.
     */
    static final String MAC = "02:00:00:00:00:01";
    /**
     * Bound when the Peer is built, so the phone can connect as soon as join runs; a port already
     * in use makes construction throw IllegalStateException.
     */
    final ServerSocket control = listen(42709), photos = listen(42710), videos = listen(42711);
    private Socket link;
    private BufferedReader reader;
    private Writer writer;

    private static ServerSocket listen(int port) {
        try {
            ServerSocket server = new ServerSocket();
            // Set before bind, so a new Peer can bind the same port while connections of the
            // previous one are still closing.
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress("127.0.0.1", port));
            // Applies to accept: after 8 s without a connection it throws SocketTimeoutException.
            server.setSoTimeout(8000);
            return server;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static ShadowWifiP2pDiscovery p2p(CameraService service) {
        // Under Robolectric the P2P system service is backed by this shadow, which stores the
        // answers to connection and group queries.
        return Shadow.extract(service.getSystemService(Context.WIFI_P2P_SERVICE));
    }

    /** The system's Wi-Fi Direct broadcasts as the phone joins this peer's group, as a client or owner. */
    static void join(Phone phone, boolean owner) throws IOException {
        // The answers are stored for the channel the service itself opened.
        CameraService service = phone.service.get();
        WifiP2pManager.Channel channel = ReflectionHelpers.getField(service, "p2pChannel");
        WifiP2pInfo info = new WifiP2pInfo();
        info.groupFormed = true;
        info.isGroupOwner = owner;
        // The owner address is loopback, where this Peer's sockets listen.
        info.groupOwnerAddress = InetAddress.getByName("127.0.0.1");
        p2p(service).setConnectionInfo(channel, info);
        WifiP2pGroup group = new WifiP2pGroup();
        group.setIsGroupOwner(owner);
        p2p(service).setGroupInfo(channel, group);

        WifiP2pDevice device = new WifiP2pDevice();
        device.deviceAddress = MAC;
        device.deviceName = "Android_1234";
        phone.app.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE, device));
        // Sent last, after the connection, group and device info is in place for the service to
        // use.
        connection(phone, true);
    }

    static void connection(Phone phone, boolean connected) {
        // A Wi-Fi Direct network info, always available, with state and connected flag both
        // following the argument.
        NetworkInfo network = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI_P2P, 0, true, connected);
        phone.app.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_NETWORK_INFO, network));
        Phone.idle();
    }

    /** Waits for the phone's control link. */
    Peer accept() throws IOException {
        // Blocks until the phone connects to port 42709 or the 8 s timeout throws.
        link = control.accept();
        link.setSoTimeout(8000);
        // The reader and writer use the platform default charset.
        reader = new BufferedReader(new InputStreamReader(link.getInputStream()));
        writer = new OutputStreamWriter(link.getOutputStream());
        return this;
    }

    /** The next line from the phone that starts with the prefix; others are passed over. */
    String next(String prefix) throws IOException {
        String line;
        do {
            // Returns null if the phone closes the link before a matching line arrives; a timeout
            // throws instead.
            line = reader.readLine();
        } while (line != null && !line.startsWith(prefix));
        return line;
    }

    void send(String command) throws IOException {
        // Each command is one newline-terminated line; flush sends it at once instead of leaving
        // it in the writer's buffer.
        writer.write(command + "\n");
        writer.flush();
    }

    /** The bytes of the next file sent to that port. */
    static byte[] file(ServerSocket server) throws IOException {
        // Reads until the phone closes its side, so each connection carries one file; the socket
        // is closed afterwards.
        try (Socket socket = server.accept()) {
            return socket.getInputStream().readAllBytes();
        }
    }

    /** The peer drops the control link. */
    void drop() throws IOException {
        // Closing the socket also closes the reader and writer built on its streams.
        link.close();
    }

    void close() throws IOException {
        // Closes only the server sockets; the control link is closed by drop.
        control.close();
        photos.close();
        videos.close();
    }
}
