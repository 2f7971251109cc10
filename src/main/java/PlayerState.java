/**
 * Plain field holder for a position, several status bytes and two labels; each new instance starts
 * active, with frame and flags 0 and index -1.
 */
public final class PlayerState {
    String label = null;
    String title = null;

    short posX;
    short posY;

    byte flags;
    byte health;
    byte kind;
    byte facing;
    byte frame;
    byte pathStep;
    byte group;

    byte count;
    byte index;

    boolean active = true;

    public PlayerState() {
        this.frame = 0;
        this.flags = 0;
        this.index = -1;
    }
}
