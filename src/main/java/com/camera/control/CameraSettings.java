package com.camera.control;

import android.hardware.Camera;

/**
 * Stream settings for one camera. parameters stays null when no parameter string longer than 5
 * characters was given or camera 0 cannot be opened.
 */
public class CameraSettings {
	protected String serverAddress, username, password, streamPath, codec;
	protected int width, height, frameRate, bitrate;
	protected DirectorActivity.ClientThread callback;
	protected Camera.Parameters parameters = null;
	protected boolean flashOn = false, autoFocus = false,
			audioEnabled = false;

	public CameraSettings(String address, String user, String pwd, String urlPath, int width,
			int height, int rate, String prms, 
			boolean audioEnable, int bps, String codecName) {
		serverAddress = address;
		username = user;
		password = pwd;
		streamPath = urlPath;
		this.width = width;
		this.height = height;
		frameRate = rate;
		/*
		 * Avoid the heavy operation below if the string is too short to hold
		 * parameters
		 */
		if (prms.length() > 5)
			unflattenParameters(prms);
		audioEnabled = audioEnable;
		bitrate = bps;
		codec = codecName;
	}
	
	/**
	 * Replace the local data with the given values.
	 */
	protected void setFields(String address, String user, String pwd, String urlPath, int width,
			int height, int rate, String prms, 
			boolean audioEnable, int bps, String codecName) {
		// A prms of 5 characters or fewer leaves any earlier parameters in place.
		this.serverAddress = address;
		this.username = user;
		this.password = pwd;
		this.streamPath = urlPath;
		this.width = width;
		this.height = height;
		this.frameRate = rate;
		/*
		 * Avoid the heavy operation below if the string is too short to hold
		 * parameters
		 */
		if (prms.length() > 5)
			unflattenParameters(prms);
		this.audioEnabled = audioEnable;
		this.bitrate = bps;
		this.codec = codecName;
	}
	
	protected void setCallback(DirectorActivity.ClientThread clientThread) {
		this.callback = clientThread;		
	}
	
	/**
	 * First method invoked to get access to the hardware of the device.
	 * 
	 * @return Empty camera parameters, or null if the camera can't be opened
	 */
	private Camera.Parameters openParameters() {
		Camera.Parameters pars = null;
		Camera c;
		try {
			// Only camera 0 is tried; it is released right after reading its parameters, so it is
			// not held.
			c = Camera.open(0);
		} catch (Exception e) {
			return pars;
		}
		// parse all needed information
		pars = c.getParameters();
		c.release();
		// Remove all entries so only the unflattened ones remain
		for (String s: pars.flatten().split(";")) {
			final String key = s.substring(0, s.indexOf("="));
			pars.remove(key);
		}
		return pars;
	}
	
	/*
	 * Process a flat string and recover the parameters it contains
	 */
	private void unflattenParameters(String flatParams) {
		// The emptied parameters are created once and reused, so values from later calls
		// accumulate on top of earlier ones.
		if (parameters == null)
			parameters = openParameters();
		
		if (parameters != null) {
			this.parameters.unflatten(flatParams);
		}
	}	
}
