/*
 * Runs as a bound service that copies microphone audio straight to the voice-call stream on a
 * background thread for as long as it is bound. onBind resets errorCode and starts the loop, and
 * onDestroy clears inloop so the loop ends. Clients join and leave through mMessenger with codes
 * ERROR and SUCCESS. When the loop finishes, every client still registered is sent errorCode on
 * the main thread, and then the service stops itself.
 */
package jp.ne.fendano.android.curethestutteringfree;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;

import java.util.ArrayList;

@SuppressLint("HandlerLeak")
public class CurethestutteringService extends Service implements Runnable {
/**
 * These codes serve both as results sent to clients and as join and leave requests received from
 * them.
 */
static final int SUCCESS = 0; //成功
static final int ERROR = 1; //エラー

/** TAG. */
static final String TAG ="CurethestutteringService";

//録音用スレッド
private Thread thread = null;

//録音スレッド稼働中?
private volatile boolean inloop;
//エラーコード
private int errorCode;
//接続クライアント
private ArrayList<Messenger> mClients = new ArrayList<Messenger>();

/**
 * Runs on the main thread, like the notifier posted from run, so mClients is only touched on that
 * thread. ERROR adds replyTo and SUCCESS removes one matching entry; the list does not block
 * duplicates.
 */
private Handler handler = new Handler(){
	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case SUCCESS:
			mClients.remove(msg.replyTo);
			break;
		case ERROR:
			mClients.add(msg.replyTo);
			break;
		}
		super.handleMessage(msg);
	}
};

final Messenger mMessenger = new Messenger(handler);

@Override
public IBinder onBind(Intent intent) {
 	// Each bind starts a new thread with errorCode reset. The binder returned is the Messenger's.
 	errorCode = SUCCESS;
 	inloop = true;
	thread = new Thread(this);
	thread.start();
	return mMessenger.getBinder();
}

@Override
public void onCreate() {
	super.onCreate();
	thread = null;
}

@Override
public void onDestroy() {
 	super.onDestroy();
	// Clearing inloop makes the audio thread leave its loop after its current read. Clearing the
	// thread reference does not wait for that thread.
	inloop = false;
 	thread = null;
}

public void run() {
	final int frequency = 8000;
	final int channel = AudioFormat.CHANNEL_CONFIGURATION_MONO;
	final int encoding = AudioFormat.ENCODING_PCM_16BIT;
	final int source = MediaRecorder.AudioSource.MIC;
	final int stream = AudioManager.STREAM_VOICE_CALL;

	AudioManager audio = (AudioManager)getSystemService(AUDIO_SERVICE);
	int defaultVolume = audio.getStreamVolume(stream);
	// 録音ボリュームの再現/ハウリング確認用音量取得
	SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
	// Both settings default to 80 when not stored.
	int recoadvol = pref.getInt("pref_recoarvol_key", 80);
	int playvol = pref.getInt("pref_playvol_key", 80);
	int maxVolume = audio.getStreamMaxVolume(stream);
	// The call volume scales with both settings multiplied together: with 80 and 80 and a maximum
	// of 5, 80*80*5/10000 = 32000/10000 = 3 after integer division.
	audio.setStreamVolume(stream,
		playvol * recoadvol * maxVolume / 10000,
		0);

	//AudioRecordの最小バッファサイズを取得
    int bufSize = AudioRecord.getMinBufferSize(frequency, channel, encoding);

    //AudioRecordのインスタンス取得
    AudioRecord audioRec = new AudioRecord(source, frequency, channel, encoding, bufSize * 2);

    //AudioTrackのインスタンス取得
    AudioTrack audioTrack = new AudioTrack(stream, frequency, channel, encoding, bufSize * 2, AudioTrack.MODE_STREAM);

    //オーディオバッファの作成
    short[] buf = new short[bufSize];

    //録音スタート (a recorder that could not be set up is not started; its first read fails)
    if (audioRec.getState() == AudioRecord.STATE_INITIALIZED) {
        audioRec.startRecording();
    }
    //再生スタート
    audioTrack.play();

    //録音停止命令が来るまでループ
    while(inloop) {
        //録音ストリームを読み出す (a failed read ends recording with an error)
        if (audioRec.read(buf, 0, buf.length) < 0) {
            // errorCode stays SUCCESS when the loop ends because inloop was cleared, so clients
            // can tell a normal stop from a failed read.
            errorCode = ERROR;
            break;
        }

        //録音ストリームを再生ストリームに書き込み
        audioTrack.write(buf, 0, buf.length);
    }

    //再生停止
    audioTrack.stop();
    //再生ストリーム解放
    audioTrack.release();
    //録音停止
    if (audioRec.getState() == AudioRecord.STATE_INITIALIZED) {
        // This check matches the guarded start, so a recorder that never initialized is only
        // released.
        audioRec.stop();
    }
    //録音ストリーム解放
    audioRec.release();

    //ボリュームの再現
    audio.setStreamVolume(stream, defaultVolume, 0);
    // Reached only after the loop ends, the streams are released and the volume is restored.
    // The clients hear how recording ended, on the main thread that keeps mClients.
    handler.post(new Runnable() {
        public void run() {
            for (Messenger client : mClients) {
                try {
                    client.send(Message.obtain(null, errorCode));
                } catch (RemoteException e) {
                }
            }
        }
    });
    // Runs after the loop has ended, whether inloop was cleared or a read failed.
    stopSelf();
}
}
