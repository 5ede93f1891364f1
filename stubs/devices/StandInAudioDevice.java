/*
 * STAND-IN DEVICE: the audio device.
 * This machine has no sound card (AudioSystem finds no mixer, so sounds are dropped silently).
 * This class is a javax.sound mixer provider (registered in META-INF/services/
 * javax.sound.sampled.spi.MixerProvider of this directory) with one mixer that offers source data
 * lines and clips. A line plays at the pace of its audio format and records what it was asked to do:
 * "open <format>", "start", "write <n> bytes", "stop", "close". A clip takes the clip's data and
 * records the same, one "write <n> bytes" for each time it plays the data through: once on "start",
 * again and again after "loop <count>" ("loop -1": until stopped), none after "stop".
 * Applet.newAudioClip and Applet.getAudioClip, which the client's AppletSoundService uses, play a short
 * sound through the clip (the JDK takes a clip only as its own AutoClosingClip type, so the clip is
 * handed out as a proxy of that type), a long one through a source data line. (On JDK 17 the JDK's
 * source data line player fails to start its feeding thread, so only "open" and "start" reach that line.)
 * Read the record with StandInAudioDevice.getEvents().
 */
package stubs.devices;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

public class StandInAudioDevice extends MixerProvider {

    private static final List<String> EVENTS = new ArrayList<String>();
    private static final Mixer.Info INFO = new Mixer.Info("Stand-in audio device", "stubs", "records what is played", "1") { };
    private static final Mixer MIXER = new StandInMixer();
    private static final DataLine.Info LINE_INFO = new DataLine.Info(SourceDataLine.class, new AudioFormat[0], AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED);
    private static final DataLine.Info CLIP_INFO = new DataLine.Info(Clip.class, new AudioFormat[0], AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED);

    /** The bytes of one frame of the format (1 where it doesn't say). */
    static int frameSize(AudioFormat format) {
        return format.getFrameSize() > 0 ? format.getFrameSize() : 1;
    }

    /** The frames the format plays in a second (8000 where it doesn't say). */
    static float frameRate(AudioFormat format) {
        return format.getFrameRate() > 0 ? format.getFrameRate() : 8000f;
    }

    /** What the lines were asked to do, oldest first. */
    public static List<String> getEvents() {
        synchronized (EVENTS) {
            return new ArrayList<String>(EVENTS);
        }
    }

    static void record(String event) {
        synchronized (EVENTS) {
            EVENTS.add(event);
        }
    }

    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] { INFO };
    }

    public Mixer getMixer(Mixer.Info info) {
        if (info == null || INFO.equals(info)) {
            return MIXER;
        }
        throw new IllegalArgumentException("not this provider's mixer: " + info);
    }

    /** Line behaviour shared by the mixer and its lines. */
    abstract static class AbstractLine implements Line {
        boolean open;

        public void open() {
            open = true;
        }

        public void close() {
            open = false;
        }

        public boolean isOpen() {
            return open;
        }

        public Control[] getControls() {
            return new Control[0];
        }

        public boolean isControlSupported(Control.Type type) {
            return false;
        }

        public Control getControl(Control.Type type) {
            throw new IllegalArgumentException("no controls: " + type);
        }

        public void addLineListener(LineListener listener) {
        }

        public void removeLineListener(LineListener listener) {
        }
    }

    static class StandInMixer extends AbstractLine implements Mixer {
        public Mixer.Info getMixerInfo() {
            return INFO;
        }

        public Line.Info getLineInfo() {
            return new Line.Info(Mixer.class);
        }

        public Line.Info[] getSourceLineInfo() {
            return new Line.Info[] { LINE_INFO, CLIP_INFO };
        }

        public Line.Info[] getTargetLineInfo() {
            return new Line.Info[0];
        }

        public Line.Info[] getSourceLineInfo(Line.Info info) {
            return CLIP_INFO.matches(info) ? new Line.Info[] { CLIP_INFO } : LINE_INFO.matches(info) ? new Line.Info[] { LINE_INFO } : new Line.Info[0];
        }

        public Line.Info[] getTargetLineInfo(Line.Info info) {
            return new Line.Info[0];
        }

        public boolean isLineSupported(Line.Info info) {
            return LINE_INFO.matches(info) || CLIP_INFO.matches(info);
        }

        public Line getLine(Line.Info info) {
            if (!isLineSupported(info)) {
                throw new IllegalArgumentException("only source data lines and clips: " + info);
            }
            return CLIP_INFO.matches(info) ? StandInClip.create() : new StandInLine();
        }

        public int getMaxLines(Line.Info info) {
            return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0;
        }

        public Line[] getSourceLines() {
            return new Line[0];
        }

        public Line[] getTargetLines() {
            return new Line[0];
        }

        public void synchronize(Line[] lines, boolean maintainSync) {
            throw new IllegalArgumentException("no synchronization");
        }

        public void unsynchronize(Line[] lines) {
        }

        public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) {
            return false;
        }
    }

    static class StandInLine extends AbstractLine implements SourceDataLine {
        private AudioFormat format;
        private int bufferSize = 8192;
        private boolean running;
        private long framesWritten;

        public Line.Info getLineInfo() {
            return LINE_INFO;
        }

        public void open(AudioFormat format, int bufferSize) {
            this.format = format;
            if (bufferSize > 0) {
                this.bufferSize = bufferSize;
            }
            open = true;
            record("open " + format);
        }

        public void open(AudioFormat format) {
            open(format, AudioSystem.NOT_SPECIFIED);
        }

        public void close() {
            if (open) {
                record("close");
            }
            super.close();
            running = false;
        }

        /** Takes the bytes at the pace the format would play them. */
        public int write(byte[] b, int off, int len) {
            if (!open || len <= 0) {
                return 0;
            }
            record("write " + len + " bytes");
            framesWritten += len / frameSize(format);
            try {
                Thread.sleep((long) (len / frameSize(format) * 1000L / frameRate(format)));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return len;
        }

        public void drain() {
        }

        public void flush() {
        }

        public void start() {
            running = true;
            record("start");
        }

        public void stop() {
            if (running) {
                record("stop");
            }
            running = false;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isActive() {
            return running;
        }

        public AudioFormat getFormat() {
            return format;
        }

        public int getBufferSize() {
            return bufferSize;
        }

        public int available() {
            return bufferSize;
        }

        public int getFramePosition() {
            return (int) framesWritten;
        }

        public long getLongFramePosition() {
            return framesWritten;
        }

        public long getMicrosecondPosition() {
            return format == null ? 0 : (long) (framesWritten * 1000000L / format.getFrameRate());
        }

        public float getLevel() {
            return AudioSystem.NOT_SPECIFIED;
        }
    }

    /** A clip: plays its data through at the pace of its format, once, count more times or until stopped. */
    static class StandInClip extends AbstractLine implements Clip, InvocationHandler, Runnable {
        private AudioFormat format;
        private byte[] data = new byte[0];
        private int loops;
        private Thread player;
        private long framesPlayed;

        /** The clip as the JDK's applet audio clip takes it: a proxy of the JDK's AutoClosingClip. */
        static Line create() {
            StandInClip clip = new StandInClip();
            try {
                Class<?> autoClosing = Class.forName("com.sun.media.sound.AutoClosingClip");
                return (Line) Proxy.newProxyInstance(autoClosing.getClassLoader(), new Class<?>[] { autoClosing }, clip);
            } catch (ClassNotFoundException e) {
                return clip;
            }
        }

        /** AutoClosingClip's own methods (setAutoClosing, isAutoClosing) do nothing; the rest are this clip's. */
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            if (method.getName().endsWith("AutoClosing")) {
                return Boolean.FALSE;
            }
            try {
                return method.invoke(this, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }

        public Line.Info getLineInfo() {
            return CLIP_INFO;
        }

        public void open(AudioFormat format, byte[] data, int offset, int bufferSize) {
            this.format = format;
            this.data = new byte[bufferSize];
            System.arraycopy(data, offset, this.data, 0, bufferSize);
            open = true;
            record("open " + format);
        }

        public void open(AudioInputStream stream) throws IOException {
            byte[] bytes = stream.readAllBytes();
            open(stream.getFormat(), bytes, 0, bytes.length);
        }

        public void close() {
            stop();
            if (open) {
                record("close");
            }
            super.close();
        }

        public void start() {
            play("start", 0);
        }

        public void loop(int count) {
            play("loop " + count, count);
        }

        private synchronized void play(String event, int count) {
            if (!open || player != null) {
                return;
            }
            record(event);
            loops = count;
            player = new Thread(this, "Stand-in audio clip");
            player.setDaemon(true);
            player.start();
        }

        /** The player: one "write" for each pass through the data, each taking as long as the data plays. */
        public void run() {
            for (int pass = 0; ; pass++) {
                synchronized (this) {
                    if (player != Thread.currentThread()) {
                        return;
                    }
                    if (loops != LOOP_CONTINUOUSLY && pass > loops) {
                        player = null;
                        return;
                    }
                    record("write " + data.length + " bytes");
                    framesPlayed += data.length / frameSize(format);
                }
                try {
                    Thread.sleep((long) (data.length / frameSize(format) * 1000L / frameRate(format)));
                } catch (InterruptedException e) {
                    return;
                }
            }
        }

        public synchronized void stop() {
            if (player != null) {
                record("stop");
                player.interrupt();
                player = null;
            }
        }

        public void drain() {
        }

        public void flush() {
        }

        public synchronized boolean isRunning() {
            return player != null;
        }

        public boolean isActive() {
            return isRunning();
        }

        public AudioFormat getFormat() {
            return format;
        }

        public int getBufferSize() {
            return data.length;
        }

        public int available() {
            return 0;
        }

        public int getFrameLength() {
            return format == null ? 0 : data.length / frameSize(format);
        }

        public long getMicrosecondLength() {
            return format == null ? 0 : (long) (getFrameLength() * 1000000L / frameRate(format));
        }

        public void setFramePosition(int frames) {
        }

        public void setMicrosecondPosition(long microseconds) {
        }

        public void setLoopPoints(int start, int end) {
        }

        public int getFramePosition() {
            return (int) framesPlayed;
        }

        public long getLongFramePosition() {
            return framesPlayed;
        }

        public long getMicrosecondPosition() {
            return format == null ? 0 : (long) (framesPlayed * 1000000L / frameRate(format));
        }

        public float getLevel() {
            return AudioSystem.NOT_SPECIFIED;
        }
    }
}
