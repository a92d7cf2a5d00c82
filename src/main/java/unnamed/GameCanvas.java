/*
 * Full-screen canvas that drives the frame loop and key input. run repaints about every 60 ms on
 * its own thread. Each paint takes one queued key snapshot, derives pressed, released and
 * double-tapped bits, passes them to the ScreenManager and has it render. keyPressed and
 * keyReleased keep a raw bitmask of held keys and push every change into a six-slot ring buffer,
 * so a press and release between two frames still reach paint. hideNotify saves the manager's mode
 * and showNotify brings it back; while huluwa.interrupted is set, paint shows only a prompt until
 * # is pressed.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import main.huluwa;

public final class GameCanvas extends Canvas implements Runnable {
    private ScreenManager screenManager = null;
    /**
     * Key bits as of the last paint; all key state is static and shared.
     */
    private static int keyState;
    private static int pressedKeys;
    private static int releasedKeys;
    private static int doubleTapKeys;
    private static int lastTapKeys;
    private static int tapCounter;
    /**
     * Live mask of held keys, changed only by key events and resetInput.
     */
    private static int rawKeys;
    /**
     * Ring buffer of key snapshots; one slot always stays empty to tell full from empty, so at
     * most five wait.
     */
    private static int[] keyQueue = new int[6];
    private static int queueHead;
    private static int queueTail;
    public boolean exitRequested = false;
    public boolean paused = false;
    private static long lastFrameTime;
    /**
     * Hold tracking: how long heldKey has stayed the same within the current six-frame window.
     */
    private int holdFrames = 0;
    private int sampleCount = 0;
    private int heldKey = -1;
    private static Font smallFont = Font.getFont(0, 0, 8);
    private int lastKey;
    /**
     * -1 means no mode has been saved yet.
     */
    private byte savedMode = -1;
    public static boolean gameSuspended = false;

    public GameCanvas(ScreenManager screenManager) {
        this.screenManager = screenManager;
        screenManager.canvas = this;
        setFullScreenMode(true);
        new Thread(this).start();
    }

    protected final void paint(Graphics graphics) {
        graphics.setFont(smallFont);
        // While interrupted, paint draws only the prompt; a '#' press resumes, and lastKey is set
        // to -99 so that press is acted on once.
        if (huluwa.interrupted) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            graphics.setColor(65535);
            graphics.drawString("Ấn # để trở lại", 120, 160, 17);
            if (lastKey == '#') {
                huluwa.interrupted = false;
                lastKey = -99;
                resumeGame();
                restoreState();
            }
            return;
        }
        if (!this.paused) {
            int sample;
            // One snapshot per frame, or the live mask when the queue is empty, so quick taps last
            // at least one frame.
            if (queueHead == queueTail) {
                sample = rawKeys;
            } else {
                sample = keyQueue[queueTail];
                queueTail = (queueTail + 1) % 6;
            }
            // Example: old state 0b0101 and sample 0b0110 give pressed 0b0010 and released 0b0001.
            pressedKeys = ~keyState & sample;
            releasedKeys = keyState & ~sample;
            keyState = sample;
            tapCounter++;
            if (pressedKeys != 0) {
                // Pressing the same keys again within 3 frames of the first press sets doubleTapKeys
                // for one frame. Clearing lastTapKeys makes a third press start a new pair.
                if (lastTapKeys == 0 || tapCounter >= 4 || lastTapKeys != pressedKeys) {
                    tapCounter = 0;
                    doubleTapKeys = 0;
                    lastTapKeys = pressedKeys;
                } else {
                    doubleTapKeys = pressedKeys;
                    lastTapKeys = 0;
                }
            } else if (doubleTapKeys != 0) doubleTapKeys = 0;
            // Every six frames, a key held for at least two of them is reported through
            // forwardKeyHeld, and then tracking starts over.
            if (++this.sampleCount >= 6) {
                if (this.holdFrames >= 2) this.screenManager.forwardKeyHeld(this.heldKey, this.holdFrames);
                this.sampleCount = 0;
                this.holdFrames = 0;
                this.heldKey = -1;
            }
            this.screenManager.render(graphics);
            if (keyState != 0) {
                // A new key combination restarts the count at 1; the same one adds a frame.
                if (keyState != this.heldKey) {
                    this.holdFrames = 1;
                    this.sampleCount = 0;
                    this.heldKey = keyState;
                } else ++this.holdFrames;
                if (keyState == 1048576 || keyState == 512 || keyState != 1048576 && keyState != 512) {
                    // New presses are sent as presses. With none new, only a held 512 bit while
                    // the game world is in mode 0 is sent again on each frame, flagged as held.
                    if (pressedKeys != 0) this.screenManager.forwardKeyState(pressedKeys, false);else if (keyState != 0)
                        if (keyState == 512 && GameScreen.gameWorld != null && GameScreen.gameWorld.state.mode == 0)
                            this.screenManager.forwardKeyState(keyState, true);
                }
            }
            if (releasedKeys != 0) this.screenManager.forwardKeyRelease(releasedKeys);
            if (doubleTapKeys != 0) this.screenManager.forwardAction(doubleTapKeys);
            // handleGameKey receives the full held mask on every frame.
            if (keyState != 0) this.screenManager.handleGameKey(keyState);
        }
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(16711680);
    }

    public final void run() {
        // Each pass notes the start time, paints at once and yields until 60 ms have passed; the
        // second test ends the wait early if the clock goes backwards.
        while (!this.exitRequested) {
            lastFrameTime = System.currentTimeMillis();
            repaint();
            serviceRepaints();
            do {
                Thread.yield();
            } while (System.currentTimeMillis() < lastFrameTime + 60L && System.currentTimeMillis() >= lastFrameTime);
        }
    }

    /**
     * Maps a key code to a single bit: digits 0 to 9 to 16 through 8192, star to 16384 and pound
     * to 32768. Codes grouped in one case share a bit. Unknown codes give 0 and so leave rawKeys
     * unchanged.
     */
    private static int keyCodeToMask(int keyCode) {
        switch (keyCode) {
            case Canvas.KEY_NUM0:
                return 16;
            case Canvas.KEY_NUM1:
                return 32;
            case Canvas.KEY_NUM2:
                return 64;
            case Canvas.KEY_NUM3:
                return 128;
            case Canvas.KEY_NUM4:
                return 256;
            case Canvas.KEY_NUM5:
                return 512;
            case Canvas.KEY_NUM6:
                return 1024;
            case Canvas.KEY_NUM7:
                return 2048;
            case Canvas.KEY_NUM8:
                return 4096;
            case Canvas.KEY_NUM9:
                return 8192;
            case Canvas.KEY_POUND:
                return 32768;
            case Canvas.KEY_STAR:
                return 16384;
            case -1:
            case 1:
                return 1;
            case -2:
            case 6:
                return 2;
            case -3:
            case 2:
                return 4;
            case -4:
            case 5:
                return 8;
            case -5:
            case 20:
                return 1048576;
            case -6:
            case -21:
                return 65536;
            case -7:
            case -22:
                return 131072;
        }
        return 0;
    }

    protected final void keyPressed(int keyCode) {
        // resetInput clears every held key and the queue before each press, so only the newest key
        // counts as held.
        resetInput();
        lastKey = keyCode;
        enqueueKey(rawKeys |= keyCodeToMask(keyCode));
    }

    protected final void keyReleased(int keyCode) {
        // If the queue is full the snapshot is dropped; paint still sees the new mask through
        // rawKeys once the queue drains.
        enqueueKey(rawKeys &= ~keyCodeToMask(keyCode));
    }

    protected final void pointerPressed(int x, int y) {
        // A touch resumes only if the game is interrupted and the last key pressed was '#'.
        if (huluwa.interrupted && lastKey == '#') {
            huluwa.interrupted = false;
            lastKey = -99;
            resumeGame();
            restoreState();
        }
    }

    protected final void pointerReleased(int x, int y) {
    }

    public static void resetInput() {
        keyState = 0;
        pressedKeys = 0;
        releasedKeys = 0;
        doubleTapKeys = 0;
        lastTapKeys = 0;
        tapCounter = 0;
        rawKeys = 0;
        int i = 0;
        while (i < 6) keyQueue[i++] = 0;
        queueTail = 0;queueHead = 0;
    }

    /**
     * Returns false and drops the snapshot when moving the head would reach the tail.
     */
    private static boolean enqueueKey(int keys) {
        if ((queueHead + 1) % 6 == queueTail) return false;
        keyQueue[queueHead] = keys;
        queueHead = (queueHead + 1) % 6;
        return true;
    }

    /**
     * Saves the screen mode and switches to mode 5. Setting huluwa.interrupted makes paint show the
     * resume prompt.
     */
    protected final void hideNotify() {
        resetInput();
        System.out.println("外部事件进入程序挂起");
        this.paused = true;
        // Saved before switching to mode 5, so restoreState can go back to it.
        this.savedMode = this.screenManager.mode;
        MusicPlayer.stopTrack();
        this.screenManager.mode = 5;
        huluwa.interrupted = true;
    }

    protected final void showNotify() {
        System.out.println("Canvas 切换");
        restoreState();
    }

    /**
     * Goes back to the saved mode, or mode 0 if none was saved; unless gameSuspended is set, mode
     * 6 becomes mode 0. savedMode is kept for later calls.
     */
    private void restoreState() {
        resetInput();
        paused = false;
        if (this.savedMode >= 0) this.screenManager.mode = this.savedMode;else this.screenManager.mode = 0;
        if (gameSuspended) return;
        if (this.screenManager.mode == 6) this.screenManager.mode = 0;
    }

    /**
     * Does nothing while gameSuspended is set; otherwise, with music on, it restarts the track for
     * GameScreen.pendingScene.
     */
    private static void resumeGame() {
        if (gameSuspended) return;
        System.out.println("中断处理后 恢复游戏.....");
        huluwa.menuScreen.getClass();
        if (GameScreen.musicOn) {
            MusicPlayer.stopTrack();
            MusicPlayer.playTrack(GameScreen.pendingScene, -1);
        }
    }
}
