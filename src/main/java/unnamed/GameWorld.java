/*
 * Holds one loaded level: its tile layers, its sprite list, the camera and its text labels, and
 * runs each frame's simulation and drawing. loadMap fills the tile layers and builds sprites from
 * a binary record file. render then moves sprites, cuts their motion back at solid tiles through
 * moveSprite, applies a per-frame downward step in updateSprite, reports overlaps to the Listener,
 * moves the camera and draws. The ScreenManager's mode decides which of these steps run, and
 * startPath switches to mode 1 for a while so the camera follows a computed path. Camera position,
 * view bounds, the pause flag, loaded strings and tile-animation tables are static and shared by
 * every instance.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class GameWorld
{
  /**
   * Index given to the last new key in registerEntry; it starts at -1 so the first key gets 0.
   */
  private int entryCount=-1;
  public SpriteSheet textLayer=null;
  public ScreenManager state=null;
  /**
   * SaveData labels created by addLabel; getLabels returns this same Vector.
   */
  private Vector labels=new Vector();
  private TileMapView tileLayers=null;
  /**
   * Raw bytes of the sprite file read by loadMap, kept after parsing.
   */
  private byte[] mapData;
  private static int spriteCount;
  /**
   * Start of each sprite record within mapData; used only while loadMap parses and cleared
   * afterwards.
   */
  private static int[] spriteOffsets;
  private static int tileTypeCount;
  /**
   * Tile animation tables from the end of the sprite file: each entry has an id and a frame count,
   * and each frame has an id plus frameLength*8 bytes.
   */
  private static short[] tileIds;
  private static byte[] tileFrameCounts;
  private static short[][] tileFrameIds;
  private static byte[][][] tileFrameData;
  /**
   * Top-left of the 240x320 view in map pixels, written by updateCamera.
   */
  public static int cameraX;
  public static int cameraY;
  /**
   * View rectangle as left, top, right, bottom, tested against sprite areas to decide which
   * sprites animate.
   */
  public static short[] viewBounds=new short[4];
  public AnimationSprite player=null;
  /**
   * Animation indices used by handleKey; spawnX is also passed with actionCode in handleDeath.
   */
  private int spawnY=-1;
  private int spawnX=-1;
  /**
   * Sequence played by handleDeath when the sprite lacks flag 8192.
   */
  private int actionCode=-1;
  public Vector sprites=null;
  /**
   * Extra sprites, filled by addNearbyType, whose overlaps with sprites of other sheets are
   * reported like the player's.
   */
  private Vector nearbySprites=null;
  private Listener listener=null;
  private static String[] strings;
  /**
   * Target of the latest notifyMove call; render reads it after the pass for modes above 3.
   */
  private AnimationSprite pendingSprite=null;
  private Hashtable entries=null;
  public DataReader physics=null;
  public ResourceTable rules=null;
  /**
   * Type of the record last found by getEntryIndex.
   */
  byte lastFlag=-1;
  /**
   * Spacing in pixels between the camera path points built by startPath.
   */
  private byte pathStep=10;
  private int pathIndex=0;
  private boolean pathing=false;
  /**
   * Flat x,y pairs from interpolatePath; pathIndex counts the pairs already used.
   */
  private int[] path=null;
  private int pathX;
  private int pathY;
  /**
   * Mode to restore when the camera path ends.
   */
  private byte savedState=-1;
  /**
   * Maps sheetIndex, as a string, to a Vector of sprites; built by buildSpriteIndex and null until
   * then.
   */
  private Hashtable spriteIndex=null;
  /**
   * Which entry of each sprite's tmpShorts findSprite compares against a tag.
   */
  public int frameIndex=0;
  /**
   * While true, render skips movement, camera and drawing.
   */
  public static boolean paused=false;
  /**
   * Spacing in pixels of the probe points in moveSprite; a smaller value means finer checks and
   * more of them.
   */
  private int moveStep=2;
  private static int bgIndex=0;
  /**
   * RGB triples shown in turn by renderBackground.
   */
  private static int[][] bgColors={{ 52, 9, 34}, {66, 8, 42}, { 235, 59, 59}, { 242, 25, 25}, { 0, 0, 0}, { 52, 9, 34}, { 66, 8, 42}, { 235, 59, 59}, { 242, 25, 25}, { 0, 0, 0}, { 52, 9, 34}, { 66, 8, 42}, { 235, 59, 59}, { 242, 25, 25}, { 0, 0, 0}};
  public static int bgTicks=0;

  /**
   * Leaves state null, so any method that reads state.mode needs a state assigned first; the
   * shared camera values are left as they were.
   */
  public GameWorld()
  {
    this.tileLayers = new TileMapView();
    this.tileLayers.setSource(this);
    this.sprites = new Vector();
    this.nearbySprites = new Vector();
    this.entries = new Hashtable();
    this.physics = new DataReader(this);
    this.textLayer = new SpriteSheet();
    this.rules = new ResourceTable();
  }

  /**
   * Links both ways: the manager's game field points here and the text layer's manager points to
   * the same ScreenManager. It also resets the shared camera to the origin.
   */
  public GameWorld(ScreenManager state)
  {
    this.tileLayers = new TileMapView();
    this.tileLayers.setSource(this);
    this.sprites = new Vector();
    this.nearbySprites = new Vector();

    this.state = state;

    this.state.game = this;
    cameraX = 0;
    cameraY = 0;
    this.entries = new Hashtable();
    this.physics = new DataReader(this);

    this.textLayer = new SpriteSheet();

    this.textLayer.manager = state;
    this.rules = new ResourceTable();
  }

  public final void setState(byte mode) {
    this.state.mode = mode;
  }

  public final int getState() {
    return this.state.mode;
  }

  /**
   * Defaults are applied only to sprites already in the list, so loading after loadMap affects the
   * loaded sprites; sprites added later do not get them here.
   */
  public final void loadLogic(String resName)
  {
    this.physics.loadLogic(resName);

    for (int i = 0; i < this.sprites.size(); i++) {
      AnimationSprite sprite = (AnimationSprite)this.sprites.elementAt(i);
      this.physics.applyStateDefaults(sprite);
    }
  }

  public final void loadAiLogic(String resName) {
    this.physics.loadAiLogic(resName);
  }

  public final void applyPairRules(AnimationSprite first, AnimationSprite second) {
    this.physics.applyPairRules(first, second);
  }

  public final void applyEventRules(AnimationSprite first, AnimationSprite second, int side) {
    this.physics.applyEventRules(first, second, side);
  }

  public final void applyAiTrigger(AnimationSprite first, AnimationSprite second) {
    this.physics.applyAiTrigger(first, second);
  }

  /**
   * Keys are numbered 0, 1, 2 in order of first registration; a repeated key keeps its first index
   * and type. Example: registering "a", "b", "a" gives a=0, b=1 and leaves entryCount at 1.
   */
  public final void registerEntry(String key, String value, byte type) {
    if (!this.entries.containsKey(key)) {
      this.entryCount += 1;
      EntryRecord record = new EntryRecord(this);
      record.index = this.entryCount;
      record.type = type;
      this.entries.put(key, record);
    }
  }

  /**
   * Returns -1 for an unknown key, and in that case leaves lastFlag unchanged.
   */
  public final int getEntryIndex(String key) {
    EntryRecord record;
    if ((record = (EntryRecord)this.entries.get(key)) != null) {
      this.lastFlag = record.type;
      return record.index;
    }
    return -1;
  }

  public final byte getEntryFlag(String key) {
    EntryRecord record;
    if ((record = (EntryRecord)this.entries.get(key)) != null) {
      return record.type;
    }
    return -1;
  }

  /**
   * Saves the current mode and enters mode 1. render then moves the camera one path point per
   * frame and restores the saved mode once the points run out. The path runs between the two
   * sprites, while the camera starts from the player's position. Example: from (0,0) to (25,10)
   * with pathStep 10 the points are (10,4), (20,8), (25,10).
   */
  public final void startPath(AnimationSprite from, AnimationSprite to) {
    this.savedState = this.state.mode;
    this.state.mode = 1;
    this.path = interpolatePath(from.x, from.y, to.x, to.y, this.pathStep);
    this.pathing = true;
    this.pathIndex = 0;
    this.pathX = this.player.x;
    this.pathY = this.player.y;
  }

  /**
   * Applies to every sprite whose sheetIndex equals type.
   */
  public final void setSpriteParam(short type, String key, String value) {
    for (int i = 0; i < this.sprites.size(); i++) {
      AnimationSprite sprite;
      if (type == (sprite = (AnimationSprite)this.sprites.elementAt(i)).sheetIndex)
        sprite.setParam(key, value);
    }
  }

  public final void setListener(Listener listener) {
    this.listener = listener;
  }

  /**
   * Records the target only when a listener is set, so pendingSprite stays null without one.
   */
  private void notifyMove(AnimationSprite source, AnimationSprite target) {
    if (this.listener != null) {
      this.pendingSprite = target;
      this.listener.onPairEvent(source, target);
    }
  }

  private void notifyHit(AnimationSprite source, AnimationSprite target, int side) {
    if (this.listener != null)
      this.listener.onTimedEvent(source, target, side);
  }

  private void notifySprite(AnimationSprite sprite) {
    if (this.listener != null)
      this.listener.onEvent(sprite);
  }

  public final void setSpawnY(int value)
  {
    this.spawnY = value;
  }

  public final void resetSpawnX(int value) {
    this.spawnX = 0;
  }

  public final int getSpawnX() {
    return this.spawnX;
  }

  public final int getSpawnY() {
    return this.spawnY;
  }

  public final void setActionCode(int code) {
    this.actionCode = code;
  }

  /**
   * The data starts with an unsigned 16-bit count, followed by that many modified UTF-8 strings.
   * The resource is looked up through String's class, so a name without a leading slash resolves
   * relative to the java.lang package. Any failure, including a missing resource, is printed and
   * leaves strings unset or partly filled.
   */
  public static void loadStrings(String path)
  {
    try {
      DataInputStream in = new DataInputStream(path.getClass().getResourceAsStream(path));

      strings = new String[in.readUnsignedShort()];
      for (int i = 0; i < strings.length; i++)
        strings[i] = in.readUTF();
      in.close();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Valid only after loadStrings and for indices below the loaded count.
   */
  public static String getString(int index) {
    return strings[index];
  }

  /**
   * Picks the first sprite in list order with that sheetIndex; with no match the player stays as
   * it was.
   */
  public final void selectSpriteByType(int type) {
    for (int i = 0; i < this.sprites.size(); i++) {
      AnimationSprite sprite;
      if ((sprite = (AnimationSprite)this.sprites.elementAt(i)).sheetIndex == type) {
        this.player = sprite;
        break;
      }
    }
  }

  /**
   * Ignored for null and for sprites that are not in the list.
   */
  public final void selectSprite(AnimationSprite sprite)
  {
    if ((sprite != null) && 
      (this.sprites.contains(sprite)))
      this.player = sprite;
  }

  /**
   * Calling this twice for the same type adds those sprites twice; removeNearbyType removes every
   * copy.
   */
  public final void addNearbyType(int type)
  {
    for (int i = 0; i < this.sprites.size(); i++) {
      AnimationSprite sprite;
      if ((sprite = (AnimationSprite)this.sprites.elementAt(i)).sheetIndex == type)
        this.nearbySprites.addElement(sprite);
    }
  }

  public final void removeNearbyType(int type) {
    // Walks backwards so that removing an element does not shift the ones still to be checked.
    for (int i = this.nearbySprites.size() - 1; i >= 0; i--) {
      AnimationSprite sprite;
      if ((sprite = (AnimationSprite)this.nearbySprites.elementAt(i)).sheetIndex == type)
        this.nearbySprites.removeElementAt(i);
    }
  }

  /**
   * Afterwards the world's Vectors and helpers are null, so it must not be rendered or used again;
   * the static tables and camera are not cleared.
   */
  public final void dispose() {
    this.labels.removeAllElements();
    this.labels = null;

    this.sprites.removeAllElements();
    this.sprites = null;

    this.nearbySprites.removeAllElements();
    this.nearbySprites = null;

    this.tileLayers.release();
    this.tileLayers = null;

    this.entries.clear();
    this.entries = null;

    this.physics.release();
    this.physics = null;

    this.entryCount = -1;

    this.textLayer.release();
    this.textLayer = null;
  }

  public final void showMessage(String text) {
    this.textLayer.load(text);
  }

  public final void showMessageAt(int index, String text) {
    this.textLayer.initInstance(index, text);
  }

  /**
   * The label is positioned and reset before it is stored; nothing happens once textLayer is null.
   */
  public final void addLabel(String text, int x, int y) {
    if (this.textLayer != null) {
      SaveData label = new SaveData(this.textLayer);
      label.load(text);
      label.setPosition(x, y);
      label.reset();
      this.labels.addElement(label);
    }
  }

  public final void loadTiles(String path) {
    this.tileLayers.loadOverlay(path);
  }

  public final Vector getLabels() {
    return this.labels;
  }

  public final void setSpriteFlag(int type, boolean visible) {
    for (int i = 0; i < this.sprites.size(); i++) {
      AnimationSprite sprite;
      if ((sprite = (AnimationSprite)this.sprites.elementAt(i)).sheetIndex == type)
        sprite.visible = visible;
    }
  }

  /**
   * Offsets the followed point by 120 and 219, then clamps to the size of the first layer.
   * Example: player at (500,400) on a 64x40-tile layer (1024x640 px). x 380 is under 1024-240=784
   * and y 181 is under 640-320=320, so the view is (380,181)-(620,501). A player at x 950 would
   * give 830, which is clamped to 784. Outside mode 1 the arguments are ignored.
   */
  private void updateCamera(int targetX, int targetY)
  {
    if (paused) {
      return;
    }
    int i;
    int j;
    if (this.state.mode != 1) {
      i = this.player.x;
      j = this.player.y;
    }
    else {
      i = targetX;
      j = targetY;
    }

    if ((i -= 120) <= 0) i = 0;
    if (i >= this.tileLayers.layerOffsetsX[0] - 240) i = (this.tileLayers.layerWidths[0] << 4) - 240;

    if ((j -= 219) <= 0) j = 0;
    if (j >= this.tileLayers.layerOffsetsY[0] - 320) j = (this.tileLayers.layerHeights[0] << 4) - 320;
    cameraX = i;
    cameraY = j;

    viewBounds[0] = (short)cameraX;
    viewBounds[1] = (short)cameraY;
    viewBounds[2] = (short)(cameraX + 240);
    viewBounds[3] = (short)(cameraY + 320);
  }

  /**
   * Reads two resources. The layer data has one leading byte, then five layers, each with width,
   * height, two unused bytes and width*height tile bytes. The sprite data has a 2-byte count, the
   * sprite records, then the tile animation table. Any exception is printed and stops loading,
   * leaving whatever was already filled in.
   */
  public final void loadMap(String layersPath, String spritesPath, int spritesId) {
    try {
      DataInputStream layersIn = PointTransform.openStream(layersPath, 0);
      int layersLength = PointTransform.readLength(0);
      byte[] layers = new byte[layersLength];
      layersIn.readFully(layers, 0, layersLength);
      layersIn.close();
      System.gc();

      // the first byte of the layer data is skipped
      int pos = 0;
      pos++;
      this.tileLayers.tileData = new byte[5][];
      this.tileLayers.layerWidths = new int[5];
      this.tileLayers.layerHeights = new int[5];
      this.tileLayers.layerOffsetsX = new int[5];
      this.tileLayers.layerOffsetsY = new int[5];
      for (int k = 0; k < 5; k++)
      {
        this.tileLayers.layerWidths[k] = PointTransform.readShort(layers, pos);
        pos += 2;
        this.tileLayers.layerHeights[k] = PointTransform.readShort(layers, pos);
        pos += 2;
        // Layer size in pixels, as tiles are 16 pixels square.
        this.tileLayers.layerOffsetsX[k] = (this.tileLayers.layerWidths[k] << 4);
        this.tileLayers.layerOffsetsY[k] = (this.tileLayers.layerHeights[k] << 4);
        pos += 2;
        this.tileLayers.tileData[k] = new byte[this.tileLayers.layerWidths[k] * this.tileLayers.layerHeights[k]];
        PointTransform.copyBytes(layers, pos, this.tileLayers.tileData[k]);
        pos += this.tileLayers.tileData[k].length;
      }
      System.gc();

      DataInputStream spritesIn = PointTransform.openStream(spritesPath, spritesId);
      int spritesLength = PointTransform.readLength(spritesId);
      this.mapData = new byte[spritesLength];
      spritesIn.readFully(this.mapData, 0, spritesLength);
      spritesIn.close();
      System.gc();

      // Each record holds: a 2-byte length L (the record spans 6+L bytes), type, animation, 4-byte
      // flags, pendingState, state byte count, x, y, four area shorts, then the state shorts.
      spriteCount = PointTransform.readInt(this.mapData, 0, 2);
      spriteOffsets = new int[spriteCount];

      pos = 2;
      for (int k = 0; k < spriteCount; k++) {
        AnimationSprite sprite = new AnimationSprite(this);
        spriteOffsets[k] = pos;
        // Reads the same four bytes as the flags below; render checks bit 0x10 of this value to
        // keep the sprite animating off-screen.
        sprite.lastFrame = PointTransform.readInt(this.mapData, pos + 4, 4);
        // Area rectangle at offsets 14 to 20, which the sequential reader below skips.
        sprite.spareBuffer[0] = (short)PointTransform.readInt(this.mapData, pos + 14, 2);
        sprite.spareBuffer[1] = (short)PointTransform.readInt(this.mapData, pos + 16, 2);
        sprite.spareBuffer[2] = (short)PointTransform.readInt(this.mapData, pos + 18, 2);
        sprite.spareBuffer[3] = (short)PointTransform.readInt(this.mapData, pos + 20, 2);

        pos += 6 + PointTransform.readInt(this.mapData, pos, 2);
        byte[] d = this.mapData;
        int o = spriteOffsets[k];
        AnimationSprite p = sprite;
        o += 2;
        byte type = d[(o++)];
        p.sheetIndex = type;
        p.restart();
        byte anim = d[(o++)];
        int flags = PointTransform.readInt(d, o, 4);
        o += 4;
        p.setFlippedY((flags & 0x1) != 0);
        p.flippedX = (flags & 0x2) != 0;
        p.pendingState = d[(o++)];
        // The byte holds a byte count and is halved to give the number of shorts; for example 6
        // gives 3.
        int states = d[(o++)] >> 1;
        p.tmpShorts = new short[states];
        p.x = PointTransform.readInt(d, o, 2);
        // speedX and speedY keep the spawn point, and width and height keep the previous position
        // that moveSprite starts from.
        p.speedX = p.x;p.width = p.x;
        o += 2;
        p.y = PointTransform.readInt(d, o, 2);
        p.speedY = p.y;p.height = p.y;
        o += 2;
        o += 8;
        if (states > 0) {
          for (int l = 0; l < states; l++)
          {
            p.tmpShorts[l] = (short)PointTransform.readInt(d, o, 2);
            o += 2;
          }
        }
        p.setAnimIndex(anim);
        p.waitFrames = 0;
        p.waitCounter = 0;

        GameScreen.applyFlagToTypes(p);

        // keep the sprite list ordered by pendingState
        boolean append = true;
        // Inserts before the first sprite with an equal or higher pendingState, which keeps the
        // list in ascending order; drawing follows list order, so lower values are drawn first.
        // Example: with existing values [1,3], a new 3 goes to index 1, giving [1,3new,3].
        for (int j = 0; j < this.sprites.size(); j++)
        {
          AnimationSprite checking = (AnimationSprite)this.sprites.elementAt(j);

          if (checking.pendingState >= sprite.pendingState)
          {
            this.sprites.insertElementAt(sprite, j);
            append = false;
            break;
          }
        }
        if (append) this.sprites.addElement(sprite);
      }
      spriteOffsets = null;

      // Tile animations are optional: a zero count leaves the tables as they were.
      if ((tileTypeCount = PointTransform.readByte(this.mapData, pos)) != 0) {
        int offset = pos + 1;

        tileIds = new short[tileTypeCount];
        tileFrameCounts = new byte[tileTypeCount];
        tileFrameIds = new short[tileTypeCount][];
        tileFrameData = new byte[tileTypeCount][][];

        for (int t = 0; t < tileTypeCount; t++) {
          tileIds[t] = PointTransform.readShort(this.mapData, offset);
          offset += 2;

          byte frames = PointTransform.readByte(this.mapData, offset);
          offset++;

          tileFrameCounts[t] = frames;

          tileFrameIds[t] = new short[frames];
          tileFrameData[t] = new byte[frames][];
          for (int f = 0; f < frames; f++) {
            tileFrameIds[t][f] = PointTransform.readShort(this.mapData, offset);
            offset += 2;

            byte frameLength = PointTransform.readByte(this.mapData, offset);
            offset++;

            tileFrameData[t][f] = new byte[frameLength << 3];
            PointTransform.copyBytes(this.mapData, offset, tileFrameData[t][f]);
            offset += tileFrameData[t][f].length;
          }
        }
      }
    } catch (Exception e) {
      System.out.println(e.toString());
    }
  }

  public final void addSprite(AnimationSprite sprite) {
    if (sprite == null) {
      return;
    }

    if (!this.sprites.contains(sprite)) {
      this.sprites.addElement(sprite);
    }
  }

  public final void removeSprite(AnimationSprite sprite) {
    if (this.sprites.contains(sprite))
      this.sprites.removeElement(sprite);
  }

  /**
   * Must run before findSprite, which otherwise meets a null index. Sprites appear in their group
   * in list order.
   */
  public final void buildSpriteIndex(int index)
  {
    this.frameIndex = 0;

    this.spriteIndex = new Hashtable();
    for (int i = 0; i < this.sprites.size(); i++) {
      AnimationSprite sprite = (AnimationSprite)this.sprites.elementAt(i);
      // Sprites with no state values stay out of the index.
      if (0 >= sprite.tmpShorts.length)
        continue;
      Vector group;
      if (this.spriteIndex.containsKey(String.valueOf(sprite.sheetIndex))) {
        (group = (Vector)this.spriteIndex.get(String.valueOf(sprite.sheetIndex))).addElement(sprite);
      }
      else
      {
        group = new Vector();
        group.addElement(sprite);
        this.spriteIndex.put(String.valueOf(sprite.sheetIndex), group);
      }
    }
  }

  /**
   * With tag -1, the first sprite of the type matches. When the type has a group, only the group
   * is searched and a missing tag gives null. A type with no group falls back to a scan of the
   * whole list, where the tag is ignored.
   */
  public final AnimationSprite findSprite(int type, int tag) {
    AnimationSprite sprite = null;
    Vector group;
    if ((group = (Vector)this.spriteIndex.get(String.valueOf(type))) != null) {
      for (int i = 0; i < group.size(); i++) {
        sprite = (AnimationSprite)group.elementAt(i);

        if ((tag == -1) || (sprite.tmpShorts[this.frameIndex] == tag))
          return sprite;
      }
      return null;
    }
    // For a type with no index entry, the result is the first match or null.
    for (int i = 0; i < this.sprites.size(); i++) {
      if (((sprite = (AnimationSprite)this.sprites.elementAt(i)) != null) && 
        (sprite.sheetIndex == type)) {
        return sprite;
      }
    }
    return null;
  }

  /**
   * Acts only in mode 0 with an unmarked player and none of the blocking flags set. Keys 4 and 256
   * make the player face with flippedY set; keys 8 and 1024 make it face with flippedY cleared.
   * With any of flags 32, 64 or 128 set, the player instead shifts 8 pixels that way and is
   * collision-checked.
   */
  public final void handleKey(int key)
  {
    boolean flipped = false;
    if ((this.state.mode != 0) || (this.player == null) || (this.player.marked))
      return;
    if (this.player.hasStateFlag(268435456))
      return;
    if ((this.player.hasStateFlag(8192)) || (this.player.hasStateFlag(32768)) || (this.player.hasStateFlag(65536)) || (this.player.hasStateFlag(131072)))
    {
      return;
    }
    if ((key == 4) || (key == 256))
    {
      if ((this.player.hasStateFlag(32)) || (this.player.hasStateFlag(64)) || (this.player.hasStateFlag(128)))
      {
        if (!this.player.flippedY) this.player.flippedY = true;
        this.player.x -= 8;
        moveSprite(this.player);
        return;
      }

      if (!this.player.flippedY) {
        this.player.setFlippedY(true);
        flipped = true;
      }
      // the horizontal position is left unchanged here
      this.player.x = this.player.x;
      moveSprite(this.player);
      // Switches to the spawnY animation and spawns an attack when the player was in the spawnX
      // animation, has just turned, or finished a spawnY animation without turning. While the key
      // is held, this restarts the animation each time it ends.
      if ((this.player.animIndex == this.spawnX) || (
        (!flipped) && (this.player.animFinished) && (this.player.animIndex == this.spawnY)) || (flipped))
      {
        this.player.setAnimIndex(this.spawnY);
        this.player.markDirty();

        spawnAttack();
      }
      this.player.addStateFlags(525312);
      return;
    }
    if ((key == 8) || (key == 1024))
    {
      if ((this.player.hasStateFlag(32)) || (this.player.hasStateFlag(64)) || (this.player.hasStateFlag(128)))
      {
        this.player.x += 8;
        if (this.player.flippedY) {
          this.player.flippedY = false;
        }
        moveSprite(this.player);
        return;
      }

      if (this.player.flippedY) {
        this.player.setFlippedY(false);
        flipped = true;
      }

      // the horizontal position is left unchanged here
      this.player.x = this.player.x;
      moveSprite(this.player);
      if ((this.player.animIndex == this.spawnX) || (
        (!flipped) && (this.player.animFinished) && (this.player.animIndex == this.spawnY)) || (flipped))
      {
        this.player.setAnimIndex(this.spawnY);
        this.player.markDirty();

        spawnAttack();
      }
      this.player.addStateFlags(526336);
      return;
    }
  }

  /**
   * Only sheet 0 creates the effect. It is placed on the bottom edge of the player's points: at
   * the left corner, or at the right corner and mirrored when flippedY is set.
   */
  private void spawnAttack()
  {
    if (this.player.sheetIndex != 0)
      return;
    short[] attackPoints = this.player.getPoints();
    short attackX = attackPoints[0];
    short attackY = attackPoints[3];
    if (this.player.flippedY) attackX = attackPoints[2];

    if ((this == null) || (this.textLayer == null)) {
      return;
    }
    AnimationSprite attackEffect = new AnimationSprite(this, 101, 2, attackX, attackY);

    if (this.player.flippedY) attackEffect.setFlippedY(true);
    addSprite(attackEffect);
    // Hides every sprite of sheet 101, so updateSprite skips them.
    setSpriteFlag(101, false);
    attackEffect.playSequence(new int[] { 2 }, -1);
  }

  /**
   * Moves the sprite down a fixed 15 pixels per call and lets moveSprite stop it at solid tiles;
   * accelX keeps the y from before the step. If the sprite really moved down and flag 256 is not
   * yet set, flag 256 is set once. A sheet-0 sprite in animation 0 or 1 also switches to animation
   * 6 and gains flag 64. handleDeath clears flag 256 again.
   */
  private void updateSprite(AnimationSprite sprite) {
    if ((this.state.mode == 6) || (!sprite.visible)) {
      return;
    }
    sprite.accelX = sprite.y;sprite.y += 15;

    moveSprite(sprite);
    // A locked player counts as not having moved, so flag 256 is not set.
    if (this.player.locked) sprite.accelX = sprite.y;
    if ((sprite.accelX != sprite.y) && 
      (!sprite.hasStateFlag(256)))
    {
      sprite.addStateFlags(256);
      if ((sprite.sheetIndex == 0) && ((
        (sprite.animIndex == 0) || (sprite.animIndex == 1))))
      {
        sprite.setAnimIndex(6);
        sprite.addStateFlags(64);
        sprite.enabled=true;
      }
    }
  }

  /**
   * width and height hold the position after the last call. The move from there to the new x,y is
   * split into points moveStep pixels apart, tried from the farthest back toward the start. The
   * first point that is neither outside the sprite's area nor on a solid tile is kept; otherwise
   * the old position is. Example: from (0,0) to (0,5) the points are (0,2), (0,4), (0,5); if (0,5)
   * and (0,4) are blocked, the sprite ends at (0,2) and counts as stuck. A sprite with flag
   * 536870912 is not moved at all.
   */
  public final void moveSprite(AnimationSprite sprite) {
    if ((sprite == null) || (sprite.hasStateFlag(536870912)))
    {
      return;
    }
    int i = sprite.width; int j = sprite.height;
    int[] steps = interpolatePath(i, j, sprite.x, sprite.y, this.moveStep);
    byte stuck = 0;
    // walk back along the path until a free position is found
    for (int k = steps.length; k > 0; k -= 2) {
      sprite.x = steps[(k - 2)];sprite.y = steps[(k - 1)];

      boolean blocked;
      if ((blocked = isOutsideArea(sprite)) || (overlapsSolidTile(sprite)))
      {
        if (blocked) sprite.stunned = true;
        stuck = 1;
        // Sets the fallback position for the next iteration, which re-tests that earlier point;
        // when no earlier point exists, the fallback is the start position.
        if (k - 2 - 2 <= 0) {
          sprite.x = i;sprite.y = j;
        } else {
          sprite.x = steps[(k - 2 - 2)];sprite.y = steps[(k - 1 - 2)];
        } } else {
        sprite.snapped = false;
        break;
      }
    }
    // Saving the result here makes the next call start from this position.
    sprite.width = sprite.x;
    sprite.height = sprite.y;
    // A blocked move with a solid tile right under the sprite counts as landing: the player runs
    // handleDeath, and attack and ranged types play their landing sequences once per flag.
    if (stuck != 0) {
      if ((sprite == this.player) && (sprite.sheetIndex == 0) && canStand(sprite, 0))
      {
        handleDeath(sprite);
        sprite.locked = false;
      }
      else if ((GameScreen.isAttackType(sprite) || 
        GameScreen.isRangedType(sprite)) && canStand(sprite, 0))
      {
        if (sprite.hasStateFlag(262144)) {
          sprite.playSequence(new int[] { 8, 9 }, 11);
          sprite.removeStateFlags(262144);
          sprite.stunned = false;
        }
        if ((sprite.hasStateFlag(1048576)) && (!sprite.hasStateFlag(2097152)))
        {
          sprite.playSequence(new int[] { 8 }, 10);
          sprite.addStateFlags(2097152);
        }
      }
      sprite.snapped = true;
      if ((sprite == this.player) && (sprite.sheetIndex == 0)) {
        sprite.removeStateFlags(131072);
      }
    }
  }

  /**
   * Sets enabled even outside mode 0. If the sprite has flag 64 or 128, or moved down in the last
   * updateSprite step, it plays sequence 31 (with flag 8192) or the actionCode sequence, then
   * clears flags 32768 and 65536. A single effect built with 101, 3 is spawned at the sprite even
   * when both 64 and 128 were set. Finally it resets the BattleInput rage and shield flags and
   * clears flag 256 so updateSprite can set it again.
   */
  public final void handleDeath(AnimationSprite sprite)
  {
    sprite.enabled = true;
    if ((this.state.mode != 0) || (this.textLayer == null) || (this == null))
      return;
    if ((sprite.hasStateFlag(64)) || (sprite.hasStateFlag(128)) || (sprite.accelX != sprite.y))
    {
      if (sprite.hasStateFlag(8192)) {
        sprite.playSequence(new int[] { 31 }, 0);
      }
      else {
        sprite.playSequence(new int[] { this.actionCode }, this.spawnX);
      }
      sprite.removeStateFlags(32768);
      sprite.removeStateFlags(65536);
    }

    int k = 0;
    AnimationSprite effect;
    if (sprite.hasStateFlag(64))
    {
      sprite.removeStateFlags(64);
      k = 1;
      effect = new AnimationSprite(this, 101, 3, sprite.x, sprite.y);
      addSprite(effect);
      setSpriteFlag(101, false);
      effect.playSequence(new int[] { 3 }, -1);
    }
    if (sprite.hasStateFlag(128))
    {
      sprite.removeStateFlags(128);

      if (k == 0) {
        effect = new AnimationSprite(this, 101, 3, sprite.x, sprite.y);
        addSprite(effect);
        setSpriteFlag(101, false);
        effect.playSequence(new int[] { 3 }, -1);
      }
    }

    BattleInput.rageUsed = false;
    BattleInput.shieldUsed = false;
    sprite.removeStateFlags(256);
  }

  /**
   * Clears linkedSprite, then, for a non-player sprite, reports overlap with the player and with
   * each nearby sprite of another sheet through notifyMove. Sprites on layer 4 or 5 are treated as
   * areas: their spareBuffer rectangle must contain the other sprite's x,y point. Other sprites
   * need their point boxes to intersect. The player link is stored on the tested sprite, while a
   * nearby link is stored on the nearby sprite.
   */
  private void interact(AnimationSprite sprite)
  {
    sprite.linkedSprite = null;

    if (sprite.marked) return;
    if (this.player != sprite) {
      short[] playerPoints = this.player.getPoints();
      short[] spritePoints;
      if ((sprite.layer != 4) && (sprite.layer != 5)) spritePoints = sprite.getPoints();
      else spritePoints = sprite.spareBuffer;
      if ((sprite.layer != 4) && (sprite.layer != 5)) {
        if (PointTransform.intersects(playerPoints, spritePoints)) {
          notifyMove(this.player, sprite);
          sprite.linkedSprite = this.player;
        }
      }
      else if (PointTransform.containsPoint((short)this.player.x, (short)this.player.y, spritePoints)) {
        notifyMove(this.player, sprite);
        sprite.linkedSprite = this.player;
      } }
    if (this.player != sprite)
      for (int i = 0; i < this.nearbySprites.size(); i++) {
        AnimationSprite other = (AnimationSprite)this.nearbySprites.elementAt(i);
        if (other.sheetIndex != sprite.sheetIndex)
        {
          short[] otherPoints;
          if ((other.layer != 4) && (other.layer != 5)) otherPoints = other.getPoints();
          else otherPoints = other.spareBuffer;
          short[] spritePoints;
          if ((sprite.layer != 4) && (sprite.layer != 5)) spritePoints = sprite.getPoints();
          else spritePoints = sprite.spareBuffer;
          if ((sprite.layer != 4) && (sprite.layer != 5)) {
            if (PointTransform.intersects(otherPoints, spritePoints)) {
              notifyMove(other, sprite);
              other.linkedSprite = sprite;
            }
          }
          else if (PointTransform.containsPoint((short)other.x, (short)other.y, spritePoints)) {
            notifyMove(other, sprite);
            other.linkedSprite = sprite;
          }
        }
      }
  }

  /**
   * Reads collision layer 4. Example: on a 20-wide layer, cell (3,2) is byte 2*20+3=43, and only
   * its low 7 bits count.
   */
  private int getTileType(int tx, int ty) {
    int j;
    if (this.tileLayers == null) {
      j = -1;
    }
    else if ((tx >= 0) && (tx < this.tileLayers.layerWidths[4]) && 
      (ty >= 0) && (ty < this.tileLayers.layerHeights[4])) {
      j = ty * this.tileLayers.layerWidths[4] + tx;
    }
    else {
      j = -1;
    }

    // cells outside the map count as blocked
    if (j < 0) return 10;

    return (this.tileLayers.tileData[4][j] & 0xFF) & 0x7F;
  }

  /**
   * Returns flat x,y pairs at step intervals along the longer axis, with the other coordinate
   * scaled in proportion; a non-empty result always ends with the target itself. Equal start and
   * end give an empty array, and a tie between dx and dy uses the y axis. Example: (0,0) to (0,20)
   * with step 10 gives length 4: (0,10), then (0,20).
   */
  private static int[] interpolatePath(int x1, int y1, int x2, int y2, int step) {
    int dx = x2 - x1 > 0 ? x2 - x1 : x1 - x2;
    int dy = y2 - y1 > 0 ? y2 - y1 : y1 - y2;
    int dist = dx > dy ? dx : dy;
    int[] path = new int[((dist % step > 0 ? dist / step + 1 : dist / step) << 1)];
    int i = -1;
    int direction = dx > dy ? x2 - x1 > 0 ? 1 : -1 : y2 - y1 > 0 ? 1 : -1;

    for (int j = step; j < dist; j += step) {
      i++;
      if (dx > dy) {
        path[(i * 2)] = (x1 + j * direction);
        path[(i * 2 + 1)] = (y1 + (y2 - y1) * j * direction / (x2 - x1));
      }
      else {
        path[(i * 2)] = (x1 + (x2 - x1) * j * direction / (y2 - y1));
        path[(i * 2 + 1)] = (y1 + j * direction);
      }
    }
    if (path.length > 0) {
      i++;
      path[(i * 2)] = x2;
      path[(i * 2 + 1)] = y2;
    }

    return path;
  }

  /**
   * Tests every 16-pixel cell from the left and top to the right and bottom of the sprite's
   * points; any type-10 cell blocks, and off-map cells count as type 10. Example: points
   * (20,5,40,30) cover cells x 1 to 2 and y 0 to 1. Exceptions are printed and count as not
   * blocked.
   */
  private boolean overlapsSolidTile(AnimationSprite sprite)
  {
    try {
      short[] points = sprite.getPoints();
      int startX = points[0] / 16;
      int endX = points[2] / 16;
      int startY = points[1] / 16;
      int endY = points[3] / 16;

      for (int cx = startX; cx <= endX; cx++)
      {
        int cy = startY;

        while (cy <= endY)
        {
          if (getTileType(cx, cy) == 10) return true;cy++;
        }
      }
      return false;
    } catch (Exception e) {
      e.printStackTrace();
    }return false;
  }

  /**
   * True if any cell across the sprite's width, in the row just below its bottom edge, is type 10;
   * the second parameter is not read.
   */
  private boolean canStand(AnimationSprite sprite, int unused)
  {
    short[] points = sprite.getPoints();
    int startX = points[0] / 16;
    int endX = points[2] / 16;
    int ty = points[3] / 16;

    for (int cx = startX; cx <= endX; cx++)
    {
      if (getTileType(cx, ty + 1) == 10) return true;
    }
    return false;
  }

  /**
   * Looks at the cell beside the sprite on the side it faces: right of its right edge when
   * flippedY is set, left of its left edge otherwise. It checks that cell in the row of the bottom
   * edge and in the row below it.
   */
  public final boolean isOnGround(AnimationSprite sprite)
  {
    try
    {
      short[] points;
      int ty = (points = sprite.getPoints())[3] / 16;
      int cx;
      if (sprite.flippedY) cx = points[2] / 16 + 1; else {
        cx = points[0] / 16 - 1;
      }
      if (getTileType(cx, ty + 1) == -1) return true;
      if (getTileType(cx, ty) == 10) return true; return false;
    } catch (Exception e) {
      e.printStackTrace();
    }return false;
  }

  /**
   * Confines only attack-type sprites with positive hp outside special levels: such a sprite is
   * outside once its points no longer intersect the area from its map record. moveSprite treats
   * this like a solid tile and also marks the sprite stunned, which stops its horizontal velocity
   * in render.
   */
  private static boolean isOutsideArea(AnimationSprite sprite) {
    if (GameScreen.inSpecialLevel) return false;
    if (!GameScreen.isAttackType(sprite)) return false;

    if (Integer.parseInt(sprite.getParamString("hp")) <= 0) return false;
    try {
      short[] points = sprite.getPoints();
      if (!PointTransform.intersects(points, sprite.spareBuffer))
        return true; return false;
    } catch (Exception e) {
      e.printStackTrace();
    }return false;
  }

  /**
   * Modes above 3 only run the downward step on active sprites, with no velocity, hit checks or
   * camera. Lower modes run the full pass unless paused. Drawing follows in list order unless
   * paused.
   */
  public final void render(Graphics g)
  {
    if (this.state.mode > 3) {
      this.pendingSprite = null;

      // Loops run from the end so removals keep indices valid; sprites added during the pass, such
      // as effects, are first processed in the next frame.
      for (int i = this.sprites.size() - 1; i >= 0; i--) {
        AnimationSprite sprite;
        if (((sprite = (AnimationSprite)this.sprites.elementAt(i)) != this.player) && 
          (sprite.done) && (sprite.animFinished) && (sprite.stopOnEnd)) {
          this.sprites.removeElementAt(i);
          continue;
        }
        // A non-player sprite animates only when it is looping and either of its rectangles
        // overlaps the view, or when it is looping and bit 0x10 of its record flags is set.
        if (sprite != this.player) {
          sprite.setAnimating(false);

          if (PointTransform.intersects(viewBounds, sprite.spareBuffer))
          {
            if (sprite.isLooping()) sprite.setAnimating(true);
          }
          else if ((PointTransform.intersects(viewBounds, sprite.pointBuffer)) && (sprite.isLooping())) sprite.setAnimating(true);

          if (((sprite.lastFrame & 0x10) != 0) && (sprite.isLooping())) { sprite.setAnimating(true);
          }
        }

        if ((sprite.isAnimating()) || (sprite == this.player)) {
          updateSprite(sprite);
        }
      }
      // A target recorded by notifyMove during this pass is reported and its overlaps are checked
      // again.
      if (this.pendingSprite != null) {
        notifySprite(this.pendingSprite);
        interact(this.pendingSprite);
      }
    }
    else {
      if (!paused)
      {
        this.pendingSprite = null;

        for (int i = this.sprites.size() - 1; i >= 0; i--) {
          AnimationSprite sprite;
          if (((sprite = (AnimationSprite)this.sprites.elementAt(i)) != this.player) && 
            (sprite.done) && (sprite.animFinished) && (sprite.stopOnEnd)) {
            this.sprites.removeElementAt(i);
          }
          else {
            if (sprite != this.player) {
              sprite.setAnimating(false);

              if (PointTransform.intersects(viewBounds, sprite.spareBuffer))
              {
                if (sprite.isLooping()) sprite.setAnimating(true);
              }
              else if ((PointTransform.intersects(viewBounds, sprite.pointBuffer)) && (sprite.isLooping())) sprite.setAnimating(true);

              if (((sprite.lastFrame & 0x10) != 0) && (sprite.isLooping())) { sprite.setAnimating(true);
              }
            }

            if ((sprite.isAnimating()) || (sprite == this.player)) {
              sprite.advanceStep();
              if (!sprite.stunned) {
                // boxLeft and boxTop act as per-frame velocity, and boxRight and boxBottom as
                // their change per frame; moveSprite then cuts the move back at solid tiles.
                sprite.x += sprite.boxLeft;sprite.boxLeft += sprite.boxRight;
              }

              sprite.y += sprite.boxTop;sprite.boxTop += sprite.boxBottom;

              if (sprite.world != null) sprite.world.moveSprite(sprite);

              sprite.linkedSprite = null;
              if ((sprite != this.player) || 
                (sprite == this.player) && (!this.player.hasStateFlag(268435456)))
              {
                updateSprite(sprite);
              }

              interact(sprite);

              // A listener may pause the game during interact; the rest of this frame's updates
              // then stop.
              if (paused) {
                break;
              }

              if (!sprite.marked) {
                if (this.player != sprite) {
                  // Hits are checked both ways: the player's alternate box against the sprite's
                  // box reports side 0, and the player's box against the sprite's alternate box
                  // reports side 1. The same checks run for each nearby sprite of another sheet.
                  if (PointTransform.intersects(this.player.getAltPoints(), sprite.getPoints()))
                  {
                    notifyHit(this.player, sprite, 0);
                    sprite.linkedSprite = this.player;
                  }

                  if (PointTransform.intersects(this.player.getPoints(), sprite.getAltPoints()))
                  {
                    notifyHit(this.player, sprite, 1);
                    sprite.linkedSprite = this.player;
                  }
                }

                if (this.player != sprite)
                  for (int j = 0; j < this.nearbySprites.size(); j++)
                  {
                    AnimationSprite cmp = (AnimationSprite)this.nearbySprites.elementAt(j);
                    if (cmp.sheetIndex != sprite.sheetIndex)
                    {
                      if (PointTransform.intersects(cmp.getAltPoints(), sprite.getPoints()))
                      {
                        notifyHit(cmp, sprite, 0);
                        sprite.linkedSprite = cmp;
                      }

                      if (PointTransform.intersects(cmp.getPoints(), sprite.getAltPoints()))
                      {
                        notifyHit(cmp, sprite, 1);
                        sprite.linkedSprite = cmp;
                      }
                    }
                  }
              }
              notifySprite(sprite);
            }
          }
        }
      }
      // Outside mode 1 the camera follows the player. In mode 1 it follows the path one point per
      // frame and restores the saved mode when the path ends; in mode 1 without a path it stays
      // put.
      if (this.state.mode != 1) { updateCamera(0, 0); } else if (this.pathing)
      {
        if (this.pathIndex << 1 < this.path.length) {
          this.pathX = this.path[(this.pathIndex << 1)];
          this.pathY = this.path[((this.pathIndex << 1) + 1)];
          this.pathIndex += 1;
        } else {
          this.pathing = false;
          this.state.mode = this.savedState;
        }

        updateCamera(this.pathX, this.pathY);
      }
    }

    if (paused) {
      return;
    }
    if (GameScreen.levelId == 1) {
      ImageBank.drawImage(5, g, cameraX, cameraY, 0);
    }
    else {
      this.tileLayers.render(cameraX, cameraY);
      TileMapView.drawWrapped(g, cameraX, cameraY);
    }

    for (int k = 0; k < this.sprites.size(); k++) {
      AnimationSprite sprite = (AnimationSprite)this.sprites.elementAt(k);

      // A sheet-0 sprite with flag 8388608 blinks: it is skipped on every frame where invulnFrames
      // is a multiple of 3. While the player has flag 268435456, only attack and ranged types and
      // sheets 0, 118 and 101 are drawn. Without a player, no other sprite is drawn.
      if ((sprite.sheetIndex == 0) && 
        (sprite.hasStateFlag(8388608))) {
        if (GameScreen.invulnFrames % 3 != 0) {
          sprite.updateAndDraw(g);
        }
      }
      else if (this.player != null) {
        if (this.player.hasStateFlag(268435456)) {
          if ((GameScreen.isAttackType(sprite)) || 
            (GameScreen.isRangedType(sprite)) || 
            (sprite.sheetIndex == 0) || 
            (sprite.sheetIndex == 118) || 
            (sprite.sheetIndex == 101)) {
            sprite.updateAndDraw(g);
          }
        }
        else
        {
          sprite.updateAndDraw(g);
        }
      }

      sprite.getPoints();
      sprite.getAltPoints();
      // Sheets 57, 58 and 59 also get a white line from their spawn point to their current
      // position.
      if (((sprite.sheetIndex != 57) && 
        (sprite.sheetIndex != 58) && 
        (sprite.sheetIndex != 59)))
        continue;
      g.setColor(16777215);
      g.drawLine(sprite.speedX - cameraX, sprite.speedY - cameraY, sprite.x - cameraX, sprite.y - cameraY);
    }
    PointTransform.drawDebug(g);
  }

  /**
   * Only while the player has flag 268435456 does this fill a 304x384 area around the view with
   * the next bgColors entry and return true. After the last entry the colour stays on it, and
   * reset starts the sequence over.
   */
  public final boolean renderBackground(Graphics g) {
    if ((this.player != null) && (this.player.hasStateFlag(268435456))) {
      g.setColor(bgColors[bgIndex][0], bgColors[bgIndex][1], bgColors[bgIndex][2]);
      g.fillRect(-16, -16, 304, 384);
      bgTicks += 1;
      if (++bgIndex > bgColors.length - 1) bgIndex = bgColors.length - 1;
      return true;
    }
    return false;
  }

  /**
   * Restarts the background colour sequence and its tick counter.
   */
  public static void reset()
  {
    bgIndex = 0;
    bgTicks = 0;
  }
}
