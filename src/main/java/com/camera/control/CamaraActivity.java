package com.camera.control;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.lang.ref.WeakReference;

import net.streaming.StreamConfigurator;

public class CamaraActivity extends Activity {

	private CameraPreviewHolder[] cameraViews;
	private ServiceConnection serviceConnection;
	private String[] cameraTypes;
	private Messenger serviceMessenger = null;
	private boolean bound = false;
	private volatile Thread idleWatcher;
	private final Messenger replyMessenger = new Messenger(new IncomingHandler(this));
	private long lastTouchTime;
	/**
	 * After 30000 ms without a tap, the idle watcher starts dimming the previews.
	 */
	private final int idleTimeoutMs = 30 * 1000;
	/**
	 * Divided by 20, this gives a 200 ms step while dimming.
	 */
	private final int pollIntervalMs = 4 * 1000;
	/**
	 * Dim alpha sent to every preview. It ranges from 0.0 (undimmed) to 0.8.
	 */
	private float brightness = 0.0f;
	private Runnable updateRunnable = new Runnable() {
		@Override
		public void run()
		{
			// Runs on the UI thread via runOnUiThread, after cameraViews has been filled in
			// onCreate.
			for (CameraPreviewHolder camera: cameraViews) {
				camera.setDimAlpha(brightness);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.camera);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		LinearLayout mainLayout = (LinearLayout) findViewById(R.id.linearLayout1);
		
		serviceConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
				Log.d("DCC", "Service connected");
				serviceMessenger = new Messenger(iBinder);
				// Code 1 hands replyMessenger to the service so it can send back codes 1, 2 and 5.
				// A failed send is ignored.
				Message msg = Message.obtain(null, CameraService.MSG_REGISTER);
				msg.replyTo = replyMessenger;
                try {
                    serviceMessenger.send(msg);
                } catch (RemoteException e) {
                }
			}

			@Override
			public void onServiceDisconnected(ComponentName componentName) {
				Log.d("DCC", "Service disconnected");
				serviceMessenger = null;
			}
		};
		
		cameraTypes = getResources().getStringArray(R.array.tipo_camara);
		final Camera.CameraInfo info = new Camera.CameraInfo();
		// One preview per device camera. With zero cameras the layout stays empty.
		cameraViews = new CameraPreviewHolder[Camera.getNumberOfCameras()];
		// Width 0 with weight 1 makes the previews share the width equally.
		final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
		
		for (int i = 0; i < cameraViews.length; i++) {
			
			Camera.getCameraInfo(i, info);
			cameraViews[i] = new CameraPreviewHolder(this, i, info.facing);
			mainLayout.addView(cameraViews[i].rootLayout, params);
			// info.facing indexes the string array, so the array needs an entry for every facing
			// value.
			cameraViews[i].statusText.setText(cameraTypes[info.facing]);
			cameraViews[i].surfaceView.setAspectRatioMode(0);
                        StreamConfigurator.forCamera(i)
                            .setSource(1)
                            .setCameraId(i)
                            .setPreview(cameraViews[i].surfaceView)
                            .setOrientation(0)
                            .setContext(getApplicationContext())
                            .setAudioSource(0)
                            .setOutputFormat(1);
		}
		
        mainLayout.setOnClickListener(new View.OnClickListener() {
        	@Override
			public void onClick(View v) {
        		// Any tap resets the idle timer, which undims the previews on the next poll.
        		lastTouchTime = System.nanoTime();
			}});

        // Started as well as bound, so the service can keep running after unbinding.
        startService(new Intent(this, CameraService.class));
        getActionBar().setTitle(R.string.camera);
        getActionBar().setIcon(R.drawable.ac_icono_bn);
        SharedPreferences settings = getSharedPreferences("DronCameraPref", MODE_PRIVATE);
        // The help dialog shows while "ayuda" is true. It defaults to true when the key is unset.
        boolean primeraVez = settings.getBoolean("ayuda", true);
        if (primeraVez) {
        	final HelpDialog dialog = HelpDialog.create("camara");
        	dialog.show(getFragmentManager(), "helpDialog");
        }
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with the unbind in onPause. Binding again also starts a new idle watcher.
		if (!bound) {
			bindCameraService();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		unbindCameraService();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.camera, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_help) {
        	final HelpDialog dialog = HelpDialog.create("camara");
        	dialog.show(getFragmentManager(), "helpDialog");
        	return true;
        }
        return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		LayoutInflater inflater = LayoutInflater.from(this);
		View view = inflater.inflate(R.layout.dialog_salir, null);
		final CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkBox1);
		final TextView messageText = (TextView) view.findViewById(R.id.textView1);
		final Intent serviceIntent = new Intent(CamaraActivity.this, CameraService.class);
		messageText.setText(getText(R.string.mens_sens));
		
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener () {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				messageText.setVisibility(isChecked ? View.VISIBLE : View.GONE);
			}});
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.desea_salir)
		.setView(view)
		.setPositiveButton(R.string.si, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				unbindCameraService();
				// A checked box leaves the service running after the activity finishes.
				if (!checkBox.isChecked()) {
					stopService(serviceIntent);
				}
				finish();
			}})
		.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Returns null when storage is not mounted or the folder cannot be created.
	 */
	protected static File getStorageDir(String type) {
		File ret = null;
		String state = Environment.getExternalStorageState();
		if (state.equals(Environment.MEDIA_MOUNTED)) {
			ret = new File(Environment.getExternalStoragePublicDirectory(type), "Dron Camera Control");
			if (!ret.exists() && !ret.mkdirs()) {
				ret = null;
			}
		}
		return ret;
	}

	private void startIdleWatcher() {
        idleWatcher = new Thread(new Runnable() {

            @Override
            public void run()
            {
                int sleepTime = 3000;
        	// Resetting here makes dimming start a full 30 s after binding.
        	lastTouchTime = System.nanoTime();
                // The thread ends on the first poll after bound turns false, which can take up to
                // 3 s, or after a newer watcher has replaced it.
                while (bound && idleWatcher == Thread.currentThread()) {
                	try {
                        Thread.sleep(sleepTime);
                    }
                    catch (InterruptedException e) {
                    }
                    // Converts nanoseconds to milliseconds. For example, 31000000000 ns gives
                    // 31000, which exceeds 30000.
                    if ((System.nanoTime() - lastTouchTime) / 1000000L > idleTimeoutMs) {
                		// Each step adds 0.05 every 200 ms, so reaching the 0.8 cap takes 16
                		// steps, or 3.2 s.
                		sleepTime = pollIntervalMs / 20;
                	    // decrease brightness while idle
                    	brightness = Math.min(0.8f, brightness + 0.05f);
                    	runOnUiThread(updateRunnable);
                    }
                    else if (brightness > 0.0f) {
            	        // restore brightness
                		brightness = 0.0f;
                    	runOnUiThread(updateRunnable);
                    	// Returns to the slow 3 s poll once the previews are undimmed.
                    	sleepTime = 3000;
                    }
                }
            }
        });
        idleWatcher.start();
    }

	private void setCameraMode(int index, int value) {
		cameraViews[index].setState(value);
	}

	private void bindCameraService() {
		// bound takes the bindService result. If it is false, the watcher exits without polling.
		bound = bindService(new Intent(this, CameraService.class), serviceConnection, Context.BIND_AUTO_CREATE);
		startIdleWatcher();
	}

    private void unbindCameraService()
    {
        // Guard against a second unbind, for example onBackPressed followed by onPause.
        // unbindService throws IllegalArgumentException when not bound.
        if (bound) {
	    if (serviceMessenger != null) {
	        // Code 2 is sent before unbinding, while the messenger is still usable.
	        Message msg = Message.obtain(null, CameraService.MSG_UNREGISTER);
                try {
                    serviceMessenger.send(msg);
                } catch (RemoteException e) {
                }
            }
            unbindService(serviceConnection);
            bound = false;
        }
    }

	protected void sendPrimaryCommand(int mode)
	{
        	if (serviceMessenger != null) {
                	// Code 3 carries the mode in arg1, and sending it counts as user activity for
                	// the idle timer.
                	Message msg = Message.obtain(null, CameraService.MSG_CAMERA_START);
			msg.arg1 = mode;
            		try {
                		serviceMessenger.send(msg);
            		} catch (RemoteException e) {
                	}
			lastTouchTime = System.nanoTime();
        	}
	}

	protected void sendSecondaryCommand(int mode)
	{
        	if (serviceMessenger != null) {
                	// Code 4 carries the mode in arg1, but unlike code 3 it does not reset the
                	// idle timer.
                	Message msg = Message.obtain(null, CameraService.MSG_CAMERA_STOP);
			msg.arg1 = mode;
            		try {
                		serviceMessenger.send(msg);
            		} catch (RemoteException e) {
                	}
        	}
	}

    public void setActiveIcon(boolean b) {
        getActionBar().setIcon(b ? R.drawable.ac_icono : R.drawable.ac_icono_bn);
    }

    public static class IncomingHandler extends Handler {
        /**
         * A weak reference keeps queued replies from holding on to a finished activity.
         */
        private final WeakReference<CamaraActivity> activityRef;

        IncomingHandler(CamaraActivity activity) {
            this.activityRef = new WeakReference<CamaraActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            CamaraActivity ca = activityRef.get();
	    if (ca != null) {
                switch (msg.what) {
		    // Code 1 uses arg1 as a camera index into cameraViews and arg2 as the state value.
		    case 1:
		        ca.setCameraMode(msg.arg1, msg.arg2);
			break;
                    case CameraService.MSG_STATUS_CONTROL:
		        // Code 2: arg1 equal to 1 selects the active icon, and any other value selects the
		        // inactive one.
		        ca.setActiveIcon(msg.arg1 == 1);
                    break;
                    case CameraService.MSG_STATUS:
                        ca.restartCamera();
                    break;
		    default:
                        super.handleMessage(msg);
                }
            }
        }
    }

    private void restartCamera() {
        // Unbinds before stopping, so the service gets code 2 first. recreate then runs onCreate
        // again.
        unbindCameraService();
        stopService(new Intent(this, CameraService.class));
        recreate();
    }

    protected void openSetup(int id) {
        Intent setupActivity = new Intent(this, SetupCameraActivity.class);
        // The camera index is passed under the key "cid".
        setupActivity.putExtra("cid", id);
        startActivity(setupActivity);
        
    }
}
