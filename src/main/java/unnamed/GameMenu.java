/*
 * Draws and drives the game's overlays: a paged text dialog (openDialog, nextPage, drawDialog),
 * the in-play status bar (drawStatusPanel), and a pause menu whose screen number lives in
 * _curScreen. setState picks the entry screen and sets _working. After that, paintMenu draws the
 * current screen every frame and onKey moves cursors, changes screens or acts through GameScreen,
 * whose itemList, shopList, cursor and popup fields both methods read and write. Nearly all state
 * is static, so only one menu is active at a time. Images are loaded lazily per screen and nulled
 * when a screen is left. loadImages must run before drawStatusPanel or drawDialog, which use the
 * images it loads.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameMenu {
    /**
     * Top-left corner of the dialog box, set by openDialog from the layout. Layout 0 pins it at
     * (5, 260). Any other layout puts x at 10 and centres the background image vertically on the
     * 320-pixel-high screen.
     */
    private static int _dialogX;
    private static int _dialogY;
    /**
     * True while a dialog is shown. Many onKey branches require it to be false, so an open dialog
     * blocks those menu keys. openDialog sets it from whether _bgImage loaded, and closeDialog
     * clears it.
     */
    private static boolean _dialogVisible;
    /**
     * Background for the dialog. It is reloaded from D_bg_<layout>.png on each openDialog and
     * dropped by closeDialog. drawDialog draws it directly for layout 0 and tiles it for other
     * layouts.
     */
    private static Image _bgImage;
    private static Image _bgImageAlt;
    private int _pageMode;
    /**
     * Absolute value of the layout string given to openDialog. It picks the background file name.
     * In drawDialog it chooses between the plain layout 0 and the dimmed, centred layout used for
     * every other value.
     */
    private int _pageLayout;
    /**
     * Despite the name, holds the whole dialog text handed to openDialog; this is the text that
     * _textPager splits into pages.
     */
    private static String _pageTitle;
    /**
     * Splits the dialog text into pages; hasNextPage, nextPage and drawDialog all read it. It
     * stays set after closeDialog until the next openDialog replaces it.
     */
    private static TextPager _textPager;
    /**
     * Pager for the help screen, rebuilt from gamePlay_help each time help is chosen in the system
     * menu. Screen 9 reads it both in paintMenu and onKey, so it must exist before _curScreen
     * becomes 9.
     */
    private static TextPager _storyPager;
    /**
     * Lines of the dialog page now shown, refreshed whenever _pageNum changes.
     */
    private static String[] _pageLines;
    /**
     * Current dialog page. It starts at 1 and is never raised past the pager's page count.
     */
    private static int _pageNum;
    /**
     * System face, plain style, small size (the MIDP Font constants 0, 0 and 8). Its height sets
     * the line spacing of every multi-line text block in this class.
     */
    public static Font font = Font.getFont(0, 0, 8);
    /**
     * Offset for the page arrows. The dialog's scrolling arrow steps it by 2, while the last-page
     * arrow and the help screen step it by 1, each wrapping to 0. Its range at any moment
     * therefore depends on which drawing last ran.
     */
    private int _pageArrowAnim;
    /**
     * Pager for the current task text, built in loadScreenImages for screen 5 and nulled on
     * leaving it. It is null when GameScreen.taskId is 0 or less, and then screen 5 shows no text.
     */
    private TextPager _taskPager;
    /**
     * Eight status-bar images, G_I_0 to G_I_7, loaded once by loadImages and used by index. Image
     * 1 holds the HP strip in its top half and the MP strip in its bottom half. Image 2 is
     * revealed from the right for anger. Image 4 is an eleven-cell digit strip and image 5 a
     * nine-frame pip strip. Image 7 is the experience bar, with its fill on top and its track
     * below.
     */
    private static Image[] _commonBgImages;
    private static Image _menuBgImage;
    private static Image _commonDialogBoxImage;
    private static Image _skillDialogBoxImage;
    private static Image _skillDialogKeyImage;
    private static Image _skillDialogAdornImage;
    /**
     * drawDialog treats this image's height as two halves. While more pages remain, it scrolls two
     * stacked copies through a window one image tall. Otherwise it draws the top and bottom halves
     * at y + 30 and y + 35.
     */
    private static Image _nextPageImage;
    /**
     * Animation frame for each anger pip. drawPips reads indices 1 to count, so with six entries
     * count must stay at 5 or below; index 0 is never drawn. loadImages sets every entry to 0.
     */
    private static int[] _pipFrames;
    /**
     * Copies of the last values given to drawStatusPanel. The status screen (case 1 of paintMenu)
     * draws its level, bars, money and combat stats from these, since it takes no arguments of its
     * own.
     */
    private static int _level;
    private static int _hpMax;
    private static int _hp;
    private static int _mpMax;
    private static int _mp;
    private static int _expMax;
    private static int _exp;
    private static int _money;
    private static int _attack;
    private static int _defense;
    private static int _critRate;
    private static int _dodgeRate;
    /**
     * True while the pause menu is open. paintMenu draws nothing when it is false, and most onKey
     * branches act only when it is true. setState sets it from the result of image loading, and
     * close clears it.
     */
    private static boolean _working;
    /**
     * Main-menu art. Image 0 holds six normal rows stacked vertically, image 1 the same six rows
     * highlighted, and image 2 six icons side by side, one per row.
     */
    private static Image[] _gameStateImages;
    /**
     * Fixed stagger of 5 px per row. Lower rows start further left, so they arrive later.
     */
    private static final int[] _gameStateImageScroll;
    /**
     * Current x offset of each main-menu row. It is negative while the row slides in, and
     * paintMenu clamps it to 0.
     */
    private static int[] _gameStateImageScrollX;
    /**
     * Pixels added to every row offset per frame. It starts at 20, drops by 2 each frame and never
     * falls below 2.
     */
    private static int _menuSlideSpeed;
    /**
     * Highlighted main-menu row, 1 to 6, wrapping both ways. Choosing it makes _curScreen equal to
     * it, so row 1 opens screen 1 and row 6 opens screen 6.
     */
    private static int _mainMenuIndex;
    /**
     * Shop tab. 0 shows GameScreen.shopList for buying and 1 shows GameScreen.itemList for
     * selling; code 16 toggles it in onKey.
     */
    private static int _curSkillImageIndex;
    /**
     * Shop cursor. _curSkillPosIndexX is the row, 0 to 2, and _curSkillPosIndexY the column, 0 to
     * 4. The item index is 5 * row + column + 5 * GameScreen.selectedSlot, so row 1, column 3 on
     * slot 2 gives 5 + 3 + 10 = 18.
     */
    private static int _curSkillPosIndexX;
    private static int _curSkillPosIndexY;
    /**
     * Vertical offset, 0 to 2, that moves the highlighted main-menu icon up and down.
     */
    private int _bagImageAnim;
    /**
     * Help page shown, 1-based. onKey clamps it to 1 through the pager's page count.
     */
    private int _helpPage = 1;
    /**
     * Labels printed before each slot's first field on the slot screens, one per slot index 0 to
     * 2.
     */
    private String[] _saveSlotNames = { "Kho 1", "Kho 2", "Kho 3" };
    private String _saveTimeLabel = "Time";
    /**
     * Offset, 0 to 2, that moves the options screen's left arrow further left and its right arrow
     * further right.
     */
    private int _saveImageAnim;
    /**
     * Offset, 0 to 2, that moves the two arrows beside the selected slot on screens 7, 10 and
     * 10000. Both drawing paths advance this same counter.
     */
    private int _saveSlotX;
    /**
     * Anchor of the options screen's panel. The first pair gives x 40, and y 110 + 30 = 140 for
     * the framed box.
     */
    private final int[][] _skillSlotPos = { { 40, 110 }, { 40, 185 }, { 120, 185 } };
    /**
     * Top-left corners of the four equipment slots on screen 3, two per row. Slots 0 and 1 are on
     * top and 2 and 3 below, so moving by 2 changes row.
     */
    private final int[][] _skillPosIndex = { { 60, 80 }, { 149, 80 }, { 60, 115 }, { 149, 115 } };
    /**
     * Screen the pause menu is on. 0 is the main menu and 1 to 6 are its choices. From screen 6, 7
     * is the slot screen that calls enterLevel, 8 is options, 9 is help and 10000 is the slot
     * screen that calls saveProgress. 10 is the same save screen opened by setState(1), and 11 is
     * the shop opened by setState(2).
     */
    private static int _curScreen;
    /**
     * System-menu row, 0 to 5, wrapping both ways. Each value maps to one action in onKey case 6.
     */
    private static int _curSelIndex;
    private static int _bagPage;
    /**
     * Equipment slot chosen on screen 3, 0 to 3 in the two-by-two layout of _skillPosIndex. It is
     * also passed to unequipSlot and useItem as the target slot.
     */
    private static int _curSkillIndex;
    /**
     * Item-grid cursor on screen 3 while _equipSelecting. The column, 0 to 4, wraps; the row, 0 or
     * 1, is clamped. GameScreen.heroIndex supplies the page, one row of five per step.
     */
    private static int _equipCol;
    private static int _equipRow;
    /**
     * Item-screen tab, 0 or 1. Tab 1 loads item list 1 and tab 0 loads item list 0. stateResume
     * starts it at 1, which matches the list loaded on entry to screen 4.
     */
    private static int _itemTab;
    private static int _optionState;
    /**
     * Volume chosen on the options screen, 0 to 4. Every key on that screen copies it to
     * MusicPlayer.volume.
     */
    private static int _curOptionIndex;
    /**
     * Selected slot, 0 to 2, on screen 7.
     */
    private static int _curSaveIndex;
    /**
     * Selected slot, 0 to 2, on screens 10 and 10000. stateResume does not reset it, so it is kept
     * between visits.
     */
    private static int _curRecordIndex;
    /**
     * Slide-in offset shared by screens 1 to 9, 10 and 10000. It is set to 240, one screen width,
     * and moved toward 0 each frame, and most elements of these screens are drawn at their x plus
     * this value.
     */
    private static int _skillScrollX;
    /**
     * Slide speed. Each frame first subtracts 5, then moves the screen by the new speed, or by 2
     * once the speed is below 2.
     */
    private static int _skillScrollSpeed;
    /**
     * Vertical offset, 0 to 2, for the item screen's row cursor.
     */
    private int _itemArrowAnim;
    /**
     * Two lines shown in red on the equipment screen. They are set when the chosen slot type has
     * no items and cleared when choosing ends. paintMenu draws followUpMessage whenever
     * errorMessage is non-null, so both must be set together.
     */
    private String errorMessage = null;
    private String followUpMessage = null;
    /**
     * True while the system menu shows its confirm box. While it is set, onKey case 6 accepts only
     * code 65536 to confirm or 131072 to cancel.
     */
    private boolean needTrigger = false;
    /**
     * Help text paged on screen 9. Each newline starts a new line, and the text is handed to a
     * fresh TextPager each time help is opened.
     */
    private String gamePlay_help = "\u3010H\u01b0\u1edbng D\u1eabn\u3011\nPh\u00edm1\uff1aNh\u1ea3y Tr\u00e1i\nPh\u00edm2\uff1aNh\u1ea3y \nPh\u00edm3\uff1aNh\u1ea3y Ph\u1ea3i\nPh\u00edm4\uff1aSang Tr\u00e1i \nPh\u00edm6\uff1aSang Ph\u1ea3i\nPh\u00edm5\uff1aT\u1ea5n C\u00f4ng\nPh\u00edm OK\uff1aX\u00e1c Nh\u1eadn\nPh\u00edm2-2\uff1aNh\u1ea3y Cao\nPh\u00edm2-8\uff1aH\u1ecfa Thu\u1eadt\nPh\u00edm7\uff1aH\u00f9ng Thu\u1eadt\nPh\u00edm9\uff1aB\u0103ng Ch\u00e2m\nPh\u00edm0\uff1aN\u1ed9 Kh\u00ed\nPh\u00edm5-5-5-5\uff1aLi\u00ean ho\u00e0n\n\u3010H\u1ed3i \u0110an\u3011\nT\u1ea1i Menu\u3010\u0110\u1ed3\u3011Ch\u1ecdn lo\u1ea1i\nthu\u1ed1c,T\u1ef1 \u0111\u1ed9ng d\u00f9ng\ntrong chi\u1ebfn \u0111\u1ea5u\uff01\n\u3010N\u1ed9 Kh\u00ed\u3011\nT\u00edch t\u1ee5 c\u01a1n t\u1ee9c gi\u1eadn\ns\u1ebd mang t\u1edbi s\u1ee9c m\u1ea1nh\n\u0111\u1eb7c bi\u1ec7t\uff01\nPh\u00edm*\uff1aT\u00ea T\u00ea h\u1ed7 tr\u1ee3\nPh\u00edm#\uff1aH\u1ed3 \u0110i\u1ec7p h\u1ed7 tr\u1ee3\nPh\u00edm m\u1ec1m ph\u1ea3i\uff1aMenu\nPh\u00edm m\u1ec1m tr\u00e1i\uff1a\nC\u1eeda H\u00e0ng.";
    /**
     * Images for single menu screens. loadScreenImages or the screen's own loader fills them on
     * entry, and releaseScreenImages or the matching release method nulls them on exit. Several
     * screens share _adornImage and _skillDialogExtendImage, so releasing one screen also drops
     * them for the others until the next load.
     */
    private static Image[] _skillSelectIcons;
    private static Image _skillSelectExtendImage;
    private static Image[] _systemMenuImages;
    private static Image[] _bagBoxImages;
    private static Image _adornImage;
    private static Image _skillDialogExtendImage;
    private static Image[] _skillImages;
    private static Image[] _taskImages;
    private static Image[] _equipImages;
    private static Image[] _gameItemsImages;
    private static Image[] _helpImages;
    private static Image[] _saveImages;
    private static Image[] _optionsImages;
    private static Image[] _commonDialogImage;
    private static Image[] _recordImages;
    /**
     * Digit strips num_0 to num_3, each ten cells wide; strip 0 draws money and strip 1 item
     * stats. The constructor loads them, so they exist once any GameMenu has been created.
     */
    public static Image[] _numberImages;
    /**
     * Decimal point drawn between the whole and tenths digits of crit and dodge on the equipment
     * screen.
     */
    private static Image _numberDotImage;
    /**
     * Six stacked stat labels, each one sixth of the image height, drawn before each number on the
     * equipment screen.
     */
    private static Image _propertyBgImage;
    private static Image[] _shopImages;
    private static boolean _initializedNumberImages;
    /**
     * Screen 3 mode. It is false while the cursor moves over the four equipment slots and true
     * while picking an item for the chosen slot.
     */
    private static boolean _equipSelecting;
    private int cycle_blinkFrame = 0;

    static {
        // Each row starts further left by its own stagger; stateResume then shifts all rows left
        // by the row image width plus 5.
        _gameStateImageScroll = new int[] { 0, -5, -10, -15, -20, -25 };
        _gameStateImageScrollX = new int[_gameStateImageScroll.length];
        GameMenu._initializedNumberImages = false;
        GameMenu._equipSelecting = false;
    }

    /**
     * Loads the number images now, so the public _numberImages array is filled before any screen
     * uses it.
     */
    public GameMenu() {
        loadNumberImages();
    }

    /**
     * Resets the clip to the full 240 by 320 screen after a clipped draw; no pixels are touched.
     */
    private static void clearPage(final Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
    }

    /**
     * Starts a dialog: reloads the background for the layout, places the box, builds a fresh pager
     * on the text and shows page 1. Any dialog already open is replaced.
     */
    public final void openDialog(final String pageTitle, final String layoutStr, final String modeStr) {
        GameMenu._pageTitle = pageTitle;
        // Math.abs makes a layout of -1 read the same file, D_bg_1.png, as a layout of 1.
        this._pageLayout = Math.abs(Integer.parseInt(layoutStr));
        Integer.parseInt(modeStr);
        this._pageMode = 0;
        if (GameMenu._bgImage != null) {
            GameMenu._bgImage = null;
        }
        // The background was just nulled, so this load runs on every call, even when the layout
        // has not changed.
        if (GameMenu._bgImage == null) {
            GameMenu._bgImage = ImageLoader.load("/GameUI/D_bg_" + this._pageLayout + ".png");
        }
        if (GameMenu._bgImageAlt != null) {
            GameMenu._bgImageAlt = null;
        }
        // Shown only if the background loaded. _bgImageAlt is null at this point, so the result
        // depends on _bgImage alone.
        GameMenu._dialogVisible = !(GameMenu._bgImage == null && GameMenu._bgImageAlt == null);
        GameMenu._dialogX = ((this._pageLayout == 0) ? 5 : 10);
        // Shift binds after subtraction, so this is (320 - height) / 2; a 60-pixel background
        // gives y 130.
        GameMenu._dialogY = ((this._pageLayout == 0) ? 260 : 320 - GameMenu._bgImage.getHeight() >> 1);
        GameMenu._pageNum = 1;
        if (GameMenu._textPager != null) {
            GameMenu._textPager = null;
        }
        // Built after the position is set. Page numbers used with getPage run from 1 to
        // getPageCount.
        GameMenu._textPager = new TextPager(GameMenu._pageTitle, 200, 50, 10, GameMenu.font);
        GameMenu._pageLines = GameMenu._textPager.getPage(GameMenu._pageNum);
    }

    public static boolean isVisible() {
        return GameMenu._dialogVisible;
    }

    /**
     * True while the shown page is before the last; false with no pager. closeDialog keeps the
     * pager, so this can still return true after the dialog is hidden.
     */
    public static boolean hasNextPage() {
        if (GameMenu._textPager != null) {
            if (GameMenu._pageNum >= GameMenu._textPager.getPageCount()) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Moves one page on, clamped to the last page, so calling it on the last page fetches that
     * same page again.
     */
    public static void nextPage() {
        if (GameMenu._textPager != null) {
            ++GameMenu._pageNum;
            if (GameMenu._pageNum >= GameMenu._textPager.getPageCount()) {
                GameMenu._pageNum = GameMenu._textPager.getPageCount();
            }
            GameMenu._pageLines = GameMenu._textPager.getPage(GameMenu._pageNum);
        }
    }

    /**
     * Hides the dialog and drops its background; the pager and page number stay until the next
     * openDialog.
     */
    public static void closeDialog() {
        GameMenu._dialogVisible = false;
        if (GameMenu._bgImage != null) {
            GameMenu._bgImage = null;
        }
        if (GameMenu._bgImageAlt != null) {
            GameMenu._bgImageAlt = null;
        }
    }

    /**
     * Draws each line twice, black one pixel right and down, then white on top, for a drop shadow.
     * Lines are one font height apart, and the anchor passes straight to drawString.
     */
    private static void drawOutlinedLines(final Graphics graphics, final int x, final int y, final String[] lines, final int unused, final int anchor) {
        if (lines != null) {
            for (int i = 0; i < lines.length; ++i) {
                graphics.setColor(0);
                graphics.drawString(lines[i], x + 1, y + 1 + i * GameMenu.font.getHeight(), anchor);
                graphics.setColor(16777215);
                graphics.drawString(lines[i], x, y + i * GameMenu.font.getHeight(), anchor);
            }
        }
    }

    /**
     * Draws the open dialog and its page arrow. It uses _nextPageImage and _textPager, so
     * loadImages and openDialog must have run first.
     */
    public final void drawDialog(final Graphics graphics) {
        if (GameMenu._dialogVisible) {
            // Layout 0 draws the background and text from their top-left corners. Any other layout
            // dims the whole screen, tiles the background 220 by 45, and centres the text on x 120
            // with anchor 17 (HCENTER | TOP).
            if (this._pageLayout == 0) {
                graphics.drawImage(GameMenu._bgImage, GameMenu._dialogX, GameMenu._dialogY, 20);
                drawOutlinedLines(graphics, GameMenu._dialogX + 12, GameMenu._dialogY + 6, GameMenu._pageLines, 0, 20);
            }
            else {
                ImageLoader.fillTranslucent(graphics, 0, 0, 240, 320, Integer.MIN_VALUE);
                ImageLoader.drawTiled(graphics, GameMenu._bgImage, GameMenu._dialogX, GameMenu._dialogY, 220, 45);
                drawOutlinedLines(graphics, 120, GameMenu._dialogY + 6, GameMenu._pageLines, 0, 17);
            }
            // While later pages remain, two copies of the arrow, stacked one image height apart,
            // slide down behind a clip window, which shows as a scrolling arrow.
            if (GameMenu._textPager.getPageCount() > 1 && GameMenu._pageNum != GameMenu._textPager.getPageCount()) {
                // The clip window is one arrow height tall and centred on y + 27. The copies start
                // at y + 27 - height and y + 27, both shifted down by the offset.
                graphics.setClip(GameMenu._dialogX + 210, GameMenu._dialogY + 27 - GameMenu._nextPageImage.getHeight() / 2, GameMenu._nextPageImage.getWidth(), GameMenu._nextPageImage.getHeight());
                for (int i = 0; i < 2; ++i) {
                    graphics.drawImage(GameMenu._nextPageImage, GameMenu._dialogX + 210, GameMenu._dialogY + 27 - GameMenu._nextPageImage.getHeight() + i * GameMenu._nextPageImage.getHeight() + this._pageArrowAnim, 20);
                }
                // Steps by 2 and wraps once past half the arrow height, so a 10-pixel arrow is
                // drawn at offsets 0, 2, 4, then 0 again.
                this._pageArrowAnim += 2;
                if (this._pageArrowAnim > GameMenu._nextPageImage.getHeight() / 2) {
                    this._pageArrowAnim = 0;
                }
                // The early return keeps the last-page arrow below from being drawn as well.
                clearPage(graphics);
                return;
            }
            // On the last page, or with a single page, the top and bottom halves are drawn
            // separately at y + 30 and y + 35. Both move together by 0 to 2 pixels.
            graphics.drawRegion(GameMenu._nextPageImage, 0, 0, GameMenu._nextPageImage.getWidth(), GameMenu._nextPageImage.getHeight() / 2, 0, GameMenu._dialogX + 210, GameMenu._dialogY + 35 - 5 + this._pageArrowAnim, 20);
            graphics.drawRegion(GameMenu._nextPageImage, 0, GameMenu._nextPageImage.getHeight() / 2, GameMenu._nextPageImage.getWidth(), GameMenu._nextPageImage.getHeight() / 2, 0, GameMenu._dialogX + 210, GameMenu._dialogY + 35 + this._pageArrowAnim, 20);
            ++this._pageArrowAnim;
            if (this._pageArrowAnim > 2) {
                this._pageArrowAnim = 0;
            }
        }
    }

    /**
     * Loads the status-bar and dialog images once. Each is skipped if already present, so repeated
     * calls do no reloading.
     */
    public static void loadImages() {
        if (GameMenu._commonBgImages == null) {
            GameMenu._commonBgImages = new Image[8];
            for (int i = 0; i < 8; ++i) {
                GameMenu._commonBgImages[i] = ImageLoader.load("/GameUI/G_I_" + i + ".png");
            }
        }
        if (GameMenu._menuBgImage == null) {
            GameMenu._menuBgImage = ImageLoader.load("/GameUI/gameOp.png");
        }
        if (GameMenu._commonDialogBoxImage == null) {
            GameMenu._commonDialogBoxImage = ImageLoader.load("/GameUI/commomBox.png");
        }
        if (GameMenu._skillDialogBoxImage == null) {
            GameMenu._skillDialogBoxImage = ImageLoader.load("/GameUI/skillBox.png");
        }
        if (GameMenu._skillDialogKeyImage == null) {
            GameMenu._skillDialogKeyImage = ImageLoader.load("/GameUI/skillKey.png");
        }
        if (GameMenu._skillDialogAdornImage == null) {
            GameMenu._skillDialogAdornImage = ImageLoader.load("/GameUI/skillAdorn.png");
        }
        // Unlike the images, the pip frames are recreated on every call, so each pip's animation
        // restarts from frame 0.
        GameMenu._pipFrames = new int[6];
        for (int j = 0; j < GameMenu._pipFrames.length; ++j) {
            GameMenu._pipFrames[j] = 0;
        }
        if (GameMenu._nextPageImage == null) {
            GameMenu._nextPageImage = ImageLoader.load("/GameUI/opNext.png");
        }
    }

    /**
     * Draws the in-play status bar and caches the numbers passed in for the status screen. Every
     * argument goes through Integer.parseInt and Math.abs, so non-numeric text throws
     * NumberFormatException. hpMax, mpMax and expMax must not be 0, because they divide bar
     * widths.
     */
    public final void drawStatusPanel(final Graphics graphics, final String levelStr, final String hpMaxStr, final String hpStr, final String mpMaxStr, final String mpStr, final String angerStr, final String angerCountStr, final String expMaxStr, final String expStr, final String moneyStr, final String attackStr, final String defenseStr, final String critRateStr, final String dodgeRateStr) {
        final int level = Math.abs(Integer.parseInt(levelStr));
        final int hpMax = Math.abs(Integer.parseInt(hpMaxStr));
        final int hp = Math.abs(Integer.parseInt(hpStr));
        final int mpMax = Math.abs(Integer.parseInt(mpMaxStr));
        final int mp = Math.abs(Integer.parseInt(mpStr));
        final int anger = Math.abs(Integer.parseInt(angerStr));
        final int angerCount = Math.abs(Integer.parseInt(angerCountStr));
        final int expMax = Math.abs(Integer.parseInt(expMaxStr));
        final int exp = Math.abs(Integer.parseInt(expStr));
        final int money = Math.abs(Integer.parseInt(moneyStr));
        final int attack = Math.abs(Integer.parseInt(attackStr));
        final int defense = Math.abs(Integer.parseInt(defenseStr));
        final int critRate = Math.abs(Integer.parseInt(critRateStr));
        final int dodgeRate = Math.abs(Integer.parseInt(dodgeRateStr));
        // Anger and its count are not cached; only the values the status screen shows are kept.
        GameMenu._level = level;
        GameMenu._hpMax = hpMax;
        GameMenu._hp = hp;
        GameMenu._mpMax = mpMax;
        GameMenu._mp = mp;
        GameMenu._expMax = expMax;
        GameMenu._exp = exp;
        GameMenu._money = money;
        GameMenu._attack = attack;
        GameMenu._defense = defense;
        GameMenu._critRate = critRate;
        GameMenu._dodgeRate = dodgeRate;
        // The panel backdrop goes first, so every bar and icon below draws over it.
        graphics.drawImage(GameMenu._commonBgImages[0], 0, 0, 20);
        // Treats anger as a percentage and reveals that share of bar 2 from its right end. With a
        // 100-pixel bar at x 2 and anger 40, the clip starts at (102 * 100 - 40 * 100) / 100 = 62
        // and is 40 wide, showing pixels 62 to 101.
        graphics.setClip(((2 + GameMenu._commonBgImages[2].getWidth()) * 100 - anger * 100 / 100 * GameMenu._commonBgImages[2].getWidth()) / 100, 45, anger * 100 / 100 * GameMenu._commonBgImages[2].getWidth() / 100, GameMenu._commonBgImages[2].getHeight());
        graphics.drawImage(GameMenu._commonBgImages[2], 2, 45, 20);
        clearPage(graphics);
        // The level is drawn unclipped, since clearPage has just reset the clip.
        drawLevel(graphics, level, 66, 20);
        // HP fill is the top half of image 1, clipped to width * hp / hpMax. An 80-pixel strip
        // with 30 of 120 HP shows 20 pixels.
        graphics.setClip(66, 38, GameMenu._commonBgImages[1].getWidth() * hp / hpMax, GameMenu._commonBgImages[1].getHeight() >> 1);
        graphics.drawRegion(GameMenu._commonBgImages[1], 0, 0, GameMenu._commonBgImages[1].getWidth(), GameMenu._commonBgImages[1].getHeight() >> 1, 0, 66, 38, 20);
        clearPage(graphics);
        // MP uses the bottom half of the same image, 3 pixels further left and 7 pixels lower than
        // HP.
        graphics.setClip(63, 45, GameMenu._commonBgImages[1].getWidth() * mp / mpMax, GameMenu._commonBgImages[1].getHeight() >> 1);
        graphics.drawRegion(GameMenu._commonBgImages[1], 0, GameMenu._commonBgImages[1].getHeight() >> 1, GameMenu._commonBgImages[1].getWidth(), GameMenu._commonBgImages[1].getHeight() >> 1, 0, 63, 45, 20);
        clearPage(graphics);
        // angerCount pips are drawn untinted; at most 5 fit the pip frame array.
        drawPips(graphics, false, angerCount);
        final Image menuBgImage = GameMenu._menuBgImage;
        GameMenu._menuBgImage.getHeight();
        ImageLoader.drawBackdrop(graphics, menuBgImage, 4, 1, 0, 240, 320);
        // Draws the three skill boxes, centred on x 120 with anchor 17 (HCENTER | TOP) and one box
        // width apart. It also draws the adornment on the right and, mirrored by transform 2
        // (TRANS_MIRROR), on the left.
        for (int i = 0; i < 3; ++i) {
            graphics.drawRegion(GameMenu._commonDialogBoxImage, 0, 0, GameMenu._commonDialogBoxImage.getWidth() >> 1, GameMenu._commonDialogBoxImage.getHeight(), 0, 120 - (GameMenu._skillDialogBoxImage.getWidth() << 1) + (i * GameMenu._skillDialogBoxImage.getWidth() << 1), 320 - GameMenu._skillDialogBoxImage.getHeight() - 5, 17);
            graphics.drawImage(GameMenu._skillDialogBoxImage, 120 - GameMenu._skillDialogBoxImage.getWidth() + i * GameMenu._skillDialogBoxImage.getWidth(), 320 - GameMenu._skillDialogBoxImage.getHeight() - 5, 17);
            graphics.drawImage(GameMenu._skillDialogAdornImage, 120 + 2 * GameMenu._skillDialogBoxImage.getWidth() + (GameMenu._skillDialogBoxImage.getWidth() >> 1) + 4, 320 - GameMenu._skillDialogBoxImage.getHeight() + 10 - 5, 17);
            graphics.drawRegion(GameMenu._skillDialogAdornImage, 0, 0, GameMenu._skillDialogAdornImage.getWidth(), GameMenu._skillDialogAdornImage.getHeight(), 2, 120 - 3 * GameMenu._skillDialogBoxImage.getWidth() + (GameMenu._skillDialogBoxImage.getWidth() >> 1) - 5, 320 - GameMenu._skillDialogBoxImage.getHeight() + 10 - 5, 17);
        }
        // Icons fill the boxes in the order 0, 2, 1 from left to right, 3 pixels below each box
        // top.
        GameScreen.drawIcon(graphics, 0, 120 - GameMenu._skillDialogBoxImage.getWidth() + 0 * GameMenu._skillDialogBoxImage.getWidth(), 320 - GameMenu._skillDialogBoxImage.getHeight() + 3 - 5, 17);
        GameScreen.drawIcon(graphics, 2, 120 - GameMenu._skillDialogBoxImage.getWidth() + 1 * GameMenu._skillDialogBoxImage.getWidth(), 320 - GameMenu._skillDialogBoxImage.getHeight() + 3 - 5, 17);
        GameScreen.drawIcon(graphics, 1, 120 - GameMenu._skillDialogBoxImage.getWidth() + 2 * GameMenu._skillDialogBoxImage.getWidth(), 320 - GameMenu._skillDialogBoxImage.getHeight() + 3 - 5, 17);
        for (int j = 0; j < 3; ++j) {
            // The key image holds three cells side by side, one per box, each a third of its
            // width.
            graphics.drawRegion(GameMenu._skillDialogKeyImage, j * (GameMenu._skillDialogKeyImage.getWidth() / 3), 0, GameMenu._skillDialogKeyImage.getWidth() / 3, GameMenu._skillDialogKeyImage.getHeight(), 0, 120 - GameMenu._skillDialogBoxImage.getWidth() + j * GameMenu._skillDialogBoxImage.getWidth() + 7, 320 - GameMenu._skillDialogBoxImage.getHeight() + 20 - 5, 17);
        }
        // Experience bar. The bottom half of image 7 is the track, drawn in full, and the top half
        // is the fill, clipped to width * exp / expMax. An exp of 0 counts as 1, which gives width
        // / expMax, and that is 0 unless expMax is no larger than the width.
        graphics.drawRegion(GameMenu._commonBgImages[7], 0, GameMenu._commonBgImages[7].getHeight() >> 1, GameMenu._commonBgImages[7].getWidth(), GameMenu._commonBgImages[7].getHeight() >> 1, 0, 122, 320 - GameMenu._commonBgImages[7].getHeight() / 2, 17);
        graphics.setClip(25 + GameMenu._commonBgImages[6].getWidth(), 320 - GameMenu._commonBgImages[7].getHeight() / 2, GameMenu._commonBgImages[7].getWidth() * ((GameMenu._exp == 0) ? 1 : GameMenu._exp) / GameMenu._expMax, GameMenu._commonBgImages[7].getHeight() >> 1);
        graphics.drawRegion(GameMenu._commonBgImages[7], 0, 0, GameMenu._commonBgImages[7].getWidth(), GameMenu._commonBgImages[7].getHeight() >> 1, 0, 122, 320 - GameMenu._commonBgImages[7].getHeight() / 2, 17);
        clearPage(graphics);
        graphics.drawImage(GameMenu._commonBgImages[6], 25, 320 - GameMenu._commonBgImages[6].getHeight(), 0);
        // A potion slot is drawn only when its name is non-null and non-empty and its card exists.
        // As with every drawSprite call in this class, the camera offset is added to the sprite
        // position, while drawIcon takes plain screen coordinates.
        if (GameScreen.hpPotionName != null && !GameScreen.hpPotionName.equals("") && GameScreen.hpPotion != null) {
            GameScreen.hpPotion.drawSprite(graphics, 56 + GameWorld.cameraX, 311 + GameWorld.cameraY);
            GameScreen.hpPotion.drawIcon(graphics, 66, 305);
        }
        if (GameScreen.mpPotionName != null && !GameScreen.mpPotionName.equals("") && GameScreen.mpPotion != null) {
            GameScreen.mpPotion.drawSprite(graphics, 184 + GameWorld.cameraX, 311 + GameWorld.cameraY);
            GameScreen.mpPotion.drawIcon(graphics, 194, 305);
        }
        // GameScreen.drawPetBars draws last, over everything above.
        GameScreen.drawPetBars(graphics);
    }

    /**
     * Draws count pips 15 pixels apart from x 60, each a ninth of the pip strip, then advances
     * that pip's frame. Frames 0 to 6 play once in order. From frame 7 on, the pip alternates 7,
     * 8, 7, 8, because a frame above 6 becomes 8 unless it passes 8, when it goes back to 7.
     */
    private static void drawPips(final Graphics graphics, final boolean tinted, final int count) {
        for (int i = 1; i <= count; ++i) {
            if (tinted) {
                // The tinted branch recolours the whole strip through ImageLoader.tint on each
                // call before cutting out the frame.
                graphics.drawRegion(ImageLoader.tint(GameMenu._commonBgImages[5], 150), 0 + GameMenu._pipFrames[i] * GameMenu._commonBgImages[5].getWidth() / 9, 0, GameMenu._commonBgImages[5].getWidth() / 9, GameMenu._commonBgImages[5].getHeight(), 0, 45 + i * 15, 57, 20);
            }
            else {
                // Any exception from the untinted draw is caught and dropped. That pip is skipped,
                // and its frame still advances below.
                try {
                    graphics.drawRegion(GameMenu._commonBgImages[5], 0 + GameMenu._pipFrames[i] * GameMenu._commonBgImages[5].getWidth() / 9, 0, GameMenu._commonBgImages[5].getWidth() / 9, GameMenu._commonBgImages[5].getHeight(), 0, 45 + i * 15, 57, 20);
                }
                catch (Exception ex) {}
            }
            if (GameMenu._pipFrames[i] > 6) {
                ++GameMenu._pipFrames[i];
                if (GameMenu._pipFrames[i] > 8) {
                    GameMenu._pipFrames[i] = 7;
                }
                else {
                    GameMenu._pipFrames[i] = 8;
                }
            }
            else {
                ++GameMenu._pipFrames[i];
                if (GameMenu._pipFrames[i] > 8) {
                    GameMenu._pipFrames[i] = 0;
                }
            }
        }
    }

    /**
     * Opens the pause menu on an entry screen. 0 is the main menu. 1 is the save screen (10),
     * sliding in from x 240. 2 is the shop (11) on its buy tab and first page, with item list 5
     * loaded for the sell tab. _working takes the result of the image load, and any other value
     * changes nothing.
     */
    public static void setState(final int state) {
        switch (state) {
            case 0: {
                GameMenu._working = loadMainMenuImages();
                stateResume();
                return;
            }
            case 1: {
                GameMenu._working = loadRecordImages();
                GameMenu._curScreen = 10;
                GameMenu._skillScrollX = 240;
                GameMenu._skillScrollSpeed = 50;
                return;
            }
            case 2: {
                GameMenu._working = loadRecordImages();
                GameMenu._curScreen = 11;
                GameMenu._curSkillImageIndex = 0;
                GameScreen.selectedSlot = 0;
                GameScreen.loadItemList(5);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Returns true once both the main-menu array and the backdrop exist. Only the array is
     * checked, not its elements.
     */
    private static boolean loadMainMenuImages() {
        if (GameMenu._gameStateImages == null) {
            GameMenu._gameStateImages = new Image[3];
            for (int i = 0; i < GameMenu._gameStateImages.length; ++i) {
                GameMenu._gameStateImages[i] = ImageLoader.load("/GameUI/G_M_" + i + ".png");
            }
        }
        if (GameMenu._menuBgImage == null) {
            GameMenu._menuBgImage = ImageLoader.load("/GameUI/gameOp.png");
        }
        return GameMenu._gameStateImages != null && GameMenu._menuBgImage != null;
    }

    /**
     * Drops the main-menu images when a sub-screen opens and when the menu closes;
     * loadMainMenuImages reloads them on the way back.
     */
    private static void stateClear() {
        if (GameMenu._gameStateImages != null) {
            for (int i = 0; i < GameMenu._gameStateImages.length; ++i) {
                GameMenu._gameStateImages[i] = null;
            }
            GameMenu._gameStateImages = null;
        }
    }

    public static boolean isWorking() {
        return GameMenu._working;
    }

    /**
     * Closes the pause menu. It clears _working and resets every cursor through stateResume, which
     * reloads the main-menu images to measure them. stateClear then frees those images again, so
     * no main-menu image stays loaded.
     */
    public static void close() {
        GameMenu._working = false;
        stateResume();
        stateClear();
    }

    /**
     * Resets the main menu to its opening state. Each row starts at its stagger minus the row
     * width minus 5, so with a 100-pixel row, row 0 starts at -105 and row 5 at -130, fully off
     * screen. With speed 20 falling by 2 per frame, row 0 goes -85, -67, -51, -37, -25, -15, -7,
     * -1, then 3, clamped to 0, in nine frames.
     */
    private static void stateResume() {
        if (loadMainMenuImages()) {
            for (int i = 0; i < GameMenu._gameStateImageScrollX.length; ++i) {
                GameMenu._gameStateImageScrollX[i] = GameMenu._gameStateImageScroll[i] - GameMenu._gameStateImages[0].getWidth() - 5;
            }
        }
        GameMenu._menuSlideSpeed = 20;
        // The main menu opens on row 1, the item screen on tab 1, and every other cursor at 0.
        GameMenu._mainMenuIndex = 1;
        GameMenu._curScreen = 0;
        GameMenu._curSelIndex = 0;
        GameMenu._bagPage = 0;
        GameMenu._itemTab = 1;
        GameMenu._equipCol = 0;
        GameMenu._equipRow = 0;
        GameMenu._skillScrollX = 240;
        GameMenu._skillScrollSpeed = 50;
        GameMenu._curSkillIndex = 0;
        GameMenu._optionState = 0;
        GameMenu._curSaveIndex = 0;
        GameMenu._equipSelecting = false;
        // Frees the frame rims too; drawFrame reloads them on first use.
        releaseFrameImages();
    }

    /**
     * Draws the current menu screen once per frame. It dims the screen, draws the screen chosen by
     * _curScreen, and draws ImageLoader.drawBackdrop after each screen's content. The slide
     * offsets and the arrow and cursor offsets advance here, so animation speed follows the frame
     * rate.
     */
    public final void paintMenu(final Graphics graphics) {
        if (GameMenu._working) {
            // The main-menu slide advances on every frame, whichever screen is shown, so the rows
            // are already in place when the menu is reopened within the same session.
            for (int i = 0; i < GameMenu._gameStateImageScrollX.length; ++i) {
                GameMenu._gameStateImageScrollX[i] += GameMenu._menuSlideSpeed;
                if (GameMenu._gameStateImageScrollX[i] > 0) {
                    GameMenu._gameStateImageScrollX[i] = 0;
                }
            }
            // Speed falls after the step, so the first frame moves the full starting speed of 20.
            GameMenu._menuSlideSpeed -= 2;
            if (GameMenu._menuSlideSpeed < 2) {
                GameMenu._menuSlideSpeed = 2;
            }
            // A light dim over the whole screen, under every menu screen; some screens add a
            // stronger one of their own.
            ImageLoader.fillTranslucent(graphics, 0, 0, 240, 320, 536870912);
            switch (GameMenu._curScreen) {
                case 0: {
                    if (loadMainMenuImages()) {
                        for (int j = 0; j < 6; ++j) {
                            if (j == GameMenu._mainMenuIndex - 1) {
                                // Rows sit 10 pixels apart, each one sixth of the row image's
                                // height. The highlighted row, _mainMenuIndex - 1, comes from
                                // image 1, and its icon from image 2 sits 50 pixels right and
                                // moves by _bagImageAnim. Other rows come from image 0.
                                graphics.drawRegion(GameMenu._gameStateImages[1], 0, 0 + j * GameMenu._gameStateImages[1].getHeight() / 6, GameMenu._gameStateImages[1].getWidth(), GameMenu._gameStateImages[1].getHeight() / 6, 0, 5 + GameMenu._gameStateImageScrollX[j], 110 + j * (GameMenu._gameStateImages[1].getHeight() / 6 + 10), 20);
                                graphics.drawRegion(GameMenu._gameStateImages[2], 0 + j * GameMenu._gameStateImages[2].getWidth() / 6, 0, GameMenu._gameStateImages[2].getWidth() / 6, GameMenu._gameStateImages[2].getHeight(), 0, 5 + GameMenu._gameStateImageScrollX[j] + 50, 105 + j * (GameMenu._gameStateImages[0].getHeight() / 6 + 10) + this._bagImageAnim, 20);
                            }
                            else {
                                graphics.drawRegion(GameMenu._gameStateImages[0], 0, 0 + j * GameMenu._gameStateImages[0].getHeight() / 6, GameMenu._gameStateImages[0].getWidth(), GameMenu._gameStateImages[0].getHeight() / 6, 0, 5 + GameMenu._gameStateImageScrollX[j], 110 + j * (GameMenu._gameStateImages[0].getHeight() / 6 + 10), 20);
                            }
                        }
                    }
                    // Increments, then wraps to 0 past 2, giving 0, 1, 2, 0.
                    this._bagImageAnim = ++this._bagImageAnim > 2 ? 0 : this._bagImageAnim;
                    final Image menuBgImage = GameMenu._menuBgImage;
                    GameMenu._menuBgImage.getHeight();
                    ImageLoader.drawBackdrop(graphics, menuBgImage, 4, 3, 2, 240, 320);
                    return;
                }
                // Status screen. It draws the values cached by drawStatusPanel, so it shows
                // whatever the last status-bar frame passed in.
                case 1: {
                    for (int j = 0; j < 2; ++j) {
                        if (j <= 0) {
                            graphics.drawImage(GameMenu._bagBoxImages[0], 45 + 0 * GameMenu._bagBoxImages[0].getWidth() + GameMenu._skillScrollX, 45, 20);
                        }
                    }
                    // The frame is drawn between two passes of the header image, so the header
                    // ends up over the frame's top rim.
                    drawFrame(graphics, 27 + GameMenu._skillScrollX, 67, 185, 210, 5492196);
                    for (int j = 0; j < 2; ++j) {
                        if (j == 0) {
                            graphics.drawImage(GameMenu._bagBoxImages[0], 45 + 0 * GameMenu._bagBoxImages[0].getWidth() + GameMenu._skillScrollX, 45, 20);
                        }
                    }
                    graphics.setColor(934292);
                    graphics.fillRect(51 + GameMenu._skillScrollX, 88, 137, 8);
                    graphics.drawImage(GameMenu._adornImage, 185 + GameMenu._skillScrollX, 86, 20);
                    graphics.drawRegion(GameMenu._adornImage, 0, 0, GameMenu._adornImage.getWidth(), GameMenu._adornImage.getHeight(), 2, 53 - GameMenu._adornImage.getWidth() + 2 + GameMenu._skillScrollX, 86, 20);
                    graphics.drawImage(GameMenu._bagBoxImages[3], 60 + GameMenu._skillScrollX, 81, 20);
                    graphics.setColor(0);
                    graphics.fillRect(41 + GameMenu._skillScrollX, 112, GameMenu._bagBoxImages[2].getWidth(), GameMenu._bagBoxImages[2].getHeight());
                    graphics.drawImage(GameMenu._bagBoxImages[2], 40 + GameMenu._skillScrollX, 111, 20);
                    drawLevel(graphics, GameMenu._level, 125 + GameMenu._skillScrollX, 85);
                    // Rows 0, 1 and 2 of the bar images are HP, MP and experience.
                    drawStatBar(graphics, 0, GameMenu._hpMax, GameMenu._hp, 101 + GameMenu._skillScrollX, 103);
                    drawStatBar(graphics, 1, GameMenu._mpMax, GameMenu._mp, 101 + GameMenu._skillScrollX, 126);
                    drawStatBar(graphics, 2, GameMenu._expMax, GameMenu._exp, 101 + GameMenu._skillScrollX, 150);
                    graphics.drawImage(GameMenu._bagBoxImages[4], 120 - GameMenu._bagBoxImages[4].getWidth() + GameMenu._skillScrollX, 184, 20);
                    graphics.drawRegion(GameMenu._bagBoxImages[4], 0, 0, GameMenu._bagBoxImages[4].getWidth(), GameMenu._bagBoxImages[4].getHeight(), 2, 120 + GameMenu._skillScrollX, 184, 20);
                    graphics.drawImage(GameMenu._adornImage, 185 + GameMenu._skillScrollX, 182, 20);
                    graphics.drawRegion(GameMenu._adornImage, 0, 0, GameMenu._adornImage.getWidth(), GameMenu._adornImage.getHeight(), 2, 53 - GameMenu._adornImage.getWidth() + 2 + GameMenu._skillScrollX, 182, 20);
                    graphics.drawImage(GameMenu._bagBoxImages[8], 120 + GameMenu._skillScrollX, 180, 17);
                    for (int k = 0; k < 2; ++k) {
                        ImageLoader.drawTiled(graphics, GameMenu._skillDialogExtendImage, 40 + k * 82 + GameMenu._skillScrollX, 205, 35, 15);
                        ImageLoader.drawTiled(graphics, GameMenu._skillDialogExtendImage, 77 + k * 82 + GameMenu._skillScrollX, 205, 40, 15);
                        graphics.drawRegion(GameMenu._bagBoxImages[5], 0, 0 + k * GameMenu._bagBoxImages[5].getHeight() / 2, GameMenu._bagBoxImages[5].getWidth(), GameMenu._bagBoxImages[5].getHeight() / 4, 0, 43 + k * 82 + GameMenu._skillScrollX, 204, 20);
                    }
                    for (int l = 0; l < 2; ++l) {
                        ImageLoader.drawTiled(graphics, GameMenu._skillDialogExtendImage, 40 + l * 82 + GameMenu._skillScrollX, 225, 35, 15);
                        ImageLoader.drawTiled(graphics, GameMenu._skillDialogExtendImage, 77 + l * 82 + GameMenu._skillScrollX, 225, 40, 15);
                        graphics.drawRegion(GameMenu._bagBoxImages[5], 0, GameMenu._bagBoxImages[5].getHeight() / 4 + l * GameMenu._bagBoxImages[5].getHeight() / 2, GameMenu._bagBoxImages[5].getWidth(), GameMenu._bagBoxImages[5].getHeight() / 4, 0, 43 + l * 82 + GameMenu._skillScrollX, 224, 20);
                    }
                    ImageLoader.drawTiled(graphics, GameMenu._skillDialogExtendImage, 40 + GameMenu._skillScrollX, 245, 159, 15);
                    graphics.drawImage(GameMenu._bagBoxImages[13], 60 + GameMenu._skillScrollX, 252, 3);
                    graphics.drawImage(GameMenu._bagBoxImages[13], 180 + GameMenu._skillScrollX, 252, 3);
                    graphics.setColor(16187136);
                    graphics.drawString(new StringBuffer().append(GameMenu._attack).toString(), 97 + GameMenu._skillScrollX, 206, 17);
                    final int critWhole = GameMenu._critRate / 10;
                    final int critTenths = GameMenu._critRate % 10;
                    // Crit and dodge are kept in tenths of a percent, so a crit of 125 prints as
                    // 12.5%.
                    graphics.drawString(new StringBuffer().append(critWhole).append(".").append(critTenths).append("%").toString(), 179 + GameMenu._skillScrollX, 206, 17);
                    graphics.drawString(new StringBuffer().append(GameMenu._defense).toString(), 97 + GameMenu._skillScrollX, 226, 17);
                    final int dodgeWhole = GameMenu._dodgeRate / 10;
                    final int dodgeTenths = GameMenu._dodgeRate % 10;
                    graphics.drawString(new StringBuffer().append(dodgeWhole).append(".").append(dodgeTenths).append("%").toString(), 179 + GameMenu._skillScrollX, 226, 17);
                    // Money uses digit strip 0, whose cells are each a tenth of its width.
                    if (loadNumberImages()) {
                        ImageLoader.drawNumber(GameMenu._numberImages[0], (long) GameMenu._money, 120 + GameMenu._skillScrollX, 250, GameMenu._numberImages[0].getWidth() / 10, 0, 2, 240, 320, graphics);
                    }
                    // Slide step used by every sliding screen. Speed drops by 5, then x moves by
                    // the new speed, or by 2 once the speed is below 2. From 240 at speed 50, x
                    // goes 195, 155, 120, 90, 65, 45, 30, 20, 15, 13, then 2 per frame down to 0,
                    // where it clamps.
                    GameMenu._skillScrollSpeed -= 5;
                    GameMenu._skillScrollX -= (GameMenu._skillScrollSpeed < 2) ? 2 : GameMenu._skillScrollSpeed;
                    if (GameMenu._skillScrollX < 0) {
                        GameMenu._skillScrollX = 0;
                    }
                    final Image menuBgImage = GameMenu._menuBgImage;
                    GameMenu._menuBgImage.getHeight();
                    ImageLoader.drawBackdrop(graphics, menuBgImage, 4, 0, 2, 240, 320);
                    return;
                }
                // Two panels, 93 pixels apart, each with a header from _skillImages[1] or [2].
                case 2: {
                    drawFrame(graphics, 27 + GameMenu._skillScrollX, 67, 185, 210, 5492196);
                    graphics.drawImage(GameMenu._skillImages[0], 45 + GameMenu._skillScrollX, 45, 20);
                    for (int j = 0; j < 2; ++j) {
                        graphics.drawRegion(GameMenu._commonDialogBoxImage, GameMenu._commonDialogBoxImage.getWidth() / 2, 0, GameMenu._commonDialogBoxImage.getWidth() / 2, GameMenu._commonDialogBoxImage.getHeight(), 0, 43 + GameMenu._skillScrollX, 83 + j * 93, 20);
                        ImageLoader.drawTiled(graphics, GameMenu._skillDialogExtendImage, 77 + GameMenu._skillScrollX, 83 + j * 93, 119, 32);
                        ImageLoader.drawTiled(graphics, GameMenu._skillDialogExtendImage, 43 + GameMenu._skillScrollX, 83 + GameMenu._commonDialogBoxImage.getHeight() + 2 + j * 93, 153, 58);
                        graphics.drawImage(GameMenu._skillImages[j + 1], 85 + GameMenu._skillScrollX, 87 + j * 93, 20);
                    }
                    // The upper panel shows GameScreen.drawIcon id 1 with drawPetStats 1, and the
                    // lower one id 0 with drawPetStats 0.
                    GameScreen.drawIcon(graphics, 1, 46 + GameMenu._skillScrollX, 86, 0);
                    GameScreen.drawPetStats(graphics, 1, 46 + GameMenu._skillScrollX, 118);
                    GameScreen.drawIcon(graphics, 0, 46 + GameMenu._skillScrollX, 179, 0);
                    GameScreen.drawPetStats(graphics, 0, 46 + GameMenu._skillScrollX, 211);
                    GameMenu._skillScrollSpeed -= 5;
                    GameMenu._skillScrollX -= (GameMenu._skillScrollSpeed < 2) ? 2 : GameMenu._skillScrollSpeed;
                    if (GameMenu._skillScrollX < 0) {
                        GameMenu._skillScrollX = 0;
                    }
                    final Image menuBgImage = GameMenu._menuBgImage;
                    GameMenu._menuBgImage.getHeight();
                    ImageLoader.drawBackdrop(graphics, menuBgImage, 4, 3, 2, 240, 320);
                    return;
                }
                // Equipment screen. The four slots come first, then a two-by-five item grid. While
                // _equipSelecting, the grid shows the cursor cell and the stats of the item under
                // it.
                case 3: {
                    drawFrame(graphics, 25 + GameMenu._skillScrollX, 67, 190, 225, 5492196);
                    graphics.drawImage(GameMenu._equipImages[1], 45 + GameMenu._skillScrollX, 45, 20);
                    graphics.drawImage(GameMenu._equipImages[2], 120 + GameMenu._skillScrollX, 85, 17);
                    for (int n6 = 0; n6 < 4; ++n6) {
                        // Slots 0 to 2 use icons 0 to 2 and selected overlays 3 to 5; slot 3
                        // reuses icon 2 and overlay 5.
                        graphics.drawRegion(GameMenu._commonDialogBoxImage, GameMenu._commonDialogBoxImage.getWidth() >> 1, 0, GameMenu._commonDialogBoxImage.getWidth() >> 1, GameMenu._commonDialogBoxImage.getHeight(), 0, this._skillPosIndex[n6][0] + GameMenu._skillScrollX, this._skillPosIndex[n6][1], 20);
                        if (n6 > 2) {
                            graphics.drawImage(GameMenu._skillSelectIcons[2], this._skillPosIndex[n6][0] + GameMenu._skillScrollX, this._skillPosIndex[n6][1], 20);
                        }
                        else {
                            graphics.drawImage(GameMenu._skillSelectIcons[n6], this._skillPosIndex[n6][0] + GameMenu._skillScrollX, this._skillPosIndex[n6][1], 20);
                        }
                        if (n6 == GameMenu._curSkillIndex) {
                            if (n6 > 2) {
                                graphics.drawImage(GameMenu._skillSelectIcons[5], this._skillPosIndex[n6][0] + GameMenu._skillScrollX, this._skillPosIndex[n6][1], 20);
                            }
                            else {
                                graphics.drawImage(GameMenu._skillSelectIcons[n6 + 3], this._skillPosIndex[n6][0] + GameMenu._skillScrollX, this._skillPosIndex[n6][1], 20);
                            }
                        }
                        // Whatever GameScreen.heroSlots holds for a slot is drawn 16 pixels right
                        // and 28 pixels down inside it.
                        if (GameScreen.heroSlots[n6] != null) {
                            GameScreen.heroSlots[n6].drawSprite(graphics, this._skillPosIndex[n6][0] + 16 + GameMenu._skillScrollX + GameWorld.cameraX, this._skillPosIndex[n6][1] + 28 + GameWorld.cameraY);
                        }
                    }
                    graphics.drawImage(GameMenu._equipImages[0], 120 - GameMenu._equipImages[0].getWidth() + GameMenu._skillScrollX, 154, 20);
                    graphics.drawRegion(GameMenu._equipImages[0], 0, 0, GameMenu._equipImages[0].getWidth(), GameMenu._equipImages[0].getHeight(), 2, 120 + GameMenu._skillScrollX, 154, 20);
                    graphics.drawImage(GameMenu._adornImage, 185 + GameMenu._skillScrollX, 152, 20);
                    graphics.drawRegion(GameMenu._adornImage, 0, 0, GameMenu._adornImage.getWidth(), GameMenu._adornImage.getHeight(), 2, 53 - GameMenu._adornImage.getWidth() + 2 + GameMenu._skillScrollX, 152, 20);
                    graphics.drawImage(GameMenu._equipImages[3], 120 + GameMenu._skillScrollX, 148, 17);
                    // The common box image holds two cells side by side. The left half marks the
                    // cursor cell and is drawn 1 pixel up and left; the right half draws every
                    // other cell. Cells are half that width apart across and overlap by 1 pixel
                    // down.
                    if (GameMenu._equipSelecting) {
                        for (int n7 = 0; n7 < 2; ++n7) {
                            for (int n8 = 0; n8 < 5; ++n8) {
                                if (n7 == GameMenu._equipRow && n8 == GameMenu._equipCol) {
                                    graphics.drawRegion(GameMenu._commonDialogBoxImage, 0, 0, GameMenu._commonDialogBoxImage.getWidth() >> 1, GameMenu._commonDialogBoxImage.getHeight(), 0, 40 + GameMenu._equipCol * GameMenu._commonDialogBoxImage.getWidth() / 2 + GameMenu._skillScrollX - 1, 170 + GameMenu._equipRow * (GameMenu._commonDialogBoxImage.getHeight() - 1) - 1, 20);
                                }
                                else {
                                    graphics.drawRegion(GameMenu._commonDialogBoxImage, GameMenu._commonDialogBoxImage.getWidth() >> 1, 0, GameMenu._commonDialogBoxImage.getWidth() >> 1, GameMenu._commonDialogBoxImage.getHeight(), 0, 40 + n8 * GameMenu._commonDialogBoxImage.getWidth() / 2 + GameMenu._skillScrollX, 170 + n7 * (GameMenu._commonDialogBoxImage.getHeight() - 1), 20);
                                }
                            }
                        }
                    }
                    else {
                        for (int n9 = 0; n9 < 2; ++n9) {
                            for (int n10 = 0; n10 < 5; ++n10) {
                                graphics.drawRegion(GameMenu._commonDialogBoxImage, GameMenu._commonDialogBoxImage.getWidth() >> 1, 0, GameMenu._commonDialogBoxImage.getWidth() >> 1, GameMenu._commonDialogBoxImage.getHeight(), 0, 40 + n10 * GameMenu._commonDialogBoxImage.getWidth() / 2 + GameMenu._skillScrollX, 170 + n9 * (GameMenu._commonDialogBoxImage.getHeight() - 1), 20);
                            }
                        }
                    }
                    for (int n11 = 0; n11 < 2; ++n11) {
                        for (int n12 = 0; n12 < 5; ++n12) {
                            // Only on page 0, while choosing, does cell 0 show the remove icon.
                            if (GameMenu._equipSelecting && GameScreen.heroIndex == 0 && n11 * 5 + n12 == 0) {
                                graphics.drawImage(GameMenu._skillSelectExtendImage, 40 + n12 * GameMenu._commonDialogBoxImage.getWidth() / 2 + GameMenu._skillScrollX, 170 + n11 * (GameMenu._commonDialogBoxImage.getHeight() - 1), 20);
                            }
                            else {
                                // The first cell holds the remove icon while choosing, so items shift by one
                                int itemIndex = n11 * 5 + n12 - (GameMenu._equipSelecting ? 1 : 0);
                                // heroIndex acts as the grid's page here. Each step scrolls one
                                // row of five, so page 1, row 0 shows the same items as page 0,
                                // row 1. While choosing, page 1, row 0, column 3 shows item 3 - 1
                                // + 5 = 7.
                                if (GameScreen.heroIndex > 0) {
                                    itemIndex += GameScreen.heroIndex * 5;
                                }
                                // Cells past the end of the list, or at index -1, stay empty.
                                if (itemIndex >= 0 && itemIndex < GameScreen.itemList.size()) {
                                    final ItemCard itemCard = (ItemCard) GameScreen.itemList.elementAt(itemIndex);
                                    itemCard.drawSprite(graphics, 56 + n12 * GameMenu._commonDialogBoxImage.getWidth() / 2 + GameMenu._skillScrollX + GameWorld.cameraX, 198 + n11 * (GameMenu._commonDialogBoxImage.getHeight() - 1) + GameWorld.cameraY);
                                    itemCard.drawIcon(graphics, 66 + n12 * GameMenu._commonDialogBoxImage.getWidth() / 2 + GameMenu._skillScrollX, 192 + n11 * (GameMenu._commonDialogBoxImage.getHeight() - 1));
                                }
                            }
                        }
                    }
                    // Panel behind the item stats, drawn on every frame whether or not stats are
                    // shown.
                    ImageLoader.drawTiled(graphics, GameMenu._skillDialogExtendImage, 40 + GameMenu._skillScrollX, 238, 160, 42);
                    GameMenu._skillScrollSpeed -= 5;
                    GameMenu._skillScrollX -= (GameMenu._skillScrollSpeed < 2) ? 2 : GameMenu._skillScrollSpeed;
                    if (GameMenu._skillScrollX < 0) {
                        GameMenu._skillScrollX = 0;
                    }
                    final Image menuBgImage2 = GameMenu._menuBgImage;
                    GameMenu._menuBgImage.getHeight();
                    ImageLoader.drawBackdrop(graphics, menuBgImage2, 4, 3, 2, 240, 320);
                    if (GameMenu._equipSelecting) {
                        // The cell number counts the remove cell as 0, so the item described is
                        // cell - 1. Row 1, column 2, heroIndex 1 gives 5 + 2 + 5 = 12, which is
                        // item 11, the same item the grid draws in that cell.
                        final int cell = GameMenu._equipRow * 5 + GameMenu._equipCol + GameScreen.heroIndex * 5;
                        final int size = GameScreen.itemList.size();
                        if (cell != 0 && cell >= 0 && cell - 1 < size) {
                            final ItemCard item = (ItemCard) GameScreen.itemList.elementAt(cell - 1);
                            // Each stat pairs a label, one sixth of the property image, with a
                            // number. Label rows 5, 2, 3, 0, 1 and 4 go with getAtkBonus,
                            // getDefBonus, getCritBonus, getHpBonus, getMpBonus and getDodgeBonus.
                            // A bonus of -1 shows as 0.
                            final int length = GameMenu._propertyBgImage.getHeight() / 6;
                            final int width = GameMenu._propertyBgImage.getWidth();
                            short statA;
                            if ((statA = item.getAtkBonus()) == -1) {
                                statA = 0;
                            }
                            graphics.drawRegion(GameMenu._propertyBgImage, 0, length * 5, width, length, 0, 48, 241, 0);
                            ImageLoader.drawNumber(GameMenu._numberImages[1], statA, width + 48, 246, GameMenu._numberImages[1].getWidth() / 10, 0, 0, 240, 320, graphics);
                            short statC;
                            if ((statC = item.getDefBonus()) == -1) {
                                statC = 0;
                            }
                            graphics.drawRegion(GameMenu._propertyBgImage, 0, length * 2, width, length, 0, 98, 241, 0);
                            ImageLoader.drawNumber(GameMenu._numberImages[1], statC, width + 98, 246, GameMenu._numberImages[1].getWidth() / 10, 0, 0, 240, 320, graphics);
                            short statB;
                            if ((statB = item.getCritBonus()) == -1) {
                                statB = 0;
                            }
                            // Crit is in tenths, so 37 shows as 3, then the dot, then 7.
                            final int critWhole = statB / 10;
                            final int critTenths = statB % 10;
                            graphics.drawRegion(GameMenu._propertyBgImage, 0, length * 3, width, length, 0, 149, 241, 0);
                            ImageLoader.drawNumber(GameMenu._numberImages[1], critWhole, width + 149, 246, GameMenu._numberImages[1].getWidth() / 10, 0, 0, 240, 320, graphics);
                            // The dot's x comes from ImageLoader.gap, read right after the
                            // whole-number drawNumber call. The tenths digit sits one dot width
                            // plus 1 further on, so these calls must stay in this order.
                            final int dotX = ImageLoader.gap + 1;
                            graphics.drawImage(GameMenu._numberDotImage, dotX, 246, 0);
                            final int fractionX = dotX + (GameMenu._numberDotImage.getWidth() + 1);
                            ImageLoader.drawNumber(GameMenu._numberImages[1], critTenths, fractionX, 246, GameMenu._numberImages[1].getWidth() / 10, 0, 0, 240, 320, graphics);
                            short statE;
                            if ((statE = item.getHpBonus()) == -1) {
                                statE = 0;
                            }
                            graphics.drawRegion(GameMenu._propertyBgImage, 0, length * 0, width, length, 0, 48, 258, 0);
                            ImageLoader.drawNumber(GameMenu._numberImages[1], statE, width + 48, 263, GameMenu._numberImages[1].getWidth() / 10, 0, 0, 240, 320, graphics);
                            short statF;
                            if ((statF = item.getMpBonus()) == -1) {
                                statF = 0;
                            }
                            graphics.drawRegion(GameMenu._propertyBgImage, 0, length * 1, width, length, 0, 98, 258, 0);
                            ImageLoader.drawNumber(GameMenu._numberImages[1], statF, width + 98, 263, GameMenu._numberImages[1].getWidth() / 10, 0, 0, 240, 320, graphics);
                            short statD;
                            if ((statD = item.getDodgeBonus()) == -1) {
                                statD = 0;
                            }
                            final int dodgeWhole = statD / 10;
                            final int dodgeTenths = statD % 10;
                            graphics.drawRegion(GameMenu._propertyBgImage, 0, length * 4, width, length, 0, 149, 258, 0);
                            ImageLoader.drawNumber(GameMenu._numberImages[1], dodgeWhole, width + 149, 263, GameMenu._numberImages[1].getWidth() / 10, 0, 0, 240, 320, graphics);
                            final int dotX2 = ImageLoader.gap + 1;
                            graphics.drawImage(GameMenu._numberDotImage, dotX2, 263, 0);
                            final int fractionX2 = dotX2 + (GameMenu._numberDotImage.getWidth() + 1);
                            ImageLoader.drawNumber(GameMenu._numberImages[1], dodgeTenths, fractionX2, 263, GameMenu._numberImages[1].getWidth() / 10, 0, 0, 240, 320, graphics);
                        }
                    }
                    // The two message lines are drawn after the backdrop, in red, centred on x 120
                    // at y 240 and one font height lower.
                    if (this.errorMessage != null) {
                        graphics.setClip(0, 0, 240, 320);
                        graphics.setColor(16711680);
                        graphics.drawString(this.errorMessage, 120, 240, 17);
                        graphics.drawString(this.followUpMessage, 120, 240 + GameMenu.font.getHeight(), 17);
                        return;
                    }
                    return;
                }
                // Item screen. It draws two tabs, up to four list rows from GameScreen.listTop,
                // the row cursor and the selected item's details. It also draws the popups for
                // action buttons (tipShown) and for the percentage chooser (pendingFlag) when they
                // are open.
                case 4: {
                    for (int n21 = 0; n21 < 2; ++n21) {
                        graphics.drawImage(GameMenu._gameItemsImages[n21], 45 + n21 * GameMenu._gameItemsImages[n21].getWidth() + GameMenu._skillScrollX, 45, 20);
                    }
                    // The active tab is drawn again after the frame, so it sits on top of it while
                    // the other tab stays behind.
                    drawFrame(graphics, 27 + GameMenu._skillScrollX, 67, 185, 240, 5492196);
                    for (int n22 = 0; n22 < 2; ++n22) {
                        if (n22 == GameMenu._itemTab) {
                            graphics.drawImage(GameMenu._gameItemsImages[n22], 45 + n22 * GameMenu._gameItemsImages[n22].getWidth() + GameMenu._skillScrollX, 45, 20);
                        }
                    }
                    for (int n23 = 0; n23 < 4; ++n23) {
                        graphics.drawRegion(GameMenu._commonDialogBoxImage, GameMenu._commonDialogBoxImage.getWidth() >> 1, 0, GameMenu._commonDialogBoxImage.getWidth() >> 1, GameMenu._commonDialogBoxImage.getHeight(), 0, 43 + GameMenu._skillScrollX, 82 + n23 * (GameMenu._commonDialogBoxImage.getHeight() + 5), 20);
                        ImageLoader.drawTiled(graphics, GameMenu._skillDialogExtendImage, 43 + (GameMenu._commonDialogBoxImage.getWidth() >> 1) + 5 + GameMenu._skillScrollX, 82 + n23 * (GameMenu._commonDialogBoxImage.getHeight() + 5), 116, GameMenu._commonDialogBoxImage.getHeight());
                    }
                    ImageLoader.drawTiled(graphics, GameMenu._skillDialogExtendImage, 40 + GameMenu._skillScrollX, 230, 159, GameMenu._commonDialogBoxImage.getHeight() + 30);
                    // listTop is the first visible list index and listCursor the cursor row 0 to
                    // 3. Up to four rows are drawn.
                    for (int n24 = GameScreen.listTop; n24 < GameScreen.itemList.size(); ++n24) {
                        // n25 is the on-screen row for list index n24, so rows past the fourth
                        // stop the loop.
                        final int n25 = n24 - GameScreen.listTop;
                        if (n25 > 3) {
                            break;
                        }
                        final ItemCard itemCard7 = (ItemCard) GameScreen.itemList.elementAt(n24);
                        itemCard7.drawSprite(graphics, 59 + GameMenu._skillScrollX + GameWorld.cameraX, 110 + n25 * (GameMenu._commonDialogBoxImage.getHeight() + 5) + GameWorld.cameraY);
                        itemCard7.drawName(graphics, 84 + GameMenu._skillScrollX, 95 + n25 * (GameMenu._commonDialogBoxImage.getHeight() + 5));
                        // The level uses anchor 24 (TOP | RIGHT), so it lines up against x 181.
                        itemCard7.drawLevel(graphics, 181 + GameMenu._skillScrollX, 96 + n25 * (GameMenu._commonDialogBoxImage.getHeight() + 5), 24);
                    }
                    // The cursor arrow is the bottom half of opNext.png, 14 pixels below each row
                    // top, and moves by _itemArrowAnim.
                    for (int n26 = 0; n26 < 4; ++n26) {
                        if (GameScreen.listCursor == n26) {
                            graphics.drawRegion(GameMenu._gameItemsImages[2], 0, GameMenu._gameItemsImages[2].getHeight() >> 1, GameMenu._gameItemsImages[2].getWidth(), GameMenu._gameItemsImages[2].getHeight() >> 1, 0, 183 + GameMenu._skillScrollX, 70 + this._itemArrowAnim + 14 + n26 * (GameMenu._commonDialogBoxImage.getHeight() + 5), 0);
                        }
                    }
                    final int n27;
                    // The detail panel shows the item at listTop + listCursor, when that index is
                    // in range.
                    if ((n27 = GameScreen.listTop + GameScreen.listCursor) >= 0 && n27 < GameScreen.itemList.size()) {
                        final ItemCard itemCard8 = (ItemCard) GameScreen.itemList.elementAt(n27);
                        itemCard8.drawDetails(graphics, 45 + GameMenu._skillScrollX, 231);
                    }
                    // The action popup opens beside the cursor row. The button at
                    // GameScreen.dropType is drawn red and the rest in the list colour, 20 pixels
                    // apart.
                    if (GameScreen.tipShown) {
                        drawFrame(graphics, 134 + GameMenu._skillScrollX, 98 + GameScreen.listCursor * (GameMenu._commonDialogBoxImage.getHeight() + 5), 70, 80, 5492196);
                        for (byte b = 0; b < GameScreen.tipButtons.length; ++b) {
                            if (GameScreen.dropType == b) {
                                graphics.setColor(16711680);
                            }
                            else {
                                graphics.setColor(1065106);
                            }
                            graphics.drawString(GameScreen.tipButtons[b], 134 + GameMenu._skillScrollX + 35, 109 + GameScreen.listCursor * (GameMenu._commonDialogBoxImage.getHeight() + 5) + b * 20, 17);
                        }
                    }
                    this._itemArrowAnim = ++this._itemArrowAnim > 2 ? 0 : this._itemArrowAnim;
                    // Percentage chooser: shows GameScreen.pendingHp between << and >>, with two
                    // labels at the bottom corners, placed with anchors 36 (BOTTOM | LEFT) and 40
                    // (BOTTOM | RIGHT).
                    if (GameScreen.pendingFlag) {
                        drawFrame(graphics, 27 + GameMenu._skillScrollX, 120, 185, 91, 5492196);
                        graphics.setColor(1065106);
                        graphics.drawString("Tỷ lệ % hồi tự động", 27 + GameMenu._skillScrollX + 92, 130, 17);
                        graphics.setColor(16724992);
                        graphics.drawString(new StringBuffer("<<").append(GameScreen.pendingHp).append(">>").toString(), 27 + GameMenu._skillScrollX + 92, 160, 17);
                        graphics.setColor(1065106);
                        graphics.drawString("OK", 27 + GameMenu._skillScrollX + 8, 206, 36);
                        graphics.drawString("Hủy", 27 + GameMenu._skillScrollX + 185 - 8, 206, 40);
                    }
                    GameMenu._skillScrollSpeed -= 5;
                    GameMenu._skillScrollX -= (GameMenu._skillScrollSpeed < 2) ? 2 : GameMenu._skillScrollSpeed;
                    if (GameMenu._skillScrollX < 0) {
                        GameMenu._skillScrollX = 0;
                    }
                    final Image menuBgImage3 = GameMenu._menuBgImage;
                    GameMenu._menuBgImage.getHeight();
                    ImageLoader.drawBackdrop(graphics, menuBgImage3, 4, 3, 2, 240, 320);
                    return;
                }
                // Task screen. It shows only page 1 of _taskPager, white over a black shadow, with
                // lines one font height plus 1 apart. The clip is reset before every line.
                case 5: {
                    drawFrame(graphics, 27 + GameMenu._skillScrollX, 67, 185, 210, 5492196);
                    graphics.drawImage(GameMenu._taskImages[0], 45 + GameMenu._skillScrollX, 45, 20);
                    ImageLoader.drawFramed(graphics, GameMenu._taskImages[2], 40 + GameMenu._skillScrollX, 89, 160, 170);
                    graphics.drawImage(GameMenu._taskImages[1], 120 + GameMenu._skillScrollX, 80, 17);
                    graphics.setColor(3053782);
                    graphics.fillRect(51 + GameMenu._skillScrollX, 100, 138, 148);
                    if (this._taskPager != null) {
                        final String[] page = this._taskPager.getPage(1);
                        for (byte n28 = 0; n28 < page.length; ++n28) {
                            System.out.println("TaskStr[" + n28 + "] = " + page[n28]);
                            graphics.setClip(0, 0, 240, 320);
                            graphics.setColor(0);
                            graphics.drawString(page[n28], 53 + GameMenu._skillScrollX, 111 + n28 * (GameMenu.font.getHeight() + 1), 0);
                            graphics.setColor(16777215);
                            graphics.drawString(page[n28], 52 + GameMenu._skillScrollX, 110 + n28 * (GameMenu.font.getHeight() + 1), 0);
                        }
                    }
                    GameMenu._skillScrollSpeed -= 5;
                    GameMenu._skillScrollX -= (GameMenu._skillScrollSpeed < 2) ? 2 : GameMenu._skillScrollSpeed;
                    if (GameMenu._skillScrollX < 0) {
                        GameMenu._skillScrollX = 0;
                    }
                    final Image menuBgImage4 = GameMenu._menuBgImage;
                    GameMenu._menuBgImage.getHeight();
                    ImageLoader.drawBackdrop(graphics, menuBgImage4, 4, 0, 2, 240, 320);
                    return;
                }
                case 6: {
                    // System menu: six rows from two stacked strips, with the row at _curSelIndex
                    // taken from the highlighted strip.
                    drawFrame(graphics, 52 + GameMenu._skillScrollX, 85, 135, 170, 5492196);
                    // loadScreenImages is called every frame here and loads the strips only when
                    // they are missing.
                    if (this.loadScreenImages(GameMenu._curScreen)) {
                        for (int n30 = 0; n30 < 6; ++n30) {
                            if (n30 == GameMenu._curSelIndex) {
                                graphics.drawRegion(GameMenu._systemMenuImages[1], 0, 0 + n30 * (GameMenu._systemMenuImages[1].getHeight() / 6), GameMenu._systemMenuImages[1].getWidth(), GameMenu._systemMenuImages[1].getHeight() / 6, 0, 120 + GameMenu._skillScrollX, 105 + n30 * (GameMenu._systemMenuImages[1].getHeight() / 6 + 5), 17);
                            }
                            else {
                                graphics.drawRegion(GameMenu._systemMenuImages[0], 0, 0 + n30 * (GameMenu._systemMenuImages[0].getHeight() / 6), GameMenu._systemMenuImages[0].getWidth(), GameMenu._systemMenuImages[0].getHeight() / 6, 0, 120 + GameMenu._skillScrollX, 105 + n30 * (GameMenu._systemMenuImages[0].getHeight() / 6 + 5), 17);
                            }
                        }
                    }
                    GameMenu._skillScrollSpeed -= 5;
                    GameMenu._skillScrollX -= (GameMenu._skillScrollSpeed < 2) ? 2 : GameMenu._skillScrollSpeed;
                    if (GameMenu._skillScrollX < 0) {
                        GameMenu._skillScrollX = 0;
                    }
                    // The confirm box is drawn over the menu rows, before the backdrop.
                    if (this.needTrigger) {
                        drawFrame(graphics, 15, 145, 210, 35, 5492196);
                        graphics.setColor(0);
                        graphics.drawString("Ra Menu Chính?", 120, 155, 17);
                    }
                    final Image menuBgImage5 = GameMenu._menuBgImage;
                    GameMenu._menuBgImage.getHeight();
                    ImageLoader.drawBackdrop(graphics, menuBgImage5, 4, 3, 2, 240, 320);
                    return;
                }
                // Slot screen with three slots 48 pixels apart. Unselected slots are plain fills.
                // The selected one gets a shadow, a framed border and two arrows, the left one
                // mirrored, that move 0 to 2 pixels toward each other. Each slot prints its label
                // with GameScreen.saveSlots[n][0] and its play time from
                // GameScreen.formatPlayTime.
                case 7: {
                    ImageLoader.fillTranslucent(graphics, 0, 0, 240, 320, 1342177280);
                    drawFrame(graphics, 27 + GameMenu._skillScrollX, 67, 185, 210, 5492196);
                    for (int n32 = 0; n32 < 3; ++n32) {
                        if (n32 != GameMenu._curSaveIndex) {
                            graphics.setColor(558800);
                            graphics.fillRect(41, 106 + n32 * 48, 158, 43);
                            graphics.setColor(934292);
                            graphics.drawString(String.valueOf(this._saveSlotNames[n32]) + "：" + GameScreen.saveSlots[n32][0], 49, 109 + n32 * 48, 0);
                            graphics.drawString(String.valueOf(this._saveTimeLabel) + "：" + GameScreen.formatPlayTime(n32), 49, 128 + n32 * 48, 0);
                        }
                        else {
                            graphics.setColor(7763574);
                            graphics.fillRect(42, 107 + n32 * 48, 159, 44);
                            graphics.setColor(934292);
                            graphics.fillRect(41, 106 + n32 * 48, 158, 43);
                            ImageLoader.drawFramed(graphics, GameMenu._saveImages[1], 40, 105 + GameMenu._curSaveIndex * 48, 160, 45);
                            graphics.drawRegion(GameMenu._saveImages[0], 0, 0, GameMenu._saveImages[0].getWidth() >> 1, GameMenu._saveImages[0].getHeight(), 2, 192 - this._saveSlotX, 122 + GameMenu._curSaveIndex * 48, 20);
                            graphics.drawRegion(GameMenu._saveImages[0], 0, 0, GameMenu._saveImages[0].getWidth() >> 1, GameMenu._saveImages[0].getHeight(), 0, 40 + this._saveSlotX, 122 + GameMenu._curSaveIndex * 48, 20);
                            graphics.setColor(65021);
                            graphics.drawString(String.valueOf(this._saveSlotNames[n32]) + "：" + GameScreen.saveSlots[n32][0], 49, 109 + n32 * 48, 0);
                            graphics.drawString(String.valueOf(this._saveTimeLabel) + "：" + GameScreen.formatPlayTime(n32), 49, 128 + n32 * 48, 0);
                        }
                    }
                    // Increments, then wraps past 2, so the arrows cycle through offsets 0, 1, 2.
                    this._saveSlotX = ++this._saveSlotX > 2 ? 0 : this._saveSlotX;
                    ImageLoader.drawOutlinedString("Ấn 0 để xóa", graphics, 120, 250, 17, 999830, 16777215);
                    graphics.drawImage(GameMenu._saveImages[2], 120, 80, 17);
                    final Image menuBgImage6 = GameMenu._menuBgImage;
                    GameMenu._menuBgImage.getHeight();
                    ImageLoader.drawBackdrop(graphics, menuBgImage6, 4, 3, 2, 240, 320);
                    return;
                }
                // Options screen: four volume bars, with arrows beside them, the left one
                // mirrored. Volume 0 shows only the right arrow, 4 only the left, and 1 to 3 both,
                // each moved by _saveImageAnim.
                case 8: {
                    ImageLoader.fillTranslucent(graphics, 0, 0, 240, 320, 1342177280);
                    drawFrame(graphics, 27 + GameMenu._skillScrollX, 67, 185, 210, 5492196);
                    graphics.setColor(558800);
                    graphics.fillRect(41, 141, 158, 63);
                    graphics.setColor(934292);
                    graphics.fillRect(this._skillSlotPos[0][0] + 1, this._skillSlotPos[0][1] + 1 + 30, 158, 63);
                    ImageLoader.drawFramed(graphics, GameMenu._optionsImages[0], this._skillSlotPos[0][0], this._skillSlotPos[0][1] + 30, 160, 65);
                    // Only the last argument, the current volume, changes what drawVolumeBars
                    // draws.
                    drawVolumeBars(graphics, 70, 180, 14, 5, 5, GameMenu._curOptionIndex);
                    switch (GameMenu._curOptionIndex) {
                        case 0: {
                            graphics.drawRegion(GameMenu._optionsImages[8], GameMenu._optionsImages[8].getWidth() >> 1, 0, GameMenu._optionsImages[8].getWidth() >> 1, GameMenu._optionsImages[8].getHeight(), 0, 175 + this._saveImageAnim, 167, 20);
                            break;
                        }
                        case 1:
                        case 2:
                        case 3: {
                            graphics.drawRegion(GameMenu._optionsImages[8], GameMenu._optionsImages[8].getWidth() >> 1, 0, GameMenu._optionsImages[8].getWidth() >> 1, GameMenu._optionsImages[8].getHeight(), 2, 60 - this._saveImageAnim, 167, 20);
                            graphics.drawRegion(GameMenu._optionsImages[8], GameMenu._optionsImages[8].getWidth() >> 1, 0, GameMenu._optionsImages[8].getWidth() >> 1, GameMenu._optionsImages[8].getHeight(), 0, 175 + this._saveImageAnim, 167, 20);
                            break;
                        }
                        case 4: {
                            graphics.drawRegion(GameMenu._optionsImages[8], GameMenu._optionsImages[8].getWidth() >> 1, 0, GameMenu._optionsImages[8].getWidth() >> 1, GameMenu._optionsImages[8].getHeight(), 2, 60 - this._saveImageAnim, 167, 20);
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    this._saveImageAnim = ++this._saveImageAnim > 2 ? 0 : this._saveImageAnim;
                    graphics.drawImage(GameMenu._optionsImages[2], 50, 135, 20);
                    graphics.drawImage(GameMenu._optionsImages[3], 170, 132, 20);
                    graphics.drawImage(GameMenu._optionsImages[1], 120, 80, 17);
                    final Image menuBgImage7 = GameMenu._menuBgImage;
                    GameMenu._menuBgImage.getHeight();
                    ImageLoader.drawBackdrop(graphics, menuBgImage7, 4, 3, 2, 240, 320);
                    return;
                }
                // Help screen. It draws page _helpPage of _storyPager centred on x 120. The arrow
                // cell uses transform 6 (TRANS_ROT270) on the last page and 5 (TRANS_ROT90)
                // otherwise, so it points the other way when no page follows.
                case 9: {
                    ImageLoader.fillTranslucent(graphics, 0, 0, 240, 320, 1342177280);
                    drawFrame(graphics, 27 + GameMenu._skillScrollX, 67, 185, 210, 5492196);
                    ImageLoader.drawFramed(graphics, GameMenu._helpImages[0], 40, 89, 160, 170);
                    graphics.drawImage(GameMenu._helpImages[1], 120, 80, 17);
                    graphics.setColor(3053782);
                    graphics.fillRect(51 + GameMenu._skillScrollX, 100, 138, 148);
                    drawOutlinedLines(graphics, 120, 110, GameMenu._storyPager.getPage(this._helpPage), 0, 17);
                    if (this._helpPage >= GameMenu._storyPager.getPageCount()) {
                        graphics.drawRegion(GameMenu._helpImages[2], GameMenu._helpImages[2].getWidth() >> 1, 0, GameMenu._helpImages[2].getWidth() >> 1, GameMenu._helpImages[2].getHeight(), 6, 176, 235 + this._pageArrowAnim, 0);
                    }
                    else {
                        graphics.drawRegion(GameMenu._helpImages[2], GameMenu._helpImages[2].getWidth() >> 1, 0, GameMenu._helpImages[2].getWidth() >> 1, GameMenu._helpImages[2].getHeight(), 5, 176, 235 + this._pageArrowAnim, 0);
                    }
                    this._pageArrowAnim = ++this._pageArrowAnim > 2 ? 0 : this._pageArrowAnim;
                    final Image menuBgImage8 = GameMenu._menuBgImage;
                    GameMenu._menuBgImage.getHeight();
                    ImageLoader.drawBackdrop(graphics, menuBgImage8, 4, 0, 2, 240, 320);
                    return;
                }
                // Screens 10 and 10000 draw the same save slots; they differ only in where onKey
                // sends code 131072.
                case 10: {
                    this.paintSkillSelectScreen(graphics);
                    final Image menuBgImage9 = GameMenu._menuBgImage;
                    GameMenu._menuBgImage.getHeight();
                    ImageLoader.drawBackdrop(graphics, menuBgImage9, 4, 3, 2, 240, 320);
                    return;
                }
                // drawShop loads its own images, so screen 11 needs no loadScreenImages call.
                case 11: {
                    drawShop(graphics);
                    final Image menuBgImage10 = GameMenu._menuBgImage;
                    GameMenu._menuBgImage.getHeight();
                    ImageLoader.drawBackdrop(graphics, menuBgImage10, 4, 3, 2, 240, 320);
                    return;
                }
                case 10000: {
                    this.paintSkillSelectScreen(graphics);
                    final Image menuBgImage11 = GameMenu._menuBgImage;
                    GameMenu._menuBgImage.getHeight();
                    ImageLoader.drawBackdrop(graphics, menuBgImage11, 4, 3, 2, 240, 320);
                    return;
                }
                default:
                    return;
            }
        }
    }

    /**
     * Positions are fixed in the body, so only the last argument changes the output. Four bars, 17
     * px apart, each 5 px taller than the last. Bars 1 to volume are filled, and 0 leaves all hollow.
     */
    private static void drawVolumeBars(final Graphics graphics, final int x, final int y, final int barWidth, final int barHeight, final int heightStep, final int volume) {
        for (int i = 1; i < 5; ++i) {
            graphics.setColor(64767);
            graphics.drawRect(70 + i * 17 + 1, 180 - i * 5 + 1, 12, 5 + i * 5 - 2);
            graphics.setColor(107007);
            graphics.drawRect(70 + i * 17, 180 - i * 5, 14, 5 + i * 5);
            // Bar i sits at x 70 + 17i, with its top at 180 - 5i and a height of 5 + 5i, so all
            // bars share a bottom edge at 185. Bar 1 spans y 175 to 185, and bar 4 spans y 160 to
            // 185.
            for (int j = 1; j <= volume; ++j) {
                graphics.setColor(64767);
                graphics.fillRect(70 + j * 17 + 1 + 1, 180 - j * 5 + 1 + 1, 11, 5 + j * 5 - 2 - 1);
            }
        }
    }

    /**
     * Draws the level label, then the level digits 25 pixels right and 5 pixels up, from image 4,
     * whose eleven cells are each a width / 11 slice.
     */
    private static void drawLevel(final Graphics graphics, final int level, final int x, final int y) {
        graphics.drawImage(GameMenu._commonBgImages[3], x, y, 20);
        ImageLoader.drawNumber(GameMenu._commonBgImages[4], level, x + 25, y - 5, GameMenu._commonBgImages[4].getWidth() / 11, 0, 0, 240, 320, graphics);
    }

    /**
     * Draws one stat row. It cuts the label from the third of image 6 given by row, prints "
     * value/max", draws an 89-pixel dark track between two end caps (the right one mirrored), and
     * adds a fill cut from the same third of image 7, clipped to width * value / max. An icon from
     * image 12 goes 15 pixels left. max must not be 0; with a 90-pixel fill, 45 of 180 shows 22
     * pixels.
     */
    private static void drawStatBar(final Graphics graphics, final int row, final int max, final int value, final int x, final int y) {
        graphics.drawRegion(GameMenu._bagBoxImages[6], 0, 0 + row * GameMenu._bagBoxImages[6].getHeight() / 3, GameMenu._bagBoxImages[6].getWidth(), GameMenu._bagBoxImages[6].getHeight() / 3, 0, x, y, 20);
        graphics.setColor(1193046);
        graphics.drawString(new StringBuffer(" ").append(value).append("/").append(max).toString(), x + 30, y, 20);
        graphics.drawImage(GameMenu._bagBoxImages[11], x, y + GameMenu._bagBoxImages[6].getHeight() / 3, 20);
        graphics.setColor(559052);
        graphics.fillRect(x + GameMenu._bagBoxImages[11].getWidth(), y + GameMenu._bagBoxImages[6].getHeight() / 3, 89, GameMenu._bagBoxImages[11].getHeight());
        graphics.setColor(61951);
        graphics.fillRect(x + GameMenu._bagBoxImages[11].getWidth(), y + GameMenu._bagBoxImages[6].getHeight() / 3 + 1, 89, GameMenu._bagBoxImages[11].getHeight() - 2);
        graphics.setColor(0);
        graphics.fillRect(x + GameMenu._bagBoxImages[11].getWidth() + 1, y + GameMenu._bagBoxImages[6].getHeight() / 3 + 2, 87, GameMenu._bagBoxImages[11].getHeight() - 2 - 2);
        graphics.drawRegion(GameMenu._bagBoxImages[11], 0, 0, GameMenu._bagBoxImages[11].getWidth(), GameMenu._bagBoxImages[11].getHeight(), 2, x + GameMenu._bagBoxImages[11].getWidth() + 89, y + GameMenu._bagBoxImages[6].getHeight() / 3, 20);
        graphics.setClip(x + GameMenu._bagBoxImages[11].getWidth() - 3, y + GameMenu._bagBoxImages[6].getHeight() / 3 + 2, GameMenu._bagBoxImages[7].getWidth() * value / max, GameMenu._bagBoxImages[7].getHeight() >> 1);
        graphics.drawRegion(GameMenu._bagBoxImages[7], 0, 0 + row * GameMenu._bagBoxImages[7].getHeight() / 3, GameMenu._bagBoxImages[7].getWidth(), GameMenu._bagBoxImages[7].getHeight() / 3, 0, x + GameMenu._bagBoxImages[11].getWidth() - 3, y + GameMenu._bagBoxImages[6].getHeight() / 3 + 2, 20);
        clearPage(graphics);
        graphics.drawRegion(GameMenu._bagBoxImages[12], 0, 0 + row * GameMenu._bagBoxImages[12].getHeight() / 3, GameMenu._bagBoxImages[12].getWidth(), GameMenu._bagBoxImages[12].getHeight() / 3, 0, x - 15, y + 12, 20);
    }

    /**
     * Handles one key code for the current screen. Codes come in pairs, such as 1 or 64 for the
     * previous row and 2 or 4096 for the next. Code 131072 steps back one level, closing popups
     * first. Codes 1048576 and 512, and on some screens 65536, choose. Most branches act only when
     * no dialog is visible and the menu is working.
     */
    public final void onKey(final int n) {
        switch (GameMenu._curScreen) {
            case 0: {
                // Rows wrap both ways, so moving past 6 returns to 1 and moving before 1 returns
                // to 6.
                if (n == 2 || n == 4096) {
                    ++GameMenu._mainMenuIndex;
                    if (GameMenu._mainMenuIndex > 6) {
                        GameMenu._mainMenuIndex = 1;
                    }
                    return;
                }
                if (n == 1 || n == 64) {
                    --GameMenu._mainMenuIndex;
                    if (GameMenu._mainMenuIndex <= 0) {
                        GameMenu._mainMenuIndex = 6;
                    }
                    return;
                }
                // Leaving from the main menu resumes play. It unsuspends the canvas, sets the
                // world mode to 0, closes the menu, switches to music track 2 and queues scene 2.
                if (n == 131072 && !GameMenu._dialogVisible && GameMenu._working) {
                    GameCanvas.gameSuspended = false;
                    GameScreen.gameWorld.state.mode = 0;
                    close();
                    MusicPlayer.stopTrack();
                    MusicPlayer.playTrack(2, -1);
                    GameScreen.pendingScene = 2;
                    System.out.println("游戏菜单返回游戏内部");
                    System.gc();
                    return;
                }
                if (n != 1048576 && n != 512) {
                    break;
                }
                // Opening a choice sets _curScreen to the row number, loads that screen's images,
                // then drops the main-menu images, which setState(0) reloads on return.
                GameMenu._curScreen = GameMenu._mainMenuIndex;
                this.loadScreenImages(GameMenu._curScreen);
                stateClear();
                return;
            }
            case 1: {
                // Screens 1 and 2 only leave: they free their images and reopen the main menu
                // through setState(0).
                if (n == 131072 && !GameMenu._dialogVisible && GameMenu._working) {
                    this.releaseScreenImages(1);
                    setState(0);
                    return;
                }
                break;
            }
            case 2: {
                if (n == 131072 && !GameMenu._dialogVisible && GameMenu._working) {
                    this.releaseScreenImages(2);
                    setState(0);
                    return;
                }
                break;
            }
            case 3: {
                // Slot mode. Codes 4/256 and 8/1024 step through slots 0 to 3 with wrap-around.
                // Codes 1/64 and 2/4096 move by 2 to the other row, clamped, so from slot 2 the
                // 2/4096 move lands on 3, and from slot 0 the 1/64 move stays on 0.
                if (!GameMenu._equipSelecting) {
                    if (n == 4 || n == 256) {
                        GameMenu._curSkillIndex = ((--GameMenu._curSkillIndex < 0) ? 3 : GameMenu._curSkillIndex);
                    }
                    else if (n == 8 || n == 1024) {
                        GameMenu._curSkillIndex = ((++GameMenu._curSkillIndex > 3) ? 0 : GameMenu._curSkillIndex);
                    }
                    else if (n == 1 || n == 64) {
                        GameMenu._curSkillIndex = ((GameMenu._curSkillIndex -= 2) < 0) ? 0 : GameMenu._curSkillIndex;
                    }
                    else if (n == 2 || n == 4096) {
                        GameMenu._curSkillIndex = ((GameMenu._curSkillIndex += 2) > 3) ? 3 : GameMenu._curSkillIndex;
                    }
                    else if (n == 1048576 || n == 512) {
                        GameMenu._equipCol = 1;
                        GameMenu._equipRow = 0;
                        GameScreen.heroIndex = 0;
                        GameScreen.clothesCount = 0;
                        GameScreen.weaponCount = 0;
                        GameScreen.accessoryCount = 0;
                        this.errorMessage = null;
                        this.followUpMessage = null;
                        int type;
                        if (GameMenu._curSkillIndex == 0) {
                            type = 2;
                        }
                        else if (GameMenu._curSkillIndex == 1) {
                            type = 3;
                        }
                        else {
                            type = 4;
                        }
                        GameScreen.loadItemList(type);
                        // When the count for this type is 0, the two red messages are set, but
                        // item mode is still entered.
                        if ((GameScreen.clothesCount == 0 && type == 3) || (type == 2 && GameScreen.weaponCount == 0) || (GameScreen.accessoryCount == 0 && type == 4)) {
                            System.out.println("Không có");
                            this.errorMessage = "Không phù hợp";
                            this.followUpMessage = "Hãy Trở Lại!";
                        }
                        GameMenu._equipSelecting = true;
                    }
                }
                else if (n == 4 || n == 256) {
                    GameMenu._equipCol = ((--GameMenu._equipCol < 0) ? 4 : GameMenu._equipCol);
                }
                else if (n == 8 || n == 1024) {
                    GameMenu._equipCol = ((++GameMenu._equipCol > 4) ? 0 : GameMenu._equipCol);
                }
                else if (n == 1 || n == 64) {
                    if (--GameMenu._equipRow < 0) {
                        GameMenu._equipRow = 0;
                        if (--GameScreen.heroIndex < 0) {
                            GameScreen.heroIndex = 0;
                        }
                    }
                }
                else if (n == 2 || n == 4096) {
                    if (++GameMenu._equipRow > 1) {
                        GameMenu._equipRow = 1;
                        final int size = GameScreen.itemList.size();
                        // Pages are the list size divided by 5, rounded up, and the page is capped
                        // at pages - 1, so 12 items give 3 pages and heroIndex stops at 2. An
                        // empty list gives 0 pages and sets heroIndex to -1.
                        int pages = size / 5;
                        if (size % 5 != 0) {
                            pages++;
                        }
                        if (++GameScreen.heroIndex > pages - 1) {
                            GameScreen.heroIndex = pages - 1;
                        }
                    }
                }
                else if (n == 1048576 || n == 512) {
                    // Same cell number as the grid uses, with the remove cell as 0. Cell 0 calls
                    // unequipSlot for the slot and stays in item mode. A cell holding an item
                    // calls useItem on item cell - 1, reloads list 0 and returns to slot mode. An
                    // empty cell also returns to slot mode and clears the messages.
                    final int cell = GameMenu._equipRow * 5 + GameMenu._equipCol + GameScreen.heroIndex * 5;
                    final int size = GameScreen.itemList.size();
                    if (cell == 0) {
                        GameScreen.unequipSlot(GameMenu._curSkillIndex);
                    }
                    else if (cell > 0 && cell - 1 < size) {
                        GameScreen.useItem(cell - 1, GameMenu._curSkillIndex);
                        GameScreen.loadItemList(0);
                        GameMenu._equipSelecting = false;
                    }
                    else {
                        this.errorMessage = null;
                        this.followUpMessage = null;
                        GameScreen.loadItemList(0);
                        GameMenu._equipSelecting = false;
                    }
                }
                // Code 131072 first leaves item mode and reloads list 0; from slot mode it frees
                // the screen and reopens the main menu.
                if (n == 131072 && !GameMenu._dialogVisible && GameMenu._working) {
                    this.errorMessage = null;
                    this.followUpMessage = null;
                    if (!GameMenu._equipSelecting) {
                        this.releaseScreenImages(3);
                        setState(0);
                        return;
                    }
                    GameMenu._equipSelecting = false;
                    GameScreen.loadItemList(0);
                    return;
                }
                break;
            }
            case 4: {
                // In the percentage chooser, codes 4/256 lower pendingHp by 5 and 8/1024 raise it,
                // within 30 to 95. Otherwise both flip the tab, since there are only two. They
                // reload that tab's list and put the cursor and scroll back at the top.
                if ((n == 4 || n == 256) && !GameMenu._dialogVisible && GameMenu._working) {
                    if (!GameScreen.tipShown) {
                        if (GameScreen.pendingFlag) {
                            if ((GameScreen.pendingHp -= 5) < 30) {
                                GameScreen.pendingHp = 30;
                            }
                        }
                        else if ((GameMenu._itemTab = ((++GameMenu._itemTab > 1) ? 0 : GameMenu._itemTab)) == 1) {
                            GameScreen.loadItemList(1);
                            GameScreen.listCursor = 0;
                            GameScreen.listTop = 0;
                        }
                        else {
                            GameScreen.loadItemList(0);
                            GameScreen.listCursor = 0;
                            GameScreen.listTop = 0;
                        }
                    }
                }
                else if ((n == 8 || n == 1024) && !GameMenu._dialogVisible && GameMenu._working) {
                    if (!GameScreen.tipShown) {
                        if (GameScreen.pendingFlag) {
                            if ((GameScreen.pendingHp += 5) > 95) {
                                GameScreen.pendingHp = 95;
                            }
                        }
                        else if ((GameMenu._itemTab = ((--GameMenu._itemTab < 0) ? 1 : GameMenu._itemTab)) == 1) {
                            GameScreen.loadItemList(1);
                            GameScreen.listCursor = 0;
                            GameScreen.listTop = 0;
                        }
                        else {
                            GameScreen.loadItemList(0);
                            GameScreen.listCursor = 0;
                            GameScreen.listTop = 0;
                        }
                    }
                }
                else if ((n == 1 || n == 64) && !GameMenu._dialogVisible && GameMenu._working) {
                    // With the popup open, row codes move dropType within the button list.
                    // Otherwise they move the list cursor, and the 1/64 move at row 0 scrolls
                    // listTop back instead, stopping at 0. Both are ignored while the percentage
                    // chooser is open.
                    if (GameScreen.tipShown) {
                        if (--GameScreen.dropType < 0) {
                            GameScreen.dropType = 0;
                        }
                    }
                    else if (!GameScreen.pendingFlag && --GameScreen.listCursor < 0) {
                        GameScreen.listCursor = 0;
                        if (--GameScreen.listTop < 0) {
                            GameScreen.listTop = 0;
                        }
                    }
                }
                else if ((n == 2 || n == 4096) && !GameMenu._dialogVisible && GameMenu._working) {
                    if (GameScreen.tipShown) {
                        if (++GameScreen.dropType > GameScreen.tipButtons.length - 1) {
                            GameScreen.dropType = GameScreen.tipButtons.length - 1;
                        }
                    }
                    else if (!GameScreen.pendingFlag && ++GameScreen.listCursor > 3) {
                        // Moving down past the fourth row scrolls listTop only when there are
                        // more than four items, until the last item is on the fourth row. With 10
                        // items listTop stops at 6.
                        final int size = GameScreen.itemList.size();
                        if (size > 4 && GameScreen.listTop < size - 4 && ++GameScreen.listTop > size) {
                            GameScreen.listTop = size;
                        }
                        GameScreen.listCursor = 3;
                    }
                }
                else if ((n == 1048576 || n == 512 || n == 65536) && !GameMenu._dialogVisible && GameMenu._working) {
                    final int itemIndex = GameScreen.listTop + GameScreen.listCursor;
                    new StringBuffer("选中的ID=").append(itemIndex).toString();
                    if (itemIndex >= 0 && itemIndex < GameScreen.itemList.size()) {
                        final ItemCard itemCard = (ItemCard) GameScreen.itemList.elementAt(itemIndex);
                        boolean b = false;
                        // b is true when the item has both the HP and MP bonus. Such items get the
                        // short button list, and choice 0 uses them directly.
                        if (itemCard.getHpBonus() != -1 && itemCard.getMpBonus() != -1) {
                            b = true;
                        }
                        if (itemCard.getType() == 0) {
                            // Opening the popup starts on button 0 and picks the short or full
                            // button list according to b.
                            if (!GameScreen.tipShown && !GameScreen.pendingFlag) {
                                GameScreen.dropType = 0;
                                GameScreen.tipButtons = (b ? GameScreen.menuButtonsShort : GameScreen.menuButtonsFull);
                                GameScreen.tipShown = true;
                            }
                            else if (GameScreen.pendingFlag) {
                                if (itemCard.getHpBonus() != -1) {
                                    // Pending mode stores "description,percent" for the hero's HP
                                    // when the item has the HP bonus, otherwise for MP when it has
                                    // the MP bonus, and then hands off to restorePendingHeroes.
                                    GameScreen.pendingHeroHp = String.valueOf(itemCard.getDescription()) + "," + GameScreen.pendingHp;
                                }
                                else if (itemCard.getMpBonus() != -1) {
                                    GameScreen.pendingHeroMp = String.valueOf(itemCard.getDescription()) + "," + GameScreen.pendingHp;
                                }
                                // restorePendingHeroes runs even when neither bonus is present, in
                                // which case neither string has changed.
                                GameScreen.restorePendingHeroes();
                                GameScreen.pendingFlag = false;
                            }
                            else {
                                if (!b) {
                                    // For single-stat items, choice 0 opens the percentage chooser
                                    // seeded from hpPotionPercent or mpPotionPercent. Choice 1 uses the item
                                    // at once. Choice 2 only closes the popup.
                                    if (GameScreen.dropType == 0) {
                                        if (itemCard.getHpBonus() != -1) {
                                            GameScreen.pendingHp = GameScreen.hpPotionPercent;
                                        }
                                        else if (itemCard.getMpBonus() != -1) {
                                            GameScreen.pendingHp = GameScreen.mpPotionPercent;
                                        }
                                        GameScreen.pendingFlag = true;
                                        GameScreen.tipShown = false;
                                    }
                                    else if (GameScreen.dropType == 1) {
                                        GameScreen.useItem(itemIndex, 0);
                                        GameScreen.tipShown = false;
                                    }
                                    else if (GameScreen.dropType == 2) {
                                        GameScreen.tipShown = false;
                                    }
                                }
                                else if (GameScreen.dropType == 0) {
                                    GameScreen.useItem(itemIndex, 0);
                                    GameScreen.tipShown = false;
                                }
                                else if (GameScreen.dropType == 1) {
                                    GameScreen.tipShown = false;
                                }
                                new StringBuffer("名称=").append(itemCard.getName()).toString();
                                new StringBuffer("Ename=").append(itemCard.getDescription()).toString();
                            }
                        }
                    }
                }
                // Code 131072 closes the popup first, then the percentage chooser, and only then
                // the screen.
                if (n == 131072 && !GameMenu._dialogVisible && GameMenu._working) {
                    if (GameScreen.tipShown) {
                        GameScreen.tipShown = false;
                        return;
                    }
                    if (GameScreen.pendingFlag) {
                        GameScreen.pendingFlag = false;
                        return;
                    }
                    this.releaseScreenImages(4);
                    setState(0);
                    return;
                }
                break;
            }
            case 5: {
                if (n == 131072 && !GameMenu._dialogVisible && GameMenu._working) {
                    this.releaseScreenImages(5);
                    setState(0);
                    return;
                }
                break;
            }
            case 6: {
                // While the confirm box is up, 65536 calls GameScreen.returnToMenu and closes this
                // menu, 131072 cancels, and any other code is ignored.
                if (this.needTrigger) {
                    if (n == 65536) {
                        GameScreen.returnToMenu();
                        close();
                        this.needTrigger = false;
                        return;
                    }
                    if (n == 131072) {
                        this.needTrigger = false;
                    }
                    return;
                }
                // Rows wrap through 0 to 5 in both directions.
                if (n == 2 || n == 4096) {
                    if (GameMenu._dialogVisible || !GameMenu._working) {
                        return;
                    }
                    ++GameMenu._curSelIndex;
                    if (GameMenu._curSelIndex > 5) {
                        GameMenu._curSelIndex = 0;
                    }
                    return;
                }
                if (n == 1 || n == 64) {
                    if (GameMenu._dialogVisible || !GameMenu._working) {
                        return;
                    }
                    --GameMenu._curSelIndex;
                    if (GameMenu._curSelIndex < 0) {
                        GameMenu._curSelIndex = 5;
                    }
                    return;
                }
                if (n == 131072 && !GameMenu._dialogVisible && GameMenu._working) {
                    this.releaseScreenImages(6);
                    setState(0);
                    return;
                }
                // Past this point, only codes 65536, 1048576 and 512, with no dialog and the menu
                // working, reach the actions; anything else breaks out.
                if (n != 65536 && n != 1048576 && n != 512 || GameMenu._dialogVisible || !GameMenu._working) {
                    break;
                }
                // Row 0 resumes play the same way leaving the main menu does. Row 1 opens save
                // slots (10000), row 2 the enterLevel slots (7), row 3 options (8, seeded from
                // GameScreen.soundLevel) and row 4 help (9, with a fresh pager on page 1). Row 5
                // raises the confirm box.
                switch (GameMenu._curSelIndex) {
                    case 0: {
                        MusicPlayer.stopTrack();
                        MusicPlayer.playTrack(2, -1);
                        GameScreen.pendingScene = 2;
                        GameScreen.gameWorld.state.mode = 0;
                        this.releaseScreenImages(6);
                        close();
                        System.gc();
                        return;
                    }
                    case 1: {
                        GameMenu._curScreen = 10000;
                        this.loadScreenImages(GameMenu._curScreen);
                        return;
                    }
                    case 2: {
                        GameMenu._curScreen = 7;
                        this.loadScreenImages(GameMenu._curScreen);
                        return;
                    }
                    case 3: {
                        GameMenu._curScreen = 8;
                        GameMenu._curOptionIndex = GameScreen.soundLevel;
                        this.loadScreenImages(GameMenu._curScreen);
                        return;
                    }
                    case 4: {
                        GameMenu._curScreen = 9;
                        this._helpPage = 1;
                        // A new pager is built on each visit, so _storyPager always matches
                        // gamePlay_help and starts on page 1.
                        GameMenu._storyPager = new TextPager(this.gamePlay_help, 130, 200, 10, GameMenu.font);
                        this.loadScreenImages(GameMenu._curScreen);
                        return;
                    }
                    case 5: {
                        this.needTrigger = true;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                return;
            }
            case 7: {
                // Only codes 1 and 2 move this cursor, wrapping through 0 to 2; codes 64 and 4096,
                // which move cursors elsewhere, do nothing here.
                if (n == 1 && !GameMenu._dialogVisible && GameMenu._working) {
                    --GameMenu._curSaveIndex;
                    if (GameMenu._curSaveIndex < 0) {
                        GameMenu._curSaveIndex = 2;
                    }
                }
                else if (n == 2 && !GameMenu._dialogVisible && GameMenu._working) {
                    ++GameMenu._curSaveIndex;
                    if (GameMenu._curSaveIndex > 2) {
                        GameMenu._curSaveIndex = 0;
                    }
                }
                else if ((n == 1048576 || n == 512) && !GameMenu._dialogVisible && GameMenu._working) {
                    // Choosing calls GameScreen.enterLevel with the slot and closes the whole
                    // menu.
                    GameScreen.enterLevel(GameMenu._curSaveIndex);
                    close();
                }
                // Code 16 calls GameScreen.clearSave on the selected slot. It is checked
                // separately, after the cursor branches.
                if (n == 16 && !GameMenu._dialogVisible && GameMenu._working) {
                    GameScreen.clearSave(GameMenu._curSaveIndex);
                }
                // Returns to the system menu, whose images were kept while this screen was open;
                // the slot cursor resets to 0.
                if (n == 131072 && !GameMenu._dialogVisible && GameMenu._working) {
                    GameMenu._curSaveIndex = 0;
                    this.releaseScreenImages(7);
                    GameMenu._curScreen = 6;
                    return;
                }
                break;
            }
            case 8: {
                // Codes 4/256 and 8/1024 move the volume by 1, clamped to 0 through 4.
                if ((n == 4 || n == 256) && !GameMenu._dialogVisible && GameMenu._working) {
                    --GameMenu._curOptionIndex;
                    if (GameMenu._curOptionIndex < 0) {
                        GameMenu._curOptionIndex = 0;
                    }
                }
                else if ((n == 8 || n == 1024) && !GameMenu._dialogVisible && GameMenu._working) {
                    ++GameMenu._curOptionIndex;
                    if (GameMenu._curOptionIndex > 4) {
                        GameMenu._curOptionIndex = 4;
                    }
                    new StringBuffer("game_stateus_system_set_volume_index===").append(GameMenu._curOptionIndex).toString();
                }
                // Runs for every key on this screen, not only the volume keys. The volume is
                // applied, the current track stopped, and musicOn set from whether the volume is
                // above 0.
                MusicPlayer.volume = GameMenu._curOptionIndex;
                MusicPlayer.stopTrack();
                if (MusicPlayer.volume > 0) {
                    GameScreen.musicOn = true;
                }
                else {
                    GameScreen.musicOn = false;
                }
                // Codes 65536, 1048576 and 131072 all return to the system menu.
                if ((n == 65536 || n == 1048576) && !GameMenu._dialogVisible && GameMenu._working) {
                    GameMenu._optionState = 0;
                    this.releaseScreenImages(8);
                    GameMenu._curScreen = 6;
                    return;
                }
                if (n == 131072 && !GameMenu._dialogVisible && GameMenu._working) {
                    GameMenu._optionState = 0;
                    this.releaseScreenImages(8);
                    GameMenu._curScreen = 6;
                    return;
                }
                break;
            }
            case 9: {
                // Page moves are clamped to 1 through the page count and do not check _working,
                // unlike code 131072.
                if (n == 1 || n == 64) {
                    --this._helpPage;
                    if (this._helpPage <= 0) {
                        this._helpPage = 1;
                    }
                }
                else if (n == 2 || n == 4096) {
                    ++this._helpPage;
                    if (this._helpPage > GameMenu._storyPager.getPageCount()) {
                        this._helpPage = GameMenu._storyPager.getPageCount();
                    }
                }
                if (n == 131072 && !GameMenu._dialogVisible && GameMenu._working) {
                    this.releaseScreenImages(9);
                    GameMenu._curScreen = 6;
                    return;
                }
                break;
            }
            case 10: {
                // Same slot cursor as screen 10000; choosing calls GameScreen.saveProgress for the
                // slot.
                if (n == 1 && !GameMenu._dialogVisible && GameMenu._working) {
                    --GameMenu._curRecordIndex;
                    if (GameMenu._curRecordIndex < 0) {
                        GameMenu._curRecordIndex = 2;
                    }
                }
                else if (n == 2 && !GameMenu._dialogVisible && GameMenu._working) {
                    ++GameMenu._curRecordIndex;
                    if (GameMenu._curRecordIndex > 2) {
                        GameMenu._curRecordIndex = 0;
                    }
                }
                else if ((n == 1048576 || n == 512) && !GameMenu._dialogVisible && GameMenu._working) {
                    new StringBuffer(" 保存记录 - <GGameDialogue.java>").append(GameMenu._curRecordIndex).toString();
                    GameScreen.saveProgress(GameMenu._curRecordIndex);
                }
                // Screen 10 was opened by setState(1), so code 131072 closes the whole menu. It
                // sets the world mode to 0 and frees the slot images and frames.
                if (n == 131072 && !GameMenu._dialogVisible && GameMenu._working) {
                    GameScreen.gameWorld.state.mode = 0;
                    releaseRecordImages();
                    close();
                    System.gc();
                    return;
                }
                break;
            }
            // Shop. GameScreen.sceneFlag switches between two modes. In the grid, codes move the
            // cursor. In the quantity popup, codes 4/256 and 8/1024 change
            // GameScreen.currentLevelIndex, and the row codes move GameScreen.menuIndex through
            // GameScreen.chatLines.
            case 11: {
                if (n == 4 || n == 256) {
                    // In the grid, codes 4/256 and 8/1024 move the column, wrapping 0 to 4. In the
                    // popup, they lower or raise the quantity, which never drops below 1.
                    if (!GameScreen.sceneFlag) {
                        --GameMenu._curSkillPosIndexY;
                        if (GameMenu._curSkillPosIndexY < 0) {
                            GameMenu._curSkillPosIndexY = 4;
                        }
                    }
                    else {
                        --GameScreen.currentLevelIndex;
                        if (GameScreen.currentLevelIndex <= 0) {
                            GameScreen.currentLevelIndex = 1;
                        }
                    }
                }
                else if (n == 8 || n == 1024) {
                    if (!GameScreen.sceneFlag) {
                        GameMenu._curSkillPosIndexY = ((++GameMenu._curSkillPosIndexY > 4) ? 0 : GameMenu._curSkillPosIndexY);
                    }
                    else {
                        ++GameScreen.currentLevelIndex;
                        // Buying caps the quantity at 99. Selling caps it at the selected card's
                        // getLevel, and leaves it uncapped when the cursor index is out of range.
                        if (GameMenu._curSkillImageIndex == 0) {
                            if (GameScreen.currentLevelIndex > 99) {
                                GameScreen.currentLevelIndex = 99;
                            }
                        }
                        else {
                            final int n9;
                            if ((n9 = 5 * GameMenu._curSkillPosIndexX + GameMenu._curSkillPosIndexY + GameScreen.selectedSlot * 5) >= 0 && n9 < GameScreen.itemList.size()) {
                                final ItemCard itemCard4 = (ItemCard) GameScreen.itemList.elementAt(n9);
                                if (GameScreen.currentLevelIndex > itemCard4.getLevel()) {
                                    GameScreen.currentLevelIndex = itemCard4.getLevel();
                                }
                            }
                        }
                    }
                }
                else if (n == 1 || n == 64) {
                    // The 1/64 move from row 0 turns back one page, a row of five, stopping at
                    // page 0. In the popup, it moves the option back, stopping at 0.
                    if (!GameScreen.sceneFlag) {
                        --GameMenu._curSkillPosIndexX;
                        if (GameMenu._curSkillPosIndexX < 0) {
                            GameMenu._curSkillPosIndexX = 0;
                            --GameScreen.selectedSlot;
                            if (GameScreen.selectedSlot < 0) {
                                GameScreen.selectedSlot = 0;
                            }
                        }
                    }
                    else {
                        --GameScreen.menuIndex;
                        if (GameScreen.menuIndex < 0) {
                            GameScreen.menuIndex = 0;
                        }
                    }
                }
                else if (n == 2 || n == 4096) {
                    if (!GameScreen.sceneFlag) {
                        ++GameMenu._curSkillPosIndexX;
                        if (GameMenu._curSkillPosIndexX > 2) {
                            GameMenu._curSkillPosIndexX = 2;
                            // The 2/4096 move past row 2 turns a page, capped at ceil(size / 5) -
                            // 1 for the current tab's list, so 17 shop items give 4 pages and
                            // selectedSlot stops at 3.
                            final int size = (GameMenu._curSkillImageIndex == 0 ? GameScreen.shopList : GameScreen.itemList).size();
                            int pages = size / 5;
                            if (size % 5 != 0) {
                                pages++;
                            }
                            ++GameScreen.selectedSlot;
                            if (GameScreen.selectedSlot > pages - 1) {
                                GameScreen.selectedSlot = pages - 1;
                            }
                        }
                    }
                    else {
                        ++GameScreen.menuIndex;
                        if (GameScreen.menuIndex > GameScreen.chatLines.length - 1) {
                            GameScreen.menuIndex = GameScreen.chatLines.length - 1;
                        }
                    }
                }
                else if (n == 16) {
                    // Code 16 switches tab only from the grid and resets the cursor and page. The
                    // sell tab reloads item list 5 each time it opens.
                    if (!GameScreen.sceneFlag) {
                        ++GameMenu._curSkillImageIndex;
                        if (GameMenu._curSkillImageIndex > 1) {
                            GameMenu._curSkillImageIndex = 0;
                        }
                        GameMenu._curSkillPosIndexX = 0;
                        GameMenu._curSkillPosIndexY = 0;
                        GameScreen.selectedSlot = 0;
                        if (GameMenu._curSkillImageIndex == 1) {
                            GameScreen.loadItemList(5);
                        }
                    }
                }
                else if (n == 1048576 || n == 512 || n == 65536) {
                    // Cursor index, computed the same way as in drawShop.
                    final int n8 = 5 * GameMenu._curSkillPosIndexX + GameMenu._curSkillPosIndexY + GameScreen.selectedSlot * 5;
                    if (GameScreen.sceneFlag) {
                        // In the popup, option 0 confirms: buyItem or sellItem gets the card and
                        // the quantity. A true result resets the quantity to 1 and closes the
                        // popup, and the sell tab also reloads its list. A false result keeps the
                        // popup open, and any other option just closes it.
                        if (GameScreen.menuIndex == 0) {
                            if (GameMenu._curSkillImageIndex == 0) {
                                final ItemCard itemCard2;
                                if (n8 >= 0 && n8 < GameScreen.shopList.size() && GameScreen.buyItem(itemCard2 = (ItemCard) GameScreen.shopList.elementAt(n8), GameScreen.currentLevelIndex)) {
                                    GameScreen.currentLevelIndex = 1;
                                    GameScreen.sceneFlag = false;
                                }
                                new StringBuffer("买|index = ").append(5 * GameMenu._curSkillPosIndexX + GameMenu._curSkillPosIndexY + GameScreen.selectedSlot * 5).toString();
                            }
                            else {
                                final ItemCard itemCard3;
                                if (n8 >= 0 && n8 < GameScreen.itemList.size() && GameScreen.sellItem(itemCard3 = (ItemCard) GameScreen.itemList.elementAt(n8), GameScreen.currentLevelIndex)) {
                                    GameScreen.currentLevelIndex = 1;
                                    GameScreen.sceneFlag = false;
                                    GameScreen.loadItemList(5);
                                }
                                new StringBuffer("卖|index = ").append(5 * GameMenu._curSkillPosIndexX + GameMenu._curSkillPosIndexY + GameScreen.selectedSlot * 5).toString();
                            }
                        }
                        else {
                            GameScreen.currentLevelIndex = 1;
                            GameScreen.sceneFlag = false;
                        }
                    }
                    else if (GameMenu._curSkillImageIndex == 0) {
                        if (n8 >= 0 && n8 < GameScreen.shopList.size()) {
                            GameScreen.menuIndex = 0;
                            GameScreen.currentLevelIndex = 1;
                            GameScreen.sceneFlag = true;
                        }
                    }
                    else if (n8 >= 0 && n8 < GameScreen.itemList.size()) {
                        GameScreen.menuIndex = 0;
                        GameScreen.currentLevelIndex = 1;
                        GameScreen.sceneFlag = true;
                    }
                }
                // Code 131072 closes the popup first. From the grid, it resets the cursor and
                // page, frees the shop images and closes the whole menu.
                if (n == 131072 && !GameMenu._dialogVisible && GameMenu._working) {
                    if (GameScreen.sceneFlag) {
                        GameScreen.sceneFlag = false;
                        return;
                    }
                    GameMenu._curSkillPosIndexX = 0;
                    GameMenu._curSkillPosIndexY = 0;
                    GameScreen.selectedSlot = 0;
                    releaseShopImages();
                    close();
                }
                break;
            }
            // Save slots reached from the system menu. Unlike screen 10, these codes are not gated
            // on _dialogVisible or _working, and 131072 returns to screen 6 without freeing the
            // slot images.
            case 10000: {
                if (n == 1) {
                    --GameMenu._curRecordIndex;
                    if (GameMenu._curRecordIndex < 0) {
                        GameMenu._curRecordIndex = 2;
                    }
                }
                else if (n == 2) {
                    ++GameMenu._curRecordIndex;
                    if (GameMenu._curRecordIndex > 2) {
                        GameMenu._curRecordIndex = 0;
                    }
                }
                else if (n == 1048576 || n == 512) {
                    new StringBuffer(" 保存记录 - <GGameDialogue.java>").append(GameMenu._curRecordIndex).toString();
                    GameScreen.saveProgress(GameMenu._curRecordIndex);
                }
                if (n == 131072) {
                    GameMenu._optionState = 0;
                    GameMenu._curScreen = 6;
                    System.gc();
                    return;
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Loads what a screen needs, skipping anything already present, and returns whether its main
     * images exist. Screens 3 and 4 also reload their item lists, and screen 4 resets the list
     * cursor, so both screens start fresh on every entry.
     */
    private boolean loadScreenImages(final int screen) {
        switch (screen) {
            case 1: {
                if (GameMenu._bagBoxImages == null) {
                    GameMenu._bagBoxImages = new Image[15];
                    for (int i = 0; i < GameMenu._bagBoxImages.length; ++i) {
                        GameMenu._bagBoxImages[i] = ImageLoader.load("/GameUI/G_M_N_" + i + ".png");
                    }
                }
                if (GameMenu._adornImage == null) {
                    GameMenu._adornImage = ImageLoader.load("/GameUI/skillAdorn.png");
                }
                if (GameMenu._skillDialogExtendImage == null) {
                    GameMenu._skillDialogExtendImage = ImageLoader.load("/GameUI/D_bg_1.png");
                }
                GameMenu._bagPage = 0;
                return GameMenu._systemMenuImages != null && GameMenu._adornImage != null && GameMenu._skillDialogExtendImage != null;
            }
            case 2: {
                if (GameMenu._skillImages == null) {
                    GameMenu._skillImages = new Image[3];
                    for (int j = 0; j < GameMenu._skillImages.length; ++j) {
                        GameMenu._skillImages[j] = ImageLoader.load("/GameUI/G_M_SK_" + j + ".png");
                    }
                }
                if (GameMenu._skillDialogExtendImage == null) {
                    GameMenu._skillDialogExtendImage = ImageLoader.load("/GameUI/D_bg_1.png");
                }
                return GameMenu._skillImages != null && GameMenu._skillDialogExtendImage != null;
            }
            case 3: {
                if (GameMenu._equipImages == null) {
                    GameMenu._equipImages = new Image[4];
                    // Equipment image 0 is the same file, G_M_N_4.png, as status-screen image 4.
                    GameMenu._equipImages[0] = ImageLoader.load("/GameUI/G_M_N_4.png");
                    for (int k = 1; k < GameMenu._equipImages.length; ++k) {
                        GameMenu._equipImages[k] = ImageLoader.load("/GameUI/G_M_E_" + k + ".png");
                    }
                }
                if (GameMenu._skillDialogExtendImage == null) {
                    GameMenu._skillDialogExtendImage = ImageLoader.load("/GameUI/D_bg_1.png");
                }
                if (GameMenu._adornImage == null) {
                    GameMenu._adornImage = ImageLoader.load("/GameUI/skillAdorn.png");
                }
                if (GameMenu._skillSelectIcons == null) {
                    GameMenu._skillSelectIcons = new Image[6];
                    for (int l = 0; l < GameMenu._skillSelectIcons.length; ++l) {
                        GameMenu._skillSelectIcons[l] = ImageLoader.load("/GameUI/gp0" + (l + 1) + ".png");
                    }
                }
                if (GameMenu._skillSelectExtendImage == null) {
                    GameMenu._skillSelectExtendImage = ImageLoader.load("/GameUI/deleteProps.png");
                }
                GameScreen.loadItemList(0);
                return GameMenu._equipImages != null && GameMenu._adornImage != null && GameMenu._adornImage != null;
            }
            case 4: {
                if (GameMenu._gameItemsImages == null) {
                    GameMenu._gameItemsImages = new Image[3];
                    // Item-screen image 0 reuses G_M_E_1.png, image 1 is the second tab, and image
                    // 2 is the arrow used for the list cursor.
                    GameMenu._gameItemsImages[0] = ImageLoader.load("/GameUI/G_M_E_1.png");
                    for (int n = 1; n < 2; ++n) {
                        GameMenu._gameItemsImages[1] = ImageLoader.load("/GameUI/G_M_IT_" + 1 + ".png");
                    }
                    GameMenu._gameItemsImages[2] = ImageLoader.load("/GameUI/opNext.png");
                }
                if (GameMenu._skillDialogExtendImage == null) {
                    GameMenu._skillDialogExtendImage = ImageLoader.load("/GameUI/D_bg_1.png");
                }
                GameScreen.loadItemList(1);
                GameScreen.listCursor = 0;
                GameScreen.listTop = 0;
                return GameMenu._gameItemsImages != null && GameMenu._adornImage != null;
            }
            case 5: {
                if (GameMenu._taskImages == null) {
                    GameMenu._taskImages = new Image[3];
                    for (int n2 = 0; n2 < GameMenu._taskImages.length; ++n2) {
                        GameMenu._taskImages[n2] = ImageLoader.load("/GameUI/G_M_T_" + n2 + ".png");
                    }
                }
                this._taskPager = null;
                // The task text is built only when GameScreen.taskId is above 0, from string 106 +
                // GameScreen.taskId - 1, so GameScreen.taskId 3 reads string 108.
                if (GameScreen.taskId > 0) {
                    this._taskPager = new TextPager(GameWorld.getString(106 + (GameScreen.taskId - 1)), 136, 145, 10, GameMenu.font);
                }
                if (GameMenu._taskImages == null) {
                    return false;
                }
                return true;
            }
            case 6: {
                if (GameMenu._systemMenuImages == null) {
                    GameMenu._systemMenuImages = new Image[2];
                    for (int n3 = 0; n3 < GameMenu._systemMenuImages.length; ++n3) {
                        GameMenu._systemMenuImages[n3] = ImageLoader.load("/GameUI/G_M_S_" + n3 + ".png");
                    }
                }
                if (GameMenu._systemMenuImages == null) {
                    return false;
                }
                return true;
            }
            case 7: {
                if (GameMenu._saveImages == null) {
                    GameMenu._saveImages = new Image[3];
                    // Slot-screen images: 0 is the arrow strip, of which the left half is drawn; 1
                    // is the frame around the selected slot; 2 is the header.
                    GameMenu._saveImages[0] = ImageLoader.load("/GameUI/G_M_S_S_8.png");
                    GameMenu._saveImages[1] = ImageLoader.load("/GameUI/G_M_T_2.png");
                    for (int n4 = 2; n4 < GameMenu._saveImages.length; ++n4) {
                        GameMenu._saveImages[n4] = ImageLoader.load("/GameUI/G_M_S_L_" + n4 + ".png");
                    }
                }
                if (GameMenu._saveImages == null) {
                    return false;
                }
                return true;
            }
            case 8: {
                if (GameMenu._optionsImages == null) {
                    GameMenu._optionsImages = new Image[9];
                    // Options image 0 frames the panel. Images 1 to 8 come from G_M_S_S_1 to
                    // G_M_S_S_8, and 8 is the arrow strip also used by the slot screens.
                    GameMenu._optionsImages[0] = ImageLoader.load("/GameUI/G_M_T_2.png");
                    for (int n5 = 1; n5 < GameMenu._optionsImages.length; ++n5) {
                        GameMenu._optionsImages[n5] = ImageLoader.load("/GameUI/G_M_S_S_" + n5 + ".png");
                    }
                }
                if (GameMenu._optionsImages == null) {
                    return false;
                }
                return true;
            }
            case 9: {
                if (GameMenu._helpImages == null) {
                    GameMenu._helpImages = new Image[3];
                    // Help images: 0 is the frame, 1 the header and 2 the page-arrow strip.
                    GameMenu._helpImages[0] = ImageLoader.load("/GameUI/G_M_T_2.png");
                    GameMenu._helpImages[1] = ImageLoader.load("/GameUI/G_M_S_H.png");
                    GameMenu._helpImages[2] = ImageLoader.load("/GameUI/G_M_S_S_8.png");
                }
                if (GameMenu._helpImages == null) {
                    return false;
                }
                return true;
            }
            default: {
                return false;
            }
        }
    }

    /**
     * Frees the images a screen loaded. Screens 1 to 4 also drop the shared
     * _skillDialogExtendImage, and screens 1 and 3 _adornImage; the next loadScreenImages reloads
     * them. The common box image from loadImages is not freed here, since the status bar draws it
     * too.
     */
    private void releaseScreenImages(final int screen) {
        switch (screen) {
            case 1: {
                if (GameMenu._bagBoxImages != null) {
                    for (int i = 0; i < GameMenu._bagBoxImages.length; ++i) {
                        GameMenu._bagBoxImages[i] = null;
                    }
                    GameMenu._bagBoxImages = null;
                }
                if (GameMenu._adornImage != null) {
                    GameMenu._adornImage = null;
                }
                if (GameMenu._skillDialogExtendImage != null) {
                    GameMenu._skillDialogExtendImage = null;
                    return;
                }
                break;
            }
            case 2: {
                if (GameMenu._skillImages != null) {
                    for (int j = 0; j < GameMenu._skillImages.length; ++j) {
                        GameMenu._skillImages[j] = null;
                    }
                    GameMenu._skillImages = null;
                }
                if (GameMenu._skillDialogExtendImage != null) {
                    GameMenu._skillDialogExtendImage = null;
                    return;
                }
                break;
            }
            case 3: {
                if (GameMenu._equipImages != null) {
                    for (int k = 0; k < GameMenu._equipImages.length; ++k) {
                        GameMenu._equipImages[k] = null;
                    }
                    GameMenu._equipImages = null;
                }
                if (GameMenu._skillSelectIcons != null) {
                    for (byte l = 0; l < GameMenu._skillSelectIcons.length; ++l) {
                        GameMenu._skillSelectIcons[l] = null;
                    }
                    GameMenu._skillSelectIcons = null;
                }
                GameMenu._skillSelectExtendImage = null;
                if (GameMenu._skillDialogExtendImage != null) {
                    GameMenu._skillDialogExtendImage = null;
                }
                if (GameMenu._adornImage != null) {
                    GameMenu._adornImage = null;
                    return;
                }
                break;
            }
            case 4: {
                if (GameMenu._gameItemsImages != null) {
                    for (int n = 0; n < GameMenu._gameItemsImages.length; ++n) {
                        GameMenu._gameItemsImages[n] = null;
                    }
                    GameMenu._gameItemsImages = null;
                }
                if (GameMenu._skillDialogExtendImage != null) {
                    GameMenu._skillDialogExtendImage = null;
                    return;
                }
                break;
            }
            case 5: {
                if (GameMenu._taskImages != null) {
                    for (int n2 = 0; n2 < GameMenu._taskImages.length; ++n2) {
                        GameMenu._taskImages[n2] = null;
                    }
                    GameMenu._taskImages = null;
                }
                // The task pager is dropped along with the images, so the next visit rebuilds it
                // from the current task id.
                this._taskPager = null;
                return;
            }
            case 6: {
                if (GameMenu._systemMenuImages != null) {
                    for (int n3 = 0; n3 < GameMenu._systemMenuImages.length; ++n3) {
                        GameMenu._systemMenuImages[n3] = null;
                    }
                    GameMenu._systemMenuImages = null;
                    return;
                }
                break;
            }
            case 7: {
                if (GameMenu._saveImages != null) {
                    for (int n4 = 0; n4 < GameMenu._saveImages.length; ++n4) {
                        GameMenu._saveImages[n4] = null;
                    }
                    GameMenu._saveImages = null;
                    return;
                }
                break;
            }
            case 8: {
                if (GameMenu._optionsImages != null) {
                    for (int n5 = 0; n5 < GameMenu._optionsImages.length; ++n5) {
                        GameMenu._optionsImages[n5] = null;
                    }
                    GameMenu._optionsImages = null;
                    return;
                }
                break;
            }
            case 9: {
                if (GameMenu._helpImages != null) {
                    for (int n6 = 0; n6 < GameMenu._helpImages.length; ++n6) {
                        GameMenu._helpImages[n6] = null;
                    }
                    GameMenu._helpImages = null;
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Frees the three rim images of drawFrame; the next drawFrame call reloads them.
     */
    private static void releaseFrameImages() {
        if (GameMenu._commonDialogImage != null) {
            for (int i = 0; i < GameMenu._commonDialogImage.length; ++i) {
                GameMenu._commonDialogImage[i] = null;
            }
            GameMenu._commonDialogImage = null;
        }
    }

    /**
     * Draws a framed panel. It fills the rectangle with the fixed colour 5492196 and clips to it.
     * Rim image 0 is tiled along the top, along the bottom rotated 180 (transform 3), down the
     * left rotated 270 (6) and down the right rotated 90 (5). The corner images follow, with the
     * opposite corners rotated 180.
     */
    private static void drawFrame(final Graphics graphics, final int x, final int y, final int width, final int height, final int fillColor) {
        graphics.setColor(5492196);
        graphics.fillRect(x, y, width, height);
        graphics.setClip(x, y, width, height);
        // Loads the rims on first use, so callers never need to load them beforehand.
        if (GameMenu._commonDialogImage == null) {
            GameMenu._commonDialogImage = new Image[3];
            for (int i = 0; i < GameMenu._commonDialogImage.length; ++i) {
                GameMenu._commonDialogImage[i] = ImageLoader.load("/GameUI/rim_1_" + i + ".png");
            }
        }
        if (GameMenu._commonDialogImage != null) {
            // Tile counts use integer division, so a 185-pixel width with a 16-pixel tile gets 11
            // tiles covering 176 pixels.
            for (int j = 0; j < width / GameMenu._commonDialogImage[0].getWidth(); ++j) {
                graphics.drawImage(GameMenu._commonDialogImage[0], x + j * GameMenu._commonDialogImage[0].getWidth(), y, 20);
                graphics.drawRegion(GameMenu._commonDialogImage[0], 0, 0, GameMenu._commonDialogImage[0].getWidth(), GameMenu._commonDialogImage[0].getHeight(), 3, x + j * GameMenu._commonDialogImage[0].getWidth(), y + height - GameMenu._commonDialogImage[0].getHeight(), 20);
            }
            // Vertical steps use the tile's width, which is its height once rotated for the side
            // edges.
            for (int k = 0; k < height / GameMenu._commonDialogImage[0].getHeight(); ++k) {
                graphics.drawRegion(GameMenu._commonDialogImage[0], 0, 0, GameMenu._commonDialogImage[0].getWidth(), GameMenu._commonDialogImage[0].getHeight(), 6, x, y + k * GameMenu._commonDialogImage[0].getWidth(), 20);
                graphics.drawRegion(GameMenu._commonDialogImage[0], 0, 0, GameMenu._commonDialogImage[0].getWidth(), GameMenu._commonDialogImage[0].getHeight(), 5, x + width - GameMenu._commonDialogImage[0].getHeight(), y + k * GameMenu._commonDialogImage[0].getWidth(), 20);
            }
            graphics.drawImage(GameMenu._commonDialogImage[1], x, y, 20);
            graphics.drawRegion(GameMenu._commonDialogImage[1], 0, 0, GameMenu._commonDialogImage[1].getWidth(), GameMenu._commonDialogImage[1].getHeight(), 3, x + width - GameMenu._commonDialogImage[1].getWidth(), y + height - GameMenu._commonDialogImage[1].getHeight(), 20);
            graphics.drawImage(GameMenu._commonDialogImage[2], x + width - GameMenu._commonDialogImage[2].getWidth(), y, 20);
            graphics.drawRegion(GameMenu._commonDialogImage[2], 0, 0, GameMenu._commonDialogImage[2].getWidth(), GameMenu._commonDialogImage[2].getHeight(), 3, x, y + height - GameMenu._commonDialogImage[2].getHeight(), 20);
        }
        clearPage(graphics);
    }

    /**
     * Loads the three slot-screen images once and returns true once the array exists.
     */
    private static boolean loadRecordImages() {
        if (GameMenu._recordImages == null) {
            GameMenu._recordImages = new Image[3];
            GameMenu._recordImages[0] = ImageLoader.load("/GameUI/G_M_T_2.png");
            GameMenu._recordImages[1] = ImageLoader.load("/GameUI/G_S_1.png");
            GameMenu._recordImages[2] = ImageLoader.load("/GameUI/G_M_S_S_8.png");
        }
        if (GameMenu._recordImages == null) {
            return false;
        }
        return true;
    }

    /**
     * Frees the slot-screen images and the frame rims.
     */
    private static void releaseRecordImages() {
        if (GameMenu._recordImages != null) {
            for (int i = 0; i < GameMenu._recordImages.length; ++i) {
                GameMenu._recordImages[i] = null;
            }
            GameMenu._recordImages = null;
        }
        releaseFrameImages();
    }

    /**
     * Draws the save slots for screens 10 and 10000 the same way as screen 7, but every element
     * slides with _skillScrollX and the cursor is _curRecordIndex. It shares _saveSlotX with
     * screen 7 for the arrow movement, and draws nothing until its images are loaded.
     */
    private void paintSkillSelectScreen(final Graphics graphics) {
        if (loadRecordImages()) {
            ImageLoader.fillTranslucent(graphics, 0, 0, 240, 320, 1342177280);
            drawFrame(graphics, 27 + GameMenu._skillScrollX, 67, 185, 210, 5492196);
            graphics.drawImage(GameMenu._recordImages[1], 120 + GameMenu._skillScrollX, 80, 17);
            for (int i = 0; i < 3; ++i) {
                if (i != GameMenu._curRecordIndex) {
                    graphics.setColor(558800);
                    graphics.fillRect(41 + GameMenu._skillScrollX, 106 + i * 48, 158, 43);
                    graphics.setColor(934292);
                    graphics.drawString(String.valueOf(this._saveSlotNames[i]) + "：" + GameScreen.saveSlots[i][0], 49 + GameMenu._skillScrollX, 109 + i * 48, 0);
                    graphics.drawString(String.valueOf(this._saveTimeLabel) + "：" + GameScreen.formatPlayTime(i), 49 + GameMenu._skillScrollX, 128 + i * 48, 0);
                }
                else {
                    graphics.setColor(7763574);
                    graphics.fillRect(42 + GameMenu._skillScrollX, 107 + i * 48, 159, 44);
                    graphics.setColor(934292);
                    graphics.fillRect(41 + GameMenu._skillScrollX, 106 + i * 48, 158, 43);
                    ImageLoader.drawFramed(graphics, GameMenu._recordImages[0], 40 + GameMenu._skillScrollX, 105 + GameMenu._curRecordIndex * 48, 160, 45);
                    graphics.drawRegion(GameMenu._recordImages[2], 0, 0, GameMenu._recordImages[2].getWidth() >> 1, GameMenu._recordImages[2].getHeight(), 2, 192 + GameMenu._skillScrollX - this._saveSlotX, 122 + GameMenu._curRecordIndex * 48, 20);
                    graphics.drawRegion(GameMenu._recordImages[2], 0, 0, GameMenu._recordImages[2].getWidth() >> 1, GameMenu._recordImages[2].getHeight(), 0, 40 + GameMenu._skillScrollX + this._saveSlotX, 122 + GameMenu._curRecordIndex * 48, 20);
                    graphics.setColor(65021);
                    graphics.drawString(String.valueOf(this._saveSlotNames[i]) + "：" + GameScreen.saveSlots[i][0], 40 + GameMenu._skillScrollX + 9, 109 + i * 48, 0);
                    graphics.drawString(String.valueOf(this._saveTimeLabel) + "：" + GameScreen.formatPlayTime(i), 40 + GameMenu._skillScrollX + 9, 128 + i * 48, 0);
                }
            }
            // The slot arrows and the slide both advance only while the images are present.
            this._saveSlotX = ++this._saveSlotX > 2 ? 0 : this._saveSlotX;
            GameMenu._skillScrollSpeed -= 5;
            GameMenu._skillScrollX -= (GameMenu._skillScrollSpeed < 2) ? 2 : GameMenu._skillScrollSpeed;
            if (GameMenu._skillScrollX < 0) {
                GameMenu._skillScrollX = 0;
            }
        }
    }

    /**
     * Loads the digit strips, the decimal point and the stat labels once; the result reflects the
     * digit array only.
     */
    private static boolean loadNumberImages() {
        if (GameMenu._numberImages == null) {
            GameMenu._numberImages = new Image[4];
            for (int i = 0; i < GameMenu._numberImages.length; ++i) {
                GameMenu._numberImages[i] = ImageLoader.load("/GameUI/num_" + i + ".png");
            }
        }
        if (GameMenu._numberDotImage == null) {
            GameMenu._numberDotImage = ImageLoader.load("/GameUI/dian.png");
        }
        if (GameMenu._propertyBgImage == null) {
            GameMenu._propertyBgImage = ImageLoader.load("/GameUI/HeroProperty.png");
        }
        if (GameMenu._numberImages == null) {
            return false;
        }
        return true;
    }

    /**
     * Frees the shop images and the frame rims; drawShop reloads its images on the next visit.
     */
    private static void releaseShopImages() {
        if (GameMenu._shopImages != null) {
            for (int i = 0; i < GameMenu._shopImages.length; ++i) {
                GameMenu._shopImages[i] = null;
            }
            GameMenu._shopImages = null;
        }
        releaseFrameImages();
    }

    /**
     * Draws the shop: two tabs, a three-by-five grid, a detail panel for the cursor cell, the
     * quantity popup when GameScreen.sceneFlag is set, and the money and hint line at the bottom.
     * It loads its own images on the first call, so it needs no separate loading step.
     */
    private static void drawShop(final Graphics graphics) {
        if (GameMenu._shopImages == null) {
            GameMenu._shopImages = new Image[4];
            GameMenu._shopImages[0] = ImageLoader.load("/GameUI/G_M_SHOP_0.png");
            GameMenu._shopImages[1] = ImageLoader.load("/GameUI/G_M_SHOP_1.png");
            GameMenu._shopImages[2] = ImageLoader.load("/GameUI/D_bg_1.png");
            GameMenu._shopImages[3] = ImageLoader.load("/GameUI/G_M_N_13.png");
        }
        if (GameMenu._commonDialogBoxImage == null) {
            GameMenu._commonDialogBoxImage = ImageLoader.load("/GameUI/commomBox.png");
        }
        loadNumberImages();
        if (GameMenu._shopImages != null && GameMenu._shopImages != null && loadNumberImages()) {
            ImageLoader.fillTranslucent(graphics, 0, 0, 240, 320, 1342177280);
            // Tabs work as on the item screen: both are drawn, then the active tab,
            // _curSkillImageIndex, is drawn again over the frame.
            for (int i = 0; i < 2; ++i) {
                graphics.drawImage(GameMenu._shopImages[i], 45 + i * GameMenu._shopImages[i].getWidth(), 45, 20);
            }
            drawFrame(graphics, 27, 67, 185, 240, 5492196);
            for (int j = 0; j < 2; ++j) {
                if (j == GameMenu._curSkillImageIndex) {
                    graphics.drawImage(GameMenu._shopImages[j], 45 + j * GameMenu._shopImages[j].getWidth(), 45, 20);
                }
            }
            // Row k and column l of the grid. The cursor cell uses the left half of the box image,
            // shifted 1 pixel up and left; the other cells use the right half.
            for (int k = 0; k < 3; ++k) {
                for (int l = 0; l < 5; ++l) {
                    if (k == GameMenu._curSkillPosIndexX && l == GameMenu._curSkillPosIndexY) {
                        graphics.drawRegion(GameMenu._commonDialogBoxImage, 0, 0, GameMenu._commonDialogBoxImage.getWidth() >> 1, GameMenu._commonDialogBoxImage.getHeight(), 0, 40 + GameMenu._curSkillPosIndexY * GameMenu._commonDialogBoxImage.getWidth() / 2 - 1, 83 + GameMenu._curSkillPosIndexX * (GameMenu._commonDialogBoxImage.getHeight() - 1) - 1, 20);
                    }
                    else {
                        graphics.drawRegion(GameMenu._commonDialogBoxImage, GameMenu._commonDialogBoxImage.getWidth() >> 1, 0, GameMenu._commonDialogBoxImage.getWidth() >> 1, GameMenu._commonDialogBoxImage.getHeight(), 0, 40 + l * GameMenu._commonDialogBoxImage.getWidth() / 2, 83 + k * (GameMenu._commonDialogBoxImage.getHeight() - 1), 20);
                    }
                }
            }
            // Two tiled panels below the grid: the larger behind the item details, the smaller
            // behind the money line.
            ImageLoader.drawTiled(graphics, GameMenu._shopImages[2], 40, 180, 160, 70);
            ImageLoader.drawTiled(graphics, GameMenu._shopImages[2], 40, 253, 160, 20);
            ItemCard component = null;
            for (int n = 0; n < 3; ++n) {
                for (int n2 = 0; n2 < 5; ++n2) {
                    // The cell index is row * 5 + column plus one row of five per page, matching
                    // onKey, so page 2, row 1, column 0 is 5 + 0 + 10 = 15. The buy tab draws
                    // sprites only; the sell tab adds icons.
                    int n3 = n * 5 + n2;
                    if (GameScreen.selectedSlot > 0) {
                        n3 += GameScreen.selectedSlot * 5;
                    }
                    if (GameMenu._curSkillImageIndex == 0) {
                        if (n3 >= 0 && n3 < GameScreen.shopList.size()) {
                            (component = (ItemCard) GameScreen.shopList.elementAt(n3)).drawSprite(graphics, 56 + n2 * GameMenu._commonDialogBoxImage.getWidth() / 2 + GameWorld.cameraX, 111 + n * (GameMenu._commonDialogBoxImage.getHeight() - 1) + GameWorld.cameraY);
                        }
                    }
                    else if (n3 >= 0 && n3 < GameScreen.itemList.size()) {
                        (component = (ItemCard) GameScreen.itemList.elementAt(n3)).drawSprite(graphics, 56 + n2 * GameMenu._commonDialogBoxImage.getWidth() / 2 + GameWorld.cameraX, 111 + n * (GameMenu._commonDialogBoxImage.getHeight() - 1) + GameWorld.cameraY);
                        component.drawIcon(graphics, 66 + n2 * GameMenu._commonDialogBoxImage.getWidth() / 2, 105 + n * (GameMenu._commonDialogBoxImage.getHeight() - 1));
                    }
                }
            }
            // component is set only if some cell on this page held a card, so an empty page shows
            // no details. Details use drawDetails on the buy tab and drawStats on the sell tab.
            if (component != null) {
                final int itemIndex = 5 * GameMenu._curSkillPosIndexX + GameMenu._curSkillPosIndexY + GameScreen.selectedSlot * 5;
                ItemCard item = null;
                if (GameMenu._curSkillImageIndex == 0) {
                    if (itemIndex >= 0 && itemIndex < GameScreen.shopList.size()) {
                        final ItemCard itemCard3 = (ItemCard) GameScreen.shopList.elementAt(itemIndex);
                        item = itemCard3;
                        itemCard3.drawDetails(graphics, 42, 180);
                    }
                }
                else if (itemIndex >= 0 && itemIndex < GameScreen.itemList.size()) {
                    final ItemCard itemCard4 = (ItemCard) GameScreen.itemList.elementAt(itemIndex);
                    item = itemCard4;
                    itemCard4.drawStats(graphics, 42, 180);
                }
                // onKey sets sceneFlag only after checking that the cursor index is in range,
                // which keeps item non-null here while the list is unchanged. The total is
                // quantity times price, so 4 at 30 shows 120; selling uses getSellPrice.
                if (GameScreen.sceneFlag) {
                    drawFrame(graphics, 37, 75, 165, 105, 5492196);
                    graphics.setColor(16777215);
                    if (GameMenu._curSkillImageIndex == 0) {
                        graphics.drawString(new StringBuffer("Giá:").append(item.getPrice()).toString(), 47, 80, 0);
                        graphics.drawString(new StringBuffer("Tổng:").append(GameScreen.currentLevelIndex * item.getPrice()).toString(), 47, 98, 0);
                        graphics.setColor(16711680);
                        graphics.drawString(new StringBuffer("Số:<<").append(GameScreen.currentLevelIndex).append(" >>").toString(), 47, 116, 0);
                    }
                    else {
                        graphics.drawString(new StringBuffer("Giá:").append(item.getSellPrice()).toString(), 47, 80, 0);
                        graphics.drawString(new StringBuffer("Tổng:").append(GameScreen.currentLevelIndex * item.getSellPrice()).toString(), 47, 98, 0);
                        graphics.setColor(16711680);
                        graphics.drawString(new StringBuffer("Số:<< ").append(GameScreen.currentLevelIndex).append(" >>").toString(), 47, 116, 0);
                    }
                    // Options come from GameScreen.chatLines, 18 pixels apart, with the one at
                    // menuIndex highlighted.
                    for (byte b = 0; b < GameScreen.chatLines.length; ++b) {
                        if (GameScreen.menuIndex == b) {
                            graphics.setColor(65419);
                        }
                        else {
                            graphics.setColor(1065106);
                        }
                        graphics.drawString(GameScreen.chatLines[b], 119, 134 + b * 18, 17);
                    }
                }
            }
            // Money is drawn with digit strip 0, centred between two copies of image 3, followed
            // by the hint line.
            graphics.drawImage(GameMenu._shopImages[3], 60, 263, 3);
            graphics.drawImage(GameMenu._shopImages[3], 180, 263, 3);
            ImageLoader.drawNumber(GameMenu._numberImages[0], (long) GameMenu._money, 120, 263, GameMenu._numberImages[0].getWidth() / 10, 0, 2, 240, 320, graphics);
            ImageLoader.drawOutlinedString("B\u1ea5m 0 \u0111\u1ebf \u0111\u1ed5i Mua/B\u00e1n", graphics, 120, 278, 17, 999830, 16777215);
        }
    }
}
