package com.camera.control;

import android.app.Activity;

/**
 * The controlling side's screen. Only its client thread type is used on this side.
 */
public class DirectorActivity extends Activity {

	public class ClientThread extends Thread {
	}
}
