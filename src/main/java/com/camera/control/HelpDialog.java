/*
 * Shows a screen's help page in a dialog with a close button and a checkbox. create stores the
 * screen name in the fragment arguments. onCreateDialog reads it back as the anchor into a bundled
 * HTML page chosen by language. Closing with the box checked writes false under "ayuda" in the
 * app's private preferences.
 */
package com.camera.control;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;

import java.util.Locale;

/**
 * Ayuda de una pantalla, con la opcion de no volver a mostrarla al iniciar
 */
public class HelpDialog extends DialogFragment {

	/**
	 * @param screen Pantalla cuya ayuda se muestra
	 */
	public static HelpDialog create(String screen) {
		HelpDialog dialog = new HelpDialog();
		Bundle args = new Bundle();
		// onCreateDialog reads this key back, so build the dialog through create: without
		// arguments, getArguments returns null there.
		args.putString("pantalla", screen);
		dialog.setArguments(args);
		return dialog;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Inflated with no parent because the AlertDialog takes the view through setView.
		View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_ayuda, null);
		final CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkBox1);
		WebView webView = (WebView) view.findViewById(R.id.webView1);
		// Ayuda en castellano o, en cualquier otro idioma, en ingles
		String help = Locale.getDefault().getLanguage().equals("es") ? "help" : "help_en";
		// The screen name becomes the page anchor; for example, screen camara on a non-Spanish
		// device loads help_en.html#camara.
		webView.loadUrl("file:///android_res/raw/" + help + ".html#" + getArguments().getString("pantalla"));

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.ayuda_pant)
		.setView(view)
		.setPositiveButton(R.string.cerrar, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Closing unchecked writes nothing, so the stored flag keeps its value.
				if (checkBox.isChecked()) {
					getActivity().getSharedPreferences("DronCameraPref", Context.MODE_PRIVATE).edit().putBoolean("ayuda", false).commit();
				}
			}});
		return builder.create();
	}
}
