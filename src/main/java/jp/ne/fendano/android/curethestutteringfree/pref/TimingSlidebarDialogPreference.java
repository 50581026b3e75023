/*
 * Lets the user pick and store an integer from 0 to 100 with a slider, which the dialog shows as
 * that value divided by 100 followed by the timing_sec string. onCreateDialogView builds a label
 * and a seek bar, both starting from the persisted value. The label updates as the bar moves.
 * onDialogClosed reads the bar's position back and saves it only when the dialog closes with OK.
 */
package jp.ne.fendano.android.curethestutteringfree.pref;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import jp.ne.fendano.android.curethestutteringfree.R;

/**
 * スライダーの設定画面のDailogPreference
 */
public class TimingSlidebarDialogPreference  extends DialogPreference {
	private SeekBar seek;
	/**
	 * Default used when nothing has been persisted yet, so the label first reads 0.1 followed by
	 * the timing_sec string.
	 */
	private int init = 10;


	public TimingSlidebarDialogPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TimingSlidebarDialogPreference(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}



	/**
	 * ダイアログのViewを構築
	 */
	@Override
	protected View onCreateDialogView() {
	    LinearLayout layout = new LinearLayout(getContext());
	    layout.setOrientation(LinearLayout.VERTICAL);
	    //Viewに若干のマージンをつける
	    layout.setPadding( 15, 0, 15, 0 );
	    //シークバー位置を表示するテキストを作成
	    final TextView tv = new TextView(getContext());
	    // For example, a stored 25 gives 25 / 100.0 = 0.25 before the unit string is appended.
	    tv.setText(getPersistedInt(init) / 100.0 + getContext().getString(R.string.timing_sec));
	    layout.addView(tv);

	    //シークバーを作成
	    seek = new SeekBar(getContext());
	    seek.setMax(100);

	    //初期値をセット
	    seek.setProgress(getPersistedInt(init));
	    //位置が変化した際に先に作成したテキストの秒数表示を書き換えるようリスナをセット
	    seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
	        public void onStopTrackingTouch(SeekBar seekBar) {
	        }
	        public void onStartTrackingTouch(SeekBar seekBar) {
	        }
	        public void onProgressChanged(SeekBar seekBar, int progress,
	                boolean fromUser) {
	            tv.setText(progress / 100.0 + getContext().getString(R.string.timing_sec));
	        }
	    });
	    //作成したシークバーを配置
	    layout.addView(seek);
	    return layout;
	}




	/**
	 * ダイアログが閉じられたと同時に呼ばれる
	 */
	@Override
	protected void onDialogClosed(boolean positiveResult) {
	    // On cancel nothing is saved, so the slider reopens at the previously stored position.
	    if (positiveResult) {
	        //OKボタンでダイアログを閉じた場合は保存
	        persistInt(seek.getProgress());
	    }
	    super.onDialogClosed(positiveResult);
	}
}
