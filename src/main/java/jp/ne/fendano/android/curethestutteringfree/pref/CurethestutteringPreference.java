/*
 * Shows the settings screen: once the base activity has set itself up, the list of preference
 * items is loaded from the R.layout.prefence XML resource.
 */
package jp.ne.fendano.android.curethestutteringfree.pref;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import jp.ne.fendano.android.curethestutteringfree.R;

/**
 * 設定画面のActivityクラス
 */
public class CurethestutteringPreference extends PreferenceActivity {
	
	/** {@inheritDoc} */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//xmlからPreferenceの設定項目を読みこみ
		addPreferencesFromResource(R.layout.prefence);
	}
}
