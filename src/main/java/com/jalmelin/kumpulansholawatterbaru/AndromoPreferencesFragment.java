/*
 * A preference fragment whose onCreatePreferences is empty, so it loads no preference entries.
 */
package com.jalmelin.kumpulansholawatterbaru;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat {

	@Override
	public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

	}
}
