/*
 * Parses one binary frame description from a stream into flat arrays, using PointTransform's
 * readers in a fixed order. The order is a count that is read and dropped, then quads, boxes with
 * their points, tags with byte blobs, and offsets. Records sit back to back, so entry i starts at
 * i times its size: four shorts per quad, eight values per box, four bytes per point, four shorts
 * per offset. The constructor sets nothing, so every array stays null until load runs.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class FrameData {

    public byte[] flags;
    public byte[] tags;
    public byte[][] blobs;
    public SaveData palette;
    public int version;
    public short[] quads;
    public short[] boxes;
    public byte[] points;
    public short[] offsets;
    public short[] boxStarts;
    public byte[] boxCounts;

    public FrameData(SpriteSheet sheet) {
    }

    public final void load(DataInputStream in) throws IOException {
        this.version = PointTransform.readVersion(in);
        PointTransform.readCount(in);
        int quadCount = PointTransform.readCount(in);
        this.quads = new short[quadCount << 2];
        for(int quadIndex=0;quadIndex<quadCount;++quadIndex) {
            for(int component=0;component<4;++component)
            this.quads[(quadIndex<<2)+component]=PointTransform.readShort(in);
        }

        int boxCount = PointTransform.readCount(in);
        this.boxes = new short[boxCount << 3];
        this.boxCounts = new byte[boxCount];
        this.boxStarts = new short[boxCount];
        short start = 0;
        // The total point count is read up front, and all boxes share the points array; boxStarts
        // and boxCounts locate each box's run. For boxes with 2 and 3 points, the starts are 0 and
        // 2, and the second box's bytes begin at index 8.
        this.points = new byte[PointTransform.readCount(in) << 2];

        for (int boxIndex = 0; boxIndex < boxCount; ++boxIndex) {
            byte boxFlags = PointTransform.readByte(in);
            int pointCount = PointTransform.readByte(in);
            this.boxCounts[boxIndex] = (byte) pointCount;
            this.boxStarts[boxIndex] = start;
            // each point takes four bytes in the shared points array
            int pointIndex = start << 2;
            start += pointCount;

            int remaining = pointCount << 2;
            while (--remaining >= 0) {
                this.points[pointIndex++] = PointTransform.readValue(in);
            }

            // Bit 128 of the box flags supplies the first four box values and bit 64 the last
            // four; a group that is absent stays 0.
            if ((boxFlags & 128) != 0) {
                this.boxes[boxIndex << 3] = PointTransform.readValue(in);
                this.boxes[(boxIndex << 3) + 1] = PointTransform.readValue(in);
                this.boxes[(boxIndex << 3) + 2] = PointTransform.readValue(in);
                this.boxes[(boxIndex << 3) + 3] = PointTransform.readValue(in);
            }

            if ((boxFlags & 64) != 0) {
                this.boxes[(boxIndex << 3) + 4] = PointTransform.readValue(in);
                this.boxes[(boxIndex << 3) + 5] = PointTransform.readValue(in);
                this.boxes[(boxIndex << 3) + 6] = PointTransform.readValue(in);
                this.boxes[(boxIndex << 3) + 7] = PointTransform.readValue(in);
            }
        }

        int tagCount = PointTransform.readCount(in);
        this.tags = new byte[tagCount];
        this.blobs = new byte[tagCount][];
        this.flags = new byte[tagCount];

        for (int tagIndex = 0; tagIndex < tagCount; ++tagIndex) {
            int tagLength = PointTransform.readByte(in);
            this.tags[tagIndex] = (byte) tagLength;
            // Each tag's blob holds twice its length in bytes, so length 5 gives 10 bytes.
            this.blobs[tagIndex] = new byte[tagLength << 1];

            // A read failure here is swallowed. The unread part of the blob and the flag stay 0,
            // and the loop moves on to the next tag.
            try {
                PointTransform.readBytes(in, this.blobs[tagIndex], 0, tagLength << 1);
                this.flags[tagIndex] = PointTransform.readByte(in);
            } catch (Exception ex) {
            }
        }

        int offsetCount = PointTransform.readByte(in);
        // The stored byte is one less than the entry count, so 0 still yields one offset entry of
        // four shorts.
        ++offsetCount;
        this.offsets = new short[offsetCount << 2];

        for (int offsetIndex = 0; offsetIndex < offsetCount; ++offsetIndex) {
            this.offsets[offsetIndex << 2] = PointTransform.readShort(in);
            this.offsets[(offsetIndex << 2) + 1] = PointTransform.readShort(in);
            this.offsets[(offsetIndex << 2) + 2] = PointTransform.readShort(in);
            this.offsets[(offsetIndex << 2) + 3] = PointTransform.readShort(in);
        }
    }
}
