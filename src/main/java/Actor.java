// An entity on the map. Positions are 8.8 fixed point (256 = one cell).
public class Actor {
    public short x, y;             // drawn position
    public short targetX, targetY; // end of the current move
    public short prevX, prevY;     // cell held in the grid
    public int oldX, oldY;         // position before the last update
    public byte type;
    public short flags;            // 2 gravity, 8 removed, 32 off grid while moving, 256 collected by companion
    public int state;
    public int lastState;
    public byte frame;             // base sprite frame
    public byte actionTimer;       // animation step
    public int frameCount;         // animation length, 0 = none
    public int timer;              // ms countdown
    public byte turn, heading;     // enemy wall-following side and direction
    private int speed;             // fixed-point units per update

    public void init(int x, int y, int type, int flags) {
        this.x = this.targetX = this.prevX = (short) x;
        this.y = this.targetY = this.prevY = (short) y;
        oldX = this.x;
        oldY = this.y;
        this.type = (byte) type;
        this.flags = (short) flags;
        state = lastState = 0;
        frame = actionTimer = 0;
        frameCount = timer = 0;
        turn = heading = 0;
        speed = 0;
    }

    public boolean isMoving() {
        return x != targetX || y != targetY;
    }

    /**
     * The target is relative to the current drawn position, not to an earlier target. The same
     * speed applies to both axes.
     */
    public void moveBy(int dx, int dy, int speed) {
        targetX = (short) (x + dx);
        targetY = (short) (y + dy);
        this.speed = speed;
    }

    public void update() {
        // Callers can compare oldX/oldY with x/y to see how far this update moved the actor.
        oldX = x;
        oldY = y;
        x = (short) step(x, targetX);
        y = (short) step(y, targetY);
        // This is a one-shot animation: actionTimer counts up to frameCount, then both return to
        // 0, which means no animation.
        if (frameCount > 0) {
            actionTimer++;
            if (actionTimer >= frameCount) {
                actionTimer = 0;
                frameCount = 0;
            }
        }
    }

    /**
     * Moves one axis toward its target by speed and never overshoots. For example, from 0 to 600
     * at speed 256 gives 256, then 512, then 600.
     */
    private int step(int from, int to) {
        if (from < to) {
            return Math.min(from + speed, to);
        }
        if (from > to) {
            return Math.max(from - speed, to);
        }
        return from;
    }
}
