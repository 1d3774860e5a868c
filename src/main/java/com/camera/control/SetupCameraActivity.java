/*
 * Shows and edits the settings of one camera. It reads that camera's Camera.Parameters, fills a
 * form of switches, a JPEG seek bar and option rows, and lets each row's dialog fragment write the
 * chosen value back into those parameters. The mode depends on whether the intent carries a
 * "params" string. Without it, settings load from and save to per-camera SharedPreferences, and
 * Accept also applies them to the camera. With it, the parameters, audio flag and video profile
 * list come from the intent, and Accept returns them as the activity result. The nested dialog
 * fragments reach into the activity's fields directly, so they work only when hosted by this
 * activity.
 */
package com.camera.control;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class SetupCameraActivity extends Activity
{
	private Switch audioSwitch;
	private Switch stabilizationSwitch;
	private SeekBar jpegSeekBar;

	private LinearLayout qualityLayout;
	private LinearLayout focusLayout;
	private LinearLayout photoSizeLayout;
	private LinearLayout flashLayout;
	private LinearLayout antibandingLayout;
	private LinearLayout whiteBalanceLayout;
	private LinearLayout colorEffectLayout;
	private LinearLayout sceneLayout;

	private TextView videoQualityText;
	private TextView focusText;
	private TextView photoSizeText;
	private TextView flashText;
	private TextView antibandingText;
	private TextView whiteBalanceText;
	private TextView colorEffectText;
	private TextView sceneText;

	private ArrayAdapter<String> optionAdapter;

	/**
	 * Candidate profiles ordered from the largest frame size down; findFirstSupportedProfile walks
	 * them in this order, so the first supported entry is the largest one.
	 */
	private final int[] candidateProfiles = {CamcorderProfile.QUALITY_2160P,
			CamcorderProfile.QUALITY_1080P,
			CamcorderProfile.QUALITY_720P,
			CamcorderProfile.QUALITY_480P,
			CamcorderProfile.QUALITY_CIF,
			CamcorderProfile.QUALITY_QVGA,
			CamcorderProfile.QUALITY_QCIF};

	/**
	 * Camera whose settings are edited, from the "cid" extra; it also keys the preference file and
	 * every CamcorderProfile lookup.
	 */
	private int cameraId;
	/**
	 * Chosen video profile code; CamcorderProfile.QUALITY_HIGH is treated as "none chosen yet" and
	 * replaced on load.
	 */
	private int profileQuality;

	/**
	 * Stays null when the camera cannot be opened, which makes onCreate finish at once; every
	 * dialog reads and writes this one object.
	 */
	private Camera.Parameters parameters = null;

	/**
	 * Formats megapixels with at most one decimal, e.g. 1920x1080 gives 2.0736, shown as "2.1".
	 */
	private DecimalFormat decimalFormat = new DecimalFormat("#.#");

	/**
	 * Profile codes offered by the quality dialog, in order; a dialog row's position indexes into
	 * this list.
	 */
	private ArrayList<Integer> profileList = null;
	/**
	 * Profile code to display text, filled only in intent mode, where no CamcorderProfile is
	 * queried for the labels.
	 */
	private SparseArray<String> resolutionLabels;

	/**
	 * Non-null means intent mode; it selects the load path, the label source in the quality dialog
	 * and what Accept does.
	 */
	private String flattenedParams = null;


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		cameraId = intent.getIntExtra("cid", Camera.CameraInfo.CAMERA_FACING_BACK);
		// In intent mode the back-facing camera is opened only to get a Parameters object, whose
		// keys are then stripped and replaced by this string; the edited camera itself is opened
		// only in preference mode.
		flattenedParams = getIntent().getStringExtra("params");
		// Si tenemos que configurar una camara que no esta asignada a ningun
		// drone conectado, en lugar de ver las capacidades de la camara con
		// la que se contecto, hay que abrir la que se desea configurar.
		openCamera(flattenedParams == null ? cameraId : Camera.CameraInfo.CAMERA_FACING_BACK);

		// No es posible acceder a la camara, salgo y no realizo ninguna configuracion
		if(parameters == null) {
			// Nothing can be shown or saved without parameters; finish before setContentView so no
			// view is built.
			finish();
			return;
		}

		setContentView(R.layout.config_camera);
		audioSwitch = (Switch)findViewById(R.id.switchAudio);
		stabilizationSwitch = (Switch)findViewById(R.id.switchEstab);
		jpegSeekBar = (SeekBar)findViewById(R.id.seekBar1);
		qualityLayout = (LinearLayout)findViewById(R.id.llVideoQuality);
		focusLayout = (LinearLayout)findViewById(R.id.llFoco);
		photoSizeLayout = (LinearLayout)findViewById(R.id.llFotoQuality);
		flashLayout = (LinearLayout)findViewById(R.id.llFlash);
		antibandingLayout = (LinearLayout)findViewById(R.id.llAnti);
		whiteBalanceLayout = (LinearLayout)findViewById(R.id.llWhiteB);
		colorEffectLayout = (LinearLayout)findViewById(R.id.llColor);
		sceneLayout = (LinearLayout)findViewById(R.id.llEscena);
		videoQualityText = (TextView) findViewById(R.id.textView1);
		focusText = (TextView)findViewById(R.id.textViewfoco);
		photoSizeText = (TextView)findViewById(R.id.textView2);
		flashText = (TextView)findViewById(R.id.textView3);
		antibandingText = (TextView)findViewById(R.id.textView4);
		whiteBalanceText = (TextView)findViewById(R.id.textView5);
		colorEffectText = (TextView)findViewById(R.id.textView6);
		sceneText = (TextView)findViewById(R.id.textView7);

		final TextView jpegText = (TextView) findViewById(R.id.textView8);

		Button acceptBtn = (Button) findViewById(R.id.buttonAceptar);
		TextView title = (TextView) findViewById(R.id.textViewtittle);
		// The camera is named by its facing, which indexes the tipo_camara array as on the camera
		// screen.
		Camera.CameraInfo info = new Camera.CameraInfo();
		// cameraId, not the camera opened above, is used here, so the title names the edited
		// camera in both modes.
		Camera.getCameraInfo(cameraId, info);
		title.setText(getString(R.string.camera) + " " +
				getResources().getStringArray(R.array.tipo_camara)[info.facing]);

		acceptBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if(parameters.isVideoStabilizationSupported())
					parameters.setVideoStabilization(stabilizationSwitch.isChecked());

				// Preference mode persists audio, the flattened parameters and the profile under a
				// file named per camera, then pushes the parameters to the camera; intent mode
				// leaves storage alone and hands the same three values back to the caller with
				// RESULT_OK.
				if(flattenedParams == null) {
					SharedPreferences settings = getSharedPreferences("DronCameraPref" + Integer.toString(cameraId), MODE_PRIVATE);
					// commit writes synchronously, so the values are stored before applyParameters
					// reopens the camera and before finish.
					settings.edit().putBoolean("audio_rec", audioSwitch.isChecked()).putString("params", parameters.flatten()).putInt("perfil", profileQuality).commit();

					applyParameters();
				}

				else {
					Intent resultIntent = new Intent();
					resultIntent.putExtra("params", parameters.flatten());
					resultIntent.putExtra("audio_rec", audioSwitch.isChecked() ? 1 : 0);
					resultIntent.putExtra("perfil", profileQuality);
					setResult(RESULT_OK, resultIntent);
				}

				// Runs in both modes; in preference mode no result is set, so the caller sees the
				// default result code.
				finish();
			}
		});

		// One adapter shared by every option dialog; each dialog clears and refills it when
		// created, so only the open dialog's items are in it.
		optionAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);

		qualityLayout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				DialogFragment dialog = new QualityDialogFragment();
				dialog.show(getFragmentManager(), "selectProf");
			}
		});

		focusLayout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				DialogFragment dialog = new FocusDialogFragment();
				dialog.show(getFragmentManager(), "selectFoco");
			}
		});

		photoSizeLayout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				DialogFragment dialog = new FotoSizeDialogFragment();
				dialog.show(getFragmentManager(), "selectResol");
			}
		});

		jpegSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
				// Only the release of a drag updates the JPEG quality, so the setProgress made
				// while loading does not change the parameters; quality is progress plus 50.
				parameters.setJpegQuality(seekBar.getProgress() + 50);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Label bands follow from the offset: progress 0 to 15 is quality 50 to 65 (low),
				// 35 and up is 85 and up (high), the rest is medium; e.g. progress 40 shows "90"
				// with the high label.
				if(progress < 16)
					jpegText.setText(Integer.toString(progress + 50) + " " + getString(R.string.jpg_baja));
				else if (progress > 34)
					jpegText.setText(Integer.toString(progress + 50) + " " + getString(R.string.jpg_alto));
				else
					jpegText.setText(Integer.toString(progress + 50) + " " + getString(R.string.jpg_media));
			}
		});

		// Preference mode: start from the camera's current parameters and overlay any saved
		// string, so a first run with nothing saved shows the camera's own values.
		if(flattenedParams == null) {
			SharedPreferences settings = getSharedPreferences("DronCameraPref" + Integer.toString(cameraId), MODE_PRIVATE);
			// The empty default marks "nothing saved"; unflatten is skipped then.
			if(!settings.getString("params", "").isEmpty()) {
					parameters.unflatten(settings.getString("params", ""));
			}
			audioSwitch.setChecked(settings.getBoolean("audio_rec", false));
			// Must run before findFirstSupportedProfile, which searches this list.
			profileList = listSupportedProfiles();
			profileQuality = settings.getInt("perfil", CamcorderProfile.QUALITY_HIGH);

			// QUALITY_HIGH indica que no hay un perfil concreto elegido
			if(profileQuality == CamcorderProfile.QUALITY_HIGH)
				profileQuality = findFirstSupportedProfile();

			// The label is width x height, then the time-lapse text for codes in the time-lapse
			// band, or the high-speed text plus the frame rate for codes in the high-speed band;
			// other codes get no suffix.
			CamcorderProfile profile = CamcorderProfile.get(cameraId, profileQuality);
			videoQualityText.setText(Integer.toString(profile.videoFrameWidth) + "x" +
					Integer.toString(profile.videoFrameHeight) + " " +
					(profileQuality >= CamcorderProfile.QUALITY_TIME_LAPSE_LOW &&
					profileQuality < CamcorderProfile.QUALITY_TIME_LAPSE_LOW + 10 ? getString(R.string.time_lapse):
					(profileQuality >= CamcorderProfile.QUALITY_HIGH_SPEED_LOW &&
					profileQuality < CamcorderProfile.QUALITY_HIGH_SPEED_LOW + 10 ? getString(R.string.high_speed) + " " +
					Integer.toString(profile.videoFrameRate) + " fps" : "")));
		}

		// La configuracion llega por el intent, no se usa el CamcorderProfile
		else {
			// Borro la informacion de los parametros obtenida de la camara
			clearParameters();
			// After the strip, only keys present in the intent string are set on the parameters.
			parameters.unflatten(flattenedParams);
			audioSwitch.setChecked(getIntent().getIntExtra("audio_rec", 0) == 1);
			// Must run before the label lookup below, which reads this table.
			populateResolutionLabels();
			profileList = new ArrayList<Integer>();
			// "profiles" is a ';'-separated list of profile codes kept in the given order; each
			// field must parse as an int, e.g. two codes joined by ';' give a two-element list.
			String[] profileArray = getIntent().getStringExtra("profiles").split(";", -1);
			for(String profile : profileArray)
				profileList.add(Integer.parseInt(profile));
			profileQuality = getIntent().getIntExtra("perfil", CamcorderProfile.QUALITY_HIGH);
			if(profileQuality == CamcorderProfile.QUALITY_HIGH)
				profileQuality = findFirstSupportedProfile();
			// A code that is not in the table gives null from SparseArray.get.
			videoQualityText.setText(resolutionLabels.get(profileQuality));
		}

		// The switch is shown only when the camera supports stabilization. Accept writes it back,
		// in both modes, only when stabilization is supported.
		stabilizationSwitch.setVisibility(parameters.isVideoStabilizationSupported() ? View.VISIBLE : View.GONE);
		// The rows below show the values now held in parameters, i.e. after the preference or
		// intent overlay.
		focusText.setText(parameters.getFocusMode());
		stabilizationSwitch.setChecked(parameters.getVideoStabilization());
		// Quality maps back to progress by subtracting 50, clamped at 0; e.g. a stored quality of
		// 90 gives progress 40.
		jpegSeekBar.setProgress(Math.max(0, parameters.getJpegQuality()-50));

		// Same size and megapixel text as the photo-size dialog uses, e.g. 4000x3000 shows "12MP".
		Camera.Size size = parameters.getPictureSize();
		photoSizeText.setText(Integer.toString(size.width) + "x" +
				Integer.toString(size.height) + " " +
				decimalFormat.format((size.width * size.height) / 1000000.0) + "MP ");

		// A null mode means the camera reports no such setting; the row is hidden and gets no
		// click listener, so its dialog can never open.
		String flashMode = parameters.getFlashMode();
		if(flashMode == null)
			flashLayout.setVisibility(View.GONE);
		else {
			flashLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					DialogFragment dialog = new FlashDialogFragment();
					dialog.show(getFragmentManager(), "selectFlash");
				}
			});
			flashText.setText(flashMode);
		}

		// Same pattern as flash: a null value hides the row, otherwise a click opens its dialog.
		String antibanding = parameters.getAntibanding();
		if(antibanding == null)
			antibandingLayout.setVisibility(View.GONE);
		else {
			antibandingLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					DialogFragment dialog = new AntibandingDialogFragment();
					dialog.show(getFragmentManager(), "selectAnti");
				}
			});
			antibandingText.setText(antibanding);
		}

		// Same pattern as flash: a null value hides the row, otherwise a click opens its dialog.
		String whiteBalance = parameters.getWhiteBalance();
		if(whiteBalance == null)
			whiteBalanceLayout.setVisibility(View.GONE);
		else {
			whiteBalanceLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					DialogFragment dialog = new WhiteBalanceDialogFragment();
					dialog.show(getFragmentManager(), "selectWhiteBal");
				}
			});
			whiteBalanceText.setText(whiteBalance);
		}

		// Same pattern as flash: a null value hides the row, otherwise a click opens its dialog.
		String colorEffect = parameters.getColorEffect();
		if(colorEffect == null)
			colorEffectLayout.setVisibility(View.GONE);
		else {
			colorEffectLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					DialogFragment dialog = new EfectoColorDialogFragment();
					dialog.show(getFragmentManager(), "selectColor");
				}
			});
			colorEffectText.setText(colorEffect);
		}

		// Same pattern as flash: a null value hides the row, otherwise a click opens its dialog.
		String scene = parameters.getSceneMode();
		if(scene == null)
			sceneLayout.setVisibility(View.GONE);
		else {
			sceneLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					DialogFragment dialog = new EscenaDialogFragment();
					dialog.show(getFragmentManager(), "selectEscena");
				}
			});
			sceneText.setText(scene);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back on key-down finishes without saving, storing or setting a result; any other key
		// returns false, so it counts as unhandled here.
		if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK))
		{
			finish();
			return true;
		}
		return false;
	}

	/**
	 * Lists profileList in both modes, with labels from CamcorderProfile in preference mode and
	 * from resolutionLabels in intent mode; picking one sets profileQuality and the label on
	 * screen.
	 */
	public static class QualityDialogFragment extends DialogFragment
	{
		private SetupCameraActivity activity;

		@Override
		public void onAttach(Activity act)
		{
			// The cast throws if the host is any other activity; the fragment keeps this reference
			// to reach the activity's private fields.
			activity = (SetupCameraActivity) act;
			super.onAttach(act);
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState)
		{
			// Rows are added in profileList order, so the clicked position maps back through
			// profileList.get.
			activity.optionAdapter.clear();
			for(int index: activity.profileList) {
				if(activity.flattenedParams == null) {
					CamcorderProfile profile = CamcorderProfile.get(activity.cameraId, index);
					// Unlike the main screen label, dialog rows omit the high-speed frame rate.
					activity.optionAdapter.add(Integer.toString(profile.videoFrameWidth) + "x" +
							Integer.toString(profile.videoFrameHeight) + " " +
							(index >= CamcorderProfile.QUALITY_TIME_LAPSE_LOW &&
							index < CamcorderProfile.QUALITY_TIME_LAPSE_LOW + 10 ? getString(R.string.time_lapse):
							(index >= CamcorderProfile.QUALITY_HIGH_SPEED_LOW &&
							index < CamcorderProfile.QUALITY_HIGH_SPEED_LOW + 10 ? getString(R.string.high_speed) : "")));
				}
				// Busco el nombre por el valor
				else
					activity.optionAdapter.add(activity.resolutionLabels.get(index));
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.calidad).setAdapter(activity.optionAdapter, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// Only profileQuality changes here; it is stored or returned only when Accept
					// is pressed.
					activity.profileQuality = activity.profileList.get(which);
					// Muestra el perfil seleccionado
					if(activity.flattenedParams ==  null) {
						CamcorderProfile profile = CamcorderProfile.get(activity.cameraId, activity.profileQuality);
						activity.videoQualityText.setText(Integer.toString(profile.videoFrameWidth) + "x" +
								Integer.toString(profile.videoFrameHeight) + " " +
								(activity.profileQuality >= CamcorderProfile.QUALITY_TIME_LAPSE_LOW &&
								activity.profileQuality < CamcorderProfile.QUALITY_TIME_LAPSE_LOW + 10 ? getString(R.string.time_lapse):
								(activity.profileQuality >= CamcorderProfile.QUALITY_HIGH_SPEED_LOW &&
								activity.profileQuality < CamcorderProfile.QUALITY_HIGH_SPEED_LOW + 10 ? getString(R.string.high_speed) + " " +
								Integer.toString(profile.videoFrameRate) + " fps" : "")));
					}
					// Muestro el nombre del perfil
					else
						activity.videoQualityText.setText(activity.resolutionLabels.get(activity.profileQuality));
				}
			});

			return builder.create();
		}
	}

	/**
	 * Lists the supported focus modes and writes the chosen one into the shared parameters and the
	 * focus label.
	 */
	public static class FocusDialogFragment extends DialogFragment
	{
		private SetupCameraActivity activity;

		@Override
		public void onAttach(Activity act)
		{
			activity = (SetupCameraActivity) act;
			super.onAttach(act);
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState)
		{
			activity.optionAdapter.clear();
			// The list is final so the click handler indexes the same list that filled the
			// adapter.
			final List<String> focus = activity.parameters.getSupportedFocusModes();
			for(String foco: focus)
				activity.optionAdapter.add(foco);

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.modo_foco).setAdapter(activity.optionAdapter, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					activity.parameters.setFocusMode(focus.get(which));
					activity.focusText.setText(focus.get(which));
				}
			});

			return builder.create();
		}
	}

	/**
	 * Lists the supported picture sizes with their megapixel count; a pick sets both dimensions in
	 * the parameters and refreshes the label.
	 */
	public static class FotoSizeDialogFragment extends DialogFragment
	{
		private SetupCameraActivity activity;

		@Override
		public void onAttach(Activity act)
		{
			activity = (SetupCameraActivity) act;
			super.onAttach(act);
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState)
		{
			activity.optionAdapter.clear();
			final List<Camera.Size> photos = activity.parameters.getSupportedPictureSizes();
			for(Camera.Size size: photos)
				activity.optionAdapter.add(Integer.toString(size.width) + "x" +
						Integer.toString(size.height) + " " +
						activity.decimalFormat.format((size.width * size.height) / 1000000.0) + "MP ");

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.resolucion).setAdapter(activity.optionAdapter, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					Camera.Size size = photos.get(which);
					activity.parameters.setPictureSize(size.width, size.height);
					activity.photoSizeText.setText(Integer.toString(size.width) + "x" +
							Integer.toString(size.height) + " " +
							activity.decimalFormat.format((size.width * size.height) / 1000000.0) + "MP ");
				}
			});

			return builder.create();
		}
	}


	/**
	 * Flash dialog: same flow as the focus one, over the supported flash modes.
	 */
	public static class FlashDialogFragment extends DialogFragment
	{
		private SetupCameraActivity activity;

		@Override
		public void onAttach(Activity act)
		{
			activity = (SetupCameraActivity) act;
			super.onAttach(act);
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState)
		{
			activity.optionAdapter.clear();
			final List<String> flashModes = activity.parameters.getSupportedFlashModes();
			for(String flash: flashModes)
				activity.optionAdapter.add(flash);

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.modo_flash).setAdapter(activity.optionAdapter, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					activity.parameters.setFlashMode(flashModes.get(which));
					activity.flashText.setText(flashModes.get(which));
				}
			});

			return builder.create();
		}
	}

	/**
	 * Antibanding dialog: same flow as the focus one, over the supported antibanding values.
	 */
	public static class AntibandingDialogFragment extends DialogFragment
	{
		private SetupCameraActivity activity;

		@Override
		public void onAttach(Activity act)
		{
			activity = (SetupCameraActivity) act;
			super.onAttach(act);
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState)
		{
			activity.optionAdapter.clear();
			final List<String> antibands = activity.parameters.getSupportedAntibanding();
			for(String anti: antibands)
				activity.optionAdapter.add(anti);

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.modo_anti).setAdapter(activity.optionAdapter, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					activity.parameters.setAntibanding(antibands.get(which));
					activity.antibandingText.setText(antibands.get(which));
				}
			});

				return builder.create();
		}
	}

	/**
	 * White balance dialog: same flow as the focus one, over the supported white balance values.
	 */
	public static class WhiteBalanceDialogFragment extends DialogFragment
	{
		private SetupCameraActivity activity;

		@Override
		public void onAttach(Activity act)
		{
			activity = (SetupCameraActivity) act;
			super.onAttach(act);
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState)
		{
			activity.optionAdapter.clear();
			final List<String> balances = activity.parameters.getSupportedWhiteBalance();
			for(String balance: balances)
				activity.optionAdapter.add(balance);

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.white_balance).setAdapter(activity.optionAdapter, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					activity.parameters.setWhiteBalance(balances.get(which));
					activity.whiteBalanceText.setText(balances.get(which));
				}
			});

			return builder.create();
		}
	}

	/**
	 * Color effect dialog: same flow as the focus one, over the supported color effects.
	 */
	public static class EfectoColorDialogFragment extends DialogFragment
	{
		private SetupCameraActivity activity;

		@Override
		public void onAttach(Activity act)
		{
			activity = (SetupCameraActivity) act;
			super.onAttach(act);
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState)
		{
			activity.optionAdapter.clear();
			final List<String> efectos = activity.parameters.getSupportedColorEffects();
			for(String efecto: efectos)
				activity.optionAdapter.add(efecto);

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.efecto_color).setAdapter(activity.optionAdapter, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					activity.parameters.setColorEffect(efectos.get(which));
					activity.colorEffectText.setText(efectos.get(which));
				}
			});

			return builder.create();
		}
	}

	/**
	 * Scene dialog: same flow as the focus one, over the supported scene modes.
	 */
	public static class EscenaDialogFragment extends DialogFragment
	{
		private SetupCameraActivity activity;

		@Override
		public void onAttach(Activity act)
		{
			activity = (SetupCameraActivity) act;
			super.onAttach(act);
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState)
		{
			activity.optionAdapter.clear();
			final List<String> scene = activity.parameters.getSupportedSceneModes();
			for(String escena: scene)
				activity.optionAdapter.add(escena);

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.escena).setAdapter(activity.optionAdapter, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					activity.parameters.setSceneMode(scene.get(which));
					activity.sceneText.setText(scene.get(which));
				}
			});

			return builder.create();
		}
	}

	/**
	 * Builds labels for the 18 profile codes by hand, so intent mode can name a profile without a
	 * CamcorderProfile for the edited camera; high-speed and time-lapse codes get their suffix
	 * text.
	 */
	private void populateResolutionLabels()
	{
		resolutionLabels = new SparseArray<String>(18);
		resolutionLabels.put(CamcorderProfile.QUALITY_480P, "720x480");
		resolutionLabels.put(CamcorderProfile.QUALITY_720P, "1280x720");
		resolutionLabels.put(CamcorderProfile.QUALITY_1080P, "1920x1080");
		resolutionLabels.put(CamcorderProfile.QUALITY_CIF, "352x288");
		resolutionLabels.put(CamcorderProfile.QUALITY_QCIF, "176x144");
		resolutionLabels.put(CamcorderProfile.QUALITY_QVGA, "320x240");
		resolutionLabels.put(CamcorderProfile.QUALITY_2160P, "3840x2160");
		resolutionLabels.put(CamcorderProfile.QUALITY_HIGH_SPEED_480P, "720x480 " + getString(R.string.high_speed));
		resolutionLabels.put(CamcorderProfile.QUALITY_HIGH_SPEED_720P, "1280x720 " + getString(R.string.high_speed));
		resolutionLabels.put(CamcorderProfile.QUALITY_HIGH_SPEED_1080P, "1920x1080 " + getString(R.string.high_speed));
		resolutionLabels.put(CamcorderProfile.QUALITY_HIGH_SPEED_2160P, "3840x2160 " + getString(R.string.high_speed));
		resolutionLabels.put(CamcorderProfile.QUALITY_TIME_LAPSE_CIF, "352x288 " + getString(R.string.time_lapse));
		resolutionLabels.put(CamcorderProfile.QUALITY_TIME_LAPSE_QCIF, "176x144 " + getString(R.string.time_lapse));
		resolutionLabels.put(CamcorderProfile.QUALITY_TIME_LAPSE_QVGA, "320x240 " + getString(R.string.time_lapse));
		resolutionLabels.put(CamcorderProfile.QUALITY_TIME_LAPSE_480P, "720x480 " + getString(R.string.time_lapse));
		resolutionLabels.put(CamcorderProfile.QUALITY_TIME_LAPSE_720P, "1280x720 " + getString(R.string.time_lapse));
		resolutionLabels.put(CamcorderProfile.QUALITY_TIME_LAPSE_1080P, "1920x1080 " + getString(R.string.time_lapse));
		resolutionLabels.put(CamcorderProfile.QUALITY_TIME_LAPSE_2160P, "3840x2160 " + getString(R.string.time_lapse));
	}

	/**
	 * Returns the first code in candidateProfiles that profileList contains, e.g. a list of QCIF,
	 * CIF, 480P and 720P gives 720P; if none match, it returns QUALITY_HIGH again.
	 */
	private int findFirstSupportedProfile()
	{
		for (int candidate : candidateProfiles)
			if(profileList.contains(candidate))
				return candidate;

		return CamcorderProfile.QUALITY_HIGH;
	}

	/**
	 * Reads the parameters and releases the camera at once, so this activity never holds the
	 * camera while the form is open.
	 */
	private void openCamera(int id)
	{
		Camera camera;

		try {
			camera = Camera.open(id);
		}
		catch (Exception ex) {
			// Open failure leaves parameters as it was, which is null on the call from onCreate.
			return; // No mensaje, lo deja sin parametros
		}

		parameters = camera.getParameters();
		camera.release();
	}

	private void clearParameters()
	{
		// The flattened form is key=value pairs joined by ';', so each key is the text before its
		// first '='; e.g. "a=1;b=2" removes keys a and b.
		String params = parameters.flatten();
		for(String param: params.split(";")) {
			String key = param.substring(0, param.indexOf("="));
			parameters.remove(key);
		}
	}

	/**
	 * Preference mode only: opens the edited camera, pushes the edited parameters and releases it;
	 * an open failure or a rejected combination skips this step, while the saved preferences stay
	 * as written.
	 */
	private void applyParameters()
	{
		Camera camera;

		try {
			camera = Camera.open(cameraId);
		}
		catch (Exception ex) {
			return; // No mensaje, no se aplican los parametros a la camara
		}

		try {
			camera.setParameters(parameters);
		}
		catch (RuntimeException ex) {
			// La camara rechaza la combinacion, queda sin aplicar
		}
		camera.release();
	}

	/**
	 * Collects every profile code the camera reports for three ranges of eight codes each: from
	 * QUALITY_QCIF, from QUALITY_TIME_LAPSE_QCIF and from QUALITY_HIGH_SPEED_480P. The list holds
	 * plain codes first, then time-lapse, then high-speed, in ascending order within each range.
	 */
	private ArrayList<Integer> listSupportedProfiles()
	{
		ArrayList<Integer> profiles = new ArrayList<Integer>();

		for(int index = CamcorderProfile.QUALITY_QCIF; index < CamcorderProfile.QUALITY_QCIF + 8; index++)
			if(CamcorderProfile.hasProfile(cameraId, index))
				profiles.add(index);

		for(int index = CamcorderProfile.QUALITY_TIME_LAPSE_QCIF; index < CamcorderProfile.QUALITY_TIME_LAPSE_QCIF + 8; index++)
			if(CamcorderProfile.hasProfile(cameraId, index))
				profiles.add(index);

		for(int index = CamcorderProfile.QUALITY_HIGH_SPEED_480P; index < CamcorderProfile.QUALITY_HIGH_SPEED_480P+ 8; index++)
			if(CamcorderProfile.hasProfile(cameraId, index))
				profiles.add(index);

		// Descarto perfiles que no se pueden obtener
		for(int index = profiles.size()-1; index >= 0; --index)
		{
			try {
				// Codes that hasProfile reports but get cannot build are dropped, so later
				// CamcorderProfile.get calls on this list have already succeeded once.
				CamcorderProfile.get(cameraId, profiles.get(index));
			}
			catch (Exception ex) {
				profiles.remove(index);
			}
		}

		return profiles;
	}
}
