/*
 * Shows the help screen: on creation the activity only inflates the help layout and keeps no
 * state.
 */
package jp.ne.fendano.android.curethestutteringfree;

import android.app.Activity;
import android.os.Bundle;

/**
 * ヘルプ画面
 */
public class CurethestutteringHelp extends Activity {

	/** {@inheritDoc} */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help);
	}
}
