/*
 * Listens to the microphone and turns each captured buffer into a colour triple for a listener.
 * initialize sets up an 8000 Hz mono 16-bit recorder and a screen-bright wake lock. beginWork
 * starts recording, a worker thread and the wake lock; endWork stops them; destroy also releases
 * the recorder. The worker runs a real FFT on each buffer and maps low, middle and high band
 * energy to red, green and blue, scaled by loudness.
 */
package com.calvoria.mslict;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.PowerManager;
import android.util.Log;

import edu.emory.mathcs.jtransforms.fft.DoubleFFT_1D;

public class MusicManagement {

    private final static String TAG = "MusicManagement";

    /**
     * relaX, relaY and relaZ carry red, green and blue, each between 0 and a loudness factor of at
     * most 1.
     */
    public static class MusicEvent {
        float relaX, relaY, relaZ;

        @Override
        public String toString() {
            return "(" + relaX + "," + relaY + "," + relaZ + ")";
        }
    }

    public MusicListener getMusicListener() {
        return mMusicListener;
    }

    /**
     * The listener is called on the worker thread, once per buffer read.
     */
    public void setMusicListener(MusicListener musicListener) {
        mMusicListener = musicListener;
    }

    public interface MusicListener {
        void onMusic(MusicManagement mm, MusicEvent musicEvent);
    }

    private static boolean DEBUG = false;
    static final int frequency = 8000;

    private AudioRecord mAudioRecord;
    private int mRecordBufSizeInBytes;
    private PowerManager mPowerManager;
    private MusicListener mMusicListener;
    private PowerManager.WakeLock mWakeLock;
    private AudioRecordRunnable mRunnable;

    /**
     * Returns -1 if getMinBufferSize reports an error code for this format or anything throws. The
     * size found here also fixes the FFT length.
     */
    public synchronized int initialize(Context context) {
        try {
            AudioManager audioManager = (AudioManager) context
                    .getSystemService(Context.AUDIO_SERVICE);
            audioManager.setMicrophoneMute(false);

            mRecordBufSizeInBytes = AudioRecord.getMinBufferSize(frequency,
                    AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
            if (mRecordBufSizeInBytes <= 0) {
                Log.e(TAG,
                        "Fail to initialize MusicManagement, hardware not support 1.");
                return -1;
            }
            mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
                    frequency, AudioFormat.CHANNEL_CONFIGURATION_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, mRecordBufSizeInBytes);
            if (mAudioRecord == null) {
                Log.e(TAG,
                        "Fail to initialize MusicManagement, hardware not support 2.");
                return -1;
            }

            this.mPowerManager = (PowerManager) context
                    .getSystemService(Context.POWER_SERVICE);
            if (mPowerManager != null) {
                mWakeLock = mPowerManager.newWakeLock(
                        PowerManager.SCREEN_BRIGHT_WAKE_LOCK, getClass().getName());
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Fail to initialize MusicManagement, hardware not support 3.");
            return -1;
        }
        return 0;
    }

    public synchronized void destroy() {
        this.endWork();
        if (mAudioRecord != null) {
            try {
                mAudioRecord.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
            mAudioRecord = null;
        }
    }

    /**
     * Returns -1 before initialize or after destroy. An earlier worker is told to stop and exits
     * after its current read.
     */
    public synchronized int beginWork() {
        if (mAudioRecord == null) {
            return -1;
        }
        try {
            mAudioRecord.startRecording();
            if (mRunnable != null) {
                mRunnable.mIsRun = false;
            }
            mRunnable = new AudioRecordRunnable();
            new Thread(mRunnable).start();
            if (mWakeLock != null) {
                try {
                    if (!this.mWakeLock.isHeld()) {
                        this.mWakeLock.acquire();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    public synchronized void endWork() {
        if (mRunnable != null) {
            mRunnable.mIsRun = false;
        }

        if (mAudioRecord != null) {
            try {
                mAudioRecord.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (mWakeLock != null) {
            try {
                if (mWakeLock.isHeld()) {
                    mWakeLock.release();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * True from beginWork until endWork marks the current worker stopped.
     */
    public synchronized boolean isWorking() {
        return (mRunnable != null) && mRunnable.mIsRun;
    }

    private class AudioRecordRunnable implements Runnable {

        /**
         * Volatile because other threads clear it. The loop checks it once per buffer.
         */
        private volatile boolean mIsRun = true;
        /**
         * Captured when the worker is built, so it keeps this recorder even if destroy later
         * clears the field.
         */
        private final AudioRecord mRecord = mAudioRecord;
        /**
         * The FFT length is the buffer size in samples; for example, 640 bytes give 320.
         */
        private DoubleFFT_1D fftTransformer = new DoubleFFT_1D(
                mRecordBufSizeInBytes / 2);

        public void run() {
            final int recordBufSizeInShorts = mRecordBufSizeInBytes / 2;
            short[] readBuf = new short[recordBufSizeInShorts];
            double[] transformedBuf = new double[recordBufSizeInShorts];

            while (mIsRun) {
                int readNumber = mRecord.read(readBuf, 0,
                        recordBufSizeInShorts);
                // A negative read is an error code. The worker waits 100 ms and retries instead of
                // exiting.
                if (readNumber < 0) {
                    Log.e(TAG, "Fail to read content from AudioRecord");
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    continue;
                }

                try {
                    final long t1 = System.currentTimeMillis();

                    // short->double, normalized to [-1, 1)
                    for (int i = 0; i < recordBufSizeInShorts
                            && i < readNumber; i++) {
                        transformedBuf[i] = readBuf[i] / 32768.0;
                    }

                    // realForward works in place. For even n, element 0 holds the DC term, element
                    // 1 the Nyquist term, and elements 2k and 2k+1 the real and imaginary parts of
                    // bin k.
                    fftTransformer.realForward(transformedBuf);

                    final long t2 = System.currentTimeMillis();
                    if (DEBUG) {
                        Log.e(TAG, "FFT Transform CostTime: " + (t2 - t1)
                                + "(ms)");
                    }

                    // magnitudes[0] is never written and stays 0. Entries 1 to n/2 - 1 hold
                    // hypot(re, im) of each bin.
                    int magnitudeNum = transformedBuf.length / 2;
                    float[] magnitudes = new float[magnitudeNum];// 最后一个为最大频率对应能量值

                    for (int i = 2, j = 1; i < transformedBuf.length
                            && j < magnitudeNum; i += 2, j++)
                    {
                        magnitudes[j] = (float) Math.hypot(transformedBuf[i],
                                transformedBuf[i + 1]);
                    }
                    float[] rgb = calculateRGBMode1(magnitudes, magnitudeNum);
                    if (mMusicListener != null) {
                        MusicEvent musicEvent = new MusicEvent();
                        musicEvent.relaX = rgb[0];
                        musicEvent.relaY = rgb[1];
                        musicEvent.relaZ = rgb[2];
                        if (DEBUG) {
                            Log.e(TAG, "Fire MusicEvent " + musicEvent);
                        }
                        mMusicListener.onMusic(MusicManagement.this,
                                musicEvent);
                    }
                } catch (Exception e) {
                    Log.e(TAG,
                            "Fail to deal audio record, cause exception");
                    e.printStackTrace();
                }
            }
        }

        /**
         * Returns {r, g, b}. maxFreq is only logged and does not affect the result.
         */
        private float[] calculateRGBMode1(float[] magnitudes, int magnitudeNum)
        {
            int maxIndex = 0;
            float maxValue = 0;
            float sumValue = 0;
            for (int i = 1; i < magnitudeNum; i++) {
                if (magnitudes[i] > maxValue) {
                    maxIndex = i;
                    maxValue = magnitudes[i];
                }
                sumValue += magnitudes[i];
            }

            // The loudness factor is the mean clamped to 5 and divided by 5, so a mean of 2.5
            // gives 0.5 and 5 or more gives 1.
            float avgValue = sumValue / magnitudeNum;
            int maxFreq = frequency * maxIndex / magnitudeNum;
            float levelMeter = Math.min(5, avgValue) / 5;

            if (DEBUG) {
                Log.e(TAG, "BufSizeInBytes=" + mRecordBufSizeInBytes
                        + ", MaxIndex=" + maxIndex + ", MaxValue=" + maxValue
                        + ", AvgValue=" + avgValue + ", FreqOnMaxPeak="
                        + maxFreq + ", LevelMeter="
                        + levelMeter);
            }

            //对应关系为：最低频=红色，最高频=蓝色，中间频段=绿色
            float[] slice = new float[]{0.12f, 0.18f, 0.7f};//三个区域面积
            int kk = 1; //第一位为音量值，放弃，否则总是会有一个很大的数值出来
            float maxrgbV=0.0f;
            float[] rgb = new float[]{0, 0, 0};
            for(int i=0;i<3;i++) {
                // kk carries on across bands, so they are consecutive. With 320 magnitudes the
                // bands cover indices 1-39, 40-97 and, capped at 319, 98-319.
                for(int jj=0;jj<slice[i]*magnitudeNum&&kk<magnitudeNum;jj++,kk++) {
                    rgb[i]+=magnitudes[kk];
                }
                // The sixth power sharpens differences. Sums 2, 1, 1 become 64, 1, 1, which
                // normalize below to 1, 1/64, 1/64 before the loudness factor.
                rgb[i] = (float) Math.pow(rgb[i], 6);
                if(maxrgbV<rgb[i]) {
                    maxrgbV=rgb[i];
                }
            }
            // When red and blue are equal, neither is zeroed.
            if(maxrgbV==rgb[1]) {//如果g最大，就让r和b中较小的一个为0，以增强对比效果
                if(rgb[0]<rgb[2]) {
                    rgb[0]=0.0f;
                } else if(rgb[2]<rgb[0]) {
                    rgb[2]=0.0f;
                }
            }
            // All-zero bands would give a zero divisor. 0.1 keeps the output at all zeros.
            if(maxrgbV==0.0f) {
                maxrgbV=0.1f;
            }
            for(int i=0;i<rgb.length;i++) {
                rgb[i]=(rgb[i]/maxrgbV) * levelMeter;
            }
            return rgb;
        }
    }
}
