// Stand-in for NativeBass's jouvieje.bass.BassInit: nothing native to load, and the two versions agree.
package jouvieje.bass;

public final class BassInit {
    private static final int VERSION = 0x02040000;

    public static void loadLibraries() {
    }

    public static int NATIVEBASS_LIBRARY_VERSION() {
        return VERSION;
    }

    public static int NATIVEBASS_JAR_VERSION() {
        return VERSION;
    }
}
