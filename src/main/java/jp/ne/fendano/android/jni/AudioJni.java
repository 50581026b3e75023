package jp.ne.fendano.android.jni;

/**
 * ネイティブの音声処理を開始・停止する
 */
public class AudioJni {

    static {
        // ネィティブライブラリの読み込み
        System.loadLibrary("audiojni");
    }

    /**
     * 音声処理開始
     */
    public final static native int startProcess();

    /**
     * 音声処理を終了する
     */
    public final static native int stopProcess();
}
