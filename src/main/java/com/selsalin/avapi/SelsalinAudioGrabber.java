/*
 * Captures microphone audio on its own urgent-priority thread and hands 16-bit sample blocks to
 * native code, which is set up beforehand with a gain and a destination address and port. Callers
 * share one instance from getInstance, then call prepare to set the gain and start the thread,
 * initializeNet for the destination, grab to begin forwarding, and stop_grab to release it. A
 * reference count means only the last stop_grab ends the capture loop. The thread opens the first
 * AudioRecord setup that initializes, reads until stopped is set, and always ends in close. State
 * changes go to the event handler.
 */
package com.selsalin.avapi;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.NoiseSuppressor;
import android.os.Build;
import android.util.Log;

import com.selsalin.avapi.support.SelsalinEventHandler;
import com.selsalin.avapi.support.SelsalinGlobals;
import com.selsalin.ui.gui.UiSettings;

import java.net.InetAddress;

public class SelsalinAudioGrabber extends Thread {
    /**
     * NOT_INIT is only the field's starting value, since the constructor sets READY.
     * INTERNAL_ERROR comes from any throwable in run.
     */
    public enum selsalinGrabberState {
        NOT_INIT,
        INTERNAL_ERROR,
        READY,
        GRABBING,
        MUTE,
        STOPPED
    }

    private static SelsalinAudioGrabber m_instance = null;
    /**
     * Counts getInstance calls not yet matched by stop_grab; the loop is stopped, and close drops
     * the singleton, only when it is zero.
     */
    private static int instance_counter = 0;

    private AudioRecord m_recorder = null;
    /**
     * Set from other threads while run polls it, and seen only after the current blocking read
     * returns.
     */
    private volatile boolean stopped = false;

    private InetAddress m_ipaddr = null;
    private short m_udpport = 0;
    private int m_volume = 5;
    /**
     * Gates only the hand-off to native code; the recorder keeps being read while it is false.
     */
    private volatile boolean enable_processing = false;

    private selsalinGrabberState grabberState = selsalinGrabberState.NOT_INIT;
    private SelsalinEventHandler eventHandler = null;
    /**
     * Sized by findAudioRecord to at least 1280 elements, so each 640-sample read fits.
     */
    private short[] buffer = null;

    private SelsalinAudioGrabber(SelsalinEventHandler event) {
        m_instance = this;
        eventHandler = event;

        m_ipaddr = null;
        m_udpport = 0;
        m_volume = 5;
        grabberState = selsalinGrabberState.READY;
        enable_processing = false;
        stopped  = false;

        jniCheck();
    }

    /**
     * Native libraries load first because the constructor calls jniCheck. A stopped instance whose
     * thread still runs is reset and handed out again; one whose thread has ended is replaced, since
     * a thread cannot be started twice.
     */
    public static SelsalinAudioGrabber getInstance(SelsalinEventHandler event) {
        if(m_instance == null || m_instance.getState() == Thread.State.TERMINATED) {
            SelsalinGlobals.LoadNativeLibraries();
            // The holders of an ended instance still release it, so their count is kept.
            if(m_instance == null)
                instance_counter = 0;
            m_instance = new SelsalinAudioGrabber(event);
        }
        instance_counter++;

        if(m_instance.stopped) {
            SelsalinAudioGrabber.reset(event);
        }
        // The latest caller's handler replaces any earlier one, so only it hears later state
        // changes.
        m_instance.eventHandler = event;
        
        return m_instance;
    }

    public int prepare() {
        float mic_volume;

        // Needs SelsalinGlobals.appContext to be set already.
        m_volume = UiSettings.getMicrophoneVolume(SelsalinGlobals.appContext);

        // Samsung devices get a larger gain for the same setting: a volume of 5 gives 2.5 there
        // and 0.625 elsewhere.
        if (Build.MANUFACTURER.toLowerCase().contains("samsung")) {
            mic_volume = (float) m_volume / 2;
        } else {
            mic_volume = (float) m_volume / 8;
        }

        jniInitAudioGrabberFFMpeg(mic_volume);
        // Thread rejects a second start; getInstance replaces ended threads, so this starts only a
        // fresh one.
        if(!isAlive()) {
            this.start();
        }
        return 0;
    }

    /**
     * Returns -1 with no native call when the address is null. The short port is widened to int
     * with its sign, so values above 32767 arrive negative.
     */
    public int initializeNet(InetAddress ipaddr, short udpport) {
        m_ipaddr = ipaddr;
        m_udpport = udpport;
        if (m_ipaddr != null) {
            jniInitAudioGrabberRTP(m_ipaddr.getHostAddress(), m_udpport);
            return 0;
        } else {
            return -1;
        }
    }
    
    /**
     * Takes effect only once the thread is alive, so prepare must come first; otherwise it returns
     * 0 and enables nothing.
     */
    public int grab() {
        if(this.isAlive()) {

            enable_processing = true;
        }
        return 0;
    }

    /**
     * Stops forwarding for every holder, then drops one reference. Returns 1 while holders remain,
     * or when the count was already zero, clamping it back; only the call that reaches zero sets
     * stopped, ending the loop, and reports STOPPED.
     */
    public int stop_grab() {
        enable_processing = false;

        instance_counter--;
        Log.i(SelsalinGlobals.TAG_GRABBER, "[MIC] instance counter is " + instance_counter);

        if(instance_counter > 0)
            return 1;

        if(instance_counter < 0) {
            instance_counter = 0;
            return 1;
        }

        stopped = true;

        grabberState = selsalinGrabberState.STOPPED;
        if(eventHandler != null) eventHandler.onGrabberStateChanged(grabberState);

        return 0;
    }

    /**
     * Toggles GRABBING and MUTE and reports the new state; in any other state it returns -1 and
     * changes nothing.
     */
    public int mute() {
        if(grabberState == selsalinGrabberState.GRABBING)
            grabberState = selsalinGrabberState.MUTE;
        else if(grabberState == selsalinGrabberState.MUTE)
            grabberState = selsalinGrabberState.GRABBING;
        else
            return -1;

        if(eventHandler != null) eventHandler.onGrabberStateChanged(grabberState);

        return 0;
    }


    /**
     * Tried in this order by findAudioRecord, which keeps the first rate that gives an initialized
     * recorder.
     */
    private static int[] mSampleRates = new int[] { 8000, 11025, 16000, 22050, 44100 };

    /**
     * Restores the constructor's values without touching the reference count, recorder or thread;
     * clearing stopped lets a loop that has not yet exited keep running.
     */
    public static void reset(SelsalinEventHandler event) {
        if (m_instance != null) {
            m_instance.eventHandler = event;

            m_instance.m_ipaddr = null;
            m_instance.m_udpport = 0;
            m_instance.m_volume = 5;
            m_instance.grabberState = selsalinGrabberState.READY;
            m_instance.enable_processing = false;
            m_instance.stopped = false;
        }
    }

    /**
     * Runs in run's finally block. Recorder errors, including a null recorder when none was found,
     * are only logged, so the native stop still happens.
     */
    private void close() {
        try {
            if (m_recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING)
                m_recorder.stop();

            m_recorder.release();
            m_recorder = null;
            Log.i(SelsalinGlobals.TAG_GRABBER, "[MIC] AudioRecord STOPPED & RELEASED!");

        } catch (Exception ex) {
            Log.w(SelsalinGlobals.TAG_GRABBER, "[MIC] AudioRecord ERROR when STOPPING & RELEASING!");
        }
        jniStopAll();
        stopped = true;

        // With holders left, the ended instance stays until getInstance sees its TERMINATED thread
        // and builds a new one.
        if(instance_counter == 0)
            m_instance = null;
    }

    @Override
    public void run() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
        try {
            // A null result makes startRecording throw, which the catch below reports as
            // INTERNAL_ERROR.
            m_recorder = findAudioRecord();
            m_recorder.startRecording();
            grabberState = selsalinGrabberState.GRABBING;
            if(eventHandler != null) eventHandler.onGrabberStateChanged(grabberState);

            Log.i(SelsalinGlobals.TAG_GRABBER, "[MIC] STARTING GRABBING LOOP...");
            while(!stopped) {
                // Blocks for up to 640 samples; the returned count is passed on as the length.
                int lensub_buffer = m_recorder.read(buffer, 0, 640);

                if(enable_processing) {
                    // Muting still reads the recorder and only skips the hand-off.
                    if(grabberState != selsalinGrabberState.MUTE)
                        jniSetAudioSample(buffer, lensub_buffer);
                }
            }
        } catch (Throwable x) {
            Log.w(SelsalinGlobals.TAG_GRABBER, "[MIC] Error reading voice audio", x);
            grabberState = selsalinGrabberState.INTERNAL_ERROR;
            if(eventHandler != null) eventHandler.onGrabberStateChanged(grabberState);
        } finally {
            close();
        }
    }

    /**
     * Tries each rate, then 16-bit before 8-bit, then mono before stereo, and returns the first
     * recorder in STATE_INITIALIZED. Failed recorders are released, exceptions logged and the
     * search goes on; null means nothing worked.
     */
    private AudioRecord findAudioRecord() {
        for (int rate : mSampleRates) {
            for (short audioFormat : new short[] { AudioFormat.ENCODING_PCM_16BIT , AudioFormat.ENCODING_PCM_8BIT } ) {
                for (short channelConfig : new short[] { AudioFormat.CHANNEL_IN_MONO, AudioFormat.CHANNEL_IN_STEREO } ) {
                    try {
                        Log.d(SelsalinGlobals.TAG_GRABBER, "[MIC] Attempting rate " + rate + "Hz, bits: " + (audioFormat==AudioFormat.ENCODING_PCM_8BIT ? "8Bit" : "16Bit") + ", channel: " + (channelConfig == AudioFormat.CHANNEL_IN_MONO ? "MONO" : "STEREO"));

                        int bufferSize = AudioRecord.getMinBufferSize(rate, channelConfig, audioFormat);
                        Log.d(SelsalinGlobals.TAG_GRABBER, "[MIC] READ BufferSize " + bufferSize);

                        // getMinBufferSize reports bytes; this floor keeps the sample array at
                        // twice one 640-sample read, so a reported 640 becomes 1280.
                        if(bufferSize < 1280)
                            bufferSize = 1280;

                        if (bufferSize != AudioRecord.ERROR_BAD_VALUE
                                && bufferSize > 0)
                        {
                            AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION,
                                    rate, channelConfig, audioFormat, bufferSize);

                            // Echo cancelling and noise suppression join the recorder's session
                            // only from API 16, when the setting is on and the effect is
                            // available.
                            if(Build.VERSION.SDK_INT >= 16) {
                                if (UiSettings.getAecSetting()) {
                                    if (AcousticEchoCanceler.isAvailable()) {
                                        AcousticEchoCanceler aec = AcousticEchoCanceler.create(recorder.getAudioSessionId());
                                        aec.setEnabled(true);
                                    }
                                }

                                if (UiSettings.getNosSetting()) {
                                    if (NoiseSuppressor.isAvailable()) {
                                        NoiseSuppressor ns = NoiseSuppressor.create(recorder.getAudioSessionId());
                                        ns.setEnabled(true);
                                    }
                                }
                            }
                            if (recorder.getState() == AudioRecord.STATE_INITIALIZED) {
                                Log.d(SelsalinGlobals.TAG_GRABBER, "[MIC] Audio Grabber Buffer Size " + bufferSize);

                                buffer = new short[bufferSize];
                                return recorder;
                            }
                            recorder.release();
                        }
                    } catch (Exception e) {
                        Log.e(SelsalinGlobals.TAG_GRABBER, rate + "[MIC] Exception, keep trying.", e);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns the first rate, in the list's written order, whose 8-bit mono minimum buffer size is
     * positive, or -1 if none is.
     */
    private int getMinSupportedSampleRate() {
        int result = -1;

        final int validSampleRates[] = new int[] { 8000, 11025, 16000, 22050, 32000,
                37800, 44056, 44100, 47250, 4800, 50000, 50400, 88200, 96000, 176400, 192000,
                352800, 2822400, 5644800 };


        for(int i = 0; i < validSampleRates.length; i++)
        {
            int size = AudioRecord.getMinBufferSize(validSampleRates[i], AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_8BIT);

            if(size != -1 && size != AudioRecord.ERROR_BAD_VALUE)
            {
                if(size > 0)
                {
                    result = validSampleRates[i];
                    break;
                }
            }
        }

        return result;
    }

    public native void setBetaLevel(int betaLevel);

    public native void setClipLevel(int clipLevel);

    private native void nativeAudioGrabberPause(int pause);

    private native void jniInitAudioGrabberFFMpeg(float gain_volume);
    private native void jniInitAudioGrabberRTP(String ip, int udpport);
    private native void jniSetAudioSample(short[] samples, int len);
    private native void jniStopAll();
    private native void jniCheck();
}
