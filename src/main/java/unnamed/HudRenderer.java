/*
 * Floating numbers and icons drawn over the world. spawn claims the first free slot of 100
 * parallel slots, and render draws each active slot at its world position, raised and shifted by
 * the camera, then advances them all. A slot counts as free while its value is 0, so spawning the
 * value 0 never shows anything.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

final class HudRenderer {

	private int[] riseLimit = new int[100];
	private int
	rise[] = new int[100];
	private byte
	kind[] = new byte[100];
	private byte
	frame[] = new byte[100];
	private int
	value[] = new int[100];
	private int
	xs[] = new int[100];
	private int
	ys[] = new int[100];

	HudRenderer(GameScreen screen) {

		int i;

		for (i = 0; i < this.value.length; i++) {

			this.value[i] = 0;

		}

	}

	/**
	 * When all 100 slots are busy, the popup is dropped. Kinds 0 to 3 rise to 20, 50, 100 and 30
	 * respectively.
	 */
	public final void spawn(int value, int x, int y, byte kind) {
		int i;
		for (i = 0; i < this.value.length; i++) {
			if (this.value[i] != 0) {
				continue;
			}
			this.value[i] = value;
			this.xs[i] = x;
			this.ys[i] = y;
			this.rise[i] = 0;
			this.kind[i] = kind;
			this.frame[i] = 0;
			if (kind == 0) {
				this.riseLimit[i] = 20;
				return;
			} else if (kind == 1) {
				this.riseLimit[i] = 50;
				return;
			} else if (kind == 2) {
				this.riseLimit[i] = 100;
				return;
			} else if (kind == 3) {
				this.riseLimit[i] = 30;
				return;
			}
			// Any other kind claims the slot but keeps that slot's earlier riseLimit and draws
			// nothing until it expires.
			break;
		}
	}

	public final void render(Graphics g) {

		int i;

		int w;

		int width;

		for (i = 0; i < this.value.length; i++) {

			if (this.value[i] != 0) {
				if (this.kind[i] == 0) {
					PointTransform.drawNumber(g,
							ImageBank.getImage(1), this.value[i],
							this.xs[i] - GameWorld.cameraX, this.ys[i]
									- this.rise[i] - GameWorld.cameraY, 10, 0,
							1);
				} else if (this.kind[i] == 1) {
					PointTransform.drawNumber(g,
							ImageBank.getImage(0), this.value[i],
							this.xs[i] - GameWorld.cameraX, this.ys[i]
									- this.rise[i] - GameWorld.cameraY, 16, 0,
							1);
				} else if (this.kind[i] == 2) {
					// Icon and digits are centred together on the position
					width = ImageBank.getImage(2).getWidth();
					// For an icon 20 wide and the value 125, w is (20 + 27) / 2 = 23, so the icon
					// starts at x - 23 and the digits at x - 3.
					w = width;
					w += String.valueOf(this.value[i]).length() * 9;
					w >>= 1;
					ImageBank.drawImage(2, g, this.xs[i]
									- GameWorld.cameraX - w, this.ys[i]
									- this.rise[i] - GameWorld.cameraY, 20);
					PointTransform
							.drawNumber(g, ImageBank
									.getImage(3), this.value[i],
									this.xs[i] - GameWorld.cameraX
											+ (width - w),
									this.ys[i] - this.rise[i]
											- GameWorld.cameraY, 9, 0, 0);
				} else if (this.kind[i] == 3) {
					ImageBank.drawImage(4, g, this.xs[i]
									- GameWorld.cameraX, this.ys[i]
									- this.rise[i] - GameWorld.cameraY, 17);
				}
			}
		}
		// Movement is advanced once per render call, so popup speed follows the frame rate.
		advance();
	}

	/**
	 * A slot rises 8 per call until it reaches its limit, then holds for 8 more calls. For kind 0,
	 * the rise goes 8, 16, then is clamped to 20 on the third call, and the slot frees on the
	 * tenth call.
	 */
	private void advance() {
		int i;
		for (i = 0; i < this.value.length; i++) {
			if (this.value[i] != 0) {
				this.rise[i] += 8;
				if (this.rise[i] >= this.riseLimit[i]) {
					this.rise[i] = this.riseLimit[i];
					this.frame[i]++;
					if (this.frame[i] >= 8) {
						this.value[i] = 0;
					}
				}
			}
		}
	}

}
