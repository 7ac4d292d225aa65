package com.velvotro.vr.recorder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.util.Log;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Records uncompressed PCM from AudioRecord into a WAV file: prepare writes a RIFF/WAVE header,
 * samples are appended while recording, and stop fills in the RIFF and data sizes.
 */
public class WavRecorder {

	private static final String TAG = WavRecorder.class.getSimpleName();

	private final AudioRecord mAudioRecord;
	private final int mSampleRate;
	private final int mChannels;
	private final int mBitsPerSample;
	private final byte[] mBuffer;

	private String mOutputFile;
	private RandomAccessFile mFile;
	private int mDataSize;
	private volatile boolean mRecording;
	private Thread mRecordThread;

	/**
	 * @param uncompressed only uncompressed PCM is written, so the samples are stored as read
	 */
	public WavRecorder(boolean uncompressed, int audioSource, int sampleRate, int channelConfig, int audioFormat) {
		mSampleRate = sampleRate;
		mBitsPerSample = audioFormat == AudioFormat.ENCODING_PCM_8BIT ? 8 : 16;
		// A channel mask has one bit per channel, the legacy stereo configuration (3) too.
		mChannels = Integer.bitCount(channelConfig);
		// AudioRecord takes only whole frames, so the minimum size is rounded up to the next frame.
		final int frameSize = mChannels * mBitsPerSample / 8;
		final int minSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat);
		final int bufferSize = (minSize + frameSize - 1) / frameSize * frameSize;
		mAudioRecord = new AudioRecord(audioSource, sampleRate, channelConfig, audioFormat, bufferSize);
		mBuffer = new byte[bufferSize];
	}

	public void setOutputFile(String path) {
		mOutputFile = path;
	}

	/**
	 * Opens the output file and writes the header with both sizes still 0.
	 */
	public void prepare() throws IOException {
		mFile = new RandomAccessFile(mOutputFile, "rw");
		mFile.setLength(0);
		mDataSize = 0;
		mFile.writeBytes("RIFF");
		mFile.writeInt(Integer.reverseBytes(36));
		mFile.writeBytes("WAVE");
		mFile.writeBytes("fmt ");
		mFile.writeInt(Integer.reverseBytes(16));
		mFile.writeShort(Short.reverseBytes((short) 1));
		mFile.writeShort(Short.reverseBytes((short) mChannels));
		mFile.writeInt(Integer.reverseBytes(mSampleRate));
		mFile.writeInt(Integer.reverseBytes(mSampleRate * mChannels * mBitsPerSample / 8));
		mFile.writeShort(Short.reverseBytes((short) (mChannels * mBitsPerSample / 8)));
		mFile.writeShort(Short.reverseBytes((short) mBitsPerSample));
		mFile.writeBytes("data");
		mFile.writeInt(0);
	}

	/**
	 * Starts capturing; a background thread appends what AudioRecord delivers until stop.
	 */
	public void start() {
		mAudioRecord.startRecording();
		mRecording = true;
		mRecordThread = new Thread(new Runnable() {
			public void run() {
				while (mRecording) {
					final int read = mAudioRecord.read(mBuffer, 0, mBuffer.length);
					if (read > 0) {
						try {
							mFile.write(mBuffer, 0, read);
							mDataSize += read;
						} catch (final IOException e) {
							Log.e(TAG, "could not write samples", e);
							mRecording = false;
						}
					}
				}
			}
		}, "WavRecorder");
		mRecordThread.start();
	}

	/**
	 * Ends capturing, writes the RIFF and data sizes and closes the file.
	 */
	public void stop() {
		mRecording = false;
		try {
			mRecordThread.join();
		} catch (final InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		mAudioRecord.stop();
		try {
			mFile.seek(4);
			mFile.writeInt(Integer.reverseBytes(36 + mDataSize));
			mFile.seek(40);
			mFile.writeInt(Integer.reverseBytes(mDataSize));
			mFile.close();
		} catch (final IOException e) {
			Log.e(TAG, "could not finish " + mOutputFile, e);
		}
	}

	public void release() {
		mAudioRecord.release();
	}
}
