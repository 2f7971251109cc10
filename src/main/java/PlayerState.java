/**
 * Plain state record; fields are read and written directly by other classes.
 */
public final class PlayerState {
    String label = null;
    String title = null;

    short posX;
    short posY;

    byte phase;
    byte slot;
    byte kind;
    byte level;
    byte mode;
    byte group;

    byte count;
    byte index;

    boolean active = true;

    public PlayerState() {
        this.mode = 0;
        this.phase = 0;
        // An index of -1 is the starting value.
        this.index = -1;
    }
}
