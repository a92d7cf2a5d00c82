/*
 * Moves a target sprite back and forth along one axis, step pixels per update, between the edges
 * stored in the target's spareBuffer. When the target is locked, the player is shifted by the same
 * step. init records the start point, which is also the resting point, and the start direction.
 * Each update first checks whether the target should rest at its start point. Otherwise it
 * advances the target one step, or reverses it at an edge.
 */
package unnamed;

public final class PatrolController {

    private int axis = 0;
    /**
     * limitA and limitB hold the start point from init; the target is snapped back to it when
     * resting.
     */
    private int limitA = 0;
    private int limitB = 0;
    /**
     * posA and posB are the position the next step moves from.
     */
    private int posA = 0;
    private int posB = 0;
    private int direction = 1;
    /**
     * A rest is only possible while direction equals this start direction.
     */
    private int startDirection = 1;
    private AnimationSprite target = null;
    /**
     * Below 0, the target rests while its box does not intersect the player's. Above 0, it rests
     * while the horizontal gap to the player exceeds range. At 0 it never rests.
     */
    private int range = 0;
    private short[] playerBox = null;
    private short[] targetBox = null;
    private int gap = 0;
    private int step = 2;

    public PatrolController(ControllerManager owner) {
    }

    public final void update() {
        // Nothing happens until init has set a target and a player exists.
        if (GameScreen.gameWorld.player != null && this.target != null) {
            if (this.range < 0) {
                this.playerBox = GameScreen.gameWorld.player.getPoints();
                this.targetBox = this.target.getPoints();
                // Rest rule: while moving in the start direction, the target rests once its
                // coordinate has reached or passed the start coordinate on that side. With axis 0,
                // direction 0 and start x 100, any posA of 100 or less snaps it to the start point
                // and skips the step. After a reversal it keeps moving until it heads back past
                // the start.
                if (!PointTransform.intersects(this.playerBox, this.targetBox)
                        && this.direction == this.startDirection) {
                    if (this.axis == 0) {
                        if (this.direction == 0) {
                            if (this.posA <= this.limitA) {
                                this.target.setPosition(this.limitA, this.limitB);
                                return;
                            }
                        } else if (this.posA >= this.limitA) {
                            this.target.setPosition(this.limitA, this.limitB);
                            return;
                        }
                    } else if (this.direction == 0) {
                        if (this.posB <= this.limitB) {
                            this.target.setPosition(this.limitA, this.limitB);
                            return;
                        }
                    } else if (this.posB >= this.limitB) {
                        this.target.setPosition(this.limitA, this.limitB);
                        return;
                    }
                }
            } else if (this.range != 0) {
                // Only x is compared, whatever the axis. With range 80 and the player 100 pixels
                // away the rest rule applies; at 60 pixels the target keeps moving.
                this.gap = Math.abs(this.target.x - GameScreen.gameWorld.player.x);
                if (this.gap > this.range && this.direction == this.startDirection) {
                    if (this.axis == 0) {
                        if (this.direction == 0) {
                            if (this.posA <= this.limitA) {
                                this.target.setPosition(this.limitA, this.limitB);
                                return;
                            }
                        } else if (this.posA >= this.limitA) {
                            this.target.setPosition(this.limitA, this.limitB);
                            return;
                        }
                    } else if (this.direction == 0) {
                        if (this.posB <= this.limitB) {
                            this.target.setPosition(this.limitA, this.limitB);
                            return;
                        }
                    } else if (this.posB >= this.limitB) {
                        this.target.setPosition(this.limitA, this.limitB);
                        return;
                    }
                }
            }

            // Points indices 0 and 2 are compared on x, and 1 and 3 on y. axis 0 moves along
            // x, any other value along y. direction 1 increases the coordinate and 0 decreases it.
            short[] bounds = this.target.spareBuffer;
            short[] points = this.target.getPoints();
            if (this.direction == 1) {
                if (this.axis == 0) {
                    // Moving forward on x, a right edge still short of bounds[2] advances one
                    // step. Otherwise direction flips and the target is placed so its right edge
                    // sits on the bound. With bounds[2] 200, points[2] 205 and x 180, the edge
                    // offset is 25, so x becomes 175.
                    if (points[2] < bounds[2]) {
                        this.posA += this.step;
                        // The player is moved by the same step, so it rides along with a locked
                        // target.
                        if (GameScreen.gameWorld.player != null && this.target.locked) {
                            GameScreen.gameWorld.player.setPosition(GameScreen.gameWorld.player.x + this.step, GameScreen.gameWorld.player.y);
                        }

                        this.target.setPosition(this.posA, this.posB);
                        return;
                    }

                    this.direction = 0;
                    this.target.setPosition(bounds[2] - (points[2] - this.target.x), this.target.y);
                    return;
                }

                if (points[3] < bounds[3]) {
                    this.posB += this.step;
                    if (GameScreen.gameWorld.player != null && this.target.locked) {
                        GameScreen.gameWorld.player.setPosition(GameScreen.gameWorld.player.x, GameScreen.gameWorld.player.y + this.step);
                    }

                    this.target.setPosition(this.posA, this.posB);
                    return;
                }

                this.direction = 0;
                this.target.setPosition(this.target.x, bounds[3] - (points[3] - this.target.y));
                return;
            }

            // The backward cases mirror the forward ones using indices 0 and 1. At the bound, they
            // place the target's left or top edge on it before direction returns to 1.
            if (this.axis == 0) {
                if (points[0] > bounds[0]) {
                    this.posA -= this.step;
                    if (GameScreen.gameWorld.player != null && this.target.locked) {
                        GameScreen.gameWorld.player.setPosition(GameScreen.gameWorld.player.x - this.step, GameScreen.gameWorld.player.y);
                    }

                    this.target.setPosition(this.posA, this.posB);
                    return;
                }

                this.direction = 1;
                this.target.setPosition(bounds[0] + (this.target.x - points[0]), this.target.y);
                return;
            }

            if (points[1] > bounds[1]) {
                this.posB -= this.step;
                if (GameScreen.gameWorld.player != null && this.target.locked) {
                    GameScreen.gameWorld.player.setPosition(GameScreen.gameWorld.player.x, GameScreen.gameWorld.player.y - this.step);
                }

                this.target.setPosition(this.posA, this.posB);
                return;
            }

            this.direction = 1;
            this.target.setPosition(this.target.x, bounds[1] + (this.target.y - points[1]));
            return;
        }

    }

    /**
     * The start point doubles as the current position, so motion begins from x, y; update does
     * nothing until this has run.
     */
    public final void init(AnimationSprite source, AnimationSprite target, int kind, int axis, int x, int y, int width, int height, int direction, int range) {
        this.target = target;
        this.axis = axis;
        this.limitA = x;
        this.limitB = y;
        this.posA = x;
        this.posB = y;
        this.direction = direction;
        this.startDirection = direction;
        this.range = range;
    }
}
