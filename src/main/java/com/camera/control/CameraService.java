/*
 * Turns the device into a remotely driven camera: a foreground service holds wake and Wi-Fi locks,
 * finds a peer through Wi-Fi Direct DNS-SD and connects to it, then keeps a TCP control link to
 * the peer's SERVER_PORT. Pipe-separated commands on that link drive zoom, torch, photos and
 * recording through the shared cameraStates array. The RtspServer of a started streaming camera
 * hands connections to RtspSession threads, which register their Stream in streamCameras under the
 * service lock. Status goes to a bound activity through replyMessenger and to the peer as text or
 * JSON, with filtered GPS and orientation data; captured files go to SERVER_PORT plus an offset.
 */
package com.camera.control;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceRequest;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.RemoteException;
import android.util.Log;
import android.view.Gravity;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.streaming.Stream;
import net.streaming.StreamConfigurator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The entry points are onStartCommand, which puts the service in the foreground, and onBind, which
 * hands out the Messenger whose MessageHandler turns activity messages into camera start and stop
 * calls. All camera hardware, sockets and sensor listeners live inside this single instance.
 */
public class CameraService extends Service {

    /**
     * Estado de cada camara
     */
    private class CameraState implements Stream.Listener {
        /**
         * One instance exists per camera index, created in onCreate. active only records that
         * startCamera ran and stopCamera has not, and sendAllStatus uses it to choose between
         * MSG_STARTED and MSG_STOPPED.
         */
        private boolean active = false; // Camara iniciada
        private int index; // Indice
        private boolean hasStream; // Utiliza streaming
        private boolean audioRecord; // Lleva audio al grabar video
        private int profile; // Calidad elegida para grabar video
        private String supportedProfiles; // Calidades posibles para grabar video
        private int facing; // La camara apunta al frente o atras
        /**
         * Non-null while a recording is being set up or is running. setZoom, setTorch and
         * takeSnapshot prefer it, and sendAllStatus reports MSG_RECORDING whenever it is set.
         */
        private Camera videoCamera; // Camara para grabar videos
        /**
         * Opened by setTorch or startPictureCapture and released by releaseCamera. setRecording
         * takes it over as videoCamera instead of opening the camera a second time.
         */
        private Camera photoCamera; // Camara para fotos
        private SurfaceView photoSurface; // Para preview de tomar foto
        private SurfaceView videoSurface; // Para preview de grabar video
        private MediaRecorder recorder; // Contexto de grabacion
        private String recordPath; // Path de video para grabar
        /**
         * Holds flattened Camera.Parameters text. stopCamera sets it to null, which
         * sendStateToClient sends as "-".
         */
        private String parameters; // Parametros de la camara
        /**
         * Assigned both by RtspServer.run and by startCamera. When it is null or its server is not
         * running, startCamera builds a new server.
         */
        private RtspServer streamer; // Servidor RTSP
        /**
         * Follows the Stream's onPlay and onPause callbacks, so sendAllStatus reports MSG_PAUSED
         * until the stream reports playing.
         */
        private boolean playing = false;

        /**
         * Constructor del objeto
         *
         * @param index Indice de la camara dentro del sistema
         */
        public CameraState(int index) {
            this.index = index;
            // Each camera has its own preferences file, named by the shared prefix followed by the
            // index, so camera 1 reads "DronCameraPref1". Without stored values a camera streams,
            // records without audio and uses QUALITY_HIGH.
            SharedPreferences prefs = getSharedPreferences(PREFERENCES_CAMARA + Integer.toString(index), MODE_PRIVATE);
            hasStream = prefs.getBoolean("has_stream", true);
            audioRecord = prefs.getBoolean("audio_rec", false);
            profile = prefs.getInt("perfil", CamcorderProfile.QUALITY_HIGH);
            // Profiles and facing are read once, when the service creates its camera states.
            supportedProfiles = getSupportedProfiles(index);
            facing = getFacing(index);
        }

        /**
         * Obtener el tipo de camara
         *
         * @param index Indice de la camara
         */
        private int getFacing(int index) {
            // Returns the CameraInfo facing constant, which sendStateToClient sends unchanged as
            // the third per-camera field.
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(index, info);
            return (info.facing);
        }

        /**
         * Obtener perfiles soportados
         *
         * @param index Indice de la camara
         */
        private String getSupportedProfiles(int index) {
            // Probes three families of CamcorderProfile constants, eight consecutive values from
            // each base. For example, the QUALITY_QCIF base tests QUALITY_QCIF itself and the
            // seven constants after it.
            ArrayList<Integer> profiles = new ArrayList<Integer>();

            // Perfiles de calidad
            for (int i = CamcorderProfile.QUALITY_QCIF; i < CamcorderProfile.QUALITY_QCIF + 8; i++) {
                if (CamcorderProfile.hasProfile(index, i)) {
                    profiles.add(i);
                }
            }
            // Perfiles time lapse
            for (int i = CamcorderProfile.QUALITY_TIME_LAPSE_QCIF; i < CamcorderProfile.QUALITY_TIME_LAPSE_QCIF + 8; i++) {
                if (CamcorderProfile.hasProfile(index, i)) {
                    profiles.add(i);
                }
            }
            // Perfiles de alta velocidad
            for (int i = CamcorderProfile.QUALITY_HIGH_SPEED_480P; i < CamcorderProfile.QUALITY_HIGH_SPEED_480P + 8; i++) {
                if (CamcorderProfile.hasProfile(index, i)) {
                    profiles.add(i);
                }
            }

            //Quitar perfiles no soportados
            for (int i = profiles.size() - 1; i >= 0; i--) {
                try {
                    CamcorderProfile.get(index, profiles.get(i));
                } catch (Exception ex) {
                    profiles.remove(i);
                }
            }

            // Joins the remaining profiles with ";", so profiles 4, 5 and 6 give "4;5;6" and no
            // profiles give an empty string. setRecording later passes one of these numbers to
            // CamcorderProfile.get.
            String profList = profiles.isEmpty() ? "" : Integer.toString(profiles.get(0));
            for (int i = 1, j = profiles.size(); i < j; i++) {
                profList += ";" + Integer.toString(profiles.get(i));
            }
            return (profList);
        }

        @Override
        public void onStarted() {
        }

        @Override
        public void onError(int code, int camera, Exception ex) {
            // Only this one code and camera combination is handled. It stores has_stream as false,
            // so later service starts also skip streaming for this camera, then tells the peer
            // through the state line and the activity through MSG_NO_STREAM.
            if (code == 8 && camera == 1) {
                SharedPreferences prefs = getSharedPreferences(PREFERENCES_CAMARA + Integer.toString(index), MODE_PRIVATE);
                prefs.edit().putBoolean("has_stream", false).commit();
                hasStream = false;
                sendStateToClient();
                sendCameraEvent(index, MSG_NO_STREAM);
            }
        }

        @Override
        public void onPlay() {
            // Playback callbacks from the Stream update playing and relay MSG_PLAYING or
            // MSG_PAUSED to the bound activity, if one is registered.
            playing = true;
            sendCameraEvent(index, MSG_PLAYING);
        }

        @Override
        public void onPause() {
            playing = false;
            sendCameraEvent(index, MSG_PAUSED);
        }

        @Override
        public void onBytesSent(long bytes) {
        }
    }

    /**
     * Objeto para recibir los mensajes desde la actividad
     */
    public static class MessageHandler extends Handler {

        /**
         * The weak reference lets the service be collected even while its Messenger still
         * references this handler. Once the service is gone, every message is dropped.
         */
        private final WeakReference<CameraService> service; // Servicio asociado

        MessageHandler(CameraService s) {
            service = new WeakReference<CameraService>(s);
        }

        @Override
        public void handleMessage(Message msg) {
            CameraService s = service.get();
            if (s != null) {
                // arg1 carries the camera index for start and stop. It must lie within
                // cameraStates, because neither startCamera nor stopCamera checks it.
                switch (msg.what) {
                    case MSG_CAMERA_START:
                        s.startCamera(msg.arg1);
                        break;
                    case MSG_CAMERA_STOP:
                        s.stopCamera(msg.arg1);
                        break;
                    case MSG_REGISTER:
                        // Only one client messenger is kept, so a second registration replaces the
                        // first.
                        s.replyMessenger = msg.replyTo;
                        //Cuando un cliente se vincula le mando el estado de las camaras
                        s.sendAllStatus();
                        break;
                    case MSG_UNREGISTER:
                        // Without a registered client every stream is stopped. The state line then
                        // sent to the peer marks each streaming camera with -1, because
                        // replyMessenger is now null.
                        s.replyMessenger = null;
                        s.stopAllStreams();
                        s.sendStateToClient();
                        break;
                    default:
                        super.handleMessage(msg);
                }
            }
        }
    }

    /**
     * Proceso que recibe comandos del cliente
     */
    public class ControlConnection extends Thread implements Runnable {
        /**
         * The service owns this connection through controlConnection. setStreaming replaces it
         * with a fresh instance each time streaming starts, because a finished Thread cannot be
         * started again.
         */
        private Socket socket; // Socket
        private OutputStreamWriter writer; // Para enviar mensajes
        private BufferedReader reader; // Para recibir mensajes
        private boolean connected; // Conectado con el cliente
        private boolean running; // True si debe ejecutar el hilo de mensajes
        /**
         * Limits each connect attempt to 10 s. Combined with the 4 s pause in run, a lost peer is
         * retried roughly every 4 to 14 s.
         */
        private final int connectTimeout = 10000; // Timeout de conexion
        private String incomingLine; // Mensaje recibido

        // Constructor
        public ControlConnection() {
            socket = null;
            writer = null;
            connected = false;
            running = true;
            incomingLine = null;
        }

        /**
         * Intentar durante 10 segundos establecer un socket con el host remoto
         */
        private boolean connect() {
            // Connects only when the peer address has been set and streaming is on. Any earlier
            // socket is closed first, and a successful connect immediately pushes the full camera
            // state line.
            if (clientAddress != null && streaming) {
                try {
                    if (socket != null && !socket.isClosed()) {
                        socket.close();
                    }
                    socket = new Socket();
                    socket.setReuseAddress(true);
                    socket.connect(new InetSocketAddress(clientAddress, SERVER_PORT), connectTimeout);
                    writer = new OutputStreamWriter(socket.getOutputStream());
                    reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                } catch (IOException ex) {
                    return (false);
                }
                connected = true;
                sendStateToClient();
            } else {
                return (false);
            }
            return (true);
        }

        @Override
        public void run() {
            // Loops until shutdown: it connects if needed, reads commands until the peer closes
            // the socket or an I/O error occurs, then waits 4 s. Closing the socket in shutdown is
            // what breaks a blocked readLine.
            while (running) {
                if (!connected) {
                    connect();
                }
                if (connected) {
                    incomingLine = null;
                    try {
                        // Each line is one command, handled on this thread before the next line is
                        // read, so a slow camera call delays later commands.
                        while ((incomingLine = reader.readLine()) != null) {
                            dispatchCommand();
                        }
                        // El cliente cerro la conexion
                        connected = false;
                    } catch (IOException ex) {
                        connected = false;
                    }
                }
                try {
                    if (running) {
                        sleep(4000);
                    }
                } catch (InterruptedException ex) {
                }
            }
        }

        /**
         * Interpreta el mensaje recibido
         */
        private void dispatchCommand() {
            // Fields are separated by "|", and the -1 limit keeps trailing empty fields. So
            // "zoom|0|" yields three fields and then fails in parseInt, rather than losing its
            // last field.
            String[] fields = incomingLine.split("\\|", -1);
            if (fields.length < 2) {
                return;
            }
            int cameraIndex;
            try {
                cameraIndex = Integer.parseInt(fields[1]);
            } catch (NumberFormatException ex) {
                return;
            }
            // The second field must be an integer index within cameraStates. With two cameras,
            // "torch|2|1" is dropped here without a reply.
            if (cameraIndex < 0 || cameraIndex >= cameraStates.length) {
                return;
            }
            try {
                // Commands that are too short or carry non-numeric values throw inside the typed
                // dispatcher and are ignored here. Unknown command names are ignored too.
                dispatchCommand(fields);
            } catch (NumberFormatException ex) {
            } catch (ArrayIndexOutOfBoundsException ex) {
            }
        }

        /**
         * Ejecuta el comando ya separado en campos
         */
        private void dispatchCommand(String[] fields) {
            // The expected shapes are zoom|index|percent, torch|index|0 or 1, snapshot|index,
            // picture|index|parameters and record|index|on|audio|profile|parameters. For example,
            // zoom 50 becomes 0.5, and for record a "1" in the third or fourth field means on or
            // with audio.
            if (fields[0].equals("zoom")) {
                setZoom(Integer.parseInt(fields[1]), Integer.parseInt(fields[2]) / 100f);
            } else if (fields[0].equals("torch")) {
                setTorch(Integer.parseInt(fields[1]), Integer.parseInt(fields[2]) == 1);
            } else if (fields[0].equals("snapshot")) {
                takeSnapshot(Integer.parseInt(fields[1]));
            } else if (fields[0].equals("picture")) {
                startPictureCapture(Integer.parseInt(fields[1]), fields[2]);
            } else if (fields[0].equals("record")) {
                setRecording(Integer.parseInt(fields[1]), Integer.parseInt(fields[2]) == 1, fields[3].equals("1"), Integer.parseInt(fields[4]), fields[5]);
            }
        }

        /**
         * Enviar un mensaje al cliente
         */
        protected void send(String mesg) {
            // Messages are dropped without notice while disconnected. A failed write marks the
            // link down and closes the socket, so the reading loop in run fails and reconnects.
            if (connected && writer != null) {
                try {
                    writer.write(mesg + "\n");
                    writer.flush();
                } catch (IOException ex) {
                    connected = false;
                    try {
                        socket.close();
                    } catch (IOException ey) {
                    }
                }
            }
        }

        /**
         * Finalizar el proceso y liberar el socket
         */
        protected void shutdown() {
            // Clearing running before closing the socket makes run leave its loop once the blocked
            // readLine fails, without trying to reconnect.
            running = false;
            connected = false;
            try {
                if (socket != null && !socket.isClosed()) {
                    socket.close();
                }
            } catch (IOException ex) {
            }
        }
    }

    /**
     * Representa cada sesion RTSP
     */
    public class RtspSession extends Thread implements Runnable {
        /**
         * Serves one accepted RTSP connection on its own thread, for the camera of the RtspServer
         * that accepted it. The Stream it builds on DESCRIBE is registered in streamCameras and
         * stopped when the connection ends.
         */
        private Socket socket; // Socket para esta sesion
        private int cameraIndex; // Indice de camara
        private BufferedReader reader; // Para recibir mensajes
        private OutputStream writer; // Para enviar mensajes
        private Stream session; // Sesion de Stream

        /**
         * Constructor del objeto
         *
         * @param socket RTSP socket
         */
        public RtspSession(Socket socket, int cameraIndex) throws IOException {
            this.socket = socket;
            this.cameraIndex = cameraIndex;
            reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            writer = socket.getOutputStream();
            // A blank Stream lets run and the first DESCRIBE call stop and release before any
            // configured stream exists.
            session = new Stream();
        }

        /**
         * Continuously reads requests from the current socket and responds to them
         */
        public void run() {
            RtspRequest request;
            RtspResponse response;
            // Requests are answered strictly in order. The loop ends on disconnect, on a failed
            // write or when the thread is interrupted.
            while (!interrupted()) {
                request = null;
                response = null;
                // Obtener y parsear la request
                try {
                    request = RtspRequest.parse(reader);
                } catch (SocketException e) {
                    // Desconexion
                    break;
                } catch (Exception e) {
                    // Request invalido
                    response = new RtspResponse();
                    // A request that cannot be parsed gets 400 with no request attached, so
                    // writeResponse finds no CSeq to echo.
                    response.status = "400 Bad Request";
                }
                // Procesar request
                if (request != null) {
                    try {
                        response = handleRequest(request);
                    } catch (Exception e) {
                        // Any exception while handling leaves a fresh response with its default
                        // 500 status. For example, a SETUP without a Transport header fails in
                        // Pattern.matcher and is answered with 500.
                        response = new RtspResponse(request);
                    }
                }
                // Enviar respuesta
                if (response != null) {
                    try {
                        response.writeResponse(writer);
                    } catch (IOException e) {
                        break;
                    }
                }
            }
            // Checking before and after stop means MSG_STREAM_IDLE is sent only when this
            // session's stream was the camera's last active one.
            boolean stopped = hasActiveStream(cameraIndex);
            session.stop(); //Parar stream
            if (stopped && !hasActiveStream(cameraIndex)) {
                sendCameraEvent(cameraIndex, MSG_STREAM_IDLE);
            }
            // After release the stream stays a key of streamCameras until another method removes
            // it or nothing else references it, since the map holds its keys weakly.
            session.release();
            try {
                socket.close();
            } catch (IOException ex) {
            }
        }

        /**
         * Procesa cada request
         */
        public RtspResponse handleRequest(RtspRequest request) throws IOException {
            // Every response starts as 500 with the request attached, so CSeq can be echoed. Each
            // branch below sets the status it needs.
            RtspResponse response = new RtspResponse(request);
            Log.d("Process Request", "Method: " + request.method);

            if (request.method.equalsIgnoreCase("DESCRIBE")) {
                // Un nuevo DESCRIBE reemplaza el stream anterior de esta sesion
                session.stop();
                session.release();
                // CameraState, which implements Stream.Listener, is handed to the builder. The
                // video quality is fixed here and does not come from the client.
                session = StreamConfigurator.create(cameraIndex).settings().quality(
                        new net.streaming.video.VideoQuality(320, 240, 15, 300000)).localAddress(
                        socket.getLocalAddress().getHostAddress()).camera(cameraStates[cameraIndex]).build();


                // When the builder sets no destination, RTP goes back to the address of the RTSP
                // peer.
                if (session.getDestination() == null) {
                    session.setDestination(socket.getInetAddress().getHostAddress());
                }

                session.getSettings().setProtocol(Build.VERSION.SDK_INT >= 18 ? (byte) 5 : (byte) 2);

                // The synchronized service methods read streamCameras under the service monitor,
                // so insertion takes the same lock.
                synchronized (CameraService.this) {
                    streamCameras.put(session, cameraIndex);
                }

                session.start();
                String body = session.getSdp();

                // Content-Base is host:port/ without a scheme, and the SDP goes out as the body.
                response.headers = "Content-Base: " + socket.getLocalAddress().getHostAddress() + ":" + socket.getLocalPort() + "/\r\n" + "Content-Type: application/sdp\r\n";
                response.body = body;
                response.status = "200 OK";
            } else if (request.method.equalsIgnoreCase("OPTIONS")) {
                response.headers = "Public: DESCRIBE,SETUP,TEARDOWN,PLAY,PAUSE\r\n";
                response.status = "200 OK";
            } else if (request.method.equalsIgnoreCase("SETUP")) {
                response.status = "200 OK";
                Pattern p;
                Matcher m;
                int p2, p1, ssrc, trackId;
                // The track number comes from a trackID parameter in the URI, such as
                // .../trackID=1. Without it the reply is 400, and an unknown track gives 404.
                p = Pattern.compile("trackID=(\\w+)", Pattern.CASE_INSENSITIVE);
                m = p.matcher(request.uri);

                if (!m.find()) {
                    response.status = "400 Bad Request";
                } else {
                    trackId = Integer.parseInt(m.group(1));
                    if (!session.hasTrack(trackId)) {
                        response.status = "404 Not Found";
                    } else {
                        // Client ports come from client_port in the Transport header, so
                        // "client_port=5000-5001" gives 5000 and 5001. Otherwise the track's
                        // default ports are used.
                        p = Pattern.compile("client_port=(\\d+)-(\\d+)", Pattern.CASE_INSENSITIVE);
                        m = p.matcher(request.headers.get("transport"));

                        if (!m.find()) {
                            int[] defaultPorts = session.getTrack(trackId).getDefaultPorts();
                            p1 = defaultPorts[0];
                            p2 = defaultPorts[1];
                        } else {
                            p1 = Integer.parseInt(m.group(1));
                            p2 = Integer.parseInt(m.group(2));
                        }

                        ssrc = session.getTrack(trackId).getSsrc();
                        int[] ports = session.getTrack(trackId).getServerPorts();
                        String destination = session.getDestination();
                        session.getTrack(trackId).setClientPorts(p1, p2);

                        // Enabling a track can make the camera's stream active. Comparing before
                        // and after sends MSG_STREAM_ACTIVE only on that transition, mirroring the
                        // MSG_STREAM_IDLE check when a session ends.
                        boolean stopped = hasActiveStream(cameraIndex);
                        session.enableTrack(trackId);
                        if (!stopped && hasActiveStream(cameraIndex)) {
                            sendCameraEvent(cameraIndex, MSG_STREAM_ACTIVE);
                        }

                        // The Transport reply echoes the chosen client ports and adds the server
                        // ports and the hex SSRC. It says multicast or unicast depending on the
                        // destination address. The stream's hashCode serves as the Session id,
                        // which PLAY also sends.
                        response.headers = "Transport: RTP/AVP/UDP;" + (InetAddress.getByName(destination).isMulticastAddress() ? "multicast" : "unicast") + ";destination=" + session.getDestination() + ";client_port=" + p1 + "-" + p2 + ";server_port=" + ports[0] + "-" + ports[1] + ";ssrc=" + Integer.toHexString(ssrc) + ";mode=play\r\n" + "Session: " + Integer.toString(session.hashCode()) + "\r\n" + "Cache-Control: no-cache\r\n";

                    }
                }
            } else if (request.method.equalsIgnoreCase("PLAY")) {
                // RTP-Info lists one url per existing track, each ending in a comma that the
                // substring below removes. With tracks 0 and 1 the header ends in
                // "trackID=1;seq=0".
                String requestAttributes = "RTP-Info: ";
                if (session.hasTrack(0)) {
                    requestAttributes += "url=rtsp://" + socket.getLocalAddress().getHostAddress() + ":" + socket.getLocalPort() + "/trackID=0;seq=0,";
                }
                if (session.hasTrack(1)) {
                    requestAttributes += "url=rtsp://" + socket.getLocalAddress().getHostAddress() + ":" + socket.getLocalPort() + "/trackID=1;seq=0,";
                }
                response.headers = requestAttributes.substring(0, requestAttributes.length() - 1) + "\r\n" + "Session: " + Integer.toString(session.hashCode()) + "\r\n";
                response.status = "200 OK";
            } else if (request.method.equalsIgnoreCase("PAUSE")) {
                // PAUSE and TEARDOWN only answer 200. This method does not touch the stream for
                // them; it keeps running until the connection closes and run stops it.
                response.status = "200 OK";
            } else if (request.method.equalsIgnoreCase("TEARDOWN")) {
                response.status = "200 OK";
            } else {
                // Any other method is answered with 400.
                response.status = "400 Bad Request";
            }
            return response;
        }
    }

    /**
     * Construye un objeto RtspRequest desde un string
     */
    private static class RtspRequest {
        /**
         * Holds one parsed request: the method and URI from the request line, and the headers
         * keyed by lower-cased name, with values kept as written after the colon.
         */
        public String method; // Metodo pedido
        public String uri; // Url pedida
        public HashMap<String, String> headers = new HashMap<String, String>(); // Encabezados

        private static final Pattern requestPattern = Pattern.compile("(\\w+) (\\S+) RTSP", Pattern.CASE_INSENSITIVE); // RequestLine
        /**
         * Header lines split at the colon after a non-blank name. "CSeq: 3" stores key cseq and
         * value " 3", including its leading space.
         */
        private static final Pattern headerPattern = Pattern.compile("(\\S+):(.+)", Pattern.CASE_INSENSITIVE); // Otra linea

        /**
         * Parse the method, uri & headers of a RTSP request
         */
        public static RtspRequest parse(BufferedReader input) throws IOException {
            RtspRequest request = new RtspRequest();
            String line;
            Matcher matcher;

            // Parse method & uri
            if ((line = input.readLine()) == null) {
                // End of stream before any request line surfaces as SocketException, which
                // RtspSession.run treats as a disconnect. A line that does not match makes group
                // throw, which run answers with 400.
                throw new SocketException("Client disconnected");
            }
            matcher = requestPattern.matcher(line);
            matcher.find();
            request.method = matcher.group(1);
            request.uri = matcher.group(2);

            // Parse headers
            while ((line = input.readLine()) != null && line.length() > 3) {
                matcher = headerPattern.matcher(line);
                matcher.find();
                // Keys are lower-cased with Locale.US, so lookups by "cseq" and "transport" work
                // whatever case the client used. A repeated header keeps its last value.
                request.headers.put(matcher.group(1).toLowerCase(Locale.US), matcher.group(2));
            }
            if (line == null) {
                throw new SocketException("Client disconnected");
            }
            return (request);
        }

    }

    /**
     * Respuesta al RTSP request
     */
    private static class RtspResponse {
        /**
         * Status defaults to 500 in both constructors, so a response whose status is never set
         * reports a server error.
         */
        public String status; //Estado de la respuesta
        public String headers; //Encabezados
        public String body; //Cuerpo
        /**
         * Null for responses to unparsable requests; writeResponse then leaves out Cseq.
         */
        private final RtspRequest request; //Request original

        /**
         * Constructor del objeto
         *
         * @param request Request original
         */
        public RtspResponse(RtspRequest request) {
            this.status = "500 Internal Server Error";
            this.body = "";
            this.headers = "";
            this.request = request;
        }

        /**
         * Constructor por defecto
         */
        public RtspResponse() {
            this.status = "500 Internal Server Error";
            this.body = "";
            this.headers = "";
            this.request = null;
        }

        /**
         * Escribe la respuesta en el output
         */
        public void writeResponse(OutputStream output) throws IOException {
            int seqId = -1;
            try {
                // Spaces are stripped because the parsed value keeps the space after the colon. An
                // absent request or header, or a non-number, leaves seqId at -1 and the Cseq line
                // out.
                seqId = Integer.parseInt(request.headers.get("cseq").replace(" ", ""));
            } catch (Exception e) {
            }
            // The layout is: status line, Server with the static deviceName, optional Cseq,
            // Content-Length as the body's character count, the branch headers (which already end
            // in CRLF), one blank line, then the body.
            String response = "RTSP/1.0 " + status + "\r\n" + "Server: " + deviceName + "\r\n" + (seqId >= 0 ? "Cseq: " + seqId + "\r\n" : "") + "Content-Length: " + body.length() + "\r\n" + headers + "\r\n" + body;
            output.write(response.getBytes());
        }
    }

    /**
     * Servidor RTSP
     */
    public class RtspServer extends Thread implements Runnable {

        /**
         * Accepts RTSP connections for one camera on a system-chosen port, which sendStateToClient
         * advertises to the peer. Each connection gets its own RtspSession thread.
         */
        private ServerSocket serverSocket = null; // Socket servidor
        private int port = 0; // Puerto del servidor
        protected boolean running = false; // Servidor corriendo
        private int cameraIndex; // Indice de la camara

        /**
         * Constructor del objeto
         *
         * @param cameraIndex Indice de la camara
         */
        public RtspServer(int cameraIndex) {
            this.cameraIndex = cameraIndex;
            // The thread is a daemon, so a blocked accept does not keep the process alive. The
            // socket is bound before start; if binding fails, the thread is never started, running
            // stays false, and startCamera builds a new server on the next start request.
            setDaemon(true);
            if (bindSocket()) {
                start();
            } else {
                sendCameraEvent(cameraIndex, MSG_STOPPED);
            }
        }

        /**
         * Iniciar un nuevo thread de sesion RTSP en cada nueva conexion
         */
        public void run() {
            running = true;
            // The status line reports this server's port, even before startCamera stores it
            cameraStates[cameraIndex].streamer = this;
            sendCameraEvent(cameraIndex, MSG_STARTED);
            sendStateToClient();
            // accept throws once onServerStopped closes the socket. Because running is already
            // false by then, the stop is not reported twice, while an unexpected accept failure
            // still reports it.
            while (!interrupted()) {
                try {
                    new RtspSession(serverSocket.accept(), cameraIndex).start();
                } catch (IOException e) {
                    if (running) {
                        onServerStopped();
                    }
                    break;
                }
            }
        }

        /**
         * Obtener un puerto para bindear el listener
         */
        private boolean bindSocket() {
            try {
                if (serverSocket != null && !serverSocket.isClosed()) {
                    serverSocket.close();
                }
                // Port 0 asks the system for any free port, whose number is read back below.
                serverSocket = new ServerSocket(port);
            } catch (IOException e) {
                serverSocket = null;
                port = 0;
                return (false);
            }
            port = serverSocket.getLocalPort();
            // getLocalPort returns -1 for an unbound socket, which is treated as a bind failure.
            if (port == -1) {
                port = 0;
            } else {
                return (true);
            }
            return (false);
        }

        /**
         * Obtener el puerto utilizado por el servidor
         */
        protected int getPort() {
            return port;
        }

        /**
         * Finalizar el hilo y liberar los sockets
         */
        protected void onServerStopped() {
            Log.d("CameraService", "CameraServer finalizado " + Integer.toString(cameraIndex));
            // running is cleared before the socket is closed, so the accept loop in run, which
            // fails on the close, sees a deliberate stop.
            running = false;
            sendCameraEvent(cameraIndex, MSG_STOPPED);
            sendStateToClient();
            try {
                if (serverSocket != null && !serverSocket.isClosed()) {
                    serverSocket.close();
                }
            } catch (IOException ex) {
                try {
                    join();
                } catch (InterruptedException ey) {
                }
            }
        }
    }

    // Mensajes
    public static final int MSG_CAMERA_START = 3; // Iniciar servidor de camara
    /**
     * These are what codes: start, stop, register and unregister are accepted by MessageHandler,
     * while MSG_STATUS_CONTROL and MSG_STATUS are sent back to the activity. MSG_UNREGISTER and
     * MSG_STATUS_CONTROL share a value but travel in opposite directions.
     */
    public static final int MSG_CAMERA_STOP = 4; // Parar servidor de camara
    public static final int MSG_REGISTER = 1; // La pantalla pregunta por el estado
    public static final int MSG_UNREGISTER = 2; // La pantalla ya no pregunta
    public static final int MSG_STATUS_CONTROL = 2; // Estado del control remoto
    public static final int MSG_STATUS = 5; // Estado del servicio

    // Estado de camara
    public static final int MSG_STOPPED = 0; // Servidor apagado
    /**
     * Camera states sent as arg2 of the message built in sendCameraEvent, with the camera index in
     * arg1.
     */
    public static final int MSG_STARTED = 1; // Servidor encendido
    public static final int MSG_STREAM_IDLE = 2; // Sin sesion RTSP activa
    public static final int MSG_STREAM_ACTIVE = 3; // Sesion RTSP activa
    public static final int MSG_RECORDING = 4; // Grabacion en curso
    public static final int MSG_RECORDED = 5; // Grabacion terminada
    public static final int MSG_NO_STREAM = 6; // Sin streaming
    public static final int MSG_PLAYING = 7; // Stream en reproduccion
    public static final int MSG_PAUSED = 8; // Transmision en pausa

    // Errores del cliente:
    private static final int ERROR_PICTURE = 10; //No se pudo tomar la foto
    /**
     * Error types that sendError puts in the "error" field, with camara_id naming the camera.
     */
    private static final int ERROR_RECORDING = 11; //No se pudo grabar el video

    // Preferencias
    private static final String PREFERENCES_DCC = "DronCameraPref";
    /**
     * Service-wide settings use this name as given, while CameraState and startCamera append the
     * camera index for per-camera files.
     */
    private static final String PREFERENCES_CAMARA = "DronCameraPref";
    private static final String PREF_NOMBRE = "nombre";
    private static final String PREF_GPS_ACT = "gps_on";
    private static final String PREF_PRESS_ACT = "press_on";
    private static final String PREF_SENSORES_ACT = "sensores_on";
    private static final String PREF_BAJAR = "bajar";

    // Puerto de control del cliente, base de los puertos de transferencia
    private static final int SERVER_PORT = 42709;

    // Archivos
    private static final String FILE_PHOTO_EXTENSION = ".jpg";
    private static final String FILE_VIDEO_EXTENSION = ".mp4";
    /**
     * sendFile adds these offsets to SERVER_PORT: with control port 42709, photos go to 42710 and
     * videos to 42711.
     */
    private static final int FILE_PHOTO_OFFSET = 1;
    private static final int FILE_VIDEO_OFFSET = 2;

    /**
     * Kept so onDestroy can also delete this group as a persistent group. When it is null,
     * onDestroy only removes whatever group is current.
     */
    protected WifiP2pGroup p2pGroup = null; // Grupo P2P
    /**
     * Set through setClientAddress. Both the control link and file transfers use it, and
     * ControlConnection does not connect while it is null.
     */
    private InetAddress clientAddress = null; // Direccion IP del cliente
    private WifiP2pManager p2pManager; // Conectividad WiFi Direct
    private Location lastLocation = null; // Ultima localizacion conocida
    /**
     * Nanosecond timestamps from System.nanoTime. They throttle orientation messages and GPS
     * messages to one per SENSOR_INTERVAL each.
     */
    private long lastSensorTime = System.nanoTime(); // Medicion de sensores
    private long lastSendTime = System.nanoTime(); // Actualizar al cliente
    /**
     * Low-pass filtered in sensorListener and combined in sendOrientation.
     */
    private float[] magneticValues = new float[3]; // Ultimos valores del sensor magnetico
    private float[] accelerometerValues = new float[3]; // Ultimos valores del sensor de aceleracion
    private float pressure = 0; // Ultimo valor de presion
    /**
     * Pressure at the previous location update. Its difference from the current pressure gives the
     * climb used for vertical speed.
     */
    private float referencePressure; // Ultima referencia de presion
    private long lastLocationTime; // Ultima actualizacion de GPS
    private LocationManager locationManager; // Administrador de servicio de GPS
    private LocationListener locationListener; // GPS event listener
    /**
     * Display rotation, read once in onCreate; sendOrientation remaps the sensor axes by it.
     */
    private int rotation; // Orientacion del display
    private WifiP2pManager.Channel p2pChannel; // Conextividad con Grupo P2P
    /**
     * Filtered values produced by updateLocation. Speed and vertical speed are kept in millimetres
     * per second.
     */
    private double latitude; // Latitud filtrada
    private double longitude; // Longitud filtrada
    private double altitude; // Altitud filtrada
    private double verticalSpeed; // Velocidad vertical filtrada
    private float accuracy; // Precision filtrada
    private float distance; // Distancia recorrida filtrada
    private float bearing; // Rumbo filtrado
    private float speed; // Velocidad filtrada
    /**
     * Its binder is what onBind returns, so bound clients talk to MessageHandler.
     */
    private final Messenger messenger = new Messenger(new MessageHandler(this)); // Objeto para manejar mensajes entrantes
    private Messenger replyMessenger; // Objeto para mandar mensajes a la actividad
    private CameraBroadcastReceiver receiver; // Broadcast receiver
    private SensorManager sensorManager; // Manejador de sensores
    private PowerManager.WakeLock wakeLock = null; // Para mantener el dispositivo activo
    private WifiManager.WifiLock wifiLock = null; // Para mantener el WiFi activo
    private ControlConnection controlConnection; // Conexion de control
    /**
     * One entry per camera index, sized in onCreate. The command handlers index it directly.
     */
    private CameraState[] cameraStates; // Estados de las camaras
    /**
     * True while the service is in streaming mode with a peer. Only then does ControlConnection
     * connect and sendStateToClient send, and service discovery pauses meanwhile.
     */
    private boolean streaming = false; //En linea con el cliente
    /**
     * Preview overlays are created and added on the main thread through this handler.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper()); //Handler de main thread
    private Thread discoveryThread; // Busqueda periodica de servicios

    /**
     * Nombre del dispositivo
     */
    private static String deviceName;

    /**
     * Mac del dispositivo
     */
    protected String macAddress;

    /**
     * Setup order matters. The P2P channel exists before the DNS-SD listeners and the receiver
     * that use it, and cameraStates exists before any message can start a camera.
     * controlConnection is only created here; setStreaming starts it later.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_DCC, MODE_PRIVATE);

        // Without a stored name the device model is used, and a stored empty name falls back to a
        // string resource.
        deviceName = prefs.getString(PREF_NOMBRE, android.os.Build.MODEL);
        if (deviceName.isEmpty()) {
            deviceName = getString(R.string.camera);
        }

        //Bloquear que se suspenda el dispositivo
        wakeLock = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "DCCWakelock");
        // The partial wake lock keeps the CPU running with the screen off, and the Wi-Fi lock
        // below keeps the radio up; both last until onDestroy.
        wakeLock.acquire();

        WifiManager wifi = ((WifiManager) getSystemService(WIFI_SERVICE));
        if (wifi != null) {
            wifiLock = wifi.createWifiLock("DCCWifiLock");
        }
        wifiLock.acquire();

        p2pManager = (WifiP2pManager) getSystemService(Context.WIFI_P2P_SERVICE);
        // The channel delivers its callbacks on the main looper.
        p2pChannel = p2pManager.initialize(this, getMainLooper(), null);

        // Intents a recibir
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);

        WifiP2pManager.DnsSdTxtRecordListener txtListener = new WifiP2pManager.DnsSdTxtRecordListener() {

            @Override
            public void onDnsSdTxtRecordAvailable(String fullDomain, Map<String, String> txtRecord,
                                                  WifiP2pDevice device) {
                Log.d("TxtRecordAvailable", fullDomain);
            }
        };

        WifiP2pManager.DnsSdServiceResponseListener servListener = new WifiP2pManager.DnsSdServiceResponseListener() {

            @Override
            public void onDnsSdServiceAvailable(String instanceName, String registrationType,
                                                WifiP2pDevice srcDevice) {
                Log.d("DNSServiceAvailable", instanceName + ":" + registrationType);
                // Any DNS-SD service found starts a P2P connection to the device that announced
                // it.
                connectToDevice(srcDevice.deviceAddress);
            }
        };

        p2pManager.setDnsSdResponseListeners(p2pChannel, servListener, txtListener);

        receiver = new CameraBroadcastReceiver(this, p2pManager, p2pChannel);

        registerReceiver(receiver, intentFilter);

        // Sized by the number of cameras present now; every later index check compares against
        // this length.
        cameraStates = new CameraState[Camera.getNumberOfCameras()];
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            cameraStates[i] = new CameraState(i);
        }

        controlConnection = new ControlConnection();

        //Rotacion del dispositivo
        rotation = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getRotation();

        // GPS can be turned off by preference. Sensors are started regardless, and each sensor
        // group checks its own preference.
        if (prefs.getBoolean(PREF_GPS_ACT, true)) {
            startLocationUpdates();
        }

        startSensors();

        startServiceDiscovery();
    }

    @Override
    public void onDestroy() {
        // Camera users are stopped before the cameras are released, and the locks are released
        // last, after the sockets and listeners are gone.
        stopAllCameras();
        stopAllRecordings();
        releaseAllCameras();

        // Interrupting the discovery thread ends it at its next sleep or loop check; pending
        // service requests are then cleared.
        discoveryThread.interrupt();
        p2pManager.clearServiceRequests(p2pChannel, null);

        if (receiver != null) {
            unregisterReceiver(receiver);
        }
        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
            locationManager = null;
        }
        if (p2pGroup != null) {
            // A known group is also deleted from persistent storage; otherwise any current group
            // is just removed.
            removeP2pGroup(p2pGroup);
        } else {
            p2pManager.removeGroup(p2pChannel, null);
        }

        if (sensorManager != null) {
            sensorManager.unregisterListener(sensorListener);
        }
        if (controlConnection != null) {
            controlConnection.shutdown();
        }

        if (wifiLock != null) {
            wifiLock.release();
        }
        if (wakeLock != null) {
            wakeLock.release();
        }

        Log.d("CameraService", "destroyed");
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start call posts the same foreground notification. Tapping it brings an existing
        // CamaraActivity to the front rather than stacking a new one.
        Intent notificationIntent = new Intent(this, CamaraActivity.class);

        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        startForeground(NOTIFICATION_ID, new Notification.Builder(this).setContentTitle(getText(R.string.app_name)).setContentIntent(PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT)).setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_launcher)).setSmallIcon(Build.VERSION.SDK_INT >= 21 ? R.drawable.notif_icon_white : R.drawable.ic_launcher).build());

        //Reiniciar el servicio si el sistema lo detiene
        return (START_STICKY);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    /**
     * Destruir el grupo P2P actual
     */
    private void removeP2pGroup(WifiP2pGroup p2pGroup) {
        // getNetworkId and deletePersistentGroup are looked up by reflection. If either lookup or
        // call throws, the failure is only logged, and the group has still been removed.
        p2pManager.removeGroup(p2pChannel, null);
        try {
            Integer netId = (Integer) WifiP2pGroup.class.getMethod("getNetworkId").invoke(p2pGroup);
            WifiP2pManager.class.getMethod("deletePersistentGroup", WifiP2pManager.Channel.class, int.class, WifiP2pManager.ActionListener.class).invoke(p2pManager, p2pChannel, netId, null);
        } catch (Exception ey) {
            Log.e("CameraService", "error borrado de grupo", ey);
        }
    }

    /**
     * Modificar en el sistema el nombre visible de este dispositivo
     *
     * @param name Nombre actual
     */
    protected void setDeviceName(String name) {
        // The argument is the name the framework reports now. The stored deviceName is pushed
        // through the reflected setDeviceName only when it is non-empty and differs, so repeated
        // calls with the same name do nothing.
        if (!deviceName.isEmpty() && !deviceName.equals(name)) {
            try {
                WifiP2pManager.class.getMethod("setDeviceName", WifiP2pManager.Channel.class, String.class, WifiP2pManager.ActionListener.class).invoke(p2pManager, p2pChannel, deviceName, null);
            } catch (Exception ey) {
                Log.e("CameraService", "error cambio de nombre de dispositivo", ey);
            }
        }
    }

    /**
     * Mandar a la activity el estado del servicio
     */
    protected void sendStatusMessage() {
        // Carries no arguments; the message code alone tells the activity about the service state.
        if (replyMessenger != null) {
            Message msg = Message.obtain(null, MSG_STATUS);
            try {
                replyMessenger.send(msg);
            } catch (RemoteException ex) {
            }
        }
    }


    /**
     * Obtener las actualizaciones de GPS
     */
    private void startLocationUpdates() {
        // Runs once, because a second call finds locationManager already set. Updates are
        // requested even when the GPS provider is off, after a toast. With zero minimum time and
        // distance, every reading arrives on the main looper.
        if (locationManager == null && getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS)) {
            locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
            if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                Toast.makeText(this, getText(R.string.no_gps), Toast.LENGTH_LONG).show();
            }
            locationListener = new LocationListener() {

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                }

                @Override
                public void onLocationChanged(Location loc) {
                    updateLocation(loc);
                }
            };
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener, Looper.getMainLooper());
        }
    }

    /**
     * Actualizar la ubicacion GPS
     *
     * @param loc GPS location
     */
    private void updateLocation(Location loc) {
        // A low-pass filter on each reading, where loadFactor is the weight of the old value. A
        // reading more accurate than the filtered accuracy replaces the state outright (factor 0).
        // Otherwise the factor is 0.8 times the accuracy, capped at 100 m, divided by 100: 50 m
        // gives 0.4, so the new latitude is 0.4 old plus 0.6 new, while 100 m or worse gives 0.8.
        float loadFactor = 0.0f;

        if (lastLocation != null) {
            if (loc.getAccuracy() < accuracy) {
                loadFactor = 0.0f;
            } else {
                loadFactor = SMOOTH_FACTOR * Math.min(100.0f, loc.getAccuracy()) / 100.0f;
            }
            latitude = (loadFactor * latitude) + ((1.0f - loadFactor) * loc.getLatitude());
            longitude = (loadFactor * longitude) + ((1.0f - loadFactor) * loc.getLongitude());
            accuracy = (loadFactor * accuracy) + ((1.0f - loadFactor) * loc.getAccuracy());
            // distance smooths the step since the previous reading. It is kept but not included in
            // the message below.
            distance = (loadFactor * distance) + ((1.0f - loadFactor) * loc.distanceTo(lastLocation));
            // Without a reported bearing, the heading is taken from the previous reading toward
            // this one.
            if (loc.hasBearing()) {
                bearing = (loadFactor * bearing) + ((1.0f - loadFactor) * loc.getBearing());
            } else {
                bearing = (loadFactor * bearing) + ((1.0f - loadFactor) * lastLocation.bearingTo(loc));
            }
            // With a barometer reading, climb comes from the pressure change since the last
            // update. The first time, the reference equals the current pressure, so the climb is
            // 0.
            if (pressure > 0) {
                if (referencePressure == 0) {
                    referencePressure = pressure;
                }
                float alt = SensorManager.getAltitude(SensorManager.PRESSURE_STANDARD_ATMOSPHERE, pressure);
                alt -= SensorManager.getAltitude(SensorManager.PRESSURE_STANDARD_ATMOSPHERE, referencePressure);
                referencePressure = pressure;
                // Metres times 1e12 over elapsed nanoseconds gives millimetres per second: 2 m of
                // climb over 1 s (1e9 ns) gives 2000.
                verticalSpeed = (loadFactor * verticalSpeed) + ((1.0f - loadFactor) * (alt * 1000000000000.0) / (double) (System.nanoTime() - lastLocationTime));
            } else {
                // Without pressure data, the same units come from the GPS altitude difference
                // between the two readings.
                verticalSpeed = (loadFactor * verticalSpeed) + ((1.0f - loadFactor) * (loc.getAltitude() - lastLocation.getAltitude()) * 1000000000000.0) / (double) (System.nanoTime() - lastLocationTime);
            }

            if (loc.hasSpeed()) {
                // getSpeed is in metres per second, so multiplying by 1000 keeps speed in
                // millimetres per second, matching the computed case below.
                speed = (loadFactor * speed) + ((1.0f - loadFactor) * loc.getSpeed() * 1000.0f);
            } else {
                // Without a reported speed, the step distance over the elapsed nanoseconds, scaled
                // the same way, gives millimetres per second.
                speed = (loadFactor * speed) + ((1.0f - loadFactor) * loc.distanceTo(lastLocation) * 1000000000000.0f) / (float) (System.nanoTime() - lastLocationTime);
            }

            if (loc.hasAltitude()) {
                altitude = (loadFactor * altitude) + ((1.0f - loadFactor) * loc.getAltitude());
            }
        } else {
            // The first reading has nothing to smooth against, so it is copied raw and no rates
            // are computed.
            latitude = loc.getLatitude();
            longitude = loc.getLongitude();
            altitude = loc.getAltitude();
            accuracy = loc.getAccuracy();
        }

        // The previous reading and its time are updated on every call, so the next call's rates
        // cover only the interval since this one.
        lastLocation = loc;
        lastLocationTime = System.nanoTime();
        // Messages are throttled to one per SENSOR_INTERVAL, while the filter still runs on every
        // reading. The JSON carries mac, lat, lng, moment, alt, vel, rumbo, prec and vel_vert, and
        // alt is sent as -6371000 when the reading has no altitude.
        if (System.nanoTime() - lastSendTime > SENSOR_INTERVAL) {
            JSONObject json = new JSONObject();
            try {
                json.put("mac", macAddress).put("lat", latitude).put("lng", longitude).put("moment", loc.getTime()).put("alt", loc.hasAltitude() ? (int) Math.round(altitude) : -6371000).put("vel", Math.round(speed)).put("rumbo", Math.round(bearing)).put("prec", Math.round(accuracy)).put("vel_vert", (int) Math.round(verticalSpeed));
            } catch (JSONException ex) {
                return;
            }
            lastSendTime = System.nanoTime();
            controlConnection.send(json.toString());
        }
    }

    /**
     * Obtener las actualizaciones de sensores internos
     */
    protected void startSensors() {
        // Unregistering first lets this method be called again without registering the listener
        // twice. Motion and pressure sensors are then registered according to their preferences.
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        if (sensorManager != null) {
            sensorManager.unregisterListener(sensorListener);
        }

        registerMotionSensors();
        registerPressureSensor();
    }

    // Barometro para la velocidad vertical
    private void registerPressureSensor() {
        // Needs both the preference and the barometer feature. Only the first pressure sensor is
        // used, at SENSOR_DELAY_GAME rate.
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_DCC, MODE_PRIVATE);
        if (prefs.getBoolean(PREF_PRESS_ACT, true) && getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_BAROMETER)) {
            List<Sensor> sensorList;
            sensorList = sensorManager.getSensorList(Sensor.TYPE_PRESSURE);
            if (!sensorList.isEmpty()) {
                sensorManager.registerListener(sensorListener, sensorList.get(0), SensorManager.SENSOR_DELAY_GAME);
            }
        }
    }

    // Orientation sensors
    private void registerMotionSensors() {
        // The magnetic and accelerometer sensors are registered independently, so a device with
        // only one still delivers it, though sendOrientation combines both.
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_DCC, MODE_PRIVATE);
        if (prefs.getBoolean(PREF_SENSORES_ACT, true)) {
            List<Sensor> sensorList;
            sensorList = sensorManager.getSensorList(Sensor.TYPE_MAGNETIC_FIELD);
            if (!sensorList.isEmpty()) {
                sensorManager.registerListener(sensorListener, sensorList.get(0), SensorManager.SENSOR_DELAY_GAME);
            }

            sensorList = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
            if (!sensorList.isEmpty()) {
                sensorManager.registerListener(sensorListener, sensorList.get(0), SensorManager.SENSOR_DELAY_GAME);
            }
        }
    }

    /**
     * Obtener datos de sensores
     */
    private SensorEventListener sensorListener = new SensorEventListener() {
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            // The lock is the listener object itself, so it only orders this listener's own
            // callbacks.
            synchronized (this) {
                switch (event.sensor.getType()) {
                    case Sensor.TYPE_MAGNETIC_FIELD:
                        for (int i = 0; i < 3; i++) {
                            // Each axis keeps 0.8 of its old value and takes 0.2 of the new
                            // sample, so old 10 and sample 20 give 12.
                            magneticValues[i] = SMOOTH_FACTOR * magneticValues[i] + NEW_VALUE * event.values[i];
                        }
                        // Orientation is sent only on magnetic events, at most once per
                        // SENSOR_INTERVAL, using the latest filtered accelerometer values.
                        if (System.nanoTime() - lastSensorTime > SENSOR_INTERVAL) {
                            sendOrientation();
                            lastSensorTime = System.nanoTime();
                        }
                        break;
                    case Sensor.TYPE_ACCELEROMETER:
                        for (int i = 0; i < 3; i++) {
                            accelerometerValues[i] = SMOOTH_FACTOR * accelerometerValues[i] + NEW_VALUE * event.values[i];
                        }
                        break;
                    case Sensor.TYPE_PRESSURE:
                        // Pressure is stored raw; updateLocation reads it on the next GPS reading.
                        pressure = event.values[0];
                        break;
                }
            }
        }
    };


    /**
     * Reused for every orientation message instead of allocating per sensor event.
     */
    private float[] rotationMatrix = new float[9];
    private float[] remappedMatrix = new float[9];

    /**
     * Enviar matriz de rotacion de los sensores
     */
    private void sendOrientation() {
        // Builds the rotation from the filtered gravity and magnetic vectors; no inclination
        // matrix is requested.
        SensorManager.getRotationMatrix(rotationMatrix, null, accelerometerValues, magneticValues);
        // The remap depends on the display rotation read in onCreate. For ROTATION_0, axes X and Z
        // become the new X and Y, so the matrix describes the device held upright rather than
        // lying flat.
        switch (rotation) {
            case Surface.ROTATION_0:
                SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_X, SensorManager.AXIS_Z, remappedMatrix);
                break;
            case Surface.ROTATION_90:
                SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_Z, SensorManager.AXIS_MINUS_X, remappedMatrix);
                break;
            case Surface.ROTATION_180:
                SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_MINUS_X, SensorManager.AXIS_MINUS_Z, remappedMatrix);
                break;
            case Surface.ROTATION_270:
                SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_MINUS_Z, SensorManager.AXIS_X, remappedMatrix);
                break;
        }

        // Sent as "info_sensors|<mac>" followed by the nine matrix values in row-major order, each
        // preceded by "|".
        String message = "info_sensors|" + macAddress;
        for (float value : remappedMatrix) {
            message += "|" + Float.toString(value);
        }
        controlConnection.send(message);
    }

    /**
     * Thread que ejecuta discoverServices() periodicamente
     */
    private void startServiceDiscovery() {
        // While not streaming, each cycle clears old requests, adds a fresh DNS-SD request and
        // starts discovery, then waits 25 s plus 5 s, so discovery restarts every 30 s. While
        // streaming, the loop only checks every 5 s. An interrupt during either sleep ends the
        // thread.
        discoveryThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!Thread.interrupted()) {
                    if (!streaming) {
                        p2pManager.clearServiceRequests(p2pChannel, null);

                        //Buscar servicios DNS
                        p2pManager.addServiceRequest(p2pChannel, WifiP2pDnsSdServiceRequest.newInstance(), new WifiP2pManager.ActionListener() {

                            @Override
                            public void onSuccess() {
                                Log.d("addServiceRequest", "OK");
                            }

                            @Override
                            public void onFailure(int code) {
                                reportP2pError(code, "addServiceRequest");
                            }
                        });

                        p2pManager.discoverServices(p2pChannel, new WifiP2pManager.ActionListener() {

                            @Override
                            public void onSuccess() {
                                Log.d("discoverServices", "OK");
                            }

                            @Override
                            public void onFailure(int code) {
                                reportP2pError(code, "buscarDirector");
                            }
                        });
                        try {
                            Thread.sleep(25000);
                        } catch (InterruptedException ey) {
                            return;
                        }
                    }
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException ey) {
                        return;
                    }
                }
            }
        });
        discoveryThread.start();
    }

    private void reportP2pError(int code, String what) {
        // Codes 0 to 3 are the WifiP2pManager failure reasons and select a message from the
        // error_wifi array. Every failure is logged with the operation name.
        if (code < 4) {
            Toast.makeText(CameraService.this, getResources().getStringArray(R.array.error_wifi)[code], Toast.LENGTH_LONG).show();
        }
        Log.d("CameraService", "fallo " + what + " nº" + Integer.toString(code));
    }

    /**
     * Conectarse a un host P2P
     *
     * @param address Direccion MAC del dispositivo
     */
    private void connectToDevice(final String address) {
        final WifiP2pConfig config = new WifiP2pConfig();
        config.deviceAddress = address;
        // groupOwnerIntent 0 asks for this device to join as a client, leaving the group owner
        // role to the peer.
        config.groupOwnerIntent = 0;
        p2pManager.connect(p2pChannel, config, new WifiP2pManager.ActionListener() {

            @Override
            public void onSuccess() {
                Log.d("Camera Disp. conectado con mac ", address);
            }

            @Override
            public void onFailure(int code) {
                reportP2pError(code, "conectar " + address);
            }
        });
    }

    /**
     * Iniciar streaming de la camara solicitada
     *
     * @param cameraIndex int Indice de la camara
     */
    private void startCamera(int cameraIndex) {
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_CAMARA + Integer.toString(cameraIndex), MODE_PRIVATE);
        // With no running server, the stored params preference is used, or else the camera is
        // opened briefly to read its parameters. That probe is the default argument, so it runs
        // even when a value is stored.
        if (cameraStates[cameraIndex].streamer == null || !cameraStates[cameraIndex].streamer.running) {
            String camParams = prefs.getString("params", getCameraParameters(cameraIndex));
            cameraStates[cameraIndex].parameters = camParams;
            // A camera that could not be opened (null parameters) or has streaming turned off is
            // announced as started without a stream, and no server is built.
            if (cameraStates[cameraIndex].parameters == null || !cameraStates[cameraIndex].hasStream) {
                sendCameraEvent(cameraIndex, MSG_STARTED);
                sendCameraEvent(cameraIndex, MSG_NO_STREAM);
                sendStateToClient();
            } else {
                // The server announces MSG_STARTED itself from its thread, or MSG_STOPPED if it
                // cannot bind.
                cameraStates[cameraIndex].streamer = new RtspServer(cameraIndex);
            }
        } else {
            // An already running server is only re-announced.
            sendCameraEvent(cameraIndex, MSG_STARTED);
        }
        // active is set even when no server could be started, so sendAllStatus reports the camera
        // as started.
        cameraStates[cameraIndex].active = true;
    }

    /**
     * Finalizar el streaming de la camara solicitada
     *
     * @param cameraIndex Indice de la camara
     */
    private synchronized void stopCamera(int cameraIndex) {
        // The order is: any recording is stopped and reported first; then parameters are cleared
        // so the state line shows "-"; then the RTSP server is stopped; finally every stream
        // registered for this camera is stopped and released.
        cameraStates[cameraIndex].active = false;
        if (cameraStates[cameraIndex].recorder != null) {
            try {
                cameraStates[cameraIndex].recorder.stop();
            } catch (IllegalStateException ex) {
            }
            removePreviewView(cameraIndex, true);
            stopRecording(cameraIndex);
            sendCameraEvent(cameraIndex, MSG_RECORDED);
        }

        cameraStates[cameraIndex].parameters = null;
        if (cameraStates[cameraIndex].streamer != null) {
            cameraStates[cameraIndex].streamer.onServerStopped();
            cameraStates[cameraIndex].streamer = null;
        } else {
            sendCameraEvent(cameraIndex, MSG_STOPPED);
            sendStateToClient();
        }

        // The iterator's remove keeps the loop valid while entries are dropped. The Integer values
        // compare by value against the int index.
        Iterator<Stream> it = streamCameras.keySet().iterator();
        while (it.hasNext()) {
            Stream stream = it.next();
            if (stream != null) {
                if (streamCameras.get(stream) == cameraIndex) {
                    if (stream.isActive()) {
                        stream.stop();
                    }
                    stream.release();
                    it.remove();
                }
            }
        }
    }

    /**
     * Finalizar el streaming de todas las camaras
     */
    private synchronized void stopAllCameras() {
        // Stops recorders and servers for every camera, but leaves recorder release to
        // stopAllRecordings, which onDestroy calls next. The state line is resent for each camera
        // without a server.
        for (CameraState cameraState : cameraStates) {
            if (cameraState.recorder != null) {
                try {
                    cameraState.recorder.stop();
                } catch (IllegalStateException ex) {
                }
                removePreviewView(cameraState.index, true);
            }
            cameraState.parameters = null;
            if (cameraState.streamer != null) {
                cameraState.streamer.onServerStopped();
                cameraState.streamer = null;
            } else {
                sendStateToClient();
            }
        }
        stopAllStreams();
    }

    /**
     * Finalizar todos los streams
     */
    private synchronized void stopAllStreams() {
        // Stops and releases every registered stream for all cameras, then empties the map.
        for (Stream stream : streamCameras.keySet()) {
            if (stream != null) {
                if (stream.isActive()) {
                    stream.stop();
                }
                stream.release();
            }
        }
        streamCameras.clear();
    }

    /**
     * Asegurarse de que hay alguna camara disponible
     *
     * @param available Estado de disponibilidad de las camaras
     */
    protected void checkCameraAvailable(boolean available) {
        // When no camera can be used, streaming mode is left, which stops recordings and streams,
        // and the user is told by a toast.
        if (!available) {
            setStreaming(0);
            Toast.makeText(this, R.string.no_disponible, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Obtener los parametros de una camara
     */
    private String getCameraParameters(int i) {
        // The camera is released right after its parameters are read, so this probe does not keep
        // it. Null means it could not be opened, for example because another user holds it.
        Camera camera = openCamera(i);

        if (camera == null) {
            return (null);
        }

        Parameters parameters = camera.getParameters();
        camera.release();

        return (parameters.flatten());
    }

    /**
     * Abrir una camara
     *
     * @return objeto Camera o NULL si no pudo abrir
     */
    private Camera openCamera(int index) {
        Camera camera = null;
        try {
            // Any failure, including a camera already in use, yields null.
            camera = Camera.open(index);
        } catch (Exception ex) {
        }
        return (camera);
    }

    /**
     * Mandar el status completo a todos los clientes
     */
    private void sendAllStatus() {
        // Replays the full status to a newly registered activity. An active camera gets
        // MSG_STARTED, then NO_STREAM, PAUSED, or STREAM_ACTIVE or STREAM_IDLE depending on its
        // stream, then RECORDING or RECORDED. Finally it sends the streaming mode and the peer's
        // state line.
        for (CameraState camera : cameraStates) {
            if (!camera.active) {
                sendCameraEvent(camera.index, MSG_STOPPED);
            } else {
                sendCameraEvent(camera.index, MSG_STARTED);
                if (camera.hasStream) {
                    if (!camera.playing) {
                        sendCameraEvent(camera.index, MSG_PAUSED);
                    } else {
                        sendCameraEvent(camera.index, camera.streamer != null && hasActiveStream(camera.streamer.cameraIndex) ? MSG_STREAM_ACTIVE : MSG_STREAM_IDLE);
                    }
                } else {
                    sendCameraEvent(camera.index, MSG_NO_STREAM);
                }
                sendCameraEvent(camera.index, camera.videoCamera == null ? MSG_RECORDED : MSG_RECORDING);
            }
        }
        setStreaming(streaming ? 1 : 0);
        sendStateToClient();
    }

    /**
     * Encontrar la sesion de streaming de una camara
     *
     * @param  index int Indice de camara asociado al stream
     * @return Stream o null
     */
    private synchronized Stream findStreamForCamera(int index) {
        // Returns the first stream registered for the camera. WeakHashMap iteration order is
        // unspecified, so with two streams for one camera either may come back.
        for (Stream stream : streamCameras.keySet()) {
            if (stream != null) {
                if (streamCameras.get(stream) == index) {
                    return (stream);
                }
            }
        }
        return (null);
    }


    /**
     * Preguntar si alguna sesion RTSP activa asociada a una cierta camara
     *
     * @param index int Indice de camara asociado al stream
     * @return bool
     */
    private synchronized boolean hasActiveStream(int index) {
        // Only streams reporting isActive count, so a registered but stopped stream does not make
        // the camera active.
        for (Stream stream : streamCameras.keySet()) {
            if (stream != null && stream.isActive()) {
                if (streamCameras.get(stream) == index) {
                    return (true);
                }
            }
        }
        return (false);
    }

    /**
     * Realizar la operacion de zoom en la camara solicitada
     *
     * @param index Indice de la camara
     * @param value Fraccion de zoom debe tener valor de 0.0 a 1.0
     */
    private synchronized void setZoom(int index, float value) {
        // During recording the camera's zoom is set directly. Otherwise the value goes, without
        // clamping, to the camera's stream, if any.
        if (cameraStates[index].videoCamera != null) {
            final Parameters params = cameraStates[index].videoCamera.getParameters();
            if (params.isZoomSupported()) {
                // The value is clamped to 0..1 and scaled by getMaxZoom, so 0.5 on a camera with a
                // maximum zoom of 30 asks for step 15.
                if (value < 0.0) {
                    value = 0.0f;
                }
                if (value > 1.0) {
                    value = 1.0f;
                }
                if (params.isSmoothZoomSupported()) {
                    // A running smooth zoom is stopped first. The listener stores the final step
                    // in params once the camera reports that the zoom has stopped.
                    cameraStates[index].videoCamera.stopSmoothZoom();
                    cameraStates[index].videoCamera.setZoomChangeListener(new Camera.OnZoomChangeListener() {
                        @Override
                        public void onZoomChange(int zoomValue, boolean stopped, Camera camera) {
                            if (stopped) {
                                params.setZoom(zoomValue);
                                try {
                                    cameraStates[index].videoCamera.setParameters(params);
                                    cameraStates[index].parameters = params.flatten();
                                } catch (RuntimeException e) {
                                }
                            }
                        }
                    });
                    cameraStates[index].videoCamera.startSmoothZoom(Math.round(value * params.getMaxZoom()));
                } else {
                    params.setZoom(Math.round(value * params.getMaxZoom()));
                }
                // Parameters are applied and stored at once in both paths. A camera that rejects
                // them throws RuntimeException, which leaves the previous settings in place.
                try {
                    cameraStates[index].videoCamera.setParameters(params);
                    cameraStates[index].parameters = params.flatten();
                } catch (RuntimeException e) {
                }
            }
        } else {
            Stream stream = findStreamForCamera(index);
            if (stream != null) {
                stream.setZoom(value);
            }
        }
    }

    /**
     * Encender o apagar el flash de la camara solicitada
     *
     * @param index Indice de la camara
     * @param on    Estado del flash, encendido o apagado
     */
    private synchronized void setTorch(int index, boolean on) {
        Camera camera;
        // An active stream receives the request, and the reported state is read back from its
        // settings, so the peer learns whether the flash really came on.
        Stream stream = findStreamForCamera(index);
        if (stream != null && stream.isActive()) {
            stream.setTorch(on);
            on = stream.getSettings().isFlashOn();
        } else {
            // Without an active stream, the recording camera is preferred, then an open photo
            // camera. Otherwise the camera is opened and kept as photoCamera so the torch stays
            // lit.
            if (cameraStates[index].videoCamera != null) {
                camera = cameraStates[index].videoCamera;
            } else if (cameraStates[index].photoCamera != null) {
                camera = cameraStates[index].photoCamera;
            } else {
                camera = cameraStates[index].photoCamera = openCamera(index);
            }
            if (camera == null) {
                return;
            }
            Parameters params = camera.getParameters();
            // A null flash mode means the camera has no flash, so the mode is left alone.
            if (params.getFlashMode() != null) {
                params.setFlashMode(on ? Parameters.FLASH_MODE_TORCH : Parameters.FLASH_MODE_OFF);
            }
            try {
                camera.setParameters(params);
                cameraStates[index].parameters = params.flatten();
            } catch (RuntimeException e) {
            }
            // Turning the torch off on a camera opened as photoCamera releases that camera again.
            if (camera.equals(cameraStates[index].photoCamera) && !on) {
                releaseCamera(index);
            }
        }
        // The reply is JSON with mac, camara_id and torch as 1 or 0. If the camera could not be
        // opened above, no reply is sent.
        JSONObject json = new JSONObject();
        try {
            json.put("mac", macAddress).put("camara_id", index).put("torch", on ? 1 : 0);
        } catch (JSONException ex) {
            return;
        }
        controlConnection.send(json.toString());
    }

    private Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(final byte[] data, final Camera camera) {
            // Saves the JPEG in the pictures directory as FILE_PREFIX, then the timestamp pattern,
            // then .jpg. A write failure is ignored and the path is still sent.
            File photoFile = new File(CamaraActivity.getStorageDir(Environment.DIRECTORY_PICTURES), FILE_PREFIX + fileDateFormat.format(new Date()) + FILE_PHOTO_EXTENSION);
            if (photoFile != null) {
                try {
                    FileOutputStream fs = new FileOutputStream(photoFile);
                    fs.write(data);
                    fs.close();
                } catch (Exception ex) {
                }
            }

            //Liberar recursos
            for (int i = 0; i < cameraStates.length; i++) {
                // The camera that took the picture is matched to its index so that its overlay can
                // be removed and the camera released.
                if (cameraStates[i].photoSurface != null && cameraStates[i].photoCamera == camera) {
                    removePreviewView(i, false);
                    releaseCamera(i);
                    break;
                }
            }

            //Informar de proceso terminado
            JSONObject json = new JSONObject();
            try {
                // The done message precedes the file transfer, which runs on its own thread to
                // SERVER_PORT + FILE_PHOTO_OFFSET.
                json.put("mac", macAddress).put("done", "picture");
            } catch (JSONException ex) {
                return;
            }
            controlConnection.send(json.toString());

            //Enviar imagen
            sendFile(photoFile.getPath(), FILE_PHOTO_OFFSET);
        }
    };

    private synchronized void takeSnapshot(final int index) {
        // Snapshots work only while recording; otherwise the command is ignored without a reply.
        if (cameraStates[index].videoCamera != null) {
            cameraStates[index].videoCamera.takePicture(null, null, snapshotCallback);
        }
    }

    private Camera.PictureCallback snapshotCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(final byte[] data, final Camera camera) {
            // Unlike pictureCallback, the camera stays in use for recording and no done message is
            // sent; only the file goes to the peer.
            File photoFile = new File(CamaraActivity.getStorageDir(Environment.DIRECTORY_PICTURES), FILE_PREFIX + fileDateFormat.format(new Date()) + FILE_PHOTO_EXTENSION);
            if (photoFile != null) {
                try {
                    FileOutputStream fs = new FileOutputStream(photoFile);
                    fs.write(data);
                    fs.close();
                } catch (Exception ex) {
                }
                sendFile(photoFile.getPath(), FILE_PHOTO_OFFSET);
            }
        }
    };

    /**
     * Inicia la captura de foto de una de las camaras
     *
     * @param index           Indice de la camara
     * @param cameraParameter Estado de los parametros
     */
    private synchronized void startPictureCapture(int index, String cameraParameter) {
        // The camera's stream is stopped and unregistered first, so the camera can be opened for
        // the photo.
        Stream stream = findStreamForCamera(index);
        if (stream != null) {
            stream.stop();
            stream.release();
            streamCameras.remove(stream);
        }
        // View work runs on the main thread. The capture itself starts in surfaceCreated, once the
        // overlay surface exists to serve as the camera's preview display.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // An overlay left from an earlier request is reused, keeping its callback.
                if (cameraStates[index].photoSurface == null) {
                    cameraStates[index].photoSurface = new SurfaceView(getApplicationContext());
                    cameraStates[index].photoSurface.getHolder().addCallback(new SurfaceHolder.Callback() {
                        @Override
                        public void surfaceDestroyed(SurfaceHolder holder) {
                            // When the overlay is removed the camera is released, so each picture
                            // opens the camera again unless setTorch already holds it.
                            holder.removeCallback(this);
                            releaseCamera(index);
                        }

                        @Override
                        public void surfaceCreated(SurfaceHolder holder) {
                            if (cameraStates[index].photoCamera == null) {
                                cameraStates[index].photoCamera = openCamera(index);
                            }
                            if (cameraStates[index].photoCamera == null) {
                                removePreviewView(index, false);
                                sendError(ERROR_PICTURE, index);
                            } else {
                                Parameters parameters = cameraStates[index].photoCamera.getParameters();
                                // The peer's flattened parameter string overrides the camera's
                                // current values before they are applied.
                                parameters.unflatten(cameraParameter);
                                try {
                                    cameraStates[index].photoCamera.setPreviewDisplay(holder);
                                    cameraStates[index].photoCamera.startPreview();
                                    cameraStates[index].photoCamera.setParameters(parameters);
                                    cameraStates[index].parameters = cameraParameter;

                                    // Blocks the main thread for 500 ms after the preview starts,
                                    // before the picture is taken.
                                    Thread.sleep(500);

                                    cameraStates[index].photoCamera.takePicture(null, null, pictureCallback);
                                } catch (Exception ey) {
                                    releaseCamera(index);
                                    removePreviewView(index, false);
                                    sendError(ERROR_PICTURE, index);
                                }
                            }
                        }

                        @Override
                        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                        }
                    });
                }
                addPreviewView(index, false);
            }
        });
    }

    /**
     * Comenzar o terminar la grabacion en una de las camaras
     *
     * @param index           Indice de la camara
     * @param on              Estado de la grabacion
     * @param withAudio       Grabar con audio o no
     * @param cameraProfile   Perfil de calidad
     * @param cameraParameter Parametros de la camara elegida por el cliente
     */
    private synchronized void setRecording(int index, boolean on, boolean withAudio, int cameraProfile, String cameraParameter) {
        // Stopping tears down the recorder, overlay and camera, tells the activity MSG_RECORDED
        // and the peer record 0, then sends the file named in recordPath to SERVER_PORT +
        // FILE_VIDEO_OFFSET.
        if (!on) {
            if (cameraStates[index].recorder != null) {
                try {
                    cameraStates[index].recorder.stop();
                } catch (IllegalStateException ex) {
                }
            }

            removePreviewView(index, true);
            stopRecording(index);
            sendCameraEvent(index, MSG_RECORDED);

            JSONObject json = new JSONObject();
            try {
                json.put("mac", macAddress).put("camara_id", index).put("record", "0");
            } catch (JSONException ex) {
                return;
            }
            controlConnection.send(json.toString());

            //Transmitir archivo de video al cliente, si hubo grabacion
            if (cameraStates[index].recordPath != null) {
                sendFile(cameraStates[index].recordPath, FILE_VIDEO_OFFSET);
            }
        } else {
            // Starting frees the camera from its stream first, then builds a new overlay on the
            // main thread; recording begins in surfaceCreated.
            Stream stream = findStreamForCamera(index);
            if (stream != null) {
                stream.stop();
                stream.release();
                streamCameras.remove(stream);
            }
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    cameraStates[index].videoSurface = new SurfaceView(getApplicationContext());
                    cameraStates[index].videoSurface.getHolder().addCallback(new SurfaceHolder.Callback() {
                        @Override
                        public void surfaceDestroyed(SurfaceHolder holder) {
                        }

                        @Override
                        public void surfaceCreated(SurfaceHolder holder) {
                            // A camera already opened for photos or the torch is taken over
                            // instead of being opened a second time.
                            if (cameraStates[index].videoCamera == null) {
                                if (cameraStates[index].photoCamera != null) {
                                    cameraStates[index].videoCamera = cameraStates[index].photoCamera;
                                    cameraStates[index].photoCamera = null;
                                } else {
                                    cameraStates[index].videoCamera = openCamera(index);
                                }
                            }
                            if (cameraStates[index].videoCamera == null) {
                                removePreviewView(index, true);
                                sendError(ERROR_RECORDING, index);
                            } else {
                                Parameters parameters = cameraStates[index].videoCamera.getParameters();
                                // Rejected parameters are ignored, and recording proceeds with the
                                // camera's current settings.
                                parameters.unflatten(cameraParameter);
                                try {
                                    cameraStates[index].videoCamera.setParameters(parameters);
                                    cameraStates[index].parameters = cameraParameter;
                                } catch (Exception ey) {
                                }
                                File recordFile = new File(CamaraActivity.getStorageDir(Environment.DIRECTORY_MOVIES), FILE_PREFIX + fileDateFormat.format(new Date()) + FILE_VIDEO_EXTENSION);
                                // The path is stored before recording starts, so the stop branch
                                // knows which file to send.
                                cameraStates[index].recordPath = recordFile.getPath();
                                cameraStates[index].recorder = new MediaRecorder();
                                // The camera must be unlocked before MediaRecorder can use it. The
                                // calls below then follow MediaRecorder's required order: sources,
                                // output format, encoders and their settings, output file and
                                // preview surface, then prepare and start.
                                cameraStates[index].videoCamera.unlock();
                                cameraStates[index].recorder.setCamera(cameraStates[index].videoCamera);
                                if (withAudio) {
                                    cameraStates[index].recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
                                }
                                cameraStates[index].recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
                                // cameraProfile is expected to be one of the numbers from
                                // supportedProfiles. The profile supplies the format, codecs, bit
                                // rates, frame rate and size.
                                CamcorderProfile camcorderProfile = CamcorderProfile.get(index, cameraProfile);
                                cameraStates[index].recorder.setOutputFormat(camcorderProfile.fileFormat);
                                cameraStates[index].recorder.setVideoEncoder(camcorderProfile.videoCodec);
                                cameraStates[index].recorder.setVideoEncodingBitRate(camcorderProfile.videoBitRate);
                                cameraStates[index].recorder.setVideoFrameRate(camcorderProfile.videoFrameRate);
                                cameraStates[index].recorder.setVideoSize(camcorderProfile.videoFrameWidth, camcorderProfile.videoFrameHeight);
                                // Audio settings are applied only when an audio source was set
                                // above.
                                if (withAudio) {
                                    cameraStates[index].recorder.setAudioEncoder(camcorderProfile.audioCodec);
                                    cameraStates[index].recorder.setAudioEncodingBitRate(camcorderProfile.audioBitRate);
                                    cameraStates[index].recorder.setAudioSamplingRate(camcorderProfile.audioSampleRate);
                                    cameraStates[index].recorder.setAudioChannels(camcorderProfile.audioChannels);
                                }
                                cameraStates[index].recorder.setOutputFile(recordFile.getPath());
                                cameraStates[index].recorder.setPreviewDisplay(holder.getSurface());
                                try {
                                    cameraStates[index].recorder.prepare();
                                } catch (Exception ey) {
                                    // A failed prepare releases the recorder, camera and overlay
                                    // and reports ERROR_RECORDING to the peer.
                                    stopRecording(index);
                                    sendError(ERROR_RECORDING, index);
                                    return;
                                }
                                cameraStates[index].recorder.start();
                                sendCameraEvent(index, MSG_RECORDING);

                                JSONObject json = new JSONObject();
                                try {
                                    json.put("mac", macAddress).put("camara_id", index).put("record", "1");
                                } catch (JSONException ex) {
                                    return;
                                }
                                controlConnection.send(json.toString());
                            }
                        }

                        @Override
                        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                        }
                    });
                    addPreviewView(index, true);
                }
            });
        }
    }

    /**
     * Hacer visible la previsualizacion
     *
     * @param index Indice de la camara
     * @param video False si es foto
     */
    private void addPreviewView(int index, boolean video) {
        // Places a small overlay for each camera, centred in that camera's share of the screen
        // width, 30 px above the bottom, with a 1080:1920 height-to-width ratio. On a 1920 px wide
        // display with two cameras, a video overlay is 480 by 270 and a photo overlay 240 by 135,
        // and camera 1's video overlay starts at x = 1440 - 240 = 1200.
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Point size = new Point();
        windowManager.getDefaultDisplay().getSize(size);
        int cameras = Camera.getNumberOfCameras();
        int w = (size.x / cameras) / 2 / (video ? 1 : 2);
        int h = w * 1080 / 1920;

        // The overlay cannot take focus, so it does not take input from other apps.
        final WindowManager.LayoutParams lp = new WindowManager.LayoutParams(w, h, (1 + 2 * index) * size.x / cameras / 2 - w / 2, size.y - 30 - h, WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY, WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.OPAQUE);
        lp.gravity = Gravity.START;
        if (video) {
            windowManager.addView(cameraStates[index].videoSurface, lp);
        } else {
            windowManager.addView(cameraStates[index].photoSurface, lp);
        }
    }

    /**
     * Ocultar la previsualizacion
     *
     * @param index Indice de la camara
     * @param video False si es foto
     */
    private void removePreviewView(int index, boolean video) {
        // Removes the overlay only if present and clears the field, so repeated calls do nothing
        // and the next add builds a new surface.
        if (video && cameraStates[index].videoSurface != null) {
            WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
            windowManager.removeView(cameraStates[index].videoSurface);
            cameraStates[index].videoSurface = null;
        } else if (!video && cameraStates[index].photoSurface != null) {
            WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
            windowManager.removeView(cameraStates[index].photoSurface);
            cameraStates[index].photoSurface = null;
        }
    }

    /**
     * Liberar la camara de fotos
     *
     * @param index Indice de la camara
     */
    private void releaseCamera(int index) {
        // Only the photo camera is released here; videoCamera belongs to the recording path.
        if (cameraStates[index].photoCamera != null) {
            cameraStates[index].photoCamera.release();
            cameraStates[index].photoCamera = null;
        }
    }

    /**
     * Liberar todas las camaras de fotos
     */
    private void releaseAllCameras() {
        for (CameraState cameraState : cameraStates) {
            if (cameraState.photoCamera != null) {
                cameraState.photoCamera.release();
                cameraState.photoCamera = null;
            }
        }
    }

    /**
     * Detener la grabacion en una camara
     *
     * @param index Indice de la camara
     */
    private void stopRecording(int index) {
        // stop throws IllegalStateException when recording never started, which is ignored. The
        // recorder is reset and released before the video camera it used is released.
        if (cameraStates[index].recorder != null) {
            try {
                cameraStates[index].recorder.stop();
            } catch (IllegalStateException ex) {
            }
            removePreviewView(cameraStates[index].index, true);
            cameraStates[index].recorder.reset();
            cameraStates[index].recorder.release();
            cameraStates[index].recorder = null;
        }
        if (cameraStates[index].videoCamera != null) {
            cameraStates[index].videoCamera.release();
            cameraStates[index].videoCamera = null;
        }
    }

    /**
     * Detener todas las grabaciones
     */
    private void stopAllRecordings() {
        // The same teardown as stopRecording, applied to every camera.
        for (CameraState camState : cameraStates) {
            if (camState.recorder != null) {
                try {
                    camState.recorder.stop();
                } catch (IllegalStateException ex) {
                }
                removePreviewView(camState.index, true);
                camState.recorder.reset();
                camState.recorder.release();
                camState.recorder = null;
            }
            if (camState.videoCamera != null) {
                camState.videoCamera.release();
                camState.videoCamera = null;
            }
        }
    }

    /**
     * Mandar el estado de la camara a la activity
     */
    private void sendCameraEvent(int index, int status) {
        // Does nothing without a registered activity. If the client has gone away, send throws
        // RemoteException, which is ignored.
        if (replyMessenger != null) {
            Message msg = Message.obtain(null, 1);
            msg.arg1 = index;
            msg.arg2 = status;
            try {
                replyMessenger.send(msg);
            } catch (RemoteException ey) {
            }
        }
    }

    /**
     * Establecer el modo de operacion del servicio
     *
     * @param value Modo de operacion
     */
    protected void setStreaming(int value) {
        // Leaving streaming mode stops recordings, releases photo cameras and stops streams, but
        // the RTSP servers keep running.
        if (streaming && value == 0) {
            stopAllRecordings();
            releaseAllCameras();
            stopAllStreams();
        }
        if (!streaming && value == 1) {
            // Entering streaming mode replaces the control connection with a new thread, since a
            // Thread cannot be restarted. streaming is set before start so connect sees it.
            controlConnection.shutdown();
            streaming = true;
            controlConnection = new ControlConnection();
            controlConnection.start();
        }
        // Any value other than 1 counts as off, but only 0 triggers the cleanup above.
        streaming = value == 1;
        if (replyMessenger != null) {
            // The mode is echoed to the activity in arg1.
            Message msg = Message.obtain(null, MSG_STATUS_CONTROL);
            msg.arg1 = value;
            try {
                replyMessenger.send(msg);
            } catch (RemoteException ey) {
            }
        }
    }

    /**
     * Inicializar la variable de instancia de la direccion remota
     */
    protected void setClientAddress(InetAddress address) {
        clientAddress = address;
    }

    /**
     * Codificar y enviar un mensaje de error al cliente
     *
     * @param type  int Define el tipo de error
     * @param index int Indice de la camara
     */
    private void sendError(int type, int index) {
        // Sends JSON with mac, camara_id and error set to ERROR_PICTURE or ERROR_RECORDING.
        JSONObject json = new JSONObject();
        try {
            json.put("mac", macAddress).put("camara_id", index).put("error", type);
        } catch (JSONException ex) {
            return;
        }
        controlConnection.send(json.toString());
    }

    /**
     * Codificar y enviar estado de las camaras al cliente
     */
    private void sendStateToClient() {
        // Sent only in streaming mode. The line is "droncameracontrol|<mac>|<camera
        // count>|<name>", followed by eight fields per camera: RTSP port (0 without a server),
        // index, facing, stream flag, parameters or "-", audio as 1 or 0, profile, and the profile
        // list.
        if (streaming) {
            String message = "droncameracontrol|" + macAddress + "|" + Integer.toString(cameraStates.length) + "|" + deviceName;
            for (int i = 0; i < cameraStates.length; i++) {
                // The stream flag is 0 when the camera does not stream, 1 when it streams and an
                // activity is registered, and -1 when it streams but no activity is registered.
                message += "|" + (cameraStates[i].streamer == null ? "0" : Integer.toString(cameraStates[i].streamer.getPort())) + "|" + Integer.toString(i) + "|" + Integer.toString(cameraStates[i].facing) + "|" + (cameraStates[i].hasStream ? (replyMessenger == null ? "-1" : "1") : "0") + "|" + (cameraStates[i].parameters == null ? "-" : cameraStates[i].parameters) + "|" + (cameraStates[i].audioRecord ? "1" : "0") + "|" + Integer.toString(cameraStates[i].profile) + "|" + cameraStates[i].supportedProfiles;
            }
            controlConnection.send(message);
        }
    }

    /**
     * Transferir un archivo por TCP al cliente
     *
     * @param filePath Path del archivo
     * @param offset   Offset de puerto destino
     */
    protected void sendFile(final String filePath, final int offset) {
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_DCC, MODE_PRIVATE);
        // Skipped when the bajar preference is off. Each file gets its own thread and connection
        // to SERVER_PORT plus the offset, and is copied in 8 KB chunks. Closing the socket marks
        // the end of the file, since no length is sent. Failures close whatever was opened and are
        // not reported.
        if (prefs.getBoolean(PREF_BAJAR, true)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Socket clientTransfer = null;
                    BufferedInputStream bufferedInput = null;
                    BufferedOutputStream bufferedOutput;
                    try {
                        clientTransfer = new Socket(clientAddress, SERVER_PORT + offset);
                        bufferedInput = new BufferedInputStream(new FileInputStream(filePath));
                        bufferedOutput = new BufferedOutputStream(clientTransfer.getOutputStream());
                        byte[] buffer = new byte[8192];
                        int len;
                        while ((len = bufferedInput.read(buffer)) != -1) {
                            bufferedOutput.write(buffer, 0, len);
                        }
                        bufferedOutput.flush();
                        bufferedInput.close();
                        clientTransfer.close();
                    } catch (IOException ex) {
                        try {
                            if (bufferedInput != null) {
                                bufferedInput.close();
                            }
                            if (clientTransfer != null) {
                                clientTransfer.close();
                            }
                        } catch (IOException ey) {
                        }
                    }
                }
            }).start();
        }
    }

    /**
     * Formato de los archivos
     */
    protected static final SimpleDateFormat fileDateFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US);

    /**
     * Prefijo de los archivos de captura
     */
    private final String FILE_PREFIX = "dcc_";

    /**
     * Id para notificaciones
     */
    private final int NOTIFICATION_ID = 20024002;

    /**
     * Constante para los filtros low pass
     */
    private final float SMOOTH_FACTOR = 0.8f;

    /**
     * Peso del valor nuevo en el filtro low pass de sensores
     */
    private final float NEW_VALUE = 1 - SMOOTH_FACTOR;

    /**
     * Intervalo de envio de sensores, en nanosegundos (1/7 de segundo)
     */
    private final long SENSOR_INTERVAL = 142857142L;

    /**
     * Filtro de intents
     */
    private final IntentFilter intentFilter = new IntentFilter();

    /**
     * Streams RTSP de las camaras
     */
    private WeakHashMap<Stream, Integer> streamCameras = new WeakHashMap<Stream, Integer>(2);

}
