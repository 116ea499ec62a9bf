// Stand-in for NativeBass's jouvieje.bass.Bass: an audio device that plays no sound but keeps a real clock.
package jouvieje.bass;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * A stream's position is counted in bytes of 16-bit stereo at the device frequency (4 bytes a
 * sample), advancing in real time once played, at the rate that attribute 1 (frequency) sets.
 * The file is checked for existence only; nothing is decoded.
 */
public final class Bass {
    private static final int ATTRIB_FREQ = 1;
    private static int deviceFreq = 44100;
    private static final Map<Integer, Channel> channels = new HashMap<>();

    private static final class Channel {
        final int freq = deviceFreq;
        double rate = deviceFreq;
        long base;
        long since;
        boolean playing;

        long position() {
            return playing ? base + 4 * (long) ((System.nanoTime() - since) * 1e-9 * rate) : base;
        }

        void restart(long position) {
            base = position;
            since = System.nanoTime();
        }
    }

    public static boolean BASS_Init(int device, int freq, int flags, Object win, Object clsid) {
        deviceFreq = freq;
        return true;
    }

    public static HSTREAM BASS_StreamCreateFile(boolean mem, String file, long offset, long length, int flags) {
        if (!new File(file).canRead()) return new HSTREAM(0);
        int handle = channels.size() + 1;
        channels.put(handle, new Channel());
        return new HSTREAM(handle);
    }

    public static boolean BASS_ChannelPlay(int handle, boolean restart) {
        Channel c = channels.get(handle);
        if (c == null) return false;
        c.restart(restart ? 0 : c.position());
        c.playing = true;
        return true;
    }

    public static long BASS_ChannelGetPosition(int handle, int mode) {
        Channel c = channels.get(handle);
        return c == null ? -1 : c.position();
    }

    public static boolean BASS_ChannelSetPosition(int handle, long pos, int mode) {
        Channel c = channels.get(handle);
        if (c == null || pos < 0) return false;
        c.restart(pos & ~3L);
        return true;
    }

    public static double BASS_ChannelBytes2Seconds(int handle, long pos) {
        Channel c = channels.get(handle);
        return c == null || pos < 0 ? -1 : pos / (4.0 * c.freq);
    }

    public static long BASS_ChannelSeconds2Bytes(int handle, double seconds) {
        Channel c = channels.get(handle);
        return c == null ? -1 : 4 * (long) (seconds * c.freq);
    }

    public static boolean BASS_ChannelSetAttribute(int handle, int attrib, float value) {
        Channel c = channels.get(handle);
        if (c == null || attrib != ATTRIB_FREQ || value <= 0) return false;
        c.restart(c.position());
        c.rate = value;
        return true;
    }
}
