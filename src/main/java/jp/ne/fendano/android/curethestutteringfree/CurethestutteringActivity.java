/*
 * Runs the screen that switches live microphone playback on and off through
 * CurethestutteringService. Tapping the mic image binds the service, sets the recording status and
 * arms a 60000 ms limit. Recording ends on a second tap, on onPause, when the limit fires, or when
 * the service sends a reply; any of these unbinds the service and returns to the started status.
 * appsta is read by the touch handlers and the ticker, and it changes only in setAppStatus, which
 * also keeps the mic image and send button in step. While the proximity sensor is registered
 * (onResume to onPause), a near reading blocks taps.
 */
package jp.ne.fendano.android.curethestutteringfree;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.List;
import java.util.Random;

import jp.ne.fendano.android.curethestutteringfree.pref.CurethestutteringPreference;

/**
 * 発症の実行
 *
 */
public class CurethestutteringActivity extends Activity implements SensorEventListener {
	/** STATUS_STARTED begin. */
	public static final int STATUS_STARTED = 0;
	/** STATUS_RECOADING use. */
	public static final int STATUS_RECOADING = 1;

	/** テッカーのインターバル. */
	private static final int TICKER_INTERVAL = 750;
	/** テッカーメッセージ. */
	private static final int TICKER_MESSAGE = 1;

	/** 最大時間のタイム. */
	private static final int LIMITED_STOP_INTERVAL = 60000;

	/** TAG. */
	static final String TAG = "CurethestutteringActivity";

	/** サービス用のメッセンジャークラス. */
	private Messenger mService = null;

	/** メインアクティビー用のメッセージ情報. */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case CurethestutteringService.SUCCESS:
				doStopRec();
				break;
			case CurethestutteringService.ERROR:
				// エラーメッセージ表示後、ストップ
				Toast.makeText(CurethestutteringActivity.this, getText(R.string.error_recoard), Toast.LENGTH_LONG).show();
				doStopRec();
				break;
			}
			super.handleMessage(msg);
		}
	};

	/** テッカー. */
	@SuppressLint("HandlerLeak")
	private Handler ticker = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if ((!isFinishing()) && tickeron) {
				tickernum++;
				TextView tv = findViewById(R.id.statusText);
				if ((tickernum % 2) == 0) {
					tv.setText("");
				} else {
					switch (appsta) {
					case STATUS_STARTED:
						tv.setText(getText(R.string.status_started));
						break;
					case STATUS_RECOADING:
						tv.setText(getText(R.string.status_recoading));
						break;
					}
				}
				ticker.sendEmptyMessageDelayed(TICKER_MESSAGE, TICKER_INTERVAL);
			}
		}
	};

	/** 待ち時間クラス. */
	@SuppressLint("HandlerLeak")
	private Handler limitter = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			doStopRec();
		}
	};

	/** メッセンジャークラス. */
	private Messenger mMessenger = new Messenger(handler);

	/** アプリステータス. */
	private int appsta;

	/** マイク画像. */
	private ImageView micv;
	/** 送信ボタン. */
	private Button sendv;
	/**センサー用のマネージャ. */
	private SensorManager mSensorManager;
	/**センサーの値. */
	private float sensorval;
	/**センサー有効. */
	private boolean mIsSensor;
	/**ティッカーカウント.  */
	private int tickernum;
	/**ティッカー有効.  */
	private boolean tickeron;
	/**広告.  */
	private AdView adView;

	/** ServiceConnection. */
	private ServiceConnection serviceConn = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Sends mMessenger as replyTo with code ERROR. The service's handler treats ERROR as a
			// request to add the sender to its clients, so here the code means register, not
			// failure. If the send fails, the exception is swallowed and the activity never gets a
			// reply.
			mService = new Messenger(service);

			Message msg = Message.obtain(null, CurethestutteringService.ERROR);
			msg.replyTo = mMessenger;
			try {
				mService.send(msg);
			} catch (RemoteException e) {
			}
		}

		public void onServiceDisconnected(ComponentName name) {
		// Activitiyの生存期間中にServiceとの接続が予期せず切断された時に呼ばれる
			mService = null;
		}
	};

	/**
	 * 開始.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		// Viewの取得
		micv = findViewById(R.id.micButton);
		sendv = findViewById(R.id.sendButton);

		// センサーマネージャ
		mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		// Starts as far, so taps pass until the proximity sensor reports.
		sensorval = 1.0f;

		//画面常時点灯
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// クリックリスナー登録
		micv.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// Touches are ignored only while the proximity sensor is registered and its last
				// reading is zero or below (near). Without a sensor they always pass.
				if ((!mIsSensor) || !(sensorval <= 0.0f)) {
					if (event.getAction() == MotionEvent.ACTION_UP) {
						switch (appsta) {
						case STATUS_STARTED:
							doRec();
							break;
						case STATUS_RECOADING:
							doStopRec();
							break;
						}
					}
				}
				return true;
			}
		});

		sendv.setOnClickListener(new View.OnClickListener() {
			// Opens help only in the started status; setAppStatus also disables this button while
			// recording.
			public void onClick(View v) {
				if ((!mIsSensor) || !(sensorval <= 0.0f)) {
					switch (appsta) {
					case STATUS_STARTED:
						startActivity(new Intent(CurethestutteringActivity.this, CurethestutteringHelp.class));
						break;
					}
				}
			}
		});

		// ステータスセット
		setAppStatus(STATUS_STARTED);

		//評価誘導
		Random rand = new Random();
		// nextInt(5) returns 0 to 4, so the rating prompt appears on about one create in five.
		// Posting the dialog runs it after onCreate has returned.
		if (rand.nextInt(5) == 1) {
			(new Handler()).post(new Runnable() {

				public void run() {
					new AlertDialog.Builder(CurethestutteringActivity.this)
						.setTitle(getText(R.string.free_alert1))
						.setCancelable(false)
						.setPositiveButton(getText(R.string.free_alert2), new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int which) {
							}
						})
						.setNegativeButton(getText(R.string.free_alert3), new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int which) {
								// Opens a store search for the given package name. The positive
								// button only closes the dialog.
								Uri uri = Uri.parse("market://search?q=pname:" + "jp.ne.fendano.android.curethestuttering");
								Intent intent = new Intent(Intent.ACTION_VIEW, uri);
								startActivity(intent);
							}
						})
						.show();
				}
			});
		}

		adView = findViewById(R.id.adViewMain);
		(new Handler()).post(new Runnable() {

			public void run() {
				// Marks the emulator as a test device. The load is posted, so it runs after
				// onCreate.
				AdRequest adRequest = new AdRequest.Builder()
				    .addTestDevice(AdRequest.DEVICE_ID_EMULATOR) // エミュレーターでテストする
				    .build();
				adView.loadAd(adRequest);
			}
		});
	}

	/**
	 * レジューム＆スタート.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		adView.resume();
		tickeron = true;
		// Resets the blink count and starts one ticker chain; onPause clears tickeron and removes
		// pending messages, so chains do not pile up across resumes.
		tickernum = 0;
		ticker.sendEmptyMessageDelayed(TICKER_MESSAGE, TICKER_INTERVAL);
		try {
			List<Sensor> sensors = mSensorManager.getSensorList(Sensor.TYPE_PROXIMITY);
			if (sensors.size() > 0) { // センサがある場合
				Sensor sensor = sensors.get(0);
				// mIsSensor takes the result of registerListener, so if registration is refused,
				// taps are never blocked.
				mIsSensor = mSensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_FASTEST);
			}
		} catch (Exception e) {
		// センサが無い場合は、ここにくる。
			mIsSensor = false;
			sensorval = 1.0f;
		}
	}

	/**
	 * ポーズ.
	 */
	@Override
	protected void onPause() {
		// Ends any recording before the activity leaves the foreground, so the service is unbound.
		this.doStopRec();
		tickeron = false;
		tickernum = 0;
		ticker.removeMessages(TICKER_MESSAGE);
		adView.pause();
		super.onPause();
		// センサーリスナー解除
		if (mIsSensor) {
			mSensorManager.unregisterListener(this);
		}
		// Resets to far, so after the next resume taps are accepted until a reading arrives.
		sensorval = 1.0f;
		mIsSensor = false;
	}

	/**
	 * 終了.
	 */
	public void onDestroy() {
		adView.destroy();
		super.onDestroy();
	}

	/**
	 * メニュー作成.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// オプションメニュー定義
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.menu, menu);
		return true;
	}

	/**
	 * メニューをクリックした際のイベント.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// オプションメニューの処理
		boolean ret = false;

		switch (item.getItemId()) {
		case R.id.menu_preference:
			startActivity(new Intent(this, CurethestutteringPreference.class));
			ret = true;
			break;
		case R.id.menu_privacy:
			Uri uri = Uri.parse("https://privacy.example/privacy/curethestutteringfree.html");
			Intent i = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(i);
			ret = true;
			break;
		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}
		return ret;
	}

	/**
	 * 発症有効化.
	 */
	private void doRec() {
		// Acts only in the started status, so a repeated tap cannot bind twice. The pending limit
		// message is removed before a new one is posted, so only one 60000 ms timer is ever
		// pending.
		if (appsta == STATUS_STARTED) {
			bindService(new Intent(getBaseContext(), CurethestutteringService.class), serviceConn,
						Context.BIND_AUTO_CREATE);
			setAppStatus(STATUS_RECOADING);
			//最大限界時間後終了
			limitter.removeMessages(CurethestutteringService.SUCCESS);
			limitter.sendEmptyMessageDelayed(CurethestutteringService.SUCCESS, LIMITED_STOP_INTERVAL);
		}
	}

	/**
	 * 発症無効化.
	 */
	private void doStopRec() {
		if (appsta == STATUS_RECOADING) {
			// mService stays null until onServiceConnected runs. If recording stops before that,
			// no unregister message is sent, but the service is still unbound.
			if (mService != null) {
				try {
					// Code SUCCESS asks the service to drop this messenger from its clients before
					// the unbind.
					Message msg = Message.obtain(null, CurethestutteringService.SUCCESS);
					msg.replyTo = mMessenger;
					mService.send(msg);
				} catch (RemoteException e) {
				}
			}
			unbindService(serviceConn);
			setAppStatus(STATUS_STARTED);
		}
	}

	/**
	 * ステータスセット.
	 * @param status ステータス
	 */
	private void setAppStatus(final int status) {
		int micresimg;
		boolean sendresenb;

		// An unknown status returns before anything changes, so appsta only ever holds
		// STATUS_STARTED or STATUS_RECOADING.
		switch (status) {
		case STATUS_STARTED:
			micresimg = R.drawable.micbutton1;
			sendresenb = true;
			break;
		case STATUS_RECOADING:
			micresimg = R.drawable.micbutton2;
			sendresenb = false;
			break;
		default:
			return;
		}
		appsta = status;
		// マイク画面セット
		micv.setImageResource(micresimg);
		// 送信ボタン
		sendv.setEnabled(sendresenb);
		// ステータス更新は非同期
		micv.invalidate();
		sendv.invalidate();
	}

	/**
	 * センサー精度変更時イベント.
	 * @param sensor センサー
	 * @param accuracy 精度
	 */
	public void onAccuracyChanged(final Sensor sensor, final int accuracy) {
	}

	/**
	 * センサー変更時イベント.
	 * @param event イベントオブジェクト
	 */
	public void onSensorChanged(final SensorEvent event) {
		if (mIsSensor) {
			// For the proximity sensor, values[0] is the distance. It is stored only while the
			// listener counts as registered.
			sensorval = event.values[0];
		} else {
			sensorval = 1.0f;
		}
	}

}
