/*
 * Runs in-level play. It builds each level in numbered loading stages and reacts to the world's
 * contact, event and per-frame callbacks for the hero, enemies, pickups, gates and shots. It
 * paints the status panel and overlays, and turns key input into menus, shops, dialogs and level
 * switches. Nearly all state is static and shared: gameWorld holds the current level, the player's
 * params hold stats and item counts as strings, and saveSlots mirrors the save records. A gate
 * contact fills the pending fields, and switchPendingScene then disposes the world and shows a
 * loading screen that leads back to this screen, whose onCommand stages rebuild the level from the
 * index they are given.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import main.PaymentCanvas;
import main.huluwa;

public final class GameScreen
  extends BaseScreen
  implements KeyHandler
{
  /**
   * Cursor row and first visible row of the item list; setupScene resets both to 0 after building
   * the starter list.
   */
  public static int listCursor = 0;
  public static int listTop = 0;
  /**
   * Within this class, tipShown, dropType and tipButtons are written only by the starter-item
   * block in setupScene. tipButtons points at menuButtonsShort for an item that restores both HP
   * and MP, else at menuButtonsFull.
   */
  public static boolean tipShown = false;
  public static int dropType = 0;
  public static String[] tipButtons;
  /**
   * Two label sets for the button row; which one applies depends on whether the item restores both
   * HP and MP.
   */
  public static final String[] menuButtonsFull = {"ThiếtLập", "Dùng", "Hủy"};
  public static final String[] menuButtonsShort = {"Dùng", "Hủy"};
  private boolean hintShown = false;
  /**
   * Auto-use potion assignments in the form "propName,percent", empty when none. They are written
   * to save fields 13 and 14. restorePendingHeroes parses them into the name, percent and card
   * fields below, and autoUsePotions clears them once the stock reaches 0.
   */
  public static String pendingHeroHp = "";
  public static String pendingHeroMp = "";
  /**
   * pendingFlag is raised and lowered inside the starter-item block; pendingHp receives
   * hpPotionPercent or mpPotionPercent there.
   */
  public static boolean pendingFlag = false;
  public static int pendingHp = 30;
  public static String hpPotionName = "";
  public static String mpPotionName = "";
  /**
   * Auto-use thresholds in percent of the maximum. autoUsePotions fires at or below them, so 30
   * with MaxHP 200 fires at hp 60.
   */
  public static int hpPotionPercent = 30;
  public static int mpPotionPercent = 30;
  /**
   * Cards for the assigned potions. Their level mirrors the player's stock and is refreshed on
   * each autoUsePotions call. They are null after the stock has run out.
   */
  public static ItemCard hpPotion;
  public static ItemCard mpPotion;
  public static int heroIndex = 0;
  /**
   * Dialog and menu renderer for the status panel, NPC dialogs, hints and the death message.
   */
  private GameMenu dialog = new GameMenu();
  /**
   * True while the current level is in specialLevels. onSpriteEvent then skips applyCombat, and
   * onSpriteUpdate skips enemy death and AI handling. paint clears it when a milestoneRules pair
   * matches.
   */
  public static boolean inSpecialLevel = false;
  /**
   * False until the first setupScene of a new game. While it is false, onCommand step 70 loads the
   * public props and setupScene hands out the starter items.
   */
  private static boolean introDone = false;
  /**
   * The level currently loaded, read by nearly every method. It is null between a dispose and the
   * next onCommand step 1.
   */
  public static GameWorld gameWorld = null;
  /**
   * Item definitions built once in onCommand step 60 in the order bupin, yifu, shipin, wuqi,
   * shouji. Index i matches propEnames[i], and getType selects the name list: 0 bupin, 1 yifu, 2
   * shipin, 3 wuqi, 4 shouji.
   */
  private static Character[] levelSprites;
  /**
   * Inventory cards built by loadItemList; each card's level holds the owned count.
   */
  public static Vector itemList = new Vector();
  /**
   * Equipped items. Judging by which list unequipSlot rebuilds, slot 0 takes from the wuqi type,
   * slot 1 from yifu and the others from shipin. A null entry is an empty slot.
   */
  public static ItemCard[] heroSlots = new ItemCard[4];
  public static int selectedSlot = 0;
  /**
   * Shop entries built by buildShopList.
   */
  public static Vector shopList = new Vector();
  public static boolean sceneFlag = false;
  public static int currentLevelIndex = 1;
  public static String[] chatLines = {"确定", "Hủy"};
  public static int menuIndex = 0;
  /**
   * Script table loaded from /task.bin by onCommand step 1 when null. returnToMenu and
   * resetGameState null it so that the next start reloads it.
   */
  private static ScriptTable gameState = null;
  private static ScreenManager midlet = null;
  private HudRenderer hud = null;
  private FloatTextPool messageBar;
  /**
   * Zero-based index of the current level. Map files use it directly, while the script file,
   * specialLevels, milestoneRules and fallingPlatformLevels use it plus one.
   */
  public static int levelId = 44;
  /**
   * Level switch requested by gate contact in onSpriteHit: the target level (-1 when none), the
   * entrance marker id, the hero's facing at contact and the facing rule. switchPendingScene
   * consumes the level and applyStatsToSprite consumes the rest.
   */
  private static int pendingLevel = -1;
  private static int pendingEntrance = 0;
  private static boolean pendingFlipFlag = false;
  /**
   * Facing rule on arrival: 0 keeps pendingFlipFlag, 1 forces flipped and 2 forces unflipped.
   */
  private static int pendingFace = 0;
  /**
   * Set by gate contact. It is cleared at the start of every paint and after each key that
   * onKeyState handles, so a confirm press switches level only while the hero is still touching
   * the gate.
   */
  private static boolean levelChangePending = false;
  /**
   * Vertical offset choice for sheet-119 shots spawned by a sheet-91 sprite: 0 gives none, 1 gives
   * boxTop -10 and 2 gives boxTop +10. It grows by one per shot, so the fourth shot and later ones
   * get no offset.
   */
  public static byte dropDirection = 0;
  /**
   * Pet skill cooldowns in frames. trainPet sets them to 80, 50 or 30 by pet level, each paint
   * counts them down, and drawPetBars shades the icon in proportion.
   */
  private static int csjCooldown = 0;
  private static int hdjCooldown = 0;
  /**
   * Frames of hit immunity left. onSpriteUpdate removes the hero's bit 23 (8388608) when the count
   * reaches 0.
   */
  public static int invulnFrames = 0;
  /**
   * playTime is the accumulated seconds of play. sessionStart is the millisecond clock at which
   * the current stretch began, with 0 meaning not started, so that onCommand step 100 starts it.
   */
  private static long playTime = 0L;
  private static long sessionStart = 0L;
  /**
   * The player's values object kept across level switches. It is taken when sheet 0 leaves a level
   * or on the first setupScene, and dropped by returnToMenu.
   */
  public static int[] savedFlags = null;
  /**
   * Records of opened chests in the form "level,id"; setupScene replays them so the chests stay
   * open.
   */
  public static Vector openedChests = new Vector();
  /**
   * Level numbers, as strings, on which a sheet-10 or sheet-110 sprite finished anim 3; setupScene
   * replays their effects on re-entry.
   */
  public static Vector petTriggers = new Vector();
  /**
   * Story and talk script values to carry into the next level; -1 means keep the loaded values.
   */
  private static int storyIndex = -1;
  private static int talkIndex = -1;
  /**
   * storyGroup indexes storyGroups, whose rows come from strings 118 to 125. Value 0 of a row is
   * the story value that selects it, and value i is 1 when gate i on level 1 is open.
   */
  private static int storyGroup = 0;
  private static int[][] storyGroups = null;
  /**
   * Stays 0 until a gate on level 53 is touched. While it is 0, leaving level 0 for level 1 is
   * redirected to level 52.
   */
  private static byte secretFlag = 0;
  /**
   * Three save records of 17 fields: 0 map name, 1 hero level, 2 play seconds, 3 levelId, 4 story,
   * 5 talk, 6 x, 7 y, 8 facing (0 flipped), 9 storyGroup, 10 taskId, 11 secretFlag, 12 comma list
   * of equipped prop names, 13 and 14 potion assignments, 15 and 16 the jiaxue and zhuangbei
   * values. Field 0 holding the first placeholder marks an empty slot.
   */
  public static String[][] saveSlots = { { "空", "-", "0", "", "", "", "", "", "", "", "", "", "", "", "", "", "" }, { "空", "-", "0", "", "", "", "", "", "", "", "", "", "", "", "", "", "" }, { "空", "-", "0", "", "", "", "", "", "", "", "", "", "", "", "", "", "" } };
  /**
   * Values of the world rules jiaxue and zhuangbei. They are captured when an NPC dialog closes on
   * level 0 and written back by setupScene, so they persist across levels and saves.
   */
  private static int jiaxueBonus = 0;
  private static int zhuangbeiBonus = 0;
  /**
   * Per-level hero tables filled by the constructor: rows 0 MaxHP, 1 MaxMP, 2 atk, 3 def, 4 exp
   * needed, 5 Crit and 6 Dodge.
   */
  private static short[][] heroStatTable = new short[7][];
  /**
   * Story values at which setupScene resets the sheet-100 sprites with id 88 to anim 0.
   */
  private static int[] storyMilestones = { 2000, 2200, 4000, 5000, 8000, 7000 };
  /**
   * Row 0 holds the extra exp each pet level needs beyond 100; row 1 holds the MP cost of each pet
   * level.
   */
  private static short[][] petLevelTable = new short[2][];
  /**
   * Skill table read as triples: for skill s, entry 3s is the minimum attack, 3s+1 the maximum
   * attack and 3s+2 the mana (see drawPetStats).
   */
  private static short[] skillLevelTable = new short[6];
  /**
   * Zero-based save slot just loaded by enterLevel. setupScene applies its position and extra
   * fields once, then sets it back to -1.
   */
  private static int selectedLevel = -1;
  /**
   * Holds the platform controllers that setupScene registers; paint updates them every frame. A
   * new one is made at every onCommand step 1.
   */
  private static ControllerManager controllers;
  /**
   * Sheet lists tested by the is...Type helpers. attackTypes and rangedTypes are the two enemy
   * groups: applyFlagToTypes gives both the patrol bit, and both go through the death and AI code
   * in onSpriteUpdate.
   */
  private static int[] attackTypes = { 34, 35, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 58, 59 };
  private static int[] rangedTypes = { 67, 69, 72, 70, 92 };
  /**
   * Sheets that applyCombat never strikes in phase 0.
   */
  private static int[] hitTypes = { 36, 37, 97, 11, 68, 73, 66, 71, 118, 119, 91, 25 };
  private static int[] projectileTypes = { 36, 37, 97 };
  /**
   * Pickup sheets: 105 to 109 map to the five prop lists and 113 is gold.
   */
  private static int[] pickupTypes = { 105, 106, 107, 108, 109, 113 };
  /**
   * Chest sheets. isChestType with skipSheet13 excludes 13, which is opened by events instead of
   * the confirm key.
   */
  private static int[] chestTypes = { 15, 16, 14, 13 };
  /**
   * Platform sheets. setupScene gives the non-falling ones a controller, and onSpriteHit resolves
   * collisions of all of them against the hero.
   */
  private static int[] platformTypes = { 4, 7, 9, 8, 5, 6 };
  /**
   * One-based level numbers whose platforms can fall; see isFallingPlatform.
   */
  private static int[] fallingPlatformLevels = { 5, 8, 9, 31, 21, 13, 53 };
  /**
   * Shot sheets skipped by the struck-hero phase of applyCombat, whether they are the hitter or
   * the one struck.
   */
  private static int[] shotTypes = { 118, 119, 91, 25 };
  /**
   * Set by touching a save point and cleared by each paint; a confirm press then opens menu state
   * 1.
   */
  private static boolean saveMenuPending = false;
  /**
   * tipIndex selects the hint string 105 + tipIndex that paint shows, with -1 meaning none.
   * tipVisible keeps the task hint dialog drawn until a confirm key closes it.
   */
  private static int tipIndex = -1;
  private static boolean tipVisible = false;
  /**
   * Set by touching sheet 22 (gear) or sheet 29 (tonic) during the frame and cleared at the next
   * paint. A confirm press then opens the shop with buildShopList(1) or buildShopList(0).
   */
  private static boolean atGearShop = false;
  private static boolean atTonicShop = false;
  /**
   * Level indexes on which skills cost no MP (spendMp, trainPet) and the hero takes no damage.
   */
  private static int[] excludedLevels = { 52, 53 };
  /**
   * Sheets that act as save points.
   */
  private static int[] savePointTypes = { 24 };
  /**
   * One-based level numbers on which combat starts disabled; see inSpecialLevel.
   */
  private static int[] specialLevels = { 39, 40, 41, 42, 43, 44, 46, 48, 49, 51, 52, 24, 29, 34, 38, 55 };
  /**
   * Pairs of a one-based level number and a story value; reaching that story on that level
   * re-enables combat.
   */
  private static int[][] milestoneRules = { { 24, 20000 }, { 29, 30000 }, { 34, 31000 }, { 38, 31010 } };
  /**
   * Id of the last gate touched; on level 1 it indexes the current storyGroups row.
   */
  public static int touchedGateId = 0;
  /**
   * Icons 0 to 4 plus the two cooldown overlays at 5 and 6, loaded once by loadIcons.
   */
  private static Image[] uiIcons;
  /**
   * loadItemList counts these up for categories 2, 3 and 4; nothing in this class resets them.
   */
  public static int weaponCount = 0;
  public static int clothesCount = 0;
  public static int accessoryCount = 0;
  /**
   * Hold 1 when the player's csjadd or hdjadd param is 1. paint refreshes them every frame while
   * the status panel is shown.
   */
  private static byte csjadd = 0;
  private static byte hdjadd = 0;
  /**
   * Images for the pet level and MP labels, loaded on the first drawPetBars call that finds them
   * null.
   */
  private static Image petLevelImage;
  private static Image petMpImage;
  public static boolean musicOn = true;
  /**
   * Copied from MusicPlayer.volume on each paint.
   */
  public static int soundLevel = 3;
  public static int pendingScene;
  /**
   * When true, a new game skips the starter items and money but still sets introDone.
   */
  public static boolean skipStarterItems;
  /**
   * Sheet and id of a chest sprite in anim 0 that the hero touched this frame, -1 when none.
   */
  private int[] lastAction = { -1, -1 };
  /**
   * Mode saved before an NPC dialog switched the world to mode 4.
   */
  private byte modeBeforeDialog = -1;
  /**
   * World coordinates of the last shop marker touched; paint draws a prompt image there.
   */
  private int touchX = 0;
  private int touchY = 0;
  /**
   * Frames since the current hint appeared; the dialog opens on frame 1.
   */
  private int tipTimer = 0;
  /**
   * Last non-zero task value from the script data; 0 means there is no task hint.
   */
  public static int taskId;
  /**
   * Closing story text that paint scrolls after a sheet-69 sprite's death animation has finished.
   */
  private String closingText = "Tiểu Hồ Lô và anh em trải qua nhiều gian nan đã tiêu diệt được yeu đại yêu thú.Nhưng quỷ kể của xà tinh là gì,sao chúng lại giao nộp ông chủ?Hồ Điệp có thể bị Xà tinh giết chết?Liệu Hồ lô có cứu được ông nội mình.Mong các bạn hãy đón chờ Kim Cương Hồ Lô Phần 2.Cám ơn các bạn đã đến với trò chơi!";
  /**
   * Pixel distance the closing text must scroll, measured on its first frame.
   */
  private int closingHeight = 0;
  /**
   * closingActive runs the closing scroll. closingFrames counts its frames, fadeFrames holds the
   * bar height of fadeTransition, and endingFrames counts the frames of the ending caption.
   */
  private static boolean closingActive;
  private static int closingFrames;
  private static int fadeFrames;
  private static int endingFrames;
  /**
   * Dialog lines from gameState.findActions for the last NPC contact; entries 0, 2 and 1 go to
   * openDialog in that order.
   */
  private String[] currentChoices = null;
  /**
   * Set when the hero touches an auto-switch gate. onSpriteHit ignores contacts while it is set,
   * and paint performs the switch.
   */
  private static boolean blockInput;
  /**
   * Number of clones the hero's anim 54 has spawned. The first spawn makes two, the next three
   * make one each, and later ones make none.
   */
  public static int dropCount;
  /**
   * Horizontal dead zone in pixels before a chasing enemy turns toward the hero: 40, or 0 for
   * sheet 44.
   */
  private int chaseRange;
  /**
   * 90 value pairs read interleaved from /cfValue.bin; applyAiStep uses cfValues[45].
   */
  private static short[] cfValues;
  private static short[] cfValues2;
  /**
   * actorFiles maps a sheet number to its resource name. actorLabels holds, per level, triples of
   * a file name and two ints for addLabel.
   */
  private static String[] actorFiles;
  private static String[][] actorLabels;
  /**
   * mapNames in pairs: entry 2n is level n's display name (saved in field 0), and entry 2n+1 is
   * its tile image file or the text null.
   */
  private static String[] mapNames;
  /**
   * propEnames holds each item's param key in the player params, aligned with levelSprites; each
   * props array holds the display names of one list.
   */
  private static String[] propEnames;
  private static String[] propsYifu;
  private static String[] propsBupin;
  private static String[] propsShipin;
  private static String[] propsShouji;
  private static String[] propsWuqi;

  /**
   * Creates a MusicPlayer and gives the session fields their start values; the cfValues arrays are
   * sized for the 90 pairs that loadCfValues reads.
   */
  static
  {
    new MusicPlayer();
    skipStarterItems = false;
    taskId = 0;
    closingActive = false;
    closingFrames = 0;
    fadeFrames = 0;
    blockInput = false;
    dropCount = 0;
    cfValues = new short[90];
    cfValues2 = new short[90];
    actorFiles = null;
    actorLabels = null;
    mapNames = null;
    propEnames = null;
    propsYifu = null;
    propsBupin = null;
    propsShipin = null;
    propsShouji = null;
    propsWuqi = null;
  }

  /**
   * Loads every table the level stages need, so it must complete before onCommand runs: actor
   * files and labels, cfValues, map names, the starting story and talk values, item names, and the
   * hero, pet and skill tables. A read error in Actorlist.bin is printed and leaves the arrays
   * partly filled.
   */
  public GameScreen(String name, ScreenManager mid) {
    super(name, mid);
    midlet = mid;
    // Layout of Actorlist.bin: an int count and that many UTF actor file names, then an int level
    // count, then for each level an int label count followed by three UTF strings per label.
    String path = "/Actorlist.bin";
    DataInputStream stream = new DataInputStream(path.getClass().getResourceAsStream(path));
    try {
      actorFiles = new String[stream.readInt()];
      for (int i = 0; i < actorFiles.length; i++) {
        actorFiles[i] = stream.readUTF();
      }

      actorLabels = new String[stream.readInt()][];
      for (int i = 0; i < actorLabels.length; i++) {
        int labelCount = stream.readInt();
        // Three strings per label, which onCommand step 25 consumes in triples. The byte counter
        // limits a level to 127 strings.
        actorLabels[i] = new String[labelCount * 3];
        for (byte j = 0; j < actorLabels[i].length; j++)
          actorLabels[i][j] = stream.readUTF();
      }
      stream.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
    loadCfValues();
    mapNames = PointTransform.split((readUtf16File("/mapname.bin")), "\n");
    // The first two lines are the starting story and talk values; enterLevel overwrites them when
    // a save is entered.
    String[] storyValues = readLines("/s_story.txt");
    storyIndex = Integer.parseInt(storyValues[0]);
    talkIndex = Integer.parseInt(storyValues[1]);
    propsYifu = readLines("/Props_yifu.bin");
    propsBupin = readLines("/Props_bupin.bin");
    propsShipin = readLines("/Props_shipin.bin");
    propsShouji = readLines("/Props_shouji.bin");
    propsWuqi = readLines("/Props_wuqi.bin");
    // Each table is one decimal number per line, parsed to short; a non-numeric line throws
    // NumberFormatException here.
    heroStatTable[0] = parseShortArray(readLines("/txt_heroHP.bin"));
    heroStatTable[1] = parseShortArray(readLines("/txt_heroMP.bin"));
    heroStatTable[2] = parseShortArray(readLines("/txt_heroATK.bin"));
    heroStatTable[3] = parseShortArray(readLines("/txt_heroDEF.bin"));
    heroStatTable[4] = parseShortArray(readLines("/txt_heroEXP.bin"));
    heroStatTable[5] = parseShortArray(readLines("/txt_heroCrit.bin"));
    heroStatTable[6] = parseShortArray(readLines("/txt_heroDodge.bin"));
    // first half holds the experience steps, second half the MP costs
    short[] petValues = parseShortArray(readLines("/chongwu_level.bin"));
    // An odd value count leaves the last value unused: 11 values give two halves of 5, and index
    // 10 is dropped.
    petLevelTable[0] = new short[petValues.length >> 1];
    petLevelTable[1] = new short[petValues.length >> 1];
    System.arraycopy(petValues, 0, petLevelTable[0], 0, petValues.length >> 1);
    System.arraycopy(petValues, petValues.length >> 1, petLevelTable[1], 0, petValues.length >> 1);
    skillLevelTable = parseShortArray(readLines("/Skill_level.bin"));
    propEnames = readLines("/PropsEname.bin");
    // hud shows damage, exp and dodge numbers; messageBar shows floating pickup messages.
    this.hud = new HudRenderer(this);
    this.messageBar = new FloatTextPool();
  }

  /**
   * Loads the seven icons on the first call only; onCommand step 75 calls it. Returns true once
   * uiIcons exists.
   */
  private static boolean loadIcons() {
    if (uiIcons == null) {
      uiIcons = new Image[7];
      for (byte i = 0; i < uiIcons.length; i++)
        if (i < 5) {
          uiIcons[i] = ImageLoader.load(new StringBuffer().append("/GameUI/icon00").append(i + 1).append(".png").toString());
        } else if (i == 5) {
          uiIcons[i] = ImageLoader.load("/GameUI/icon0041.png");
        } else if (i == 6) {
          uiIcons[i] = ImageLoader.load("/GameUI/icon0051.png");
        }
    }
    if (uiIcons == null) {
      return false;
    }
    return true;
  }

  /**
   * Draws an icon with the given anchor; loadIcons must have run, or uiIcons is null.
   */
  public static void drawIcon(Graphics g, int index, int x, int y, int anchor) {
    g.drawImage(uiIcons[index], x, y, anchor);
  }

  /**
   * Shows a skill's attack range and mana at the hero's level. The base values come from
   * skillLevelTable and grow by 4.5 percent (mana) and 6.5 percent (attack) per level above 1,
   * truncated at each step. At level 3 a base mana of 100 becomes 104 and then 108, and a base
   * attack of 100 becomes 106 and then 112.
   */
  public static void drawPetStats(Graphics g, int skill, int x, int y) {
    int level = Integer.parseInt(gameWorld.player.getParamString("PlayLevel"));
    Integer.parseInt(gameWorld.player.getParamString("mp"));
    int mana = skillLevelTable[2 + skill * 3];
    int minAttack = skillLevelTable[0 + skill * 3];
    int maxAttack = skillLevelTable[1 + skill * 3];
    for (byte i = 1; i < level; i++) {
      mana = mana * 1045 / 1000;
      minAttack = minAttack * 1065 / 1000;
      maxAttack = maxAttack * 1065 / 1000;
    }

    // White text, one line every 18 px, anchor 0 (top left).
    g.setColor(16777215);
    g.drawString(new StringBuffer().append("Công Min:").append(minAttack).toString(), x, y, 0);
    g.drawString(new StringBuffer().append("Công Max:").append(maxAttack).toString(), x, y + 18, 0);
    g.drawString(new StringBuffer().append("Mana:").append(mana).toString(), x, y + 36, 0);
  }

  /**
   * Rebuilds shopList: category 0 keeps type-0 items, category 1 keeps types 1 to 3, and any other
   * value keeps all. Each entry is named from the list its type selects, with the default name for
   * other types.
   */
  private static void buildShopList(int category) {
    shopList.removeAllElements();
    for (int i = 0; i < propEnames.length && i <= levelSprites.length - 1; i++) {
      if (category == 0 ? levelSprites[i].getType() == 0 : category != 1 || levelSprites[i].getType() == 1 || levelSprites[i].getType() == 2 || levelSprites[i].getType() == 3) {
        String name = "未知";
        if (levelSprites[i].getType() == 0) {
          name = propsBupin[levelSprites[i].getIndex()];
        } else if (levelSprites[i].getType() == 1) {
          name = propsYifu[levelSprites[i].getIndex()];
        } else if (levelSprites[i].getType() == 2) {
          name = propsShipin[levelSprites[i].getIndex()];
        } else if (levelSprites[i].getType() == 3) {
          name = propsWuqi[levelSprites[i].getIndex()];
        } else if (levelSprites[i].getType() == 4) {
          name = propsShouji[levelSprites[i].getIndex()];
        }

        // Shop entries carry a fixed 100 in the count position.
        ItemCard item = new ItemCard(levelSprites[i], 100, propEnames[i], name);
        shopList.addElement(item);
      }
    }
  }

  /**
   * Fails without change when price times amount exceeds money: price 50, amount 3 and money 120
   * give false. Otherwise money drops by the cost and the item's param key rises by amount.
   */
  public static boolean buyItem(ItemCard item, int amount) {
    int money = Integer.parseInt(gameWorld.player.getParamString("money"));
    int cost;
    if ((cost = item.getPrice() * amount) > money) {
      return false;
    }
    gameWorld.player.decreaseParam("money", new StringBuffer().append(cost).toString());
    gameWorld.player.increaseParam(item.getDescription(), new StringBuffer().append(amount).toString());
    return true;
  }

  /**
   * Fails without change when fewer than amount are owned. Otherwise money rises by the sell price
   * times amount and the stock drops by amount.
   */
  public static boolean sellItem(ItemCard item, int amount) {
    int owned = Integer.parseInt(gameWorld.player.getParamString(item.getDescription()));
    int income = item.getSellPrice() * amount;
    if (owned < amount) {
      return false;
    }
    gameWorld.player.increaseParam("money", new StringBuffer().append(income).toString());
    gameWorld.player.decreaseParam(item.getDescription(), new StringBuffer().append(amount).toString());
    return true;
  }

  /**
   * Rebuilds itemList from every prop the player owns at a non-zero count. Category 0 keeps types
   * 1 to 3 and category 1 keeps types 0 and 4. Category 2 keeps only type 3 and counts weapons, 3
   * keeps only type 1 and counts clothes, and 4 keeps only type 2 and counts accessories. Other
   * values keep all.
   */
  public static void loadItemList(int category) {
    itemList.removeAllElements();
    for (int i = 0; i < propEnames.length; i++) {
      String count;
      // A missing param (null) or a count of zero skips the prop.
      if (((count = gameWorld.player.getParamString(propEnames[i])) != null) && (Integer.parseInt(count) != 0)) {
        if (category == 0) {
          if ((levelSprites[i].getType() == 0) || (levelSprites[i].getType() == 4))
            continue;
        } else if (category == 1) {
          if ((levelSprites[i].getType() == 1) || (levelSprites[i].getType() == 2) || (levelSprites[i].getType() == 3))
            continue;
        } else if (category == 2) {
          if (levelSprites[i].getType() == 3)
            weaponCount++;
          else
            continue;
        } else if (category == 3) {
          if (levelSprites[i].getType() == 1)
            clothesCount++;
          else
            continue;
        } else if (category == 4) {
          if (levelSprites[i].getType() == 2)
            accessoryCount++;
          else
            continue;
        }
        String name = "未知";
        if (levelSprites[i].getType() == 0) {
          name = propsBupin[levelSprites[i].getIndex()];
        } else if (levelSprites[i].getType() == 1) {
          name = propsYifu[levelSprites[i].getIndex()];
        } else if (levelSprites[i].getType() == 2) {
          name = propsShipin[levelSprites[i].getIndex()];
        } else if (levelSprites[i].getType() == 3) {
          name = propsWuqi[levelSprites[i].getIndex()];
        } else if (levelSprites[i].getType() == 4) {
          name = propsShouji[levelSprites[i].getIndex()];
        }

        ItemCard item = new ItemCard(levelSprites[i], Integer.parseInt(count), propEnames[i], name);
        itemList.addElement(item);
      }
    }
  }

  /**
   * Uses the card at index. Type 0 restores HP and MP; type 4 returns false with no change; other
   * types go into the equipment slot after the previous occupant is returned to stock. The card's
   * level and the player's stock both drop by one, and a card that reaches 0 leaves the list.
   */
  public static boolean useItem(int index, int slot) {
    ItemCard item = (ItemCard) itemList.elementAt(index);
    int count = item.getLevel();
    if (item.getType() == 0) {
      applyRestore(item);
      if (--count <= 0) {
        itemList.removeElementAt(index);
      } else {
        item.setLevel(count);
      }
      gameWorld.player.decreaseParam(item.getDescription(), "1");
    } else {
      if (item.getType() == 4) {
        return false;
      }
      // When the slot was occupied, unequipSlot rebuilds itemList for the slot's category, so the
      // removal below acts on that rebuilt list.
      unequipSlot(slot);
      equipSlot(item, slot);
      if (--count <= 0) {
        System.out.println(new StringBuffer().append("HeroPropsid====").append(index).toString());
        itemList.removeElementAt(index);
      } else {
        item.setLevel(count);
      }
      gameWorld.player.decreaseParam(item.getDescription(), "1");
    }
    return true;
  }

  /**
   * Raises hp and mp by the card's bonuses, capped at MaxHP and MaxMP; a bonus of -1 means none.
   * With hp 80, a bonus of 50 and MaxHP 100, hp becomes 100.
   */
  private static void applyRestore(ItemCard item)
  {
    if (item.getHpBonus() != -1) {
      int maxHp = Integer.parseInt(gameWorld.player.getParamString("MaxHP"));
      int hp = Integer.parseInt(gameWorld.player.getParamString("hp"));
      if (item.getHpBonus() + hp >= maxHp) {
        gameWorld.player.setParam("hp", new StringBuffer().append(maxHp).toString());
      } else {
        gameWorld.player.setParam("hp", new StringBuffer().append(item.getHpBonus() + hp).toString());
      }
    }
    if (item.getMpBonus() != -1) {
      int maxMp = Integer.parseInt(gameWorld.player.getParamString("MaxMP"));
      int mp = Integer.parseInt(gameWorld.player.getParamString("mp"));
      if (item.getMpBonus() + mp >= maxMp) {
        gameWorld.player.setParam("mp", new StringBuffer().append(maxMp).toString());
        return;
      }
      gameWorld.player.setParam("mp", new StringBuffer().append(item.getMpBonus() + mp).toString());
    }
  }

  /**
   * Removes each bonus of the worn item that is not -1 from the player's stats, puts one back into
   * stock, rebuilds the list for the slot (0 weapons, 1 clothes, else accessories) and empties the
   * slot. Returns false when the slot was already empty.
   */
  public static boolean unequipSlot(int slot) {
    if (heroSlots[slot] != null) {
      if (heroSlots[slot].getAtkBonus() != -1) {
        gameWorld.player.decreaseParam("atk", new StringBuffer().append(heroSlots[slot].getAtkBonus()).toString());
      }
      if (heroSlots[slot].getHpBonus() != -1) {
        gameWorld.player.decreaseParam("MaxHP", new StringBuffer().append(heroSlots[slot].getHpBonus()).toString());
      }
      if (heroSlots[slot].getMpBonus() != -1) {
        gameWorld.player.decreaseParam("MaxMP", new StringBuffer().append(heroSlots[slot].getMpBonus()).toString());
      }
      if (heroSlots[slot].getDefBonus() != -1) {
        gameWorld.player.decreaseParam("def", new StringBuffer().append(heroSlots[slot].getDefBonus()).toString());
      }
      if (heroSlots[slot].getCritBonus() != -1) {
        gameWorld.player.decreaseParam("Crit", new StringBuffer().append(heroSlots[slot].getCritBonus()).toString());
      }
      if (heroSlots[slot].getDodgeBonus() != -1) {
        gameWorld.player.decreaseParam("Dodge", new StringBuffer().append(heroSlots[slot].getDodgeBonus()).toString());
      }
      int count = Integer.parseInt(gameWorld.player.getParamString(heroSlots[slot].getDescription()));
      count++;
      gameWorld.player.setParam(heroSlots[slot].getDescription(), new StringBuffer().append(count).toString());
      if (slot == 0)
        loadItemList(2);
      else if (slot == 1)
        loadItemList(3);
      else {
        loadItemList(4);
      }

      heroSlots[slot] = null;
      return true;
    }
    return false;
  }

  /**
   * Stores a one-count copy of the card in the slot and adds each bonus that is not -1 to the
   * stats. An earlier occupant's bonuses are left in place, so useItem unequips first and
   * applyLevelStats resets the base stats before calling it. Always returns false.
   */
  private static boolean equipSlot(ItemCard item, int slot) {
    heroSlots[slot] = new ItemCard(item, 1, item.getDescription(), item.getName());
    if (heroSlots[slot].getAtkBonus() != -1) {
      gameWorld.player.increaseParam("atk", new StringBuffer().append(heroSlots[slot].getAtkBonus()).toString());
    }
    if (heroSlots[slot].getHpBonus() != -1) {
      gameWorld.player.increaseParam("MaxHP", new StringBuffer().append(heroSlots[slot].getHpBonus()).toString());
    }
    if (heroSlots[slot].getMpBonus() != -1) {
      gameWorld.player.increaseParam("MaxMP", new StringBuffer().append(heroSlots[slot].getMpBonus()).toString());
    }
    if (heroSlots[slot].getDefBonus() != -1) {
      gameWorld.player.increaseParam("def", new StringBuffer().append(heroSlots[slot].getDefBonus()).toString());
    }
    if (heroSlots[slot].getCritBonus() != -1) {
      gameWorld.player.increaseParam("Crit", new StringBuffer().append(heroSlots[slot].getCritBonus()).toString());
    }
    if (heroSlots[slot].getDodgeBonus() != -1) {
      gameWorld.player.increaseParam("Dodge", new StringBuffer().append(heroSlots[slot].getDodgeBonus()).toString());
    }

    return false;
  }

  /**
   * Draws the panels of the owned pets, csj at x 155 and hdj at x 200. Each shows the icon, the
   * level label with the one-based level, the MP label with that level's cost, and a cooldown
   * overlay. The clip is reset to the full screen between and after the panels.
   */
  public static void drawPetBars(Graphics g) {
    g.setClip(0, 0, 240, 320);
    if (petLevelImage == null)
      petLevelImage = ImageLoader.load("/GameUI/chongwuLv.png");
    if (petMpImage == null)
      petMpImage = ImageLoader.load("/GameUI/cw_mp.png");
    if (csjadd == 1) {
      drawIcon(g, 3, 155, 39, 36);
      int level = Integer.parseInt(gameWorld.player.getParamString("csjLevel"));

      if (petLevelImage != null)
        g.drawImage(petLevelImage, 155, 35 + petLevelImage.getHeight(), 0);
      if (petMpImage != null)
        g.drawImage(petMpImage, 155, 37 + petLevelImage.getHeight() + petMpImage.getHeight(), 0);
      if (GameMenu._numberImages[0] != null) {
        // Digits come from a strip image split into ten equal cells.
        ImageLoader.drawNumber(GameMenu._numberImages[0], (long) (level + 1), 160 + petLevelImage.getWidth(), 41, GameMenu._numberImages[0].getWidth() / 10, 0, 2, 240, 320, g);
        ImageLoader.drawNumber(GameMenu._numberImages[0], (long) petLevelTable[1][level], 160 + petLevelImage.getWidth() + 8, 43 + petMpImage.getHeight(), GameMenu._numberImages[0].getWidth() / 10, 0, 2, 240, 320, g);
      }

      // Full cooldown for each pet level, matching the values trainPet assigns.
      int cooldown;
      if (level == 0) {
        cooldown = 80;
      } else if (level == 1) {
        cooldown = 50;
      } else {
        cooldown = 30;
      }
      if (csjCooldown != 0) {
        int width = uiIcons[5].getWidth();
        int height = uiIcons[5].getHeight();
        // The overlay covers the top cooldown*scale/100 pixels of the icon, where scale is
        // height*100/full. A height of 30 and a full cooldown of 80 give scale 37, so 40 frames
        // left shade 14 px. Anchor 36 is bottom-left, so the icon's bottom sits at y 39.
        int scale = height * 100 / cooldown;
        g.setClip(155, 39 - height, width, height - (height - csjCooldown * scale / 100));
        drawIcon(g, 5, 155, 39, 36);
      }
    }
    g.setClip(0, 0, 240, 320);
    if (hdjadd == 1) {
      drawIcon(g, 4, 200, 39, 36);
      int level = Integer.parseInt(gameWorld.player.getParamString("hdjLevel"));

      if (petLevelImage != null)
        g.drawImage(petLevelImage, 200, 36 + petLevelImage.getHeight(), 0);
      if (petMpImage != null)
        g.drawImage(petMpImage, 200, 37 + petLevelImage.getHeight() + petMpImage.getHeight(), 0);
      if (GameMenu._numberImages[0] != null) {
        ImageLoader.drawNumber(GameMenu._numberImages[0], (long) (level + 1), 205 + petLevelImage.getWidth(), 42, GameMenu._numberImages[0].getWidth() / 10, 0, 2, 240, 320, g);
        ImageLoader.drawNumber(GameMenu._numberImages[0], (long) petLevelTable[1][level], 205 + petLevelImage.getWidth() + 8, 43 + petMpImage.getHeight(), GameMenu._numberImages[0].getWidth() / 10, 0, 2, 240, 320, g);
      }

      int cooldown;
      if (level == 0) {
        cooldown = 80;
      } else if (level == 1) {
        cooldown = 50;
      } else {
        cooldown = 30;
      }
      if (hdjCooldown != 0) {
        int width = uiIcons[6].getWidth();
        int height = uiIcons[6].getHeight();
        int scale = height * 100 / cooldown;
        g.setClip(200, 39 - height, width, height - (height - hdjCooldown * scale / 100));
        drawIcon(g, 6, 200, 39, 36);
      }
    }
    g.setClip(0, 0, 240, 320);
  }

  /**
   * Casts pet 0 (csj) or pet 1 (hdj). It fails when the pet is not owned or MP is below the
   * level's cost. Otherwise it charges MP (free on excluded levels), starts the cooldown and adds
   * one exp.
   */
  public static boolean trainPet(int pet) {
    String levelKey = "csjLevel";
    String expKey = "csjexp";
    if (pet == 1) {
      levelKey = "hdjLevel";
      expKey = "hdjexp";
      if (hdjadd == 0) {
        return false;
      }
    } else if (csjadd == 0) {
      return false;
    }

    int level = Integer.parseInt(gameWorld.player.getParamString(levelKey));

    int exp = Integer.parseInt(gameWorld.player.getParamString(expKey));
    int mp;
    if ((mp = Integer.parseInt(gameWorld.player.getParamString("mp"))) < petLevelTable[1][level]) {
      return false;
    }
    mp -= petLevelTable[1][level];
    if (!isExcludedLevel(levelId))
      gameWorld.player.setParam("mp", new StringBuffer().append(mp).toString());
    if (pet == 0) {
      if (level == 0)
        csjCooldown = 80;
      else if (level == 1)
        csjCooldown = 50;
      else
        csjCooldown = 30;
    }
    else if (level == 0)
      hdjCooldown = 80;
    else if (level == 1)
      hdjCooldown = 50;
    else {
      hdjCooldown = 30;
    }

    // At the top pet level the cast still succeeds, but exp no longer changes. Below it, the pet
    // levels up once exp reaches 100 plus the table value: with a table value of 20, the 120th
    // cast at level 0 raises the level to 1 and resets exp to 0.
    if (level >= petLevelTable[0].length - 1) {
      return true;
    }
    if (++exp >= 100 + petLevelTable[0][level]) {
      gameWorld.player.setParam(levelKey, new StringBuffer().append(++level).toString());
      exp = 0;
    }
    gameWorld.player.setParam(expKey, new StringBuffer().append(exp).toString());
    return true;
  }

  /**
   * Charges a skill's MP cost, based on skillLevelTable[skill] and scaled by 4.5 percent per hero
   * level above 1 with truncation at each step. When MP is short it returns false and charges
   * nothing. Excluded levels charge nothing and return true.
   */
  public static boolean spendMp(int skill) {
    if (isExcludedLevel(levelId)) {
      return true;
    }
    int level = Integer.parseInt(gameWorld.player.getParamString("PlayLevel"));
    int mp = Integer.parseInt(gameWorld.player.getParamString("mp"));
    int cost = skillLevelTable[skill];
    for (byte i = 1; i < level; i++) {
      cost = cost * 1045 / 1000;
    }
    if (mp < cost) {
      return false;
    }
    gameWorld.player.setParam("mp", new StringBuffer().append(mp - cost).toString());
    return true;
  }

  /**
   * Parses each string as a short into an array of the same length.
   */
  private static short[] parseShortArray(String[] values) {
    short[] result = new short[values.length];
    for (int i = 0; i < result.length; i++)
      result[i] = Short.parseShort(values[i]);
    return result;
  }

  /**
   * Loads the save slot (0-based) and starts the level it stores. It disposes any current world,
   * loads stats and scenes for the 1-based slot number, sets levelId, story and talk from the
   * record, and shows a loading screen leading to the game screen. An empty slot sets midlet.mode
   * to 0 and returns false.
   */
  public static boolean enterLevel(int slot) {
    if ((saveSlots[slot] != null) && (!saveSlots[slot][0].equals("空"))) {
      if (gameWorld != null) {
        gameWorld.dispose();
        gameWorld = null;
        System.gc();
      }
      int slotNumber = slot + 1;
      SaveManager.loadStats(slotNumber);
      SaveManager.loadScenes(slotNumber);
      // selectedLevel makes the next setupScene restore the saved position and extra fields.
      selectedLevel = slotNumber - 1;
      levelId = Integer.parseInt(saveSlots[selectedLevel][3]);
      storyIndex = Integer.parseInt(saveSlots[selectedLevel][4]);
      talkIndex = Integer.parseInt(saveSlots[selectedLevel][5]);
      LoadingScreen loading = new LoadingScreen("loading", huluwa.screenManager);
      loading.setNextScreen(huluwa.gameScreen);
      loading.show();
      // Zero makes onCommand step 100 restart the session clock.
      sessionStart = 0L;
      return true;
    }
    midlet.mode = 0;
    return false;
  }

  /**
   * Resets a used slot: fields 0 to 2 get their placeholders and the rest empty strings, then the
   * save index is written. An empty slot is left alone.
   */
  public static void clearSave(int slot) {
    if ((saveSlots[slot] != null) && (!saveSlots[slot][0].equals("空"))) {
      for (byte i = 0; i < saveSlots[slot].length; i++) {
        if (i == 0) {
          saveSlots[slot][i] = "空";
        } else if (i == 1) {
          saveSlots[slot][i] = "-";
        } else if (i == 2) {
          saveSlots[slot][i] = "0";
        }
        else {
          saveSlots[slot][i] = "";
        }
      }
      SaveManager.saveMapData();
    }
  }

  /**
   * Formats field 2 (seconds) as zero-padded hh:mm:ss, so 3725 gives 01:02:05. A stored 0 gives
   * the dashes form. Hours are not wrapped at 24.
   */
  public static String formatPlayTime(int slot) {
    int seconds;
    if ((seconds = Integer.parseInt(saveSlots[slot][2])) == 0) {
      return "-:-:-";
    }
    int hours = seconds / 3600;
    int minutes = seconds % 3600 / 60;
    int secs = seconds % 3600 % 60;
    String hoursText = new StringBuffer().append(hours).toString();
    String minutesText = new StringBuffer().append(minutes).toString();
    String secondsText = new StringBuffer().append(secs).toString();
    if (hours < 10) {
      hoursText = new StringBuffer().append("0").append(hours).toString();
    }
    if (minutes < 10) {
      minutesText = new StringBuffer().append("0").append(minutes).toString();
    }
    if (secs < 10) {
      secondsText = new StringBuffer().append("0").append(secs).toString();
    }
    return new StringBuffer().append(hoursText).append(":").append(minutesText).append(":").append(secondsText).toString();
  }

  /**
   * Tears down the session: it clears savedFlags and the script table, disposes the world, sets
   * the menu canvas to state 3 and shows a loading screen leading to the menu screen.
   */
  public static void returnToMenu() {
    savedFlags = null;
    gameState = null;
    gameWorld.player = null;
    gameWorld.dispose();
    gameWorld = null;
    System.gc();
    GameMenuCanvas.setState(3);
    LoadingScreen loading = new LoadingScreen("loading", midlet);
    loading.setNextScreen(huluwa.menuScreen);
    loading.show();
  }

  /**
   * Performs a requested level switch. It keeps the hero's values and the current story and talk
   * for the next level, disposes the world and shows a loading screen leading back to this screen.
   * Unless a switch is pending with a target level, it does nothing and returns false.
   */
  private static boolean switchPendingScene()
  {
    if (!levelChangePending) {
      return false;
    }
    if (pendingLevel != -1) {
      levelId = pendingLevel;
      // Only sheet 0's values are carried; leaving while playing sheet 88 on level 1 keeps the
      // earlier ones.
      if (gameWorld.player.sheetIndex == 0) {
        savedFlags = gameWorld.player.values;
      }
      storyIndex = gameWorld.state.data.getInt("story");
      talkIndex = gameWorld.state.data.getInt("talk");
      gameWorld.dispose();
      gameWorld = null;
      System.gc();
      LoadingScreen loading = new LoadingScreen("loading", midlet);
      loading.setNextScreen(huluwa.gameScreen);
      loading.show();
      pendingLevel = -1;
      levelChangePending = false;
      return true;
    }
    return false;
  }

  /**
   * Puts the static progress back to a new game: level 39, story 500, no bonuses, the default
   * entrance, secretFlag 0, a script reload, and empty equipment, pet triggers and chest records.
   * introDone false makes the next setupScene hand out the starter items.
   */
  public static void resetGameState()
  {
    levelId = 39;
    introDone = false;
    storyIndex = 500;
    jiaxueBonus = 0;
    zhuangbeiBonus = 0;
    pendingEntrance = 0;
    secretFlag = 0;
    gameState = null;

    if (heroSlots != null) {
      for (int i = 0; i < heroSlots.length; i++) {
        heroSlots[i] = null;
      }
    }

    if (petTriggers != null)
      petTriggers.removeAllElements();
    if (openedChests != null)
      openedChests.removeAllElements();
  }

  /**
   * Builds a level in stages selected by step. Every stage after 1 uses the world that step 1
   * creates, so step 1 has to run first. levelIndex is the zero-based level, and step 100 ends by
   * showing this screen.
   */
  public final void onCommand(int levelIndex, int step)
  {
    switch (step)
    {
    case 1:
      System.out.println(new StringBuffer().append("LevelID =").append(levelIndex).toString());
      GameMenu.closeDialog();
      this.hintShown = false;
      closingFrames = 0;
      inSpecialLevel = false;
      // specialLevels is one-based, so levelIndex 38 matches the entry 39.
      for (byte i = 0; i < specialLevels.length; i++) {
        if (specialLevels[i] - 1 == levelIndex) {
          inSpecialLevel = true;
          break;
        }
      }

      controllers = new ControllerManager();
      levelChangePending = false;
      gameWorld = new GameWorld(midlet);
      GameWorld.paused = false;
      // The script table is loaded only when null, so later level switches keep it.
      if (gameState == null) {
        gameState = new ScriptTable(midlet);
        gameState.load("/task.bin");
        return;
      }
      break;
    // Step 7 sets the world state to 0 and loads /a.bin.
    case 7:
      System.gc();
      gameWorld.setState((byte) 0);
      gameWorld.showMessage("/a.bin");
      return;
    case 13:
      // load every actor whose level mask contains this level, plus its companion sprite
      for (int type = 0; type < gameWorld.textLayer.keys.length; type++) {
        // Bit levelIndex of keys[type] marks the actor as present on that level. Type 0 is skipped
        // because step 20 loads it on every level.
        if (((gameWorld.textLayer.keys[type] & 1L << levelIndex) != 0L) &&
          (type != 0)) {
          gameWorld.showMessageAt(type, new StringBuffer().append("/").append(actorFiles[type]).toString());
          // Companion sheets loaded with their actor: 48 to 50 with 97, 42 with 98, 34 with 36, 35
          // with 37, 67 with 66, 120 with 121, 72 with 73 and 69 with 68. Most are the shots and
          // effects that applyAiStep and onSpriteUpdate create for those actors.
          if ((type == 48) || (type == 49) || (type == 50)) {
            gameWorld.showMessageAt(97, new StringBuffer().append("/").append(actorFiles[97]).toString());
          } else if (type == 42) {
            gameWorld.showMessageAt(98, new StringBuffer().append("/").append(actorFiles[98]).toString());
          } else if (type == 34) {
            gameWorld.showMessageAt(36, new StringBuffer().append("/").append(actorFiles[36]).toString());
          } else if (type == 35) {
            gameWorld.showMessageAt(37, new StringBuffer().append("/").append(actorFiles[37]).toString());
          } else if (type == 67) {
            gameWorld.showMessageAt(66, new StringBuffer().append("/").append(actorFiles[66]).toString());
          } else if (type == 120) {
            gameWorld.showMessageAt(121, new StringBuffer().append("/").append(actorFiles[121]).toString());
          } else if (type == 72) {
            gameWorld.showMessageAt(73, new StringBuffer().append("/").append(actorFiles[73]).toString());
          } else if (type == 69) {
            gameWorld.showMessageAt(68, new StringBuffer().append("/").append(actorFiles[68]).toString());
          }
        }
      }
      return;
    // Sheets loaded on every level: the hero (0), effects 80, 101, 102 and 104, pickups 105 to 109
    // and 113 with their parent sheet 111, and sheets 118, 25, 91 and 119.
    case 20:
      gameWorld.showMessageAt(0, new StringBuffer().append("/").append(actorFiles[0]).toString());
      gameWorld.showMessageAt(80, new StringBuffer().append("/").append(actorFiles[80]).toString());
      gameWorld.showMessageAt(101, new StringBuffer().append("/").append(actorFiles[101]).toString());
      gameWorld.showMessageAt(104, new StringBuffer().append("/").append(actorFiles[104]).toString());
      gameWorld.showMessageAt(102, new StringBuffer().append("/").append(actorFiles[102]).toString());
      gameWorld.showMessageAt(105, new StringBuffer().append("/").append(actorFiles[105]).toString());
      gameWorld.showMessageAt(106, new StringBuffer().append("/").append(actorFiles[106]).toString());
      gameWorld.showMessageAt(107, new StringBuffer().append("/").append(actorFiles[107]).toString());
      gameWorld.showMessageAt(108, new StringBuffer().append("/").append(actorFiles[108]).toString());
      gameWorld.showMessageAt(111, new StringBuffer().append("/").append(actorFiles[111]).toString());
      gameWorld.showMessageAt(109, new StringBuffer().append("/").append(actorFiles[109]).toString());
      gameWorld.showMessageAt(113, new StringBuffer().append("/").append(actorFiles[113]).toString());
      gameWorld.showMessageAt(118, new StringBuffer().append("/").append(actorFiles[118]).toString());
      gameWorld.showMessageAt(25, new StringBuffer().append("/").append(actorFiles[25]).toString());
      gameWorld.showMessageAt(91, new StringBuffer().append("/").append(actorFiles[91]).toString());
      gameWorld.showMessageAt(119, new StringBuffer().append("/").append(actorFiles[119]).toString());
      return;
    // Image bank 5 is loaded only on level 1. Other levels unload it and add their labels from
    // actorLabels, read as triples of a file and two ints.
    case 25:
      ImageBank.loadImage(1);
      ImageBank.loadImage(0);
      ImageBank.loadImage(2);
      ImageBank.loadImage(3);
      ImageBank.loadImage(4);
      ImageBank.loadImage(6);
      ImageBank.unloadImage(5);
      if (levelIndex != 1) {
        for (byte i = 0; i < actorLabels[levelIndex].length; i += 3) {
          gameWorld.addLabel(new StringBuffer().append("/").append(actorLabels[levelIndex][i]).toString(), Integer.parseInt(actorLabels[levelIndex][i + 1]), Integer.parseInt(actorLabels[levelIndex][i + 2]));
        }
      } else {
        ImageBank.loadImage(5);
      }
      GameMenu.loadImages();
      return;
    // Map file names are zero-based (/p4.bin for levelIndex 4), while the logic file in step 40 is
    // one-based (/s_5.bin).
    case 30:
      System.out.println(new StringBuffer().append("LevelID  ").append(levelIndex).toString());
      gameWorld.loadMap(new StringBuffer().append("/p").append(levelIndex).append(".bin").toString(), "/c.bin", levelIndex);
      return;
    case 40:
      gameWorld.loadLogic(new StringBuffer().append("/s_").append(levelIndex + 1).append(".bin").toString());
      gameWorld.buildSpriteIndex(0);

      // Registers sprite types with addNearbyType. onSpriteUpdate adds and removes shot types 118,
      // 25 and 119 as they appear.
      gameWorld.addNearbyType(45);
      gameWorld.addNearbyType(41);
      gameWorld.addNearbyType(0);
      gameWorld.addNearbyType(34);
      gameWorld.addNearbyType(48);
      gameWorld.addNearbyType(21);
      gameWorld.addNearbyType(25);
      gameWorld.addNearbyType(80);
      gameWorld.addNearbyType(86);
      gameWorld.addNearbyType(26);
      gameWorld.addNearbyType(90);
      gameWorld.addNearbyType(91);
      gameWorld.addNearbyType(65);
      gameWorld.addNearbyType(103);
      gameWorld.addNearbyType(67);
      gameWorld.addNearbyType(101);
      gameWorld.addNearbyType(100);
      return;
    // Item definitions are read once per run from the string table. The counts sit at strings 126,
    // 141, 152, 169 and 180, and each count is followed by that many comma-separated definitions,
    // so 10 bupin items occupy strings 127 to 136. The byte counters limit each list to 127
    // entries.
    case 60:
      GameWorld.loadStrings("/s.bin");
      if (levelSprites == null) {
        int bupinCount = Integer.parseInt(GameWorld.getString(126));
        int yifuCount = Integer.parseInt(GameWorld.getString(141));
        int shipinCount = Integer.parseInt(GameWorld.getString(152));
        int wuqiCount = Integer.parseInt(GameWorld.getString(169));
        int shoujiCount = Integer.parseInt(GameWorld.getString(180));
        levelSprites = new Character[bupinCount + yifuCount + shipinCount + wuqiCount + shoujiCount];
        int next = 0;
        for (byte i = 0; i < bupinCount; i++) {
          levelSprites[next] = new Character(parseShortArray(PointTransform.split(GameWorld.getString(i + 127), ",")));
          next++;
        }
        for (byte i = 0; i < yifuCount; i++) {
          levelSprites[next] = new Character(parseShortArray(PointTransform.split(GameWorld.getString(i + 142), ",")));
          next++;
        }
        for (byte i = 0; i < shipinCount; i++) {
          levelSprites[next] = new Character(parseShortArray(PointTransform.split(GameWorld.getString(i + 153), ",")));
          next++;
        }
        for (byte i = 0; i < wuqiCount; i++) {
          levelSprites[next] = new Character(parseShortArray(PointTransform.split(GameWorld.getString(i + 170), ",")));
          next++;
        }
        for (byte i = 0; i < shoujiCount; i++) {
          levelSprites[next] = new Character(parseShortArray(PointTransform.split(GameWorld.getString(i + 181), ",")));
          next++;
        }
        return;
      }
      break;
    // The public props load into the script data only before the intro is done; later levels keep
    // the data the world already carries.
    case 70:
      gameWorld.loadAiLogic("/s_ai.bin");
      if (!introDone) {
        String propsPath = "/PubProps.bin";
        DataInputStream stream = new DataInputStream(propsPath.getClass().getResourceAsStream(propsPath));
        gameWorld.state.data.load(stream);
      }

      // Carries the story and talk values saved by switchPendingScene or enterLevel into the new
      // level.
      if (storyIndex != -1) {
        gameWorld.state.data.setValue("story", storyIndex);
      }

      if (talkIndex != -1) {
        gameWorld.state.data.setValue("talk", talkIndex);
        return;
      }
      break;
    case 75:
      loadIcons();
      return;
    case 79:
      // Because + binds tighter than <<, the test is mapNames.length < (levelIndex + 1) * 2. With
      // levelIndex 3, at least 8 names are needed, otherwise the default tile image loads. A name
      // of null loads no tiles.
      if (mapNames.length < levelIndex + 1 << 1)
        gameWorld.loadTiles("/shancun.png");
      else if (!mapNames[(levelIndex << 1) + 1].equals("null")) {
        gameWorld.loadTiles(new StringBuffer().append("/").append(mapNames[((levelIndex << 1) + 1)]).toString());
      }

      gameWorld.setListener(new ForwardingListener(this));
      return;
    case 80:
      setupScene(levelIndex);
      return;
    // Music plays only with musicOn. Every listed level plays track 2 looping (-1) and sets
    // pendingScene to 2; levels 1, 35 to 37 and those above 54 start no track.
    case 100:
      MusicPlayer.stopTrack();
      if (musicOn) {
        MusicPlayer.stopTrack();
        switch (levelIndex) {
        case 0:
          MusicPlayer.stopTrack();
          MusicPlayer.playTrack(2, -1);
          pendingScene = 2;
          break;
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
        case 8:
          MusicPlayer.stopTrack();
          MusicPlayer.playTrack(2, -1);
          pendingScene = 2;
          break;
        case 9:
        case 10:
        case 11:
        case 12:
        case 13:
        case 14:
          MusicPlayer.stopTrack();
          MusicPlayer.playTrack(2, -1);
          pendingScene = 2;
          break;
        case 15:
        case 16:
        case 17:
        case 18:
        case 19:
        case 20:
        case 21:
        case 22:
          MusicPlayer.stopTrack();
          MusicPlayer.playTrack(2, -1);
          pendingScene = 2;
          break;
        case 23:
          MusicPlayer.stopTrack();
          MusicPlayer.playTrack(2, -1);
          pendingScene = 2;
          break;
        case 24:
        case 25:
        case 26:
        case 27:
          MusicPlayer.stopTrack();
          MusicPlayer.playTrack(2, -1);
          pendingScene = 2;
          break;
        case 28:
          MusicPlayer.stopTrack();
          MusicPlayer.playTrack(2, -1);
          pendingScene = 2;
          break;
        case 29:
        case 30:
        case 31:
        case 32:
        case 33:
          MusicPlayer.stopTrack();
          MusicPlayer.playTrack(2, -1);
          pendingScene = 2;
          break;
        case 34:
          MusicPlayer.stopTrack();
          MusicPlayer.playTrack(2, -1);
          pendingScene = 2;
          break;
        case 38:
        case 39:
        case 40:
        case 41:
        case 42:
        case 43:
          MusicPlayer.stopTrack();
          MusicPlayer.playTrack(2, -1);
          pendingScene = 2;
          break;
        case 44:
          MusicPlayer.stopTrack();
          MusicPlayer.playTrack(2, -1);
          pendingScene = 2;
          break;
        case 45:
          MusicPlayer.stopTrack();
          MusicPlayer.playTrack(2, -1);
          pendingScene = 2;
          break;
        case 46:
          MusicPlayer.stopTrack();
          MusicPlayer.playTrack(2, -1);
          pendingScene = 2;
          break;
        case 47:
        case 48:
        case 49:
        case 50:
        case 51:
          MusicPlayer.stopTrack();
          MusicPlayer.playTrack(2, -1);
          pendingScene = 2;
          break;
        case 52:
          MusicPlayer.stopTrack();
          MusicPlayer.playTrack(2, -1);
          pendingScene = 2;
          break;
        case 53:
          MusicPlayer.stopTrack();
          MusicPlayer.playTrack(2, -1);
          pendingScene = 2;
          break;
        case 54:
          MusicPlayer.stopTrack();
          MusicPlayer.playTrack(2, -1);
          pendingScene = 2;
          break;
        default:
          break;
        }
      }

      // The session clock starts here only when it is 0, after enterLevel or at first start, so
      // play time keeps running across level switches.
      if (sessionStart == 0L) {
        sessionStart = System.currentTimeMillis();
      }
      show();
      break;
    default:
      break;
    }
  }

  /**
   * Places the hero and restores per-level state after the map and scripts are loaded: the
   * entrance or saved position, equipment, potions, rule values, opened chests, pet-trigger
   * effects, story-gated sprites, platform controllers, story groups and, on a new game, the
   * starter items.
   */
  private void setupScene(int levelIndex)
  {
    String[] slotNames = null;
    // Level 1 is played as sheet 88 with every sprite hidden, entering at the sheet-103 marker
    // pendingEntrance (1 when unset). Other levels use sheet 0 at a sheet-100 marker.
    if (levelIndex == 1) {
      gameWorld.selectSpriteByType(88);
      gameWorld.setSpawnY(0);
      gameWorld.resetSpawnX(0);
      gameWorld.setActionCode(0);
      gameWorld.player.setAnimIndex(0);
      gameWorld.player.clearLoopLimit(-1);
      gameWorld.player.markDirty();
      for (int i = 0; i < gameWorld.sprites.size(); i++) {
        AnimationSprite sprite = (AnimationSprite) gameWorld.sprites.elementAt(i);
        sprite.visible = false;
      }
      if (pendingEntrance == 0) {
        pendingEntrance = 1;
      }
      applyStatsToSprite(gameWorld.player, 103, pendingEntrance);

    } else {
      gameWorld.selectSpriteByType(0);
      gameWorld.setSpawnY(1);
      gameWorld.resetSpawnX(0);
      gameWorld.setActionCode(7);
      gameWorld.player.setAnimIndex(0);
      gameWorld.player.clearLoopLimit(-1);
      gameWorld.player.markDirty();
      gameWorld.setSpriteFlag(79, false);
      gameWorld.setSpriteFlag(80, false);
      gameWorld.setSpriteFlag(92, true);

      applyStatsToSprite(gameWorld.player, 100, pendingEntrance);
      // A save loaded by enterLevel overrides the entrance position; facing 0 means flipped,
      // matching saveProgress.
      if (selectedLevel != -1) {
        int x = Integer.parseInt(saveSlots[selectedLevel][6]);
        int y = Integer.parseInt(saveSlots[selectedLevel][7]);
        int facing = Integer.parseInt(saveSlots[selectedLevel][8]);
        gameWorld.player.setPosition(x, y);
        gameWorld.player.width = x;
        gameWorld.player.height = y;
        if (facing == 0) {
          gameWorld.player.setFlippedY(true);
        } else {
          gameWorld.player.setFlippedY(false);
        }
        playTime = Integer.parseInt(saveSlots[selectedLevel][2]);
        storyGroup = Integer.parseInt(saveSlots[selectedLevel][9]);
        taskId = Integer.parseInt(saveSlots[selectedLevel][10]);
        secretFlag = Byte.parseByte(saveSlots[selectedLevel][11]);
        // Field 12 lists four prop names or null; each name is matched against propEnames to
        // rebuild that slot's card.
        slotNames = PointTransform.split(saveSlots[selectedLevel][12], ",");
        for (byte i = 0; i < heroSlots.length; i++) {
          heroSlots[i] = null;
          if ((slotNames[i] != null) && (!slotNames[i].equals("null")) && (!slotNames[i].equals(""))) {
            for (int j = 0; j < propEnames.length; j++) {
              if (slotNames[i].equals(propEnames[j])) {
                String name = "未知";
                if (levelSprites[j].getType() == 0) {
                  name = propsBupin[levelSprites[j].getIndex()];
                } else if (levelSprites[j].getType() == 1) {
                  name = propsYifu[levelSprites[j].getIndex()];
                } else if (levelSprites[j].getType() == 2) {
                  name = propsShipin[levelSprites[j].getIndex()];
                } else if (levelSprites[j].getType() == 3) {
                  name = propsWuqi[levelSprites[j].getIndex()];
                } else if (levelSprites[j].getType() == 4) {
                  name = propsShouji[levelSprites[j].getIndex()];
                }
                heroSlots[i] = new ItemCard(levelSprites[j], 1, propEnames[j], name);
              }
            }
          }
        }
        pendingHeroHp = saveSlots[selectedLevel][13];
        pendingHeroMp = saveSlots[selectedLevel][14];
        jiaxueBonus = Integer.parseInt(saveSlots[selectedLevel][15]);
        zhuangbeiBonus = Integer.parseInt(saveSlots[selectedLevel][16]);
        // Clearing selectedLevel makes a save apply only to the first setupScene after enterLevel.
        selectedLevel = -1;
      }
    }

    // equipment restored from a save is already applied; otherwise re-attach the worn items
    if ((slotNames == null) && (heroSlots != null)) {
      for (int i = 0; i < heroSlots.length; i++) {
        if (heroSlots[i] != null) {
          heroSlots[i].setSprite(gameWorld, heroSlots[i].sheetIndex, heroSlots[i].getIndex(), 0, 0);
        }
      }
    }
    // Rebuilds the potion cards from the assignments, which may have come from the save.
    restorePendingHeroes();
    gameWorld.rules.setValue("jiaxue", jiaxueBonus);
    gameWorld.rules.setValue("zhuangbei", zhuangbeiBonus);
    gameWorld.setSpriteFlag(57, false);
    gameWorld.setSpriteFlag(58, false);
    gameWorld.setSpriteFlag(59, false);
    gameWorld.setSpriteFlag(95, false);
    gameWorld.setSpriteFlag(76, false);
    gameWorld.setSpriteFlag(75, false);
    gameWorld.setSpriteFlag(112, false);
    // On the first call after a fresh start, the current player values are kept for later
    // switches.
    if (savedFlags == null) {
      savedFlags = gameWorld.player.values;
    }

    // Entries are "level,id". Sprites of this level whose tmpShorts[0] equals id are put on anim 2.
    for (byte i = 0; i < openedChests.size(); i++) {
      String[] parts = PointTransform.split((String) openedChests.elementAt(i), ",");
      if (Integer.parseInt(parts[0]) == levelIndex) {
        for (int j = 0; j < gameWorld.sprites.size(); j++) {
          AnimationSprite sprite;
          if (isChestType(sprite = (AnimationSprite) gameWorld.sprites.elementAt(j), false) && (sprite.tmpShorts[0] == Integer.parseInt(parts[1]))) {
            sprite.setAnimIndex(2);
          }
        }
      }
    }

    // On a level recorded in petTriggers, sheet 11 goes to anim 1. A sheet-100 gate in anim 3 with
    // id 2 goes to anim 2, the auto-switch state that onSpriteHit reacts to. Sheets 10 and 110 go
    // to anim 0, and every sheet-65 sprite in anim 100 moves to anim 99.
    for (byte i = 0; i < petTriggers.size(); i++) {
      String petKey = (String) petTriggers.elementAt(i);
      if (Integer.parseInt(petKey) == levelIndex) {
        for (int j = 0; j < gameWorld.sprites.size(); j++) {
          AnimationSprite sprite = (AnimationSprite) gameWorld.sprites.elementAt(j);
          if (sprite.sheetIndex != 11) {
            if ((sprite.sheetIndex == 100) && (sprite.animIndex == 3) && (sprite.tmpShorts != null) && (sprite.tmpShorts[0] == 2)) {
              sprite.setAnimIndex(2);
              continue;
            }
            if ((sprite.sheetIndex != 10) && (sprite.sheetIndex != 110)) {
              continue;
            }
            sprite.setAnimIndex(0);
            for (int k = 0; k < gameWorld.sprites.size(); k++) {
              AnimationSprite other = (AnimationSprite) gameWorld.sprites.elementAt(k);
              if ((other.sheetIndex == 65) && (other.animIndex == 100)) {
                other.setAnimIndex(99);
              }
            }
          } else {
            sprite.setAnimIndex(1);
          }
        }
      }
    }

    blockInput = false;
    // Story values listed in storyMilestones reset the sheet-100 sprites with id 88 to anim 0.
    int currentStory = Integer.parseInt(gameWorld.state.data.getValue("story"));

    for (int i = 0; i < storyMilestones.length; i++) {
      if (storyMilestones[i] == currentStory) {
        for (int j = 0; j < gameWorld.sprites.size(); j++) {
          AnimationSprite sprite = (AnimationSprite) gameWorld.sprites.elementAt(j);
          if ((sprite.sheetIndex == 100) && (sprite.tmpShorts[0] == 88)) {
            sprite.setAnimIndex(0);
          }
        }
      }
    }

    // Non-falling platforms get a controller linking them to the hero; the ninth argument is 1
    // when the platform's tmpShorts[0] is non-zero.
    for (int j = 0; j < gameWorld.sprites.size(); j++) {
      AnimationSprite sprite;
      if (isPlatformType(sprite = (AnimationSprite) gameWorld.sprites.elementAt(j)) && !isFallingPlatform(levelIndex, sprite)) {
        if (sprite.tmpShorts[0] == 0) {
          controllers.register(gameWorld.player, sprite, 0, 1, sprite.x, sprite.getY(), 0, 0, 0, 0);
        } else {
          controllers.register(gameWorld.player, sprite, 0, 1, sprite.x, sprite.getY(), 0, 0, 1, 0);
        }
      }
    }

    // The rows are rebuilt on every level. If no row starts with the current story, storyGroup
    // keeps its previous or saved value; when several rows match, the last one wins.
    storyGroups = new int[8][];
    for (byte i = 0; i < storyGroups.length; i++) {
      String[] parts = PointTransform.split(GameWorld.getString(i + 118), ",");
      storyGroups[i] = new int[parts.length];
      for (byte k = 0; k < storyGroups[i].length; k++) {
        storyGroups[i][k] = Integer.parseInt(parts[k]);
      }
    }

    int storyLevel = Integer.parseInt(gameWorld.state.data.getValue("story"));
    for (byte i = 0; i < storyGroups.length; i++) {
      if (storyLevel == storyGroups[i][0]) {
        storyGroup = i;
      }
    }

    // On level 1, sheet-103 gate i switches to anim 1 when value i of the group is 1; onKeyState
    // reads the same value to decide whether the gate can be passed.
    if (levelIndex == 1) {
      for (byte i = 1; i < storyGroups[storyGroup].length; i++) {
        for (int j = 0; j < gameWorld.sprites.size(); j++) {
          AnimationSprite sprite = (AnimationSprite) gameWorld.sprites.elementAt(j);
          if ((sprite.sheetIndex == 103) && (sprite.tmpShorts[0] == i) && (storyGroups[storyGroup][i] == 1)) {
            sprite.setAnimIndex(1);
          }
        }
      }
    }

    // starter items on a new game
    if (!introDone) {
      // Gives 10 each of props 0 and 6, then lists the consumables and walks the first two
      // entries. Because pendingFlag is set just before the tests, each type-0 entry goes through
      // the pendingFlag branch. It becomes the HP auto-use potion if it has an HP bonus, otherwise
      // the MP one, at 50 percent.
      if (!skipStarterItems) {
        addParam(propEnames[0], 10);
        addParam(propEnames[6], 10);
        loadItemList(1);
        listCursor = 0;
        listTop = 0;
        for (int j = 0; j <= 1; j++) {
          int index = j;
          if ((j >= 0) && (index < itemList.size())) {
            ItemCard item = (ItemCard) itemList.elementAt(index);
            boolean restoresBoth = false;
            pendingFlag = true;
            if ((item.getHpBonus() != -1) && (item.getMpBonus() != -1)) {
              restoresBoth = true;
            }
            if (item.getType() == 0) {
              if ((!tipShown) && (!pendingFlag)) {
                dropType = 0;
                tipButtons = restoresBoth ? menuButtonsShort : menuButtonsFull;
                tipShown = true;
              } else if (pendingFlag) {
                if (item.getHpBonus() != -1)
                  pendingHeroHp = new StringBuffer().append(item.getDescription()).append(",").append(50).toString();
                else if (item.getMpBonus() != -1)
                  pendingHeroMp = new StringBuffer().append(item.getDescription()).append(",").append(50).toString();
                restorePendingHeroes();
                pendingFlag = false;
              } else if (!restoresBoth) {
                if (dropType == 0) {
                  if (item.getHpBonus() != -1)
                    pendingHp = hpPotionPercent;
                  else if (item.getMpBonus() != -1)
                    pendingHp = mpPotionPercent;
                  pendingFlag = true;
                  tipShown = false;
                } else if (dropType == 1) {
                  useItem(index, 0);
                  tipShown = false;
                } else if (dropType == 2) {
                  tipShown = false;
                }
              } else if (dropType == 0) {
                useItem(index, 0);
                tipShown = false;
              } else if (dropType == 1) {
                tipShown = false;
              }
            }
          }
        }

        // New games start with 200 money.
        gameWorld.player.setParam("money", "200");
      }
      introDone = true;
    }
  }

  /**
   * Parses each non-empty assignment "propName,percent" into its name and percent, then builds a
   * card for the matching prop whose level is the player's current stock. A name with no match
   * leaves the card unchanged.
   */
  public static void restorePendingHeroes() {
    if (!pendingHeroHp.equals("")) {
      String[] parts = PointTransform.split(pendingHeroHp, ",");
      hpPotionName = parts[0];
      hpPotionPercent = Integer.parseInt(parts[1]);
      for (int i = 0; i < propEnames.length; i++) {
        if (hpPotionName.equals(propEnames[i])) {
          String name = "未知";
          if (levelSprites[i].getType() == 0) {
            name = propsBupin[levelSprites[i].getIndex()];
          } else if (levelSprites[i].getType() == 1) {
            name = propsYifu[levelSprites[i].getIndex()];
          } else if (levelSprites[i].getType() == 2) {
            name = propsShipin[levelSprites[i].getIndex()];
          } else if (levelSprites[i].getType() == 3) {
            name = propsWuqi[levelSprites[i].getIndex()];
          } else if (levelSprites[i].getType() == 4) {
            name = propsShouji[levelSprites[i].getIndex()];
          }

          // The count is read once here; autoUsePotions keeps it current afterwards.
          int count = Integer.parseInt(gameWorld.player.getParamString(hpPotionName));
          hpPotion = null;
          hpPotion = new ItemCard(levelSprites[i], count, propEnames[i], name);
        }
      }
    }

    if (!pendingHeroMp.equals("")) {
      String[] parts = PointTransform.split(pendingHeroMp, ",");
      mpPotionName = parts[0];
      mpPotionPercent = Integer.parseInt(parts[1]);
      for (int i = 0; i < propEnames.length; i++) {
        if (mpPotionName.equals(propEnames[i])) {
          String name = "未知";
          if (levelSprites[i].getType() == 0) {
            name = propsBupin[levelSprites[i].getIndex()];
          } else if (levelSprites[i].getType() == 1) {
            name = propsYifu[levelSprites[i].getIndex()];
          } else if (levelSprites[i].getType() == 2) {
            name = propsShipin[levelSprites[i].getIndex()];
          } else if (levelSprites[i].getType() == 3) {
            name = propsWuqi[levelSprites[i].getIndex()];
          } else if (levelSprites[i].getType() == 4) {
            name = propsShouji[levelSprites[i].getIndex()];
          }

          int count = Integer.parseInt(gameWorld.player.getParamString(mpPotionName));
          mpPotion = null;
          mpPotion = new ItemCard(levelSprites[i], count, propEnames[i], name);
        }
      }
    }
  }

  // auto-use the assigned potions once HP/MP drops below the set percentage
  private static void autoUsePotions() {
    // Acts only while sheet 0 is played. The threshold test uses integers, hp*1000 <=
    // percent*MaxHP*10, so with MaxHP 200 and 30 percent, hp 60 triggers and hp 61 does not.
    // Running out of stock clears the assignment and its saved text.
    if (gameWorld.player.sheetIndex != 0) {
      return;
    }
    if ((hpPotionName != null) && (!hpPotionName.equals(""))) {
      int hp = Integer.parseInt(gameWorld.player.getParamString("hp"));
      int maxHp = Integer.parseInt(gameWorld.player.getParamString("MaxHP"));
      int scaledMax = maxHp * 1000 / 100;
      int count = Integer.parseInt(gameWorld.player.getParamString(hpPotionName));
      hpPotion.setLevel(count);
      if (count > 0) {
        if (hp * 1000 <= hpPotionPercent * scaledMax) {
          gameWorld.player.decreaseParam(hpPotionName, "1");
          applyRestore(hpPotion);
          hpPotion.setLevel(--count);
        }
      } else {
        hpPotion = null;
        hpPotionName = "";
        pendingHeroHp = "";
      }
    }
    if ((mpPotionName != null) && (!mpPotionName.equals(""))) {
      int mp = Integer.parseInt(gameWorld.player.getParamString("mp"));
      int maxMp = Integer.parseInt(gameWorld.player.getParamString("MaxMP"));
      int scaledMax = maxMp * 1000 / 100;
      int count = Integer.parseInt(gameWorld.player.getParamString(mpPotionName));
      mpPotion.setLevel(count);
      if (count > 0) {
        if (mp * 1000 <= mpPotionPercent * scaledMax) {
          gameWorld.player.decreaseParam(mpPotionName, "1");
          applyRestore(mpPotion);
          mpPotion.setLevel(--count);
          return;
        }
      } else {
        mpPotion = null;
        mpPotionName = "";
        pendingHeroMp = "";
      }
    }
  }

  // places the sprite on the entrance marker of the given sheet and id
  static void applyStatsToSprite(AnimationSprite target, int sheet, int id)
  {
    // Uses the first sprite of the given sheet whose id equals id; when there is none, the target
    // is untouched. Sheet-100 markers place the target 10 px higher. The target's width and height
    // fields receive the same x and y.
    for (int i = 0; i < gameWorld.sprites.size(); i++) {
      AnimationSprite marker;
      if (((marker = (AnimationSprite) gameWorld.sprites.elementAt(i)).sheetIndex != sheet) || (marker.tmpShorts[0] != id))
        continue;
      target.width = marker.x;
      if (sheet == 100) {
        target.height = marker.getY() - 10;
        target.setPosition(marker.x, marker.getY() - 10);
      } else {
        target.height = marker.getY();
        target.setPosition(marker.x, marker.getY());
      }

      // pendingFace 0 restores the facing the hero had when touching the gate.
      if (pendingFace == 0) {
        target.setFlippedY(pendingFlipFlag);
        return;
      }
      if (pendingFace == 1) {
        target.setFlippedY(true);
        return;
      }
      if (pendingFace == 2) {
        target.setFlippedY(false);
        return;
      }
      break;
    }
  }

  /**
   * Adds amount to a player param; does nothing without a world or a player.
   */
  private static void addParam(String key, int amount) {
    if ((gameWorld != null) && (gameWorld.player != null)) {
      gameWorld.player.increaseParam(key, new StringBuffer().append(amount).toString());
    }
  }

  /**
   * Handles a contact between two sprites reported by the world. The shop, save, gate and chest
   * flags set here are read by paint and onKeyState, and paint clears them each frame. Mode 6,
   * blockInput and a paused world suspend all contact handling.
   */
  public final void onSpriteHit(AnimationSprite actor, AnimationSprite other)
  {
    if ((gameWorld == null) || (gameWorld.state.mode == 6) || (blockInput)) {
      return;
    }
    if (GameWorld.paused) {
      return;
    }
    // Touching sheet 22 or 29 records its point for the marker drawn in paint, and a later
    // confirm press opens the shop. paint tests the sheet-29 flag first, so 29 wins when both
    // happen in one frame.
    if ((gameWorld.player == actor) && (actor.sheetIndex == 0) && (other.sheetIndex == 22)) {
      atGearShop = true;
      short[] points = other.getPoints();
      this.touchX = points[0];
      this.touchY = points[1];
    }

    if ((gameWorld.player == actor) && (actor.sheetIndex == 0) && (other.sheetIndex == 29)) {
      atTonicShop = true;
      short[] points = other.getPoints();
      this.touchX = points[0];
      this.touchY = points[1];
    }

    // Bit 27 (134217728) marks a collected pickup, and pairs involving such a sprite skip the
    // world's pair rules. Mode 4 means an NPC dialog is open.
    if ((gameWorld.state.mode != 4) && (!other.hasStateFlag(134217728)) && (!actor.hasStateFlag(134217728)))
      gameWorld.applyPairRules(actor, other);
    // A non-zero task value in the script data replaces taskId; zero leaves the last one in place.
    int task;
    if ((task = Integer.parseInt(gameWorld.state.data.getValue("task"))) != 0)
      taskId = task;

    // The rest applies only when the actor is the sprite being played, sheet 0 or sheet 88.
    if (((actor.sheetIndex == 88) || (actor.sheetIndex == 0)) && (actor.sheetIndex == gameWorld.player.sheetIndex)) {
      boolean gateBlocked = false;
      // Gates are sheet 103, or sheet 100 not in anim 3 and with an id other than 88. The rules
      // give the one-based target map, the entrance id and the facing rule. A map_num of 0 yields
      // -1, which cancels the request.
      if ((other.sheetIndex == 103) || ((other.sheetIndex == 100) && (other.animIndex != 3) && (other.tmpShorts != null) && (other.tmpShorts[0] != 88))) {
        String mapNum = gameWorld.rules.getValue("map_num");
        String entranceId = gameWorld.rules.getValue("map_en_id");
        String face = gameWorld.rules.getValue("map_face");
        levelChangePending = true;
        pendingLevel = (Integer.parseInt(mapNum) - 1);
        pendingEntrance = Integer.parseInt(entranceId);
        pendingFlipFlag = gameWorld.player.flippedY;
        // touchedGateId keeps the id of the touched gate. On level 1, onKeyState lets the hero
        // through only when that id is open in the current story group.
        touchedGateId = other.tmpShorts[0];
        pendingFace = Integer.parseInt(face);
        if (pendingLevel < 0) {
          levelChangePending = false;
        }
        // Leaving level 0 for level 1 goes to level 52 at entrance 10 until secretFlag is set,
        // which happens on touching a gate on level 53.
        if ((levelId == 0) && (pendingLevel == 1))
        {
          if (secretFlag == 0) {
            pendingLevel = 52;
            pendingEntrance = 10;
            pendingFlipFlag = false;
          }
        }
        else if (levelId == 53) {
          secretFlag = 1;
        }

        // A sheet-100 gate in anim 2 switches levels without a key press. blockInput stops further
        // contact handling, and paint performs the switch at the end of the frame.
        if ((other.sheetIndex == 100) && (other.animIndex == 2) && (levelChangePending)) {
          blockInput = true;
          gateBlocked = true;
        }
      }
      // Anim 37 is followed by 39, 40 and then 38, unless this contact triggered an auto-switch.
      if (!gateBlocked && actor.animIndex == 37) {
        actor.playSequence(new int[] { 39, 40, 38 }, 38);
      }

      if (!isChestType(other, true)) {
        boolean isPickup = false;
        for (byte i = 0; i < pickupTypes.length; i++) {
          if (pickupTypes[i] == other.sheetIndex) {
            isPickup = true;
            break;
          }
        }

        if (isPickup) {
          if (!other.hasStateFlag(134217728)) {
            other.addStateFlags(134217728);
            // The parent starts anim 1, and onSpriteUpdate removes both once it ends. Prop indexes
            // add the sizes of the earlier lists in levelSprites order: with 10 bupin and 15 yifu
            // names, sheet 106 in anim 2 gives prop 27.
            other.parent.setAnimIndex(1);
            String itemName = "无?";
            if (other.sheetIndex == 105) {
              itemName = propsBupin[other.animIndex];
              int propIndex = other.animIndex;
              addParam(propEnames[propIndex], 1);
            } else if (other.sheetIndex == 106) {
              itemName = propsShipin[other.animIndex];
              int propIndex = other.animIndex + propsBupin.length + propsYifu.length;
              addParam(propEnames[propIndex], 1);
            } else if (other.sheetIndex == 107) {
              itemName = propsWuqi[other.animIndex];
              int propIndex = other.animIndex + propsBupin.length + propsYifu.length + propsShipin.length;
              addParam(propEnames[propIndex], 1);
            } else if (other.sheetIndex == 108) {
              itemName = propsYifu[other.animIndex];
              int propIndex = other.animIndex + propsBupin.length;
              addParam(propEnames[propIndex], 1);
            } else if (other.sheetIndex == 109) {
              itemName = propsShouji[other.animIndex];
              int propIndex = other.animIndex + propsBupin.length + propsYifu.length + propsShipin.length + propsWuqi.length;
              addParam(propEnames[propIndex], 1);
            } else if (other.sheetIndex == 113) {
              // The gold amount comes from tmpShorts[0], which dropLoot writes.
              short amount = other.tmpShorts[0];
              int money = Integer.parseInt(gameWorld.player.getParamString("money"));
              gameWorld.player.setParam("money", new StringBuffer().append(money + amount).toString());
              itemName = new StringBuffer().append("Vàng").append(amount).append("个").toString();
            }

            // Refreshes the potion cards' counts now that the stock may have changed.
            autoUsePotions();
            this.messageBar.spawn(new StringBuffer().append("Nhận:").append(itemName).append("!").toString(), (short) 40, (short) 53, 9895682);
          }
        }
        else if (isSavePoint(other))
          saveMenuPending = true;
        else if ((other.sheetIndex == 65) && (other.tmpShorts != null) && (other.tmpShorts[0] == 100)) {
          // The rule tishi is one-based; restarting tipTimer makes paint open the hint on its next
          // frame.
          tipIndex = (Integer.parseInt(gameWorld.rules.getValue("tishi")) - 1);
          this.tipTimer = 0;
        }
      } else if (other.animIndex == 0) {
        // This remembers a group sprite in anim 0, so the next confirm press starts its sequence
        // 1. paint clears it every frame.
        this.lastAction[0] = other.sheetIndex;
        this.lastAction[1] = other.tmpShorts[0];
      }
    }

    // Platforms block only the hero and sheet 45.
    if (isPlatformType(other)) {
      if (actor.sheetIndex != 0) {
        if (actor.sheetIndex == 45)
          CollisionResolver.resolve(actor, other);
      } else {
        CollisionResolver.resolve(actor, other);
      }
    }
    // modeBeforeDialog keeps the mode from before the dialog; onKeyState restores it on closing the
    // dialog.
    if (((other.layer == 1) || (other.layer == 5)) && (gameWorld.state.mode != 4)) {
      this.modeBeforeDialog = gameWorld.state.mode;
      // findActions returns null when no dialog applies, which leaves the mode unchanged. A dialog
      // opens only when no paged dialog is already showing.
      this.currentChoices = ((other.layer == 1) || (other.layer == 5) ? gameState.findActions(actor, other) : null);
      if (this.currentChoices != null) {
        gameWorld.state.mode = 4;
        if (!GameMenu.hasNextPage())
          this.dialog.openDialog(this.currentChoices[0], this.currentChoices[2], this.currentChoices[1]);
      }
    }
  }

  /**
   * Passes an event pair to the world's event rules unless an NPC dialog is open. For the hero and
   * the shot sheets 118, 25 and 119, it then opens a sheet-13 chest in anim 0 and runs combat
   * unless the level is special. Mode 6 suspends it all.
   */
  public final void onSpriteEvent(AnimationSprite actor, AnimationSprite other, int phase)
  {
    if (gameWorld.state.mode == 6) {
      return;
    }

    if (gameWorld.state.mode != 4) {
      gameWorld.applyEventRules(actor, other, phase);
    }
    if ((actor.sheetIndex != 0) && (actor.sheetIndex != 118) && (actor.sheetIndex != 25) && (actor.sheetIndex != 119)) {
      return;
    }

    // Opening plays anim 1 and then 2; onSpriteUpdate records the chest and drops its loot when
    // anim 1 ends.
    if ((other.sheetIndex == 13) && (other.animIndex == 0)) {
      other.playSequence(new int[] { 1 }, 2);
    }

    if (inSpecialLevel) {
      return;
    }

    // Phase 0 means actor strikes other; any other phase means other strikes actor.
    applyCombat(actor, other, phase);
  }

  /**
   * Per-frame update for one sprite. It first runs the played hero's animation bookkeeping, clone
   * spawning and power-up damage, then a switch on the sheet for spawners, platforms, chests,
   * shots and pickups, and finally enemy death and AI. Mode 6 freezes it.
   */
  public final void onSpriteUpdate(AnimationSprite sprite)
  {
    if (gameWorld.state.mode == 6) {
      return;
    }
    short[] points;
    if ((sprite.sheetIndex == 0) && (sprite == gameWorld.player)) {
      // The immunity bit lasts invulnFrames updates of the hero.
      if ((invulnFrames > 0) && (--invulnFrames <= 0) && (sprite.hasStateFlag(8388608)))
        sprite.removeStateFlags(8388608);
      // Anim 0 clears bits 5, 13 and 17, and anims 0 and 1 turn BattleInput's auto mode off.
      // Finished anims 2, 26, 28, 31 and 35 clear bits 5, 14, 15, 13 and 16, and anim 2 also adds
      // bit 6. A finished anim 27 sets bit 6 when neither bit 6 nor bit 7 is set.
      switch (sprite.animIndex) {
      case 0:
        BattleInput.autoMode = false;
        if (sprite.hasStateFlag(32)) {
          sprite.removeStateFlags(32);
        }
        if (sprite.hasStateFlag(8192))
          sprite.removeStateFlags(8192);
        if (sprite.hasStateFlag(131072)) {
          sprite.removeStateFlags(131072);
        }
        break;
      case 1:
        BattleInput.autoMode = false;
        break;
      case 2:
        if ((sprite.animFinished) && (sprite.hasStateFlag(32))) {
          sprite.removeStateFlags(32);
          sprite.addStateFlags(64);
        }
        break;
      case 26:
        if ((sprite.animFinished) && (sprite.hasStateFlag(16384)))
          sprite.removeStateFlags(16384);
        break;
      case 27:
        if ((sprite.animFinished) && (!sprite.hasStateFlag(64)) && (!sprite.hasStateFlag(128)))
          sprite.setStateFlags(64);
        break;
      case 28:
        if ((sprite.animFinished) && (sprite.hasStateFlag(32768)))
          sprite.removeStateFlags(32768);
        break;
      case 31:
        if ((sprite.animFinished) && (sprite.hasStateFlag(8192)))
          sprite.removeStateFlags(8192);
        break;
      case 35:
        if ((sprite.animFinished) && (sprite.hasStateFlag(65536)))
          sprite.removeStateFlags(65536);
        break;
      case 36:
        // Spawners fire on updates where getAltPoints values 0 and 2 differ; the spawn uses values
        // 0 and 1 as its position.
        if ((points = sprite.getAltPoints())[0] != points[2]) {
          AnimationSprite effect = new AnimationSprite(gameWorld, 101, 1, points[0], points[1], sprite.values);
          gameWorld.addSprite(effect);
          gameWorld.setSpriteFlag(101, false);
        }
        break;
      case 38:
        if (sprite.animFinished) {
          // Effect 80 is placed at screen centre (120, 160), converted to world coordinates.
          AnimationSprite effect = new AnimationSprite(gameWorld, 80, 0, 120 + GameWorld.cameraX, 160 + GameWorld.cameraY, sprite.values);
          gameWorld.addSprite(effect);
          gameWorld.setSpriteFlag(80, false);
          sprite.playSequence(new int[] { 41 }, 41);
        }
        break;
      case 45:
        if (sprite.animFinished) {
          sprite.stopOnEnd = true;
          sprite.setLooping(true);
          sprite.setAnimIndex(0);
          sprite.markDirty();
        }
        break;
      case 49:
        if ((points = sprite.getAltPoints())[0] != points[2]) {
          AnimationSprite fireball = new AnimationSprite(gameWorld, 118, 0, points[0], points[1], sprite.values);
          if (sprite.flippedY)
            fireball.setFlippedY(true);
          gameWorld.addSprite(fireball);
          gameWorld.setSpriteFlag(80, false);
          gameWorld.addNearbyType(118);
        }
        break;
      // Anim 54 spawns hidden clones marked with bit 29 (536870912). The first spawn makes two
      // facing opposite ways that play 48 then 49; while dropCount is 1 to 3, one clone plays anim
      // 50, 51 or 52, so dropCount 2 gives anim 51.
      case 54:
        if ((points = sprite.getAltPoints())[0] != points[2]) {
          if (dropCount == 0) {
            int[] sequence = { 48, 49 };
            AnimationSprite left = new AnimationSprite(gameWorld, 0, 48, points[0], points[1], sprite.values);
            left.setFlippedY(true);
            left.playSequence(sequence, -1);
            left.addStateFlags(536870912);
            left.visible = false;
            gameWorld.addSprite(left);
            AnimationSprite right = new AnimationSprite(gameWorld, 0, 48, points[0], points[1], sprite.values);
            right.setFlippedY(false);
            right.playSequence(sequence, -1);
            right.addStateFlags(536870912);
            right.visible = false;
            gameWorld.addSprite(right);
          } else if (dropCount < 4) {
            int[] sequence = { 50 + (dropCount - 1) };
            AnimationSprite clone = new AnimationSprite(gameWorld, 0, 50 + (dropCount - 1), points[0], points[1], sprite.values);
            clone.setFlippedY(false);
            clone.playSequence(sequence, -1);
            clone.addStateFlags(536870912);
            clone.visible = false;
            gameWorld.addSprite(clone);
          }
          dropCount++;
        }
        // When anim 54 ends, the hero returns to anim 0 with all flags cleared and 20 frames of
        // immunity.
        if (sprite.animFinished) {
          sprite.clearStateFlags();
          sprite.setAnimIndex(0);
          invulnFrames = 20;
          sprite.addStateFlags(8388608);
        }
        break;
      default:
        break;
      }

      // while powered up, every fourth tick hits all enemies on screen
      if ((gameWorld.player != null) && (gameWorld.player.hasStateFlag(268435456)) && (GameWorld.bgTicks % 4 == 0)) {
        for (int i = 0; i < gameWorld.sprites.size(); i++) {
          AnimationSprite enemy;
          // Targets are attack and ranged enemies whose spareBuffer intersects the view, and each
          // gets a phase-0 strike while its hp is not negative. Ranged enemies also go through the
          // event rules once, plus once more while their hp is not negative.
          if ((isAttackType(enemy = (AnimationSprite) gameWorld.sprites.elementAt(i)) || isRangedType(enemy)) && PointTransform.intersects(GameWorld.viewBounds, enemy.spareBuffer)) {
            if (Integer.parseInt(enemy.getParamString("hp")) >= 0) {
              applyCombat(gameWorld.player, enemy, 0);
              if (isRangedType(enemy))
                gameWorld.applyEventRules(gameWorld.player, enemy, 0);
            }
            if (isRangedType(enemy)) {
              gameWorld.applyEventRules(gameWorld.player, enemy, 0);
            }
          }
        }
      }
    }

    switch (sprite.sheetIndex) {
    case 0:
      // Clones in anim 49 fire like the hero and disappear when the anim ends. Clones in anims 50
      // to 53 are removed once more than 10 px outside the 240x320 screen.
      if (sprite.hasStateFlag(536870912)) {
        switch (sprite.animIndex) {
        case 49:
          if ((points = sprite.getAltPoints())[0] != points[2]) {
            AnimationSprite fireball = new AnimationSprite(gameWorld, 118, 0, points[0], points[1], sprite.values);
            if (sprite.flippedY)
              fireball.setFlippedY(true);
            gameWorld.addSprite(fireball);
            gameWorld.setSpriteFlag(80, false);
            gameWorld.addNearbyType(118);
          }
          if (sprite.animFinished)
            gameWorld.removeSprite(sprite);
          break;
        case 50:
        case 51:
        case 52:
        case 53: {
          int screenX = sprite.x - GameWorld.cameraX;
          int screenY = sprite.getY() - GameWorld.cameraY;
          if ((screenX >= -10) && (screenX <= 250) && (screenY >= -10) && (screenY <= 330))
            break;
          gameWorld.removeSprite(sprite);
          break;
        }
        default:
          break;
        }
      }
      break;
    case 4:
    case 5:
    case 6:
    case 7:
    case 8:
    case 9:
      // On falling-platform levels, a locked platform in anim 0 plays anims 1 and 2. Leaving a
      // locked platform unlocks both it and the hero and clears the hero's bit 8 (256).
      if ((isFallingPlatform(levelId, sprite)) && (sprite.locked) && (sprite.animIndex == 0)) {
        sprite.playSequence(new int[] { 1, 2 }, 0);
      }

      if ((!PointTransform.intersects(gameWorld.player.getPoints(), sprite.getPoints())) && (sprite.locked)) {
        sprite.locked = false;
        gameWorld.player.locked = false;
        gameWorld.player.removeStateFlags(256);
      }
      break;
    case 10:
    case 110:
      // Each level is recorded once, so setupScene can replay the result on later visits.
      if ((sprite.animIndex == 3) && (sprite.animFinished) && (!petTriggers.contains(new StringBuffer().append(levelId).toString()))) {
        petTriggers.addElement(new StringBuffer().append(levelId).toString());
      }
      break;
    // Sheet 12 moves between the bounds in spareBuffer. Anim 3 waits for the hero to enter the
    // bounds, then plays 2 and 1. Anim 1 ends when the box bottom reaches bounds[3], and anim 0
    // ends when the box top reaches bounds[1]. Each end snaps that edge onto the bound, so a
    // bottom at 305 with the bound at 300 moves the sprite up 5 px.
    case 12: {
      short[] heroBox = gameWorld.player.getPoints();
      short[] bounds = sprite.spareBuffer;
      short[] box = sprite.getPoints();
      if (sprite.animIndex == 3) {
        if (PointTransform.intersects(heroBox, bounds))
          sprite.playSequence(new int[] { 2, 1 }, -1);
        break;
      }
      if (sprite.animIndex == 1) {
        if (box[3] >= bounds[3]) {
          int offset = box[3] - sprite.getY();
          sprite.setPosition(sprite.x, bounds[3] - offset);
          sprite.playSequence(new int[1], -1);
        }
        break;
      }
      if ((sprite.animIndex == 0) && (box[1] <= bounds[1])) {
        int offset = sprite.getY() - box[1];
        sprite.setPosition(sprite.x, bounds[1] + offset);
        sprite.playSequence(new int[] { 3 }, -1);
      }
      break;
    }
    case 13:
    case 14:
    case 15:
    case 16:
      if ((sprite.animIndex == 1) && (sprite.animFinished)) {
        // The record lets setupScene keep the chest open; the loot drops at the chest.
        openedChests.addElement(new StringBuffer().append(levelId).append(",").append(sprite.tmpShorts[0]).toString());
        dropLoot(sprite);
      }
      break;
    case 25:
      // On frame 2 of anim 11, sheet 25 fires a shot whose flip is the inverse of its own, and the
      // shot plays 3 and then 12. A sheet-25 sprite leaves when anim 11 or anim 12 ends.
      if (sprite.animIndex == 11) {
        if (sprite.getFrameIndex() == 2) {
          AnimationSprite shot = new AnimationSprite(gameWorld, 25, 3, sprite.x, sprite.getY(), sprite.values);
          shot.setFlippedY(true);
          if (sprite.flippedY)
            shot.setFlippedY(false);
          shot.playSequence(new int[] { 3, 12 }, -1);
          gameWorld.setSpriteFlag(shot.sheetIndex, false);
          gameWorld.addSprite(shot);
          gameWorld.addNearbyType(shot.sheetIndex);
        }
        if (sprite.animFinished)
          gameWorld.removeSprite(sprite);
        break;
      }
      if ((sprite.animIndex == 12) && (sprite.animFinished)) {
        gameWorld.removeSprite(sprite);
        gameWorld.removeNearbyType(sprite.sheetIndex);
      }
      break;
    case 36:
    case 37:
    case 97:
      // Snapped shots are removed.
      if (sprite.snapped) {
        gameWorld.removeSprite(sprite);
      }
      break;
    case 66:
    case 121:
      // Effects 66 and 121 switch to anim 1 on landing and are removed when it ends.
      if (sprite.animIndex == 0) {
        if (gameWorld.isOnGround(sprite)) {
          sprite.setAnimIndex(1);
          sprite.markDirty();
        }
        break;
      }
      if ((sprite.animIndex == 1) && (sprite.animFinished))
        gameWorld.removeSprite(sprite);
      break;
    case 67:
    case 120:
      if ((sprite.animIndex == 13) && ((points = sprite.getAltPoints())[0] != points[2])) {
        AnimationSprite shot = new AnimationSprite(gameWorld, 66, 0, points[0], points[1], sprite.values);
        shot.setFlippedY(false);
        if (sprite.flippedY)
          shot.setFlippedY(true);
        gameWorld.addSprite(shot);
      }
      break;
    case 68:
      // Sheet-68 effects in anims 0 to 3 or 5 disappear when snapped; anim 6 chains into 7, which
      // removes the sprite when done.
      if (((sprite.animIndex >= 0) && (sprite.animIndex <= 2)) || (sprite.animIndex == 3) || (sprite.animIndex == 5))
      {
        if (sprite.snapped) {
          gameWorld.removeSprite(sprite);
        }
      }
      else if (sprite.animIndex == 6) {
        if (sprite.animFinished) {
          sprite.setAnimIndex(7);
          sprite.markDirty();
        }
      }
      else if ((sprite.animIndex == 7) && (sprite.animFinished)) {
        gameWorld.removeSprite(sprite);
      }
      break;
    case 69:
      if (sprite.animIndex == 12) {
        if ((points = sprite.getAltPoints())[0] != points[2]) {
          // Anim 12 spawns a sheet-68 effect whose anim is PointTransform.random(0, 2), anim 15
          // spawns anim 5, and anim 16 spawns anim 6 placed 30 px from the hero toward the caster.
          // Each effect takes the caster's flip.
          int variant = PointTransform.random(0, 2);
          AnimationSprite effect = new AnimationSprite(gameWorld, 68, variant + 0, points[0], points[1], sprite.values);
          effect.setFlippedY(false);
          if (sprite.flippedY)
            effect.setFlippedY(true);
          gameWorld.addSprite(effect);
          gameWorld.setSpriteFlag(68, false);
        }
        break;
      }
      if (sprite.animIndex == 15) {
        if ((points = sprite.getAltPoints())[0] != points[2]) {
          AnimationSprite effect = new AnimationSprite(gameWorld, 68, 5, points[0], points[1], sprite.values);
          effect.setFlippedY(false);
          if (sprite.flippedY)
            effect.setFlippedY(true);
          gameWorld.addSprite(effect);
          gameWorld.setSpriteFlag(68, false);
        }
        break;
      }
      if ((sprite.animIndex == 16) && ((points = sprite.getAltPoints())[0] != points[2])) {
        int heroX = gameWorld.player.x;
        int heroY = gameWorld.player.getY();
        if (sprite.x - heroX < 0) {
          heroX -= 30;
        } else {
          heroX += 30;
        }
        AnimationSprite effect = new AnimationSprite(gameWorld, 68, 6, heroX, heroY, sprite.values);
        effect.setFlippedY(false);
        if (sprite.flippedY)
          effect.setFlippedY(true);
        gameWorld.addSprite(effect);
        gameWorld.setSpriteFlag(68, false);
      }
      break;
    case 72:
      // When anim 13 ends, sheet 72 places effect 73 at the hero's x and its own y.
      if ((sprite.animIndex == 13) && (sprite.animFinished)) {
        AnimationSprite effect = new AnimationSprite(gameWorld, 73, 0, gameWorld.player.x, sprite.getY(), sprite.values);
        effect.setFlippedY(false);
        if (sprite.flippedY)
          effect.setFlippedY(true);
        gameWorld.addSprite(effect);
        gameWorld.setSpriteFlag(73, false);
      }
      break;
    case 73:
      if (sprite.animFinished) {
        gameWorld.removeSprite(sprite);
      }
      break;
    case 91:
      if (sprite.animIndex == 7) {
        if (sprite.getFrameIndex() == 2) {
          AnimationSprite shot = new AnimationSprite(gameWorld, 91, 9, sprite.x, sprite.getY(), sprite.values);
          shot.setFlippedY(true);
          if (sprite.flippedY)
            shot.setFlippedY(false);
          shot.playSequence(new int[] { 9, 8 }, -1);
          gameWorld.addSprite(shot);
          gameWorld.setSpriteFlag(shot.sheetIndex, false);
        }
        if (sprite.animFinished)
          sprite.setAnimIndex(8);
        break;
      }
      if (sprite.animIndex == 8) {
        if (sprite.animFinished)
          gameWorld.removeSprite(sprite);
        break;
      }
      // Anim 9 fires a sheet-119 shot only while stepCounter is 1. boxLeft is -10 unflipped and 10
      // flipped, and boxTop follows dropDirection.
      if ((sprite.animIndex == 9) && ((points = sprite.getAltPoints())[0] != points[2]) && (sprite.stepCounter == 1)) {
        short startX = points[0];
        short startY = points[1];
        AnimationSprite shot = new AnimationSprite(gameWorld, 119, 0, startX, startY, sprite.values);
        shot.setFlippedY(true);
        shot.boxLeft = -10;
        if (sprite.flippedY) {
          shot.setFlippedY(false);
          shot.boxLeft = 10;
        }
        if (dropDirection != 0) {
          if (dropDirection == 1)
            shot.boxTop = -10;
          else if (dropDirection == 2)
            shot.boxTop = 10;
        }
        gameWorld.addSprite(shot);
        gameWorld.setSpriteFlag(shot.sheetIndex, false);
        gameWorld.addNearbyType(shot.sheetIndex);
        dropDirection++;
      }
      break;
    case 98:
      if (sprite.snapped) {
        gameWorld.removeSprite(sprite);
      }
      break;
    case 101:
      if (sprite.animFinished) {
        gameWorld.removeSprite(sprite);
        // The end of effect 101's anim 2 removes the hero's bit 19 (524288).
        if ((sprite.animIndex == 2) && (gameWorld.player.hasStateFlag(524288)))
          gameWorld.player.removeStateFlags(524288);
      }
      break;
    case 102:
      // The level-up effect 102 follows the hero until it ends.
      sprite.setPosition(gameWorld.player.x, gameWorld.player.getY());
      if (sprite.animFinished)
        gameWorld.removeSprite(sprite);
      break;
    case 104:
      if (sprite.animFinished)
        gameWorld.removeSprite(sprite);
      break;
    case 105:
    case 106:
    case 107:
    case 108:
    case 109:
    case 113:
      // Pickups keep their parent sprite at their own position. Bit 24 (16777216) marks a fresh
      // drop: while it is 1 to 30 px above its spawn y (kept in speedY) it is lifted 30 px more,
      // otherwise bit 25 is added.
      sprite.parent.setPosition(sprite.x, sprite.getY());
      // dropped loot first bounces up, then settles
      if (sprite.hasStateFlag(16777216)) {
        if ((sprite.speedY - sprite.getY() <= 30) && (sprite.speedY - sprite.getY() > 0)) {
          sprite.setPosition(sprite.x, sprite.getY() - 30);
        } else {
          sprite.addStateFlags(33554432);
        }
      }
      // A collected pickup is removed, with both it and its parent marked, once the parent's anim
      // 1 ends.
      if ((sprite.hasStateFlag(134217728)) && (sprite.parent.animIndex == 1) && (sprite.parent.animFinished)) {
        sprite.parent.marked = true;
        sprite.marked = true;
        gameWorld.removeSprite(sprite);
      }
      break;
    case 118:
      if (sprite.animFinished) {
        gameWorld.removeSprite(sprite);
        gameWorld.removeNearbyType(118);
      }
      break;
    case 119:
      if (sprite.animIndex != 3) {
        if (sprite.snapped)
          sprite.setAnimIndex(3);
        break;
      }
      if (sprite.animFinished) {
        gameWorld.removeSprite(sprite);
        gameWorld.removeNearbyType(sprite.sheetIndex);
      }
      break;
    default:
      break;
    }

    // Enemy death and AI run only outside special levels and while the world state is not 2.
    if ((!inSpecialLevel) && (gameWorld.getState() != 2)) {
      if (isAttackType(sprite)) {
        // Hp at or below 0 starts the death sequence 3, 4, 5 then 6 once, adding bit 20 (1048576),
        // and drops loot; the sprite is removed when anim 10 ends.
        if (Integer.parseInt(sprite.getParamString("hp")) <= 0) {
          if (!sprite.hasStateFlag(1048576)) {
            sprite.playSequence(new int[] { 3, 4, 5 }, 6);
            sprite.addStateFlags(1048576);
            sprite.visible = true;
            dropLoot(sprite);
            return;
          }
          if ((sprite.animIndex == 10) && (sprite.animFinished)) {
            sprite.marked = true;
            gameWorld.removeSprite(sprite);
            return;
          }
        } else {
          resetAttackFlag(sprite);
          // Bit 18 (262144) is set by resetAttackFlag when anim 3 ends, after which no more AI
          // steps run.
          if (!sprite.hasStateFlag(262144)) {
            applyAiStep(sprite, new int[1]);
            gameWorld.applyAiTrigger(gameWorld.player, sprite);
            return;
          }
        }
      } else if (isRangedType(sprite)) {
        if (Integer.parseInt(sprite.getParamString("hp")) <= 0) {
          if (!sprite.hasStateFlag(1048576)) {
            sprite.playSequence(new int[] { 3, 4, 5 }, 6);
            sprite.addStateFlags(1048576);
            dropLoot(sprite);
            return;
          }
          if ((sprite.animIndex == 10) && (sprite.animFinished)) {
            // The death of a sheet-69 sprite starts the closing scroll and freezes the world in
            // mode 6.
            if (sprite.sheetIndex == 69) {
              closingActive = true;
              gameWorld.state.mode = 6;
            }
            sprite.marked = true;
            gameWorld.removeSprite(sprite);
            return;
          }
        } else {
          resetAttackFlag(sprite);
          if (!sprite.hasStateFlag(262144)) {
            // Ranged enemies pass a six-entry sequence ending in 11, so applyAiStep replays it
            // only after anim 11 has finished.
            applyAiStep(sprite, new int[] { 0, 0, 0, 0, 0, 11 });
            gameWorld.applyAiTrigger(gameWorld.player, sprite);
          }
        }
      }
    }
  }

  /**
   * Runs one frame. It counts down the pet cooldowns, clears the per-frame contact flags, updates
   * the platforms and renders the world, then draws the shop marker, status panel, HUD and
   * dialogs. After that it applies level-ups and potions and handles hints, the ending, the
   * closing scroll, the payment screen and a pending auto-switch. It stops after the potions while
   * the world is paused.
   */
  public final void paint(Graphics g)
  {
    // The shop flags are copied before clearing so the marker can still be drawn this frame.
    int touchedMarker = 0;
    int touchedAtMarker = 0;
    if (atGearShop) {
      touchedAtMarker = 1;
    }
    if (atTonicShop) {
      touchedMarker = 1;
    }
    soundLevel = MusicPlayer.volume;
    if (csjCooldown > 0) {
      csjCooldown--;
    }

    if (hdjCooldown > 0) {
      hdjCooldown--;
    }

    // Cleared before the world renders; contacts reported after this point set them again for the
    // next key press.
    atTonicShop = false;
    atGearShop = false;
    levelChangePending = false;
    saveMenuPending = false;
    this.lastAction[0] = -1;
    this.lastAction[1] = -1;
    // The frame starts with the 240x320 screen filled green (0x00FF00).
    g.setColor(65280);
    g.fillRect(0, 0, 240, 320);

    controllers.updateAll();
    gameWorld.render(g);
    // Prompt image 6 is drawn above the touched shop with anchor 33 (bottom centre); the gear
    // marker sits 2 px further right.
    if (touchedMarker != 0) {
      ImageBank.drawImage(6, g, this.touchX + 23 - GameWorld.cameraX, this.touchY - 4 - GameWorld.cameraY, 33);
    } else if (touchedAtMarker != 0) {
      ImageBank.drawImage(6, g, this.touchX + 2 + 23 - GameWorld.cameraX, this.touchY - 4 - GameWorld.cameraY, 33);
    }

    // The status panel is hidden on level 1, on level 54 and when sheet 0 is not the one being
    // played.
    if ((this.dialog != null) && (levelId != 1) && (gameWorld != null) &&
      (gameWorld.player.sheetIndex == 0) && (levelId != 54)) {
      String hp = gameWorld.player.getParamString("hp");
      String maxHp = gameWorld.player.getParamString("MaxHP");
      String mp = gameWorld.player.getParamString("mp");
      String maxMp = gameWorld.player.getParamString("MaxMP");
      String level = gameWorld.player.getParamString("PlayLevel");
      String anger = gameWorld.player.getParamString("Anger");
      String angerCount = gameWorld.player.getParamString("AngerCount");
      String exp = gameWorld.player.getParamString("exp");
      String money = gameWorld.player.getParamString("money");
      String atk = gameWorld.player.getParamString("atk");
      String def = gameWorld.player.getParamString("def");
      String dodge = gameWorld.player.getParamString("Dodge");
      String crit = gameWorld.player.getParamString("Crit");
      // Pet ownership is refreshed here, so drawPetBars follows the player params.
      csjadd = Byte.parseByte(gameWorld.player.getParamString("csjadd"));
      hdjadd = Byte.parseByte(gameWorld.player.getParamString("hdjadd"));
      // Negative hp is shown as 0 and opens the death dialog once; closing it returns to the menu
      // through onKeyState.
      if (Integer.parseInt(hp) < 0) {
        hp = "0";
        if ((!this.hintShown) && (!GameMenu.hasNextPage())) {
          gameWorld.state.mode = 6;
          this.dialog.openDialog("Chết:Trở Về Menu,Chọn Lưu trữ gần nhất để tiếp tục.", "1", "0");
          this.hintShown = true;
        }
      }
      // The exp-needed figure is the table entry at the current level.
      this.dialog.drawStatusPanel(g, level, maxHp, hp, maxMp, mp, anger, angerCount, new StringBuffer().append(heroStatTable[4][Integer.parseInt(level)]).toString(), exp, money, atk, def, crit, dodge);
      this.dialog.paintMenu(g);
    }
    this.hud.render(g);
    this.messageBar.draw(g);
    if (((gameState.getState() == 1) || (gameState.getState() == 3)) && (this.currentChoices != null) && (this.currentChoices[0] != null) && (this.dialog != null))
      this.dialog.drawDialog(g);
    // level up once the experience exceeds the table value
    if ((gameWorld != null) && (gameWorld.player.sheetIndex == 0)) {
      int level = Integer.parseInt(gameWorld.player.getParamString("PlayLevel"));
      // The top level is the last one the experience table has a value for.
      if (level < heroStatTable[4].length - 1) {
        int exp = Integer.parseInt(gameWorld.player.getParamString("exp"));
        // Excess exp carries over: level 3 with a need of 500 and exp 520 becomes level 4 with exp
        // 20. applyLevelStats receives the old level, so the new stats come from index 3.
        if (exp > heroStatTable[4][level]) {
          gameWorld.player.setParam("PlayLevel", new StringBuffer().append(level + 1).toString());
          gameWorld.player.setParam("exp", new StringBuffer().append(exp - heroStatTable[4][level]).toString());
          applyLevelStats(level);
          AnimationSprite effect = new AnimationSprite(gameWorld, 102, 0, gameWorld.player.x, gameWorld.player.getY());
          gameWorld.addSprite(effect);
          gameWorld.setSpriteFlag(102, false);
        }
      }
    }
    // Runs every frame, so an assigned potion fires as soon as its threshold is crossed.
    autoUsePotions();
    g.setColor(65535);
    if (GameWorld.paused) {
      return;
    }
    // The hint dialog opens on the first frame of tipTimer and stays drawn, with the world in mode
    // 6, until a confirm key resets tipIndex.
    if (tipIndex != -1) {
      this.tipTimer += 1;
      if ((this.tipTimer == 1) && (!GameMenu.hasNextPage())) {
        this.dialog.openDialog(GameWorld.getString(105 + tipIndex), "0", "1");
        gameWorld.state.mode = 6;
      }
      if (this.tipTimer > 1) {
        gameWorld.state.mode = 6;
        if (this.dialog != null)
          this.dialog.drawDialog(g);
      }
    }

    if (((tipVisible) || (this.hintShown)) && (this.dialog != null)) {
      this.dialog.drawDialog(g);
    }
    // While bit 17 is set together with bit 6 or 7, the hero is pushed 7 px per frame, left when
    // flipped and right otherwise, and moved in the world.
    if ((gameWorld.player.sheetIndex == 0) && (gameWorld.player.hasStateFlag(131072)) && ((gameWorld.player.hasStateFlag(64)) || (gameWorld.player.hasStateFlag(128))))
    {
      if (gameWorld.player.flippedY)
        gameWorld.player.x -= 7;
      else
        gameWorld.player.x += 7;
      gameWorld.moveSprite(gameWorld.player);
    }
    gameWorld.state.data.getValue("story");
    gameWorld.state.data.getValue("talk");
    // A milestone pair for the one-based level and the current story re-enables combat.
    if (inSpecialLevel)
      for (byte i = 0; i < milestoneRules.length; i++) {
        if ((milestoneRules[i][0] == levelId + 1) && (Integer.parseInt(gameWorld.state.data.getValue("story")) == milestoneRules[i][1])) {
          inSpecialLevel = false;
          break;
        }
      }

    // Ending on level 54 at story 32270: once the bars cover the screen the caption shows, and
    // after 16 such frames the game moves to level 39 with story and talk reset to 500.
    if ((levelId == 54) && (Integer.parseInt(gameWorld.state.data.getValue("story")) == 32270) && (fadeTransition(g))) {
      gameWorld.state.mode = 6;
      g.setColor(16777215);
      g.drawString("1000 năm sau...", 120, 140, 17);
      if (++endingFrames >= 16) {
        levelChangePending = true;
        pendingLevel = 39;
        gameWorld.state.data.setValue("story", 500);
        gameWorld.state.data.setValue("talk", 500);
        switchPendingScene();
      }
    }
    if (closingActive) {
      if (fadeTransition(g)) {
        g.setClip(0, 71, 240, 163);
        g.setColor(16777215);
        // The text scrolls one pixel per frame from y 234 inside the clip 71..234. The first frame
        // measures the text height, and the scroll ends once closingFrames reaches it.
        int textBottom = drawWrappedText(g, this.closingText, 234, 120, 234 - closingFrames, 20, 17);
        if (closingFrames == 0)
          this.closingHeight = (textBottom - 71);
        g.setClip(0, 0, 240, 320);
        // Reaching the measured height ends the scroll and returns to the menu. With 10 lines the
        // text bottom is 434, so the scroll runs 363 frames.
        if (++closingFrames >= this.closingHeight) {
          closingActive = false;
          returnToMenu();
        }
      }
    }
    else fadeFrames = 0;

    // While GameMenuCanvas.readPaidFlag returns 0 for the record store, a PaymentCanvas at screen
    // 1 is created and painted over level 39 on every frame.
    if ((GameMenuCanvas.readPaidFlag(GameMenuCanvas.recordStoreName) == 0) && (levelId == 39)) {
      GameMenuCanvas.app = new PaymentCanvas(huluwa.instance);
      GameMenuCanvas.app.screen = 1;
      GameMenuCanvas.app.paint(g);
    }

    // For the auto-switch set by onSpriteHit, the world is paused and the switch is performed
    // after the frame has been drawn.
    if ((blockInput) && (levelChangePending)) {
      GameWorld.paused = true;
      switchPendingScene();
      blockInput = false;
    }
  }

  /**
   * Draws text in lines centred at x with anchor 17 (top centre), 20 px apart. A line breaks at a
   * newline or when the summed character widths exceed 234 px. Returns the y below the last line,
   * so text about 500 px wide with narrow characters and no newline takes three lines and returns
   * y + 60.
   */
  private static int drawWrappedText(Graphics g, String text, int maxWidth, int x, int y, int lineHeight, int anchor)
  {
    while (true) {
      int breakAt = 0;
      Font font = g.getFont();
      int limit = 234;
      int lineWidth = 0;
      int pos = 0;
      while (pos < text.length()) {
        char ch;
        if ((ch = text.charAt(pos)) == '\n') {
          breakAt = pos + 1;
          break;
        }
        if ((lineWidth += font.charWidth(ch)) > limit) {
          breakAt = pos;
          break;
        }
        pos++;
      }

      String line;
      if (breakAt == 0) {
        g.drawString(text, x, y, 17);
        return y + 20;
      }
      // A break at a newline leaves the newline out of the drawn line.
      if (text.charAt(breakAt - 1) == '\n')
        line = text.substring(0, breakAt - 1);
      else
        line = text.substring(0, breakAt);
      g.drawString(line, x, y, 17);
      text = text.substring(breakAt, text.length());
      y += 20;
    }
  }

  // closes black bars from top and bottom; true once the screen is covered
  private static boolean fadeTransition(Graphics g)
  {
    // Each call grows the top and bottom black bars by 10 px. After 16 calls they meet at 160, and
    // later calls keep the value at 160 and return true each time.
    fadeFrames += 10;
    g.setColor(0);
    g.fillRect(0, 0, 240, fadeFrames);
    g.fillRect(0, 320 - fadeFrames, 240, 160);
    if (fadeFrames >= 160) {
      fadeFrames -= 10;
      return true;
    }
    return false;
  }

  /**
   * Sets MaxHP, MaxMP, atk, Crit, def and Dodge to the table values at index level, re-adds the
   * bonuses of every worn item, then refills hp and mp to the new maxima.
   */
  private static void applyLevelStats(int level)
  {
    short maxHp = heroStatTable[0][level];
    gameWorld.player.setParam("MaxHP", new StringBuffer().append(maxHp).toString());
    short maxMp = heroStatTable[1][level];
    gameWorld.player.setParam("MaxMP", new StringBuffer().append(maxMp).toString());
    short atk = heroStatTable[2][level];
    gameWorld.player.setParam("atk", new StringBuffer().append(atk).toString());
    short crit = heroStatTable[5][level];
    gameWorld.player.setParam("Crit", new StringBuffer().append(crit).toString());
    short def = heroStatTable[3][level];
    gameWorld.player.setParam("def", new StringBuffer().append(def).toString());
    short dodge = heroStatTable[6][level];
    gameWorld.player.setParam("Dodge", new StringBuffer().append(dodge).toString());
    // equipSlot adds the bonuses on top of the freshly set base values, so each worn item is
    // counted once.
    for (byte i = 0; i < heroSlots.length; i++) {
      if (heroSlots[i] != null) {
        equipSlot(heroSlots[i], i);
      }
    }
    String fullHp = gameWorld.player.getParamString("MaxHP");
    gameWorld.player.setParam("hp", fullHp);
    String fullMp = gameWorld.player.getParamString("MaxMP");
    gameWorld.player.setParam("mp", fullMp);
  }

  /**
   * During normal play (mode 0), releasing a key in mask 0x4, 0x8, 0x100 or 0x400 returns the hero
   * from bits 10 or 11 to anim 0. Nothing happens if any of bits 6, 7, 13, 15, 16 or 28 is set.
   */
  public final void onKeyRelease(int keys)
  {
    if (gameWorld.state.mode != 0) {
      return;
    }
    if (((keys & 0x4) != 0) || ((keys & 0x8) != 0) || ((keys & 0x100) != 0) || ((keys & 0x400) != 0))
    {
      if ((gameWorld.player.hasStateFlag(8192)) ||
        (gameWorld.player.hasStateFlag(64)) ||
        (gameWorld.player.hasStateFlag(128)) ||
        (gameWorld.player.hasStateFlag(32768)) ||
        (gameWorld.player.hasStateFlag(65536)) ||
        (gameWorld.player.hasStateFlag(268435456))) {
        return;
      }

      if ((gameWorld.player.hasStateFlag(1024)) || (gameWorld.player.hasStateFlag(2048))) {
        gameWorld.player.setAnimIndex(0);
        gameWorld.player.removeStateFlags(1024);
        gameWorld.player.removeStateFlags(2048);
      }
    }
  }

  /**
   * Handles keys in priority order. Level 1 ignores keys 131072 and 65536, held keys go to
   * BattleInput, and power-up bit 28 blocks the rest. Then come task hints, gate confirmation,
   * dialog paging and closing, menu open and close, chests, the save point, the shops, and finally
   * BattleInput.
   */
  public final void onKeyState(int key, boolean held)
  {
    if ((levelId == 1) && ((key == 131072) || (key == 65536))) {
      return;
    }
    // Held keys drive BattleInput only when no menu is visible or working.
    if (held) {
      if ((!GameMenu.isVisible()) && (!GameMenu.isWorking()))
        BattleInput.handleKey(gameWorld.player, key, 1);
      return;
    }
    if ((gameWorld == null) || (gameWorld.player.hasStateFlag(268435456))) {
      return;
    }
    // Key 131072 during play shows the current task's hint, string 106 + taskId - 1, so taskId 2
    // gives string 107.
    if ((gameWorld.state.mode == 0) && (key == 131072) && (!GameMenu.isWorking()) && (taskId > 0) && (taskId > 0) && (!GameMenu.hasNextPage())) {
      this.dialog.openDialog(GameWorld.getString(106 + (taskId - 1)), "1", "0");
      gameWorld.state.mode = 6;
      tipVisible = true;
    }
    // The confirm keys 1048576 and 512 on a gate switch level. On level 1 the gate must also be
    // open in the current story group; a closed gate shows the task hint instead.
    if (((key == 1048576) || (key == 512)) && (!GameMenu.isVisible()) && (!GameMenu.isWorking()) && (levelChangePending)) {
      if (((levelId == 1) && (storyGroups[storyGroup][touchedGateId] == 1)) || (levelId != 1)) {
        switchPendingScene();
        return;
      }
      if ((taskId > 0) && (!GameMenu.hasNextPage())) {
        this.dialog.openDialog(GameWorld.getString(106 + (taskId - 1)), "1", "0");
        gameWorld.state.mode = 6;
        tipVisible = true;
      }
      return;
    }
    // The confirm and advance keys (1048576, 512, 4096, 2) page a hint or menu dialog. On its last
    // page they close it and return to play mode, and after the death dialog they return to the
    // menu.
    if (((key == 1048576) || (key == 512) || (key == 4096) || (key == 2)) && ((tipIndex != -1) || ((gameWorld.state.mode == 6) && (!GameMenu.isWorking())))) {
      if ((gameWorld.state.mode == 6) && (!GameMenu.hasNextPage())) {
        gameWorld.state.mode = 0;
        GameMenu.closeDialog();
        tipVisible = false;
        tipIndex = -1;
        if (this.hintShown)
          returnToMenu();
        return;
      }
      GameMenu.nextPage();
    }

    // The same keys page an NPC dialog. On its last page the mode from before the dialog is
    // restored, and on level 0 the jiaxue and zhuangbei rules are captured.
    if ((key == 1048576) || (key == 512) || (key == 4096) || (key == 2)) {
      if ((gameWorld.state.mode == 4) && (!GameMenu.hasNextPage())) {
        gameWorld.state.mode = this.modeBeforeDialog;
        GameMenu.closeDialog();
        tipIndex = -1;
        if (levelId == 0) {
          jiaxueBonus = Integer.parseInt(gameWorld.rules.getValue("jiaxue"));
          zhuangbeiBonus = Integer.parseInt(gameWorld.rules.getValue("zhuangbei"));
        }
        return;
      }
      GameMenu.nextPage();
    }

    // A gate must be confirmed with the key handled above; any other key drops the request until
    // contact sets it again.
    levelChangePending = false;
    // While a menu is working but not visible, keys go to the dialog's own handler.
    if ((GameMenu.isWorking()) && (!GameMenu.isVisible())) {
      this.dialog.onKey(key);
      return;
    }
    // During play, key 65536 opens the game menu at state 0 except on level 38; it suspends the
    // canvas and stops the music.
    if ((key == 65536) && (!GameMenu.isVisible()) && (gameWorld.state.mode == 0)) {
      if (!GameMenu.isWorking()) {
        if (levelId == 38)
          return;
        GameCanvas.gameSuspended = true;
        System.out.println("游戏中的左软件功能");
        MusicPlayer.stopTrack();
        gameWorld.state.mode = 6;
        GameMenu.setState(0);
      }
    } else if ((key == 131072) && (!GameMenu.isVisible())) {
      if (GameMenu.isWorking()) {
        System.out.println("Trở Lại");
        GameMenu.close();
      }
    } else {
      // Confirm on a touched chest in anim 0 plays anim 1 and then 2 for every sprite with that
      // sheet and id.
      if (((key == 1048576) || (key == 512)) && (this.lastAction[0] != -1)) {
        for (int i = 0; i < gameWorld.sprites.size(); i++) {
          AnimationSprite sprite;
          if (((sprite = (AnimationSprite) gameWorld.sprites.elementAt(i)).sheetIndex == this.lastAction[0]) && (sprite.tmpShorts[0] == this.lastAction[1]) &&
            (sprite.animIndex == 0)) {
            sprite.playSequence(new int[] { 1 }, 2);
          }
        }
        return;
      }
      // A save point opens menu state 1; the shops open state 2 with tonics (0) or gear (1).
      if (((key == 1048576) || (key == 512)) && (saveMenuPending) && (!GameMenu.isVisible())) {
        saveMenuPending = false;
        if (!GameMenu.isWorking()) {
          gameWorld.state.mode = 6;
          GameMenu.setState(1);
        }
      } else if (((key == 1048576) || (key == 512)) && (atTonicShop) && (!GameMenu.isVisible())) {
        if (!GameMenu.isWorking()) {
          GameMenu.setState(2);
          buildShopList(0);
        }
      } else if (((key == 1048576) || (key == 512)) && (atGearShop) && (!GameMenu.isVisible())) {
        if (!GameMenu.isWorking()) {
          GameMenu.setState(2);
          buildShopList(1);
        }
      } else if ((!GameMenu.isVisible()) && (!GameMenu.isWorking()))
        BattleInput.handleKey(gameWorld.player, key, 1);
    }
  }

  /**
   * Writes the current game into the save slot (0-based) using the field layout of saveSlots, then
   * has SaveManager write the index, stats and scenes for the 1-based slot number.
   */
  public static void saveProgress(int slot) {
    int slotNumber = slot + 1;
    // Field 0 takes the level's display name from mapNames.
    saveSlots[(slotNumber - 1)][0] = mapNames[(levelId << 1)];
    saveSlots[(slotNumber - 1)][1] = gameWorld.player.getParamString("PlayLevel");
    // The seconds since sessionStart are added and the clock restarted: saving 100 s after the
    // last save turns 3600 into 3700.
    long elapsed = (System.currentTimeMillis() - sessionStart) / 1000L;
    sessionStart = System.currentTimeMillis();
    playTime += elapsed;
    saveSlots[(slotNumber - 1)][2] = new StringBuffer().append(playTime).toString();
    saveSlots[(slotNumber - 1)][3] = new StringBuffer().append(levelId).toString();
    saveSlots[(slotNumber - 1)][4] = gameWorld.state.data.getValue("story");
    saveSlots[(slotNumber - 1)][5] = gameWorld.state.data.getValue("talk");
    saveSlots[(slotNumber - 1)][6] = new StringBuffer().append(gameWorld.player.x).toString();
    saveSlots[(slotNumber - 1)][7] = new StringBuffer().append(gameWorld.player.getY()).toString();
    int facing;
    if (gameWorld.player.flippedY)
      facing = 0;
    else
      facing = 1;
    saveSlots[(slotNumber - 1)][8] = new StringBuffer().append(facing).toString();
    saveSlots[(slotNumber - 1)][9] = new StringBuffer().append(storyGroup).toString();
    saveSlots[(slotNumber - 1)][10] = new StringBuffer().append(taskId).toString();
    saveSlots[(slotNumber - 1)][11] = new StringBuffer().append(secretFlag).toString();
    // Four entries, each followed by a comma, with null for an empty slot; setupScene splits this
    // list on commas.
    String equipped = "";
    for (int i = 0; i < heroSlots.length; i++)
      if (heroSlots[i] == null) {
        equipped = new StringBuffer().append(equipped).append("null,").toString();
      } else {
        equipped = new StringBuffer().append(equipped).append(heroSlots[i].getDescription()).append(",").toString();
      }
    saveSlots[(slotNumber - 1)][12] = equipped;
    saveSlots[(slotNumber - 1)][13] = pendingHeroHp;
    saveSlots[(slotNumber - 1)][14] = pendingHeroMp;
    saveSlots[(slotNumber - 1)][15] = new StringBuffer().append(jiaxueBonus).toString();
    saveSlots[(slotNumber - 1)][16] = new StringBuffer().append(zhuangbeiBonus).toString();
    SaveManager.saveMapData();
    SaveManager.saveStats(slot + 1);
    SaveManager.saveScenes(slot + 1);
  }

  public final void onKeyHeld(int key, int count) {
  }

  public final void onKeyPress(int key) {
  }

  // phase 0: sprite strikes other; otherwise other strikes sprite
  private void applyCombat(AnimationSprite sprite, AnimationSprite other, int phase)
  {
    // Phase 0 handles an attacker striking a target: a hit reaction by sheet, then damage for
    // enemies and the shot's impact. Other phases handle the hero being struck: immunity and shot
    // sheets skip it, and a dodge removes a projectile. Otherwise the hero takes damage, a hurt
    // sequence, 20 immunity frames and a hit effect.
    if (phase == 0) {
      boolean ignored = false;
      for (byte i = 0; i < hitTypes.length; i++) {
        if (hitTypes[i] == other.sheetIndex) {
          ignored = true;
          break;
        }
      }

      if (ignored) {
        return;
      }
      // Sheets 34, 35, 48 to 50 and 57 to 59 only turn to the attacker's side and show a hit
      // effect.
      switch (other.sheetIndex) {
      case 34:
      case 35:
      case 48:
      case 49:
      case 50:
      case 57:
      case 58:
      case 59:
        if (sprite.flippedY)
          other.setFlippedY(true);
        else
          other.setFlippedY(false);
        spawnHitEffect(other, 101, 0);
        break;
      case 38:
      case 39:
      case 40:
      case 41:
      case 42:
      case 43:
      case 44:
      case 45:
      case 46:
      case 47:
      case 51:
      case 52:
      case 53:
      case 54:
      case 55:
      case 56:
      case 67:
      case 69:
      case 70:
      case 72:
      case 92:
      case 120:
        // The other enemies react unless they are in anim 10 or have bit 21 set. A dying one (bit
        // 20) replays the death sequence, anim 8 takes damage without a reaction, and a dodge
        // shows the dodge marker and cancels the strike.
        if ((other.animIndex != 10) && (!other.hasStateFlag(2097152))) {
          if (!other.hasStateFlag(1048576)) {
            if (other.animIndex == 8) {
              break;
            }
            if (rollDodge(other)) {
              this.hud.spawn(1, other.x, other.getPoints()[1], (byte) 3);
              return;
            }
            if (sprite.sheetIndex == 0) {
              if (sprite.flippedY)
                other.setFlippedY(true);
              else
                other.setFlippedY(false);
            }
            // Sheets 67, 69, 70 and 72 get no reaction animation. Bits 15 or 16 on the attacker,
            // or bit 18 on the target, knock the target down with 3, 4, 5 then 6. Attacker anims
            // 18 and 21 give 2 then 11, and anim 24 gives the knockdown.
            if ((other.sheetIndex != 67) && (other.sheetIndex != 69) && (other.sheetIndex != 72) && (other.sheetIndex != 70)) {
              if ((sprite.hasStateFlag(32768)) || (sprite.hasStateFlag(65536))) {
                other.playSequence(new int[] { 3, 4, 5 }, 6);
              } else if (!other.hasStateFlag(262144)) {
                if (sprite.animIndex == 18)
                  other.playSequence(new int[] { 2 }, 11);
                else if (sprite.animIndex == 21)
                  other.playSequence(new int[] { 2 }, 11);
                else if (sprite.animIndex == 24)
                  other.playSequence(new int[] { 3, 4, 5 }, 6);
              } else {
                other.playSequence(new int[] { 3, 4, 5 }, 6);
              }
            }
          } else {
            other.playSequence(new int[] { 3, 4, 5 }, 6);
          }
          spawnHitEffect(other, 101, 0);
        }
        break;
      default:
        break;
      }
      // Only enemies take damage. Shot 119 then switches to its anim 3 and sheet 25 to anim 12.
      if ((!isAttackType(other)) && (!isRangedType(other))) {
        return;
      }
      applyDamageCore(other, sprite);
      if (sprite.sheetIndex == 119) {
        if (sprite.animIndex != 3)
          sprite.setAnimIndex(3);
        return;
      }
      if ((sprite.sheetIndex == 25) && (sprite.animIndex != 12))
        sprite.setAnimIndex(12);
      return;
    }

    // Bits 23, 28 and 29 on the struck sprite cancel the hit.
    if ((sprite.hasStateFlag(8388608)) || (sprite.hasStateFlag(268435456)) || (sprite.hasStateFlag(536870912))) {
      return;
    }
    if ((isShotType(other)) || (isShotType(sprite))) {
      return;
    }
    // A dodge also removes an incoming projectile (sheets 36, 37, 97).
    if (rollDodge(sprite)) {
      this.hud.spawn(1, sprite.x, sprite.getPoints()[1], (byte) 3);
      if (isProjectileType(other))
        gameWorld.removeSprite(other);
      return;
    }
    applyDamageCore(sprite, other);

    // Without bits 6 and 7 the hurt is anim 10 then 0, with immunity. With either bit it is 10, 5
    // then 6, with immunity plus that bit (8388608 + 64 or + 128).
    if ((!sprite.hasStateFlag(64)) && (!sprite.hasStateFlag(128))) {
      sprite.playSequence(new int[] { 10 }, 0);
      sprite.addStateFlags(8388608);
    } else {
      sprite.playSequence(new int[] { 10, 5 }, 6);
      if (sprite.hasStateFlag(64))
        sprite.addStateFlags(8388672);
      else
        sprite.addStateFlags(8388736);
    }

    // invulnFrames counts down only on the hero's updates in onSpriteUpdate.
    invulnFrames = 20;
    spawnHitEffect(other, 101, 0);

    if (isProjectileType(other)) {
      gameWorld.removeSprite(other);
    }
    // A landing effect hit while in anim 0 moves on to anim 1.
    if ((other.sheetIndex == 66) || (other.sheetIndex == 121)) {
      if (other.animIndex == 0) {
        other.setAnimIndex(1);
        other.markDirty();
      } else if (other.animIndex == 0)
        gameWorld.removeSprite(other);
    }
    sprite.removeStateFlags(32768);
    sprite.removeStateFlags(65536);
  }

  /**
   * Dodge is read per mille, so a value of 50 gives about a 5 percent chance. A missing value
   * counts as 0.
   */
  private static boolean rollDodge(AnimationSprite sprite) {
    String dodge;
    if (((dodge = sprite.getParamString("Dodge")) == null) || (dodge.equals(""))) {
      dodge = "0";
    }
    int roll = PointTransform.random(0, 1000);
    return roll < Integer.parseInt(dodge);
  }

  /**
   * Computes one hit from attacker to defender, with missing params counting as 0. Damage is
   * attack minus defence, at least 1, doubled when a roll is below Crit per mille. The defender's
   * hp is lowered and the number shown. Enemy hits on the hero add anger, and a hero-side kill
   * grants the defender's exp and anger.
   */
  private void applyDamageCore(AnimationSprite defender, AnimationSprite attacker)
  {
    String atkText = attacker.getParamString("atk");
    String critText = attacker.getParamString("Crit");
    String defText = defender.getParamString("def");
    String hpText = defender.getParamString("hp");
    if ((atkText == null) || (atkText.equals("")))
      atkText = "0";
    if ((defText == null) || (defText.equals("")))
      defText = "0";
    if ((critText == null) || (critText.equals("")))
      critText = "0";
    if ((hpText == null) || (hpText.equals("")))
      hpText = "0";
    int attackerSheet;
    switch (attackerSheet = attacker.sheetIndex)
    {
    case 0:
      // Skill strikes replace atk with a random value between the skill's scaled minimum and
      // maximum, each grown 6.5 percent per hero level above 1. Bit 15 uses entries 0 and 1, and
      // bit 16 entries 3 and 4.
      if (attacker.hasStateFlag(32768)) {
        int level = Integer.parseInt(gameWorld.player.getParamString("PlayLevel"));
        int minAttack = skillLevelTable[0];
        int maxAttack = skillLevelTable[1];
        for (byte i = 1; i < level; i++) {
          minAttack = minAttack * 1065 / 1000;
          maxAttack = maxAttack * 1065 / 1000;
        }
        atkText = new StringBuffer().append(PointTransform.random(minAttack, maxAttack)).toString();
        break;
      }
      if (attacker.hasStateFlag(65536)) {
        int level = Integer.parseInt(gameWorld.player.getParamString("PlayLevel"));
        int minAttack = skillLevelTable[3];
        int maxAttack = skillLevelTable[4];
        for (byte i = 1; i < level; i++) {
          minAttack = minAttack * 1065 / 1000;
          maxAttack = maxAttack * 1065 / 1000;
        }
        atkText = new StringBuffer().append(PointTransform.random(minAttack, maxAttack)).toString();
      }
      break;
    // Sheets 3 and 12 ignore defence and hit for a twentieth or a tenth of the MaxHP table value
    // at the defender's level.
    case 3: {
      defText = "0";
      int level = Integer.parseInt(defender.getParamString("PlayLevel"));
      atkText = new StringBuffer().append(heroStatTable[0][level] / 20).toString();
      break;
    }
    case 12: {
      defText = "0";
      int level = Integer.parseInt(defender.getParamString("PlayLevel"));
      atkText = new StringBuffer().append(heroStatTable[0][level] / 10).toString();
      break;
    }
    // Pet shots hit for (pet level + 2) times the hero's table atk at index level - 1, so pet
    // level 1 and atk 40 give 120.
    case 25:
    case 119: {
      String petLevelKey = "csjLevel";
      if (attackerSheet == 119) {
        petLevelKey = "hdjLevel";
      }
      int heroLevel = Integer.parseInt(gameWorld.player.getParamString("PlayLevel"));
      short heroAttack = heroStatTable[2][heroLevel - 1];
      int petFactor = Integer.parseInt(gameWorld.player.getParamString(petLevelKey)) + 2;
      atkText = new StringBuffer().append(petFactor * heroAttack).toString();
      System.out.println(new StringBuffer().append(" herolevel =").append(heroLevel).
        append("  heroATK =").append(heroAttack).append(" sChongwuLevel = ").
        append(petFactor).append(" monsterATK =").append(atkText).toString());
      break;
    }
    default:
      break;
    }

    int attack = Integer.parseInt(atkText);
    int crit = Integer.parseInt(critText);
    int defense = Integer.parseInt(defText);
    int hp = Integer.parseInt(hpText);
    // On excluded levels the hero takes no damage.
    if (isExcludedLevel(levelId)) {
      if (defender.sheetIndex == 0)
        return;
    }
    // Power-up (bit 28) doubles the hero's attack before defence applies.
    if ((attacker.sheetIndex == 0) && (attacker.hasStateFlag(268435456))) {
      attack <<= 1;
    }
    // Hero-side attacks on a defender already at 0 hp or below do nothing, so a kill is rewarded
    // once.
    if (((attacker.sheetIndex == 0) || (attacker.sheetIndex == 25) || (attacker.sheetIndex == 119) || (attacker.sheetIndex == 118))
      && (hp <= 0))
      return;
    int roll = PointTransform.random(0, 1000);
    boolean critical = false;
    // atk 50 against def 20 deals 30, or 60 on a crit; a defender with 45 hp then drops to -15.
    int damage = attack - defense <= 0 ? 1 : attack - defense;
    if (roll < crit) {
      damage <<= 1;
      critical = true;
    }
    int remaining = hp - damage;
    defender.setParam("hp", new StringBuffer().append(remaining).toString());
    this.hud.spawn(-damage, defender.x, defender.getPoints()[1], critical ? (byte) 1 : (byte) 0);
    // Attackers other than 0, 25, 119 and 118 are enemies; only their hits on sheet 0 add anger.
    if ((attacker.sheetIndex != 0) && (attacker.sheetIndex != 25) && (attacker.sheetIndex != 119) && (attacker.sheetIndex != 118))
    {
      // an enemy hit the hero
      if (defender.sheetIndex != 0) {
        return;
      }
      addAnger(gameWorld.player, 2);
      return;
    }
    // A defender that survives gives no reward.
    if (remaining > 0) {
      return;
    }
    int rewardExp = Integer.parseInt(defender.getParamString("exp"));
    int heroExp = Integer.parseInt(gameWorld.player.getParamString("exp"));
    gameWorld.player.setParam("exp", new StringBuffer().append(heroExp + rewardExp).toString());
    this.hud.spawn(-rewardExp, defender.x, defender.getPoints()[1], (byte) 2);
    addAnger(gameWorld.player, 2);
  }

  /**
   * Adds 2 anger per call. At 100, anger wraps to 0 and AngerCount rises, up to 5, after which
   * anger stops changing. Anger 98 becomes 0 with one more count.
   */
  private static void addAnger(AnimationSprite sprite, int amount)
  {
    int anger = Integer.parseInt(sprite.getParamString("Anger"));
    int angerCount;
    if ((angerCount = Integer.parseInt(sprite.getParamString("AngerCount"))) >= 5) {
      return;
    }
    if (anger + 2 >= 100) {
      angerCount++;
      anger = 0;
      sprite.setParam("AngerCount", new StringBuffer().append(angerCount).toString());
    } else {
      anger += 2;
    }
    sprite.setParam("Anger", new StringBuffer().append(anger).toString());
  }

  // spawns the hit effect at the centre of the sprite's box
  private void spawnHitEffect(AnimationSprite sprite, int sheet, int anim)
  {
    short[] box = sprite.getPoints();
    // A box (10, 20, 30, 60) gives the centre (20, 40). The effect created is sheet 101, anim 0.
    int centerX = box[0] + (absValue(box[0] - box[2]) >> 1);
    int centerY = box[1] + (absValue(box[3] - box[1]) >> 1);
    AnimationSprite effect = new AnimationSprite(gameWorld, 101, 0, centerX, centerY);
    gameWorld.addSprite(effect);
    gameWorld.setSpriteFlag(101, false);
  }

  /**
   * Gives attack and ranged enemies bit 3 (8), the patrol branch of applyAiStep.
   */
  public static void applyFlagToTypes(AnimationSprite sprite)
  {
    for (byte i = 0; i < attackTypes.length; i++) {
      if (attackTypes[i] == sprite.sheetIndex) {
        sprite.addStateFlags(8);
      }
    }

    for (byte i = 0; i < rangedTypes.length; i++)
      if (rangedTypes[i] == sprite.sheetIndex)
        sprite.addStateFlags(8);
  }

  /**
   * True when the sprite's sheet is in attackTypes. isRangedType, isProjectileType,
   * isPlatformType, isShotType, isSavePoint and isExcludedLevel run the same linear membership
   * test over their own arrays.
   */
  public static boolean isAttackType(AnimationSprite sprite)
  {
    for (byte i = 0; i < attackTypes.length; i++) {
      if (attackTypes[i] == sprite.sheetIndex) {
        return true;
      }
    }
    return false;
  }

  public static boolean isRangedType(AnimationSprite sprite)
  {
    for (byte i = 0; i < rangedTypes.length; i++) {
      if (rangedTypes[i] == sprite.sheetIndex) {
        return true;
      }
    }
    return false;
  }

  private static boolean isProjectileType(AnimationSprite sprite)
  {
    for (byte i = 0; i < projectileTypes.length; i++) {
      if (projectileTypes[i] == sprite.sheetIndex) {
        return true;
      }
    }
    return false;
  }

  /**
   * Linear membership test on chestTypes; with skipSheet13, sheet 13 returns false before any
   * comparison.
   */
  private static boolean isChestType(AnimationSprite sprite, boolean skipSheet13)
  {
    for (byte i = 0; i < chestTypes.length; i++) {
      // With skipSheet13 set, sheet 13 never counts, even though chestTypes lists it.
      if ((skipSheet13) && (sprite.sheetIndex == 13)) {
        return false;
      }
      if (chestTypes[i] == sprite.sheetIndex) {
        return true;
      }
    }
    return false;
  }

  private static boolean isPlatformType(AnimationSprite sprite)
  {
    for (byte i = 0; i < platformTypes.length; i++) {
      if (platformTypes[i] == sprite.sheetIndex) {
        return true;
      }
    }
    return false;
  }

  /**
   * Decides which platforms fall: setupScene gives controllers to the rest, and onSpriteUpdate
   * starts the fall of these.
   */
  private static boolean isFallingPlatform(int levelIndex, AnimationSprite sprite)
  {
    // Level numbers are one-based here. For levels 9 and 13 only sprites with tmpShorts[0] == 2
    // match; other listed levels match every sprite.
    int levelNumber = levelIndex + 1;
    for (byte i = 0; i < fallingPlatformLevels.length; i++) {
      if (fallingPlatformLevels[i] == levelNumber) {
        if ((levelNumber != 13) && (levelNumber != 9)) {
          return true;
        }
        if (sprite.tmpShorts[0] == 2)
          return true;
        return false;
      }
    }
    return false;
  }

  private static boolean isShotType(AnimationSprite sprite)
  {
    for (byte i = 0; i < shotTypes.length; i++) {
      if (shotTypes[i] == sprite.sheetIndex) {
        return true;
      }
    }
    return false;
  }

  public static boolean isExcludedLevel(int level)
  {
    for (byte i = 0; i < excludedLevels.length; i++) {
      if (excludedLevels[i] == level) {
        return true;
      }
    }
    return false;
  }

  private static boolean isSavePoint(AnimationSprite sprite)
  {
    for (byte i = 0; i < savePointTypes.length; i++) {
      if (savePointTypes[i] == sprite.sheetIndex) {
        return true;
      }
    }
    return false;
  }

  /**
   * Runs one AI step for an enemy, selected by its flags. Bit 3 patrols inside spareBuffer and
   * starts a chase when the hero enters it. Bit 4 chases, faces the hero and picks an attack by
   * sheet and offset. Bit 22 climbs back after a dive. Bit 2 then runs the chosen attack and
   * returns the enemy to patrol when done, and bit 18 stops the step.
   */
  private void applyAiStep(AnimationSprite enemy, int[] sequence)
  {
    if (enemy.hasStateFlag(262144)) {
      return;
    }
    short[] points;
    if (enemy.hasStateFlag(8)) {
      // patrolling
      short[] bounds = enemy.spareBuffer;
      short[] heroBox = gameWorld.player.getPoints();
      // Hitting a bound reverses the facing; only when no bound is hit can the hero's presence
      // start a chase.
      if (clampToBounds(enemy, bounds)) {
        enemy.setFlippedY(!enemy.flippedY);
      }
      else if ((PointTransform.intersects(heroBox, bounds)) && (!enemy.hasStateFlag(16)))
        enemy.addStateFlags(16);
      // A one-entry sequence replays whenever the current anim ends, and a longer one only after
      // its last anim has ended. Anim 11 always restarts the sequence.
      boolean ready = enemy.animFinished;
      if (sequence.length > 1) {
        ready = false;
        if ((enemy.animIndex == sequence[(sequence.length - 1)]) && (enemy.animFinished))
        {
          ready = true;
        }
      }
      if (!ready) {
        if (enemy.animIndex == 11)
          enemy.playSequence(sequence, -1);
      } else
        enemy.playSequence(sequence, -1);
    }
    else if (enemy.hasStateFlag(16)) {
      // chasing the hero
      short[] bounds = enemy.spareBuffer;
      short[] heroBox = gameWorld.player.getPoints();
      clampToBounds(enemy, bounds);
      // A chase still clamps to the bounds but does not reverse the facing.
      if (enemy.sheetIndex == 44)
        this.chaseRange = 0;
      else {
        this.chaseRange = 40;
      }
      // The enemy turns only when more than chaseRange px past the hero. With a range of 40 and
      // the hero at x 200, an enemy at 150 turns flipped and one at 250 unflipped, while one
      // between 160 and 240 keeps its facing.
      int leftGap = enemy.x - (gameWorld.player.x - this.chaseRange);
      int rightGap = enemy.x - (gameWorld.player.x + this.chaseRange);
      if (leftGap < 0) {
        if (!enemy.flippedY)
          enemy.setFlippedY(true);
      }
      else if (rightGap > 0) {
        if (enemy.flippedY)
          enemy.setFlippedY(false);
      }
      boolean ready = enemy.animFinished;
      if (sequence.length > 1) {
        ready = false;
        if ((enemy.animIndex == sequence[(sequence.length - 1)]) && (enemy.animFinished))
        {
          ready = true;
        }
      }
      if (!ready) {
        if (enemy.animIndex == 11)
          enemy.playSequence(sequence, -1);
      } else
        enemy.playSequence(sequence, -1);
      // The hero leaving the bounds adds the patrol bit again.
      if ((!PointTransform.intersects(heroBox, bounds)) && (!enemy.hasStateFlag(8)))
        enemy.addStateFlags(8);
      short[] enemyBox = enemy.getPoints();
      short[] playerBox = gameWorld.player.getPoints();
      // Each offset is 0 when the enemy's centre lies strictly inside the hero box on that axis,
      // else the signed distance to the nearer edge. With the hero box at y 100 to 150, a centre
      // at 90 gives -10 and a centre at 160 gives 10.
      int centerY = enemyBox[1] + (enemyBox[3] - enemyBox[1] >> 1);
      int offsetY = centerY - playerBox[1] > 0 && centerY - playerBox[3] < 0 ? 0
        : centerY - playerBox[1] < 0 ? centerY - playerBox[1] : centerY - playerBox[3];
      short[] enemyBoxX = enemy.getPoints();
      short[] playerBoxX = gameWorld.player.getPoints();
      int centerX = enemyBoxX[0] + (enemyBoxX[2] - enemyBoxX[0] >> 1);
      int offsetX = centerX - playerBoxX[0] > 0 && centerX - playerBoxX[2] < 0 ? 0
        : centerX - playerBoxX[0] < 0 ? centerX - playerBoxX[0] : centerX - playerBoxX[2];
      switch (enemy.sheetIndex) {
      case 34:
      case 35:
        // Level with the hero it attacks with anim 12. Otherwise |offsetX| must be within 10 px of
        // reach: with cfValues[45] 3 and offsetY -30, step is 10 and reach 28, so |offsetX| 19 to
        // 37 qualifies. Only an enemy above the hero queues anim 13, but the attack bit is set
        // either way.
        if ((offsetY >= 0) && (offsetY <= 0)) {
          enemy.playSequence(new int[] { 12, 1, 1 }, 11);
          enemy.addStateFlags(4);
          if (offsetX < 0)
            enemy.setFlippedY(true);
          else
            enemy.setFlippedY(false);
        }
        else if (offsetX != 0) {
          int step = absValue(offsetY) / cfValues[45];
          int reach = (int) Math.sqrt(absValue(step * step - offsetY * offsetY));
          if ((absValue(offsetX) > reach - 10) && (absValue(offsetX) < reach + 10)) {
            if (offsetY < 0)
              enemy.playSequence(new int[] { 13, 1, 1 }, 11);
            enemy.addStateFlags(4);
            if (offsetX < 0)
              enemy.setFlippedY(true);
            else
              enemy.setFlippedY(false);
          }
        }
        break;
      case 42:
        // Within 10 px vertically, it uses anim 13 when closer than 50 px horizontally, else anim
        // 12.
        if ((offsetY < 10) && (offsetY > -10)) {
          if (absValue(offsetX) < 50) {
            enemy.playSequence(new int[] { 13, 1, 1 }, 11);
            enemy.addStateFlags(4);
            if (offsetX < 0)
              enemy.setFlippedY(true);
            else
              enemy.setFlippedY(false);
          }
          else {
            enemy.playSequence(new int[] { 12, 1 }, 11);
            enemy.addStateFlags(4);
            if (offsetX < 0)
              enemy.setFlippedY(true);
            else
              enemy.setFlippedY(false);
          }
        }
        break;
      case 48:
      case 49:
      case 50:
        // Level with the hero it uses anim 9; otherwise the same reach test as sheets 34 and 35
        // picks anim 12 above the hero and 15 below.
        if ((offsetY >= 0) && (offsetY <= 0)) {
          enemy.playSequence(new int[] { 9, 1, 1 }, 11);
          enemy.addStateFlags(4);
          if (offsetX < 0)
            enemy.setFlippedY(true);
          else
            enemy.setFlippedY(false);
        }
        else if (offsetX != 0) {
          int step = absValue(offsetY) / cfValues[45];
          int reach = (int) Math.sqrt(absValue(step * step - offsetY * offsetY));
          if ((absValue(offsetX) > reach - 10) && (absValue(offsetX) < reach + 10)) {
            if (offsetY < 0)
              enemy.playSequence(new int[] { 12, 1, 1 }, 11);
            else
              enemy.playSequence(new int[] { 15, 1, 1 }, 11);
            enemy.addStateFlags(4);
            if (offsetX < 0)
              enemy.setFlippedY(true);
            else
              enemy.setFlippedY(false);
          }
        }
        break;
      case 57:
      case 58:
      case 59:
        // Within 50 px horizontally, the diver starts anim 12.
        if (absValue(offsetX) < 50) {
          enemy.playSequence(new int[] { 12 }, -1);
          enemy.addStateFlags(4);
        }
        break;
      default:
        break;
      }
    }
    else if (enemy.hasStateFlag(4194304)) {
      // After a dive, the enemy rises 3 px per call until its box top is back at speedY. It then
      // returns to patrol (flag 8).
      if ((points = enemy.getPoints())[1] > enemy.speedY)
        enemy.setPosition(enemy.x, enemy.getY() - 3);
      else
        enemy.addStateFlags(8);
    }
    if (enemy.hasStateFlag(4)) {
      // attacking
      boolean attackDone = false;
      switch (enemy.sheetIndex) {
      case 34:
      case 35:
        // The attack ends when anim 12 ends. Anim 13 spawns shot 36 on its firing frames and also
        // ends the attack when it finishes.
        if (enemy.animIndex == 12) {
          if (enemy.animFinished)
            attackDone = true;
        }
        else if ((enemy.animIndex == 13) && ((points = enemy.getAltPoints())[0] != points[2])) {
          AnimationSprite shot = new AnimationSprite(gameWorld, 36, 0, points[0], points[1], enemy.values);
          shot.setFlippedY(false);
          if (enemy.flippedY)
            shot.setFlippedY(true);
          gameWorld.addSprite(shot);
          gameWorld.setSpriteFlag(36, false);
        }
        if (enemy.animFinished) {
          attackDone = true;
        }
        break;
      case 42:
        if ((enemy.animIndex == 12) && ((points = enemy.getAltPoints())[0] != points[2])) {
          AnimationSprite shot = new AnimationSprite(gameWorld, 98, 0, points[0], points[1], enemy.values);
          shot.setFlippedY(false);
          if (enemy.flippedY)
            shot.setFlippedY(true);
          shot.playSequence(new int[] { 0, 1, 2, 3 }, 4);
          gameWorld.addSprite(shot);
          gameWorld.setSpriteFlag(98, false);
        }
        if ((enemy.animIndex == 11) && (enemy.animFinished)) {
          attackDone = true;
        }
        break;
      case 48:
      case 49:
      case 50:
        if (enemy.animIndex == 12) {
          if ((points = enemy.getAltPoints())[0] != points[2]) {
            AnimationSprite shot = new AnimationSprite(gameWorld, 97, 0, points[0], points[1], enemy.values);
            shot.setFlippedY(false);
            if (enemy.flippedY)
              shot.setFlippedY(true);
            gameWorld.addSprite(shot);
            gameWorld.setSpriteFlag(97, false);
          }
        } else if (enemy.animIndex == 9) {
          if ((points = enemy.getAltPoints())[0] != points[2]) {
            AnimationSprite shot = new AnimationSprite(gameWorld, 97, 1, points[0], points[1], enemy.values);
            shot.setFlippedY(false);
            if (enemy.flippedY)
              shot.setFlippedY(true);
            gameWorld.addSprite(shot);
            gameWorld.setSpriteFlag(97, false);
          }
        } else if ((enemy.animIndex == 15) &&
          ((points = enemy.getAltPoints())[0] != points[2])) {
          AnimationSprite shot = new AnimationSprite(gameWorld, 97, 2, points[0], points[1], enemy.values);
          shot.setFlippedY(false);
          if (enemy.flippedY)
            shot.setFlippedY(true);
          gameWorld.addSprite(shot);
          gameWorld.setSpriteFlag(97, false);
        }

        if ((enemy.animIndex == 11) && (enemy.animFinished)) {
          attackDone = true;
        }
        break;
      case 57:
      case 58:
      case 59: {
        // Divers descend 10 px per call until the box bottom reaches the bottom of the bounds,
        // then switch to the climb-back bit.
        short[] box = enemy.getPoints();
        short[] bounds = enemy.spareBuffer;
        if (box[3] < bounds[3]) {
          enemy.setPosition(enemy.x, enemy.getY() + 10);
          break;
        }
        enemy.addStateFlags(4194304);
        break;
      }
      default:
        // Other sheets end the attack when nextMode is 1.
        if (enemy.nextMode == 1)
          attackDone = true;
        break;
      }

      if (attackDone)
        enemy.addStateFlags(8);
    }
  }

  // keeps the sprite inside its patrol bounds; true when it had to be pushed back
  private static boolean clampToBounds(AnimationSprite sprite, short[] bounds)
  {
    short[] box = sprite.getPoints();
    // The edge is the box's left minus 3, or its right plus 3 when flipped. With bounds 100 to 300
    // and a box left of 102, the edge is 99 and the overlap -1, so the sprite moves 1 px right and
    // true is returned.
    int edge = box[0] - 3;
    if (sprite.flippedY)
      edge = box[2] + 3;
    int leftOverlap = edge - bounds[0];
    int rightOverlap = edge - bounds[2];
    if (leftOverlap <= 0) {
      sprite.setPosition(sprite.x - leftOverlap, sprite.getY());
      return true;
    }
    if (rightOverlap >= 0) {
      sprite.setPosition(sprite.x - rightOverlap, sprite.getY());
      return true;
    }
    return false;
  }

  // loot table entries are triples: kind, chance (or min gold), item id (or max gold)
  private static void dropLoot(AnimationSprite sprite)
  {
    // The loot string id is tmpShorts[1], and the entry count must be a multiple of 3. A gold entry
    // drops an amount between its two numbers. Any other entry drops item 'second' of the mapped
    // sheet when a 0..99 roll is below 'first', so 30 means 30%. A first value of -1 disables an
    // entry. An unrecognised kind keeps sheet 0.
    String[] parts = PointTransform.split(GameWorld.getString(sprite.tmpShorts[1]), ",");
    int dropped = 0;
    for (int i = 0; i < parts.length; i += 3) {
      String kind = parts[i];
      int first = Integer.parseInt(parts[(i + 1)]);
      int second = Integer.parseInt(parts[(i + 2)]);
      if (kind.equals("Vàng")) {
        if (first != -1) {
          int amount = PointTransform.random(first, second);
          AnimationSprite coin = new AnimationSprite(gameWorld, 113, 0, sprite.x, sprite.getY());
          coin.addStateFlags(16777216);
          coin.speedX = coin.x;
          coin.speedY = coin.getY();
          // Each drop from one call is placed 10 px further right than the one before. speedX and
          // speedY keep the spawn point that the bounce in onSpriteUpdate measures from.
          coin.setPosition(coin.x + dropped * 10, coin.getY());
          coin.parent = new AnimationSprite(gameWorld, 111, 0, coin.x, coin.getY());
          coin.tmpShorts = new short[1];
          coin.tmpShorts[0] = (short) amount;
          gameWorld.addSprite(coin);
          gameWorld.moveSprite(coin);
          dropped++;
        }
      }
      else {
        // The five non-gold kind labels map, in the order tested, to sheets 107, 108, 106, 105 and
        // 109; each drops item number second of that sheet.
        int sheet = 0;
        if (kind.equals("武器"))
          sheet = 107;
        else if (kind.equals("衣服"))
          sheet = 108;
        else if (kind.equals("饰品"))
          sheet = 106;
        else if (kind.equals("补品"))
          sheet = 105;
        else if (kind.equals("ThiếtLập"))
          sheet = 109;
        // A first value of 30 drops the item when random(0, 99) returns 0 to 29.
        if ((first != -1) && (PointTransform.random(0, 99) < first)) {
          AnimationSprite item = new AnimationSprite(gameWorld, sheet, second, sprite.x, sprite.getY());
          item.addStateFlags(16777216);
          item.speedX = item.x;
          item.speedY = item.getY();
          item.setPosition(item.x + dropped * 10, item.getY());
          item.parent = new AnimationSprite(gameWorld, 111, 0, item.x, item.getY());
          gameWorld.addSprite(item);
          gameWorld.moveSprite(item);
          dropped++;
        }
      }
    }
  }

  /**
   * Anims 0 and 11 clear attackHit. When anim 3 ends, setStateFlags is called with bit 18
   * (262144), the bit that makes onSpriteUpdate and applyAiStep skip the AI.
   */
  private static void resetAttackFlag(AnimationSprite sprite) {
    switch (sprite.animIndex) {
    case 0:
    case 11:
      sprite.attackHit = false;
      break;
    case 3:
      if (sprite.animFinished) {
        sprite.setStateFlags(262144);
        return;
      }
      break;
    default:
      break;
    }
  }

  /**
   * Two's complement negation: ~(-5) + 1 = 5. Integer.MIN_VALUE stays negative.
   */
  private static int absValue(int value)
  {
    if (value < 0) {
      return ~value + 1;
    }
    return value;
  }

  /**
   * Reads 90 short pairs from /cfValue.bin, the first of each pair into cfValues and the second
   * into cfValues2. On a read error the values already read stay, and the rest keep 0.
   */
  private static void loadCfValues()
  {
    DataInputStream stream = null;
    try
    {
      stream = new DataInputStream("".getClass().getResourceAsStream("/cfValue.bin"));
      for (int i = 0; i < 90; i++) {
        cfValues[i] = stream.readShort();
        cfValues2[i] = stream.readShort();
      }
      return;
    } catch (IOException e) {
      return;
    } finally {
      try {
        stream.close();
      } catch (Exception e) {
      }
    }
  }

  /**
   * Splits a UTF-16 resource into lines on newline characters.
   */
  public static String[] readLines(String path) {
    return PointTransform.split((readUtf16File(path)), "\n");
  }

  // reads a little-endian UTF-16 resource, skipping its 2-byte byte-order mark
  private static String readUtf16File(String path) {
    // Collects the bytes one by one, then combines them in pairs with the low byte first, so 0x41
    // followed by 0x00 gives 'A'. The byte count after the mark must be even, or elementAt runs
    // past the end. Returns null on an IOException.
    Vector bytes = new Vector();
    try {
      InputStream in = "o".getClass().getResourceAsStream(path);
      in.skip(2L);

      int value;
      while ((value = in.read()) != -1) {
        bytes.addElement(new StringBuffer().append(value).toString());
      }
      in.close();

      StringBuffer text = new StringBuffer("");
      int i = 0;
      while (i < bytes.size()) {
        int ch = Integer.parseInt((String) bytes.elementAt(i++)) & 0xFF | Integer.parseInt((String) bytes.elementAt(i++)) << 8 & 0xFF00;
        text.append((char) ch);
      }
      return text.toString();
    } catch (IOException e) {
      System.out.println(e);
    }
    return null;
  }
}
