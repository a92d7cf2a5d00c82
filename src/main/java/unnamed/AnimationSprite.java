/*
 * Keeps one animated sprite: its position, a bounding box, a frame cursor into the SpriteSheet
 * taken from the GameWorld, and integer parameters that callers reach by name through the world's
 * entry table. A sprite gets a sheet and an animation index; setAnimIndex, restart or playSequence
 * rewind the frame cursor and reload frame data and box offsets from the sheet. Each updateAndDraw
 * call walks this sprite and then its parent chain. For each active sprite it advances any queued
 * animation sequence, draws the current frame, and steps the frame cursor forwards or backwards
 * under a loop limit. advanceStep moves the sprite by per-action step tables in world.physics
 * while its animation matches the trigger index.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class AnimationSprite {
    /**
     * Next sprite that updateAndDraw visits after this one; null ends the walk.
     */
    public AnimationSprite parent = null;
    public int x;
    int y;
    /**
     * boxLeft and boxTop are loaded from the sheet's offsets by refreshBox and are then shifted by
     * advanceStep along with x and y.
     */
    public int speedX, speedY, accelX, width, height, boxLeft, boxTop;
    int boxRight, boxBottom, pendingState;
    public boolean flippedX;
    public boolean flippedY;
    public short[] pointBuffer = new short[4];
    private short[] altPointBuffer = new short[4];
    public short[] spareBuffer = new short[4];
    public GameWorld world = null;
    private SpriteSheet renderer = null;
    public int sheetIndex = -1;
    public int animIndex = -1;
    /**
     * Frame count of the current animation, reloaded by refreshFrame; the frame cursor wraps
     * against it.
     */
    private int frameCount = -1;
    /**
     * Frame cursor within the current animation, kept between 0 and frameCount - 1.
     */
    private int frameInAnim = 0;
    /**
     * Sheet frame that gets drawn, taken from element 0 of the sheet's frame info for the cursor.
     */
    private int frameId = -1;
    /**
     * Ticks left before the cursor moves, loaded from element 1 of the frame info and counted down
     * in updateAndDraw.
     */
    public int frameDelay = 0;
    /**
     * -1 means no loop limit; otherwise frame stepping stops once loopCount reaches this value.
     */
    private int loopLimit = -1;
    private int loopCount = 0;
    /**
     * False makes updateAndDraw step the frames backwards.
     */
    private boolean forward = true;
    public boolean animFinished = false;
    /**
     * updateAndDraw steps frames and counts waitFrames only while this is 1.
     */
    private int dirty = 1;
    private boolean animating = true;
    private boolean looping = true;
    /**
     * When set, a finished animation keeps updateAndDraw from drawing or stepping the sprite,
     * unless it is the world's player.
     */
    public boolean stopOnEnd = false;
    private boolean started = true;
    private boolean repeatPending = true;
    /**
     * False while playSequence is still working through its entries.
     */
    public boolean done = true;
    public short[] tmpShorts = null;
    public int lastFrame = -1;
    public boolean visible = true;
    public int[] values = null;
    private short actionIndex = -1;
    private short pendingIndex = -1;
    /**
     * advanceStep moves the sprite for this many calls before it may reverse.
     */
    private short speedLimit = 10;
    /**
     * advanceStep moves the sprite only while animIndex equals this value.
     */
    private short stepTrigger = 10;
    public byte layer = 0;
    public boolean enabled = true,  locked = false;
    public AnimationSprite linkedSprite = null;
    /**
     * Number of stepping updates to wait before nextAnims and the bound action fire; waitCounter
     * counts them.
     */
    public short waitFrames = 0,  waitCounter = 0;
    public int[] nextAnims = null;
    public short nextIndex = -1;
    public byte nextMode = -1;
    /**
     * Arguments handed to world.physics.applyAction when the wait ends, if
     * bindTable.cleared[bindIndex] is set.
     */
    public AnimationSprite bindA = null,  bindB = null,  bindC = null;
    public StageData bindTable = null;
    public int bindIndex = -1;
    /**
     * Bit set managed by the flag methods below; updateAndDraw checks one of its bits.
     */
    private int stateFlags;
    public boolean hidden = false;
    public boolean marked = false;
    public boolean stunned = false, snapped = false, attackHit = false;
    int stepCounter = 0;
    private boolean stepForward = true;
    /**
     * Sequence being played, the position within it, and the animation to fall back to after its
     * last entry.
     */
    private int[] currentSeq;
    private int seqPos = 0;
    private int seqDefault = 0;
    private boolean reloadPending = true;

    /**
     * Replaces the whole set with flags rather than adding to it.
     */
    public final void setStateFlags(int flags) {
        stateFlags = 0;
        addStateFlags(flags);
    }

    public final void addStateFlags(int flag) {
        stateFlags |= flag;
    }

    /**
     * True if any bit of flag is set, so a mask of several bits passes when one of them matches.
     */
    public final boolean hasStateFlag(int flag) {
        if ((stateFlags & flag) != 0) return true;
        return false;
    }

    public final void removeStateFlags(int flag) {
        stateFlags &= ~flag;
    }

    public final void clearStateFlags() {
        stateFlags = 0;
    }

    /**
     * The renderer must be set before refreshFrame and refreshBox, which read it. width and height
     * start equal to x and y: the previous position is the start position.
     */
    private void init(GameWorld world, int sheetIndex, int animIndex, int x, int y) {
        this.sheetIndex = sheetIndex;
        this.world = world;
        renderer = world.textLayer;
        this.animIndex = animIndex;
        setPosition(x, y);
        this.width = x;
        this.height = y;
        tmpShorts = new short[1];
        refreshFrame();
        refreshBox();
        new Vector();
    }

    public AnimationSprite(GameWorld world, int sheetIndex, int animIndex, int x, int y) {
        init(world, sheetIndex, animIndex, x, y);
    }

    public AnimationSprite(GameWorld world, int sheetIndex, int animIndex, int x, int y, int[] values) {
        init(world, sheetIndex, animIndex, x, y);
        this.values = values;
    }

    /**
     * Builds a sprite with no sheet or animation; sheetIndex and animIndex stay -1, so restart
     * does nothing until both are set.
     */
    public AnimationSprite(GameWorld world) {
        this.world = world;
        renderer = world.textLayer;
        new Vector();
    }

    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public final void setSpeedLimit(short limit) {
        this.speedLimit = limit;
    }

    /**
     * Resetting stepCounter starts a new run of steps.
     */
    public final void setStepTrigger(short trigger) {
        this.stepTrigger = trigger;
        stepCounter = 0;
    }

    /**
     * pendingIndex keeps the first action index ever set; later calls leave it unchanged.
     */
    public final void setActionIndex(short index) {
        actionIndex = index;
        stepCounter = 0;
        if (pendingIndex == -1) pendingIndex = index;
    }

    /**
     * Returns null for an unknown name. When world.lastFlag is 0 the number is returned, or -1 if
     * values is missing or too short. Otherwise "true" or "false" is returned, by whether the
     * value is nonzero ("false" when it is missing).
     */
    public final String getParamString(String name) {
        int idx;
        if ((idx = world.getEntryIndex(name)) >= 0) {
            if (world.lastFlag == 0) {
                int value = -1;
                if (values != null && values.length > idx) value = values[idx];
                return String.valueOf(value);
            }
            return String.valueOf(values != null && values.length > idx && values[idx] != 0);
        }
        return null;
    }

    public final byte getParamByte(String name) {
        return world.getEntryFlag(name);
    }

    /**
     * Unknown names are ignored. A known name needs values to be long enough, and value must parse
     * as an int or Integer.parseInt throws NumberFormatException.
     */
    public final void setParam(String name, String value) {
        int idx;
        if ((idx = world.getEntryIndex(name)) >= 0) {
            values[idx] = Integer.parseInt(value);
        }
    }

    /**
     * Subtracts the parsed delta; a value of 10 with delta "3" becomes 7.
     */
    public final void decreaseParam(String name, String delta) {
        int idx;
        if ((idx = world.getEntryIndex(name)) >= 0) {
            values[idx] -= Integer.parseInt(delta);
        }
    }

    public final void increaseParam(String name, String delta) {
        int idx;
        if ((idx = world.getEntryIndex(name)) >= 0) {
            values[idx] += Integer.parseInt(delta);
        }
    }

    /**
     * Stores 1 or 0, which getParamString turns back into "true" or "false" when world.lastFlag is
     * nonzero.
     */
    public final void setParamBool(String name, boolean value) {
        int idx;
        if ((idx = world.getEntryIndex(name)) >= 0) {
            values[idx] = value ? 1 : 0;
        }
    }

    /**
     * Does nothing unless the sprite is animating and has an action. While animIndex equals
     * stepTrigger, each call moves position and box by the action's steps, signed by direction,
     * and reports the move to the world. With speedLimit 10 the sprite moves on ten calls. On the
     * eleventh, a reversing action resets the counter, flips direction, and sets flippedY when
     * moving backwards with a positive stepX, clearing it otherwise. setFlippedY restarts the
     * animation.
     */
    public final void advanceStep() {
        if (!(animating && actionIndex != -1)) return;
        if (animIndex == stepTrigger) {
            stepCounter++;
            if (stepCounter < speedLimit + 1) {
                x += (stepForward ? 1 : -1) * world.physics.stepX[actionIndex];
                y += (stepForward ? 1 : -1) * world.physics.stepY[actionIndex];
                boxLeft += (stepForward ? 1 : -1) * world.physics.boxStepX[actionIndex];
                boxTop += (stepForward ? 1 : -1) * world.physics.boxStepY[actionIndex];
                world.moveSprite(this);
                return;
            }
            if (world.physics.reverses[actionIndex]) {
                stepCounter = 0;
                stepForward = !stepForward;
                if (!stepForward && world.physics.stepX[actionIndex] > 0) {
                    setFlippedY(true);
                    return;
                }
                setFlippedY(false);
            }
        }
    }

    /**
     * Rewinds to frame 0, clears the finished state and the loop count, then reloads the frame and
     * box. Nothing happens while either index is negative.
     */
    public final void restart() {
        if (!(sheetIndex < 0 || animIndex < 0)) {
            animFinished = false;
            frameInAnim = 0;
            dirty = 1;
            loopCount = 0;
            refreshFrame();
            refreshBox();
        }
    }

    /**
     * Starts seq at its first entry. updateAndDraw moves to the next entry each time the current
     * animation finishes. Example: seq {3, 4} with default 0 plays 3, then 4, then 0, and done
     * becomes true.
     */
    public final void playSequence(int[] seq, int defaultAnim) {
        seqPos = 0;
        startSequence(seq, defaultAnim);
    }

    /**
     * Entry 0 stores the sequence and reloads the box. Past the end it sets done, rewinds seqPos
     * and switches to defaultAnim if that is 0 or more; otherwise the last animation stays.
     */
    private void startSequence(int[] seq, int defaultAnim) {
        seqDefault = defaultAnim;
        done = false;
        if (seqPos == 0) {
            currentSeq = seq;
            refreshBox();
        }
        if (seqPos < seq.length) {
            setAnimIndex(seq[seqPos]);
            dirty = 1;
            return;
        }
        done = true;
        seqPos = 0;
        if (defaultAnim >= 0) {
            setAnimIndex(defaultAnim);
            dirty = 1;
        }
    }

    /**
     * Sets loopLimit to -1, so the animation loops without a limit.
     */
    public final void clearLoopLimit(int limit) {
        loopLimit = -1;
    }

    public final boolean isAnimating() {
        return animating;
    }

    public final void setAnimating(boolean animating) {
        this.animating = animating;
    }

    public final boolean isLooping() {
        return looping;
    }

    public final void setLooping(boolean looping) {
        this.looping = looping;
    }

    /**
     * restart reloads the box offsets for the new flip state and rewinds the animation.
     */
    public final void setFlippedY(boolean flippedY) {
        this.flippedY = flippedY;
        restart();
    }

    /**
     * If the lookup throws, the error is printed and the last cached frameId is returned.
     */
    public final int getFrameIndex() {
        try {
            frameId = renderer.getFrameInfo(sheetIndex, animIndex, frameInAnim)[0];
        } catch (Exception exception) {
            System.out.println(new StringBuffer("getFrameIndex_Error:").append(exception.toString()).toString());
        }
        return frameId;
    }

    private void refreshFrame() {
        int[] frameInfo;
        // Unlike getFrameIndex, a failing lookup here is not caught.
        frameId = (frameInfo = renderer.getFrameInfo(sheetIndex, this.animIndex, frameInAnim))[0];
        frameDelay = frameInfo[1];
        frameCount = renderer.getFrameCount(sheetIndex, this.animIndex);
    }

    private void refreshBox() {
        int[] box;
        // Offsets depend on the flip state, so refreshBox must run again after flippedY changes.
        boxLeft = (box = renderer.getOffsets(sheetIndex, this.animIndex, flippedY))[0];
        boxTop = box[1];
        boxRight = box[2];
        boxBottom = box[3];
    }

    public final int getY() {
        return y;
    }

    public final void setAnimIndex(int animIndex) {
        this.animIndex = animIndex;
        restart();
    }

    /**
     * Draws and advances this sprite and then each parent in turn. A sprite is processed when it
     * is animating, not stopped at its end, and without flag bit 134217728; the world's player is
     * processed in any case.
     */
    public final void updateAndDraw(Graphics g) {
        AnimationSprite sprite = this;
        // Walks the chain of linked sprites; only active sprites and the player are drawn and advanced
        while (true) {
            body:
            if ((!(sprite.stopOnEnd && sprite.animFinished) && sprite.animating && !sprite.hasStateFlag(134217728))
                    || (sprite.world != null && sprite == sprite.world.player)) {
                // Sequence moves below happen only after the current animation has finished.
                if (sprite.reloadPending) {
                    if (!sprite.started && sprite.animFinished) {
                        sprite.started = true;
                        sprite.setAnimIndex(sprite.seqDefault);
                        sprite.dirty = 1;
                    } else if (!sprite.repeatPending && sprite.animFinished) {
                        int[] animSequence = null;
                        int defaultAnimation = -1;
                        // Moves to the next sequence entry. Past the end it rewinds, sets
                        // repeatPending and plays the default if there is one.
                        sprite.seqPos++;
                        animSequence = sprite.currentSeq;
                        defaultAnimation = sprite.seqDefault;
                        sprite.seqDefault = defaultAnimation;
                        sprite.repeatPending = false;
                        if (sprite.seqPos == 0) {
                            sprite.currentSeq = animSequence;
                            sprite.refreshBox();
                        }
                        if (sprite.seqPos < animSequence.length) {
                            sprite.setAnimIndex(animSequence[sprite.seqPos]);
                            sprite.dirty = 1;
                        } else {
                            sprite.repeatPending = true;
                            sprite.seqPos = 0;
                            if (defaultAnimation >= 0) {
                                sprite.setAnimIndex(defaultAnimation);
                            }
                        }
                    } else if (!sprite.done && sprite.animFinished) {
                        // Normal playSequence path: after each finished animation, go on to the
                        // next entry.
                        sprite.seqPos++;
                        sprite.startSequence(sprite.currentSeq, sprite.seqDefault);
                    } else if (!(sprite.world == null || sprite.world.state.mode != 0
                            || sprite.world.player != sprite || sprite.animIndex != sprite.world.getSpawnY()
                            || !sprite.animFinished)) {
                        // When the player finishes, in world mode 0, the animation numbered
                        // world.getSpawnY(), it switches to animation world.getSpawnX().
                        sprite.setAnimIndex(sprite.world.getSpawnX());
                        sprite.dirty = 1;
                    }
                }
                // Animations 65 and 60 are still stepped but never drawn.
                if (sprite.animIndex != 65 && sprite.animIndex != 60) sprite.renderer.drawFrame(g, sprite.sheetIndex, sprite.frameId, sprite.x, sprite.y, sprite.flippedY, sprite.flippedX);
                if (sprite.dirty == 1) {
                    // Each stepping update counts waitCounter up to waitFrames; the update after
                    // that fires the bound action and nextAnims, then clears both counters. With
                    // waitFrames 3 the counter goes 1, 2, 3 and the fourth update fires.
                    if (sprite.waitFrames > 0 && sprite.waitFrames > sprite.waitCounter) sprite.waitCounter++;else {
                        if (sprite.waitFrames > 0 && sprite.waitCounter > 0 && sprite.waitCounter >= sprite.waitFrames) {
                            if (sprite.bindTable != null && sprite.bindTable.cleared[sprite.bindIndex]) sprite.world.physics.applyAction(sprite.bindA, sprite.bindB, sprite.bindC, sprite.bindTable, sprite.bindIndex, 1);
                            // Several entries play as a sequence whose last entry is also the
                            // default, so {5, 6, 7} plays 5, 6, 7 and then restarts 7. A single
                            // entry plays only if it differs from the current animation, with no
                            // default.
                            if (sprite.nextAnims != null && sprite.nextAnims.length > 0) if (sprite.nextAnims.length > 1) sprite.playSequence(sprite.nextAnims, sprite.nextAnims[sprite.nextAnims.length - 1]);
                            else if (sprite.animIndex != sprite.nextAnims[0]) sprite.playSequence(sprite.nextAnims, -1);
                        }
                        sprite.waitFrames = 0;
                        sprite.waitCounter = 0;
                    }
                    // In world mode 6 frames stay put, but drawing goes on.
                    if (sprite.world.state.mode != 6) if (sprite.forward) {
                        // The limited loop stops with animFinished set once loopCount reaches
                        // loopLimit.
                        if (sprite.loopLimit != -1) {
                            if (sprite.loopCount >= sprite.loopLimit) {
                                sprite.animFinished = true;
                            } else {
                                // A delay of 0 advances on every tick; a frame whose delay is 2
                                // advances on the second tick after it loads.
                                if (sprite.frameDelay > 0) --sprite.frameDelay;
                                if (sprite.frameDelay == 0) {
                                    sprite.frameInAnim++;
                                    if (sprite.frameInAnim >= sprite.frameCount) {
                                        if (sprite.frameInAnim == sprite.frameCount) sprite.loopCount++;
                                        sprite.frameInAnim = 0;
                                        sprite.animFinished = true;
                                        // The last loop keeps its last frame; another loop starts at frame 0.
                                        if (sprite.loopCount < sprite.loopLimit) sprite.refreshFrame();
                                    } else sprite.refreshFrame();
                                }
                            }
                        } else {
                            // Without a limit loopCount is held at 0. Each wrap to frame 0 sets
                            // animFinished, and it stays set until restart.
                            sprite.loopCount = 0;
                            if (sprite.frameDelay > 0) --sprite.frameDelay;
                            if (sprite.frameDelay == 0) {
                                sprite.frameInAnim++;
                                if (sprite.frameInAnim >= sprite.frameCount) {
                                    if (sprite.frameInAnim == sprite.frameCount) sprite.loopCount++;
                                    sprite.frameInAnim = 0;
                                    sprite.animFinished = true;
                                }
                                sprite.refreshFrame();
                            }
                        }
                    } else if (sprite.loopLimit != -1) {
                        if (sprite.loopCount >= sprite.loopLimit) {
                            break body;
                        }
                        if (sprite.frameDelay > 0) --sprite.frameDelay;
                        if (sprite.frameDelay == 0) {
                            // From frame 0 the cursor is set to the last frame and then
                            // decremented in the same tick. Reaching 0 counts a loop and marks the
                            // animation finished.
                            if (sprite.frameInAnim <= 0) {
                                sprite.frameInAnim = sprite.frameCount - 1;
                                sprite.animFinished = false;
                            }
                            if (sprite.frameInAnim > 0) --sprite.frameInAnim;
                            if (sprite.frameInAnim == 0) {
                                sprite.animFinished = true;
                                sprite.loopCount++;
                            } else sprite.animFinished = false;
                            sprite.refreshFrame();
                        }
                    } else {
                        // Same backward stepping, but loopCount is zeroed first, so it never goes
                        // past 1.
                        sprite.loopCount = 0;
                        if (sprite.frameDelay > 0) --sprite.frameDelay;
                        if (sprite.frameDelay == 0) {
                            if (sprite.frameInAnim <= 0) {
                                sprite.frameInAnim = sprite.frameCount - 1;
                                sprite.animFinished = false;
                            }
                            if (sprite.frameInAnim > 0) --sprite.frameInAnim;
                            if (sprite.frameInAnim == 0) {
                                sprite.animFinished = true;
                                sprite.loopCount++;
                            } else sprite.animFinished = false;
                            sprite.refreshFrame();
                        }
                    }
                }
            }
            // The walk ends at the first sprite without a parent.
            if (sprite.parent == null) {
                return;
            }
            sprite = sprite.parent;
        }
    }

    /**
     * Sets reloadPending, which updateAndDraw checks before it advances sequences.
     */
    public final void requestReload(boolean flag) {
        this.reloadPending = true;
    }

    public final void markDirty() {
        dirty = 1;
    }

    public final int getFrameCounter() {
        return frameInAnim;
    }

    /**
     * Fills pointBuffer with point set 0 from the sheet and returns that same array, so a held
     * reference shows the values of later calls.
     */
    public final short[] getPoints() {
        renderer.getPoints(this, 0, pointBuffer);
        return pointBuffer;
    }

    /**
     * Same as getPoints, but with point set 1 and a separate buffer, so the two results don't
     * overwrite each other.
     */
    public final short[] getAltPoints() {
        renderer.getPoints(this, 1, altPointBuffer);
        return altPointBuffer;
    }
}
