/**
 * Tracks game time and held keys for a frame loop. pressKey and releaseKey set and clear bits 0..5
 * of keyState. tick adds a capped delta to elapsed, counts the frame, then calls onUpdate, onStart
 * and onRender unless paused. pause and resume clear held keys and carry elapsed over the pause,
 * and pollFrame paces frames to about 100 ms.
 */
public class GameTimer {
    public static int elapsed;
    public static int frameCount;
    public static int delta;
    private int savedElapsed;
    private int lastTime;
    public static int keyCode;
    public static int keyIndex;
    public static int keyState;
    public static int pending;
    public static boolean paused;

    public void pressKey(int key) {
        keyCode = key;
        // Digit keys map directly and other keys go through Screen.mapKey, with unmatched keys
        // falling to bit 0. Example: '6' gives bit 3, so keyState |= 8.
        keyIndex = keyToBit(key);
        keyState |= 1 << keyIndex;
    }

    public void releaseKey(int key) {
        keyState &= ~(1 << keyToBit(key));
    }

    private int keyToBit(int key) {
        switch (key) {
            case '2':
                return 4;

            case '4':
                return 2;

            case '5':
                return 1;

            case '6':
                return 3;

            case '8':
                return 5;
        }
        switch (Screen.mapKey(key)) {
            default:
                return 0;

            case 3:
                return 1;

            case 9:
                return 2;

            case 10:
                return 3;

            case 7:
                return 4;

            case 8:
                return 5;
        }
    }

    private static int now() {
        return (int) System.currentTimeMillis();
    }

    public void pause() {
        paused = true;
        keyState = 0;
        savedElapsed = elapsed;
    }

    public void resume() {
        keyState = 0;
        elapsed = savedElapsed;
        // Restarting lastTime keeps the paused time out of the next delta.
        lastTime = now();
        paused = false;
    }

    public boolean pollFrame() {
        try {
            int pollStart = now();
            Screen.repaintAndWait();
            // Sleeps for the rest of a 100 ms budget: a 30 ms repaint leaves a 70 ms sleep, and at
            // 100 ms or more it yields instead.
            int wait = 100 - (now() - pollStart);
            if (wait > 0)
                Thread.sleep(Math.min(100, wait));
            else
                Thread.yield();
        } catch (Exception exception) {
        }
        return pending != 0;
    }

    private void updateElapsed() {
        int now = now();
        int dt = now - lastTime;
        lastTime = now;
        // With bounds 0 and 125, a 400 ms stall adds only 125 to elapsed.
        delta = MathUtil.clamp(dt, 0, 125);
        elapsed += delta;
    }

    public synchronized void tick() {
        if (paused)
            return;
        updateElapsed();
        countFrame();
        // Checked again because pause() is not synchronized and may run mid-tick; in that case the
        // hooks skip this frame.
        if (paused)
            return;
        onUpdate();
        onStart();
        onRender();
    }

    public void onStart() {
    }

    public void onUpdate() {
    }

    public void onRender() {
    }

    public void setPending(int value) {
        pending = value;
    }

    public void reset() {
        pending = 0;
        lastTime = now();
        savedElapsed = 0;
        elapsed = 0;
        frameCount = 0;
    }

    public void onStop() {
    }

    public void countFrame() {
        frameCount++;
    }
}
