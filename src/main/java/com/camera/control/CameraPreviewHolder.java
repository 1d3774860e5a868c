/*
 * Builds the on-screen panel for one camera from the camera_preview layout and passes its clicks
 * to the activity along with that camera's id. setState turns status codes from CameraService into
 * changes to the switch, the icons and the two flags, and the flags are read by later codes. After
 * a click the switch stays disabled until setState runs again, whatever the code.
 */
package com.camera.control;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import net.streaming.gl.SurfaceView;

public class CameraPreviewHolder {
	protected SurfaceView surfaceView;
	protected int facing, cameraId;
	/**
	 * online is true only after MSG_STREAM_ACTIVE, until a later start, stop or stream-idle code
	 * clears it; MSG_PLAYING reads it.
	 */
	protected boolean online = false, indicatorVisible = false;
	protected RelativeLayout rootLayout;
	private CamaraActivity activity;
	protected ImageView statusIcon, streamIcon;
	private View dimView;
	protected TextView statusText;
	protected Switch toggleSwitch;
	protected ImageButton actionButton;

	public CameraPreviewHolder(CamaraActivity ma, final int id, int facing) {
		activity = ma;
		cameraId = id;
		this.facing = facing;

		// The layout is inflated with no parent, so the caller must attach rootLayout to a
		// container for it to appear.
		rootLayout = (RelativeLayout) RelativeLayout.inflate(activity,
				R.layout.camera_preview, null);

		surfaceView = (SurfaceView) rootLayout.findViewById(R.id.preview);

		dimView = rootLayout.findViewById(R.id.dimView);

		statusText = (TextView) rootLayout.findViewById(R.id.textView);

		toggleSwitch = (Switch) rootLayout.findViewById(R.id.toggleButton);

		actionButton = (ImageButton) rootLayout.findViewById(R.id.imageButton1);

		statusIcon = (ImageView) rootLayout.findViewById(R.id.imageView);

		streamIcon = (ImageView) rootLayout.findViewById(R.id.imageView1);

		toggleSwitch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The switch has already changed position when onClick runs, so checked means the
				// user has just turned it on.
				if (toggleSwitch.isChecked()) {     
					activity.sendPrimaryCommand(id);
				} else {
					activity.sendSecondaryCommand(id);
				}
				// Re-enabled once the next state arrives
				toggleSwitch.setEnabled(false);
			}

		});

		actionButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				activity.openSetup(id);
			}
		});
	}

	protected void setDimAlpha(float a) {
		dimView.setAlpha(a);
	}

	protected void setState(int status) {
		switch (status) {
		case CameraService.MSG_STARTED:
			toggleSwitch.setChecked(true);
			// The setup button is hidden while started and shown again on MSG_STOPPED, so
			// openSetup is reachable only when stopped.
			actionButton.setVisibility(View.GONE);
			online = false;
			indicatorVisible = false;
			break;

		case CameraService.MSG_STOPPED:
			toggleSwitch.setChecked(false);
			actionButton.setVisibility(View.VISIBLE);
			online = false;
			indicatorVisible = false;
			break;

		case CameraService.MSG_RECORDING:
			streamIcon.setVisibility(View.VISIBLE);
			indicatorVisible = true;
			break;

		case CameraService.MSG_RECORDED:
			streamIcon.setVisibility(View.INVISIBLE);
			indicatorVisible = false;
			break;

		case CameraService.MSG_STREAM_IDLE:
			statusIcon.setImageResource(android.R.drawable.presence_video_away);
			online = false;
			break;

		case CameraService.MSG_STREAM_ACTIVE:
			statusIcon.setImageResource(android.R.drawable.presence_video_online);
			online = true;
			break;

		case CameraService.MSG_PAUSED:
			statusIcon.setImageResource(android.R.drawable.presence_video_busy);
			break;

		case CameraService.MSG_NO_STREAM:
			statusIcon.setImageResource(R.drawable.no_streaming);
			// No case here makes the surface visible again.
			surfaceView.setVisibility(View.INVISIBLE);
			break;

		case CameraService.MSG_PLAYING:
			// Without MSG_STREAM_ACTIVE since the last reset, playing shows the away icon;
			// otherwise the online icon stays.
			if (!online)
				statusIcon.setImageResource(android.R.drawable.presence_video_away);
			break;

		default:
			break;
		}
		// Unknown codes fall through default and still re-enable the switch.
		toggleSwitch.setEnabled(true);
	}
}
