// Stand-in for the NativeBass stream handle that Bass.BASS_StreamCreateFile returns (0 when the file cannot be opened).
package jouvieje.bass;

public final class HSTREAM {
    private final int handle;

    HSTREAM(int handle) {
        this.handle = handle;
    }

    public int asInt() {
        return handle;
    }
}
