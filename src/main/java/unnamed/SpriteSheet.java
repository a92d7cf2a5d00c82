/*
 * Loads a binary animation table from a resource and draws and queries its frames. Each entry has
 * a flag byte and a long key, followed by either a FrameData read from the stream or, when the
 * high flag bit is set, a reference to an earlier entry's FrameData plus an int. drawFrame blits a
 * frame's tiles relative to the GameWorld camera, applying mirroring and clipping to 240x320. The
 * getters decode box offsets, packed frame info, frame counts and collision boxes from the same
 * FrameData. initInstance lazily binds a SaveData as an entry's palette, and release drops all of
 * them.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class SpriteSheet {

	public ScreenManager manager = null;
	private int[] frameIndices;
	private SaveData[] instances;
	FrameData[] parts;
	public long[] keys;
	private byte[] flags;

	/**
	 * Any exception stops loading silently and leaves the arrays partly filled. If the resource
	 * cannot be opened, dis stays null and the close in finally throws, which is caught.
	 */
	public final void load(String filePath) {
		DataInputStream dis = null;
		try {
			dis = new DataInputStream((filePath.getClass())
					.getResourceAsStream(filePath));
			int count = dis.readUnsignedShort();
			this.flags = new byte[count];
			this.keys = new long[count];

			for (int i = 0; i < count; ++i) {
				this.flags[i] = dis.readByte();
				this.keys[i] = dis.readLong();
			}
			parts = new FrameData[count];
			instances = new SaveData[count];
			frameIndices = new int[count];

			for (int i = 0; i < count; ++i) {
				// A set high bit reuses an earlier entry; e.g. flag 0x83 shares parts[3], which is
				// only non-null if index 3 was read before this entry.
				if ((flags[i] & 0x80) != 0) {
					parts[i] = parts[flags[i] & 0x7F]; // 引用已有 FrameData
					frameIndices[i] = dis.readInt();
				} else {
					dis.readUnsignedShort(); // 跳过未使用的字段
					FrameData part = new FrameData(this);
					parts[i] = part;
					part.load(dis);
					frameIndices[i] = part.version;
				}
			}
		} catch (Exception e) {
		} finally {
			try {
				dis.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Only the first call for an index creates the instance. Binding it as the palette makes
	 * drawFrame use drawPart instead of the bare drawRegion path.
	 */
	public final void initInstance(int instanceIndex, String spritePath) {
		if (instances[instanceIndex] == null) {
			instances[instanceIndex] = new SaveData(this);
			parts[instanceIndex].palette = instances[instanceIndex]; // 绑定调色板
			instances[instanceIndex].load(spritePath);
			instances[instanceIndex].setPosition(0, 0);
			instances[instanceIndex].reset();
		}
	}

	/**
	 * Clears every sprite and image reference so they can be garbage collected; afterwards
	 * drawFrame skips the null entries.
	 */
	public final void release() {
		// 1. 释放所有 Sprite 实例（包括图片）
		for (int i = 0; i < instances.length; i++) {
			if (instances[i] != null) {
				SaveData sprite = instances[i];
				sprite.sheet = null;
				sprite.image = null;
				sprite.mask = null;
				sprite.index = -1;

				// 释放图片列表
				if (sprite.images != null) {
					for (int j = 0; j < sprite.images.length; j++) {
						sprite.images[j] = null;
					}
					sprite.images = null;
				}

				sprite.tiles = null;
				sprite.cache = null;

				instances[i] = null;
			}
		}

		// 2. 释放 FrameData 数组
		for (int i = 0; i < parts.length; i++) {
			if (parts[i] != null) {
				parts[i] = null;
			}
		}
	}

	/**
	 * index=精灵结构
	 */
	public final void drawFrame(Graphics g, int index, int idx, int worldX,
			int worldY, boolean flippedY, boolean flippedX) {
		try {
			if (this.parts[index] != null) {
				FrameData part = this.parts[index];
				// World coordinates become screen coordinates by subtracting the camera position.
				int drawX = worldX - GameWorld.cameraX;
				int drawY = worldY - GameWorld.cameraY;
				byte[] data = part.points;
				// === 遍历并绘制每个图块 ===
				int startIdx = part.boxStarts[idx] << 2; // startIdx <<= 2 → *4
				int endIdx = startIdx + (part.boxCounts[idx] << 2); // count <<= 2 → *4

				for (int i = startIdx; i < endIdx; i += 4) {
					// --- 解析调色板索引与变换标志 ---
					int flags = (data[i + 1] & 0xFF) >> 6; // 高两位：00=0,01=1,10=2,11=3

					// --- 调色板索引 ---
					int lowByte = data[i] & 0xFF;
					// The 14-bit quad number times 4 gives the quads offset; e.g. low 0x10 with
					// high bits 1 gives 272, so offset 1088.
					int highBits = data[i + 1] & 0x3F;
					int paletteIdx = (lowByte + (highBits << 8)) << 2; // (lowByte + (highBits << 8)) *
															// 4

					// --- 读取源区域坐标与尺寸 ---
					short u = part.quads[paletteIdx];
					short v = part.quads[paletteIdx + 1];
					short width = part.quads[paletteIdx + 2];
					short height = part.quads[paletteIdx + 3];

					// --- 翻转后的偏移 ---
					int offsetX = flippedY ? (drawX - data[i + 2])
							: (drawX + data[i + 2]);
					int offsetY = flippedX ? (drawY - data[i + 3])
							: (drawY + data[i + 3]);
					// offsetx、offsety这里这个偏移是图片的偏移

					// --- 更新翻转标志（XOR 模拟）---
					if (flippedY)
						flags ^= 2; // 0↔2, 1↔3
					if (flippedX)
						flags ^= 1;

					// --- 特殊标志调整 ---
					if ((flags & 2) != 0)
						offsetX -= width;
					if ((flags & 1) != 0)
						offsetY -= height;

					// --- 裁剪 ---
					int clipEndX = offsetX + width;
					int clipEndY = offsetY + height;
					if (clipEndX > 240)
						clipEndX = 240;
					if (clipEndY > 320)
						clipEndY = 320;
					if (clipEndX <= 0 || clipEndY <= 0 || clipEndX
							- offsetX <= 0 || clipEndY - offsetY <= 0)
						continue;

					g.setClip(offsetX, offsetY, clipEndX - offsetX, clipEndY
							- offsetY);

					// --- 绘制 ---
					if (part.palette != null) {
						// SaveData.drawPart 使用的是 8字节索引 → 需除以4
						part.palette.index = 0;
						part.palette.drawPart(g, paletteIdx >> 2, offsetX,
								offsetY, flags, 0x14);
					} else {
						try {
							// 未绑定精灵时直接绘制区域 异常被忽略
							g.drawRegion(null, u, v, width, height, flags,
									offsetX, offsetY, 0x14);

						} catch (Exception e) {
						}
					}

					// --- 重置裁剪 ---
					g.setClip(0, 0, 240, 320);
				}
			}
		} catch (Exception e) {
			// Any failure in the frame only prints the entry index and abandons the remaining
			// tiles.
			System.out.println("m_anims[animationId] =" + index);
		}
	}

	/**
	 * The anim's flag byte selects a box of four values; each is shifted right by 8, so e.g.
	 * 0x0A00 gives 10. When mirrored, both x values are negated but not swapped.
	 */
	public final int[] getOffsets(int sheetIndex, int animIndex, boolean flippedY) {
		int offsets[] = new int[4];
		byte boxIndex = parts[sheetIndex].flags[animIndex];
		int lx = parts[sheetIndex].offsets[boxIndex << 2] >> 8;
		int ly = parts[sheetIndex].offsets[(boxIndex << 2) + 1] >> 8;
		int rx = parts[sheetIndex].offsets[(boxIndex << 2) + 2] >> 8;
		int ry = parts[sheetIndex].offsets[(boxIndex << 2) + 3] >> 8;

		if (flippedY) {
			lx = -lx;
			rx = -rx;
		}
		offsets[0] = lx;
		offsets[1] = ly;
		offsets[2] = rx;
		offsets[3] = ry;
		return offsets;
	}

	/**
	 * Two bytes form a big-endian value: the bits above 5 go to off[0] and the low 5 bits to
	 * off[1]. E.g. 0x01, 0x23 gives 291, which yields 9 and 3. On error the result stays {0, 0}.
	 */
	public final int[] getFrameInfo(int sheetIndex, int animIndex, int frame) {
		int off[] = new int[2];
		try {
			int packed = (parts[sheetIndex].blobs[animIndex][frame << 1] << 8)
					+ (parts[sheetIndex].blobs[animIndex][(frame << 1) + 1] & 0xFF);
			off[0] = packed >> 5;
			off[1] = packed & 0x1F;
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("getFrameInfo_Error:" + e.toString());
		}
		return off;
	}

	/**
	 * An index out of range prints the pair and returns 0 frames.
	 */
	public final int getFrameCount(int sheetIndex, int animIndex) {
		try {
			return parts[sheetIndex].tags[animIndex];
		} catch (Exception e) {
			System.out.println("Error:" + sheetIndex + "/" + animIndex);
			return 0;
		}
	}

	/**
	 * Copies 4 shorts into the caller's array from the frame's 8-entry block, the first half for
	 * side 0 and the second half otherwise. When mirrored, each pair is swapped and negated so min
	 * stays below max; e.g. x -5..10 becomes -10..5. The box is then moved to the model's
	 * position.
	 */
	public final short[] getPoints(AnimationSprite model, int side, short[] points) {
		int frameIndex = model.getFrameIndex();
		try {

			System.arraycopy(parts[model.sheetIndex].boxes,
					(frameIndex << 3) + (side == 0 ? 0 : 4), points, 0, 4);
			if (model.flippedY) {
				short temp;
				temp = points[0];
				points[0] = (short) -points[2];
				points[2] = (short) -temp;
			}
			if (model.flippedX) {
				short temp;
				temp = points[1];
				points[1] = (short) -points[3];
				points[3] = (short) -temp;
			}
			PointTransform.offset(points, model.x, model.y);
		} catch (Exception e) {
			System.out.println("获取框：" + e.toString());
		}
		return points;
	}
}
