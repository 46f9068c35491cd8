/*
 * Host part: the microphone. Robolectric's MediaRecorder shadow only records its settings and writes nothing.
 * This one also leaves an AMR file where the app told the recorder to write (setOutputFile): start() writes the
 * AMR header, stop() appends one frame per 20 ms recorded (NO_DATA frames: silence as a real encoder may send it),
 * so the file's length follows how long the user held the button.
 */
package standin;

import android.media.MediaRecorder;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

@Implements(MediaRecorder.class)
public class ShadowMediaRecorderAmr extends ShadowMediaRecorder {
	/** AMR-NB 文件头 */
	private static final byte[] HEADER = "#!AMR\n".getBytes();
	/** 帧头：FT=15（NO_DATA），Q=1 */
	private static final byte NO_DATA = 0x7C;

	private long startedAt;

	@Implementation
	@Override
	protected void start() {
		super.start();
		startedAt = System.currentTimeMillis();
		write(HEADER, false);
	}

	@Implementation
	@Override
	protected void stop() {
		super.stop();
		byte[] frames = new byte[(int) ((System.currentTimeMillis() - startedAt) / 20)];
		Arrays.fill(frames, NO_DATA);
		write(frames, true);
	}

	private void write(byte[] data, boolean append) {
		try {
			FileOutputStream out = new FileOutputStream(getOutputPath(), append);
			try {
				out.write(data);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
