package jp.ne.fendano.android.curethestutteringfree;

import android.media.AudioTrack;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Test stand-in for the earpiece: Robolectric's ShadowAudioTrack hears byte[] writes only, so the
 * service's write(short[], ...) is passed on as the 16-bit bytes it is.
 */
@Implements(AudioTrack.class)
public class ShortWritingAudioTrack extends ShadowAudioTrack {

	@Implementation
	protected int native_write_short(short[] audioData, int offsetInShorts, int sizeInShorts, int format,
			boolean isBlocking) {
		// Two bytes per sample in native order, so the listener's bytes read back as the same
		// shorts; 480 shorts become 960 bytes.
		ByteBuffer bytes = ByteBuffer.allocate(sizeInShorts * 2).order(ByteOrder.nativeOrder());
		bytes.asShortBuffer().put(audioData, offsetInShorts, sizeInShorts);
		// The byte count is halved back into shorts for the caller.
		return native_write_byte(bytes.array(), 0, sizeInShorts * 2, format, isBlocking) / 2;
	}
}
