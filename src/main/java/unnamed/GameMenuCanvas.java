/*
 * Draws a title menu and reacts to keys, with the static state field choosing both what paint
 * draws each frame and how onKeyState handles a key. A screen's images are loaded lazily by
 * loadImages before its state is set, because paint dereferences them without null checks.
 * releaseImages drops them again when a sub-screen is left. Menu actions hand off to GameScreen's
 * static fields, to MusicPlayer for music and volume, and to a LoadingScreen to start play.
 * savePaid and readPaidFlag keep a single-int paid flag in a record store.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

import main.PaymentCanvas;
import main.huluwa;

/**
 * Title menu screen. The static state picks what paint draws and how onKeyState reacts: 0 logo, 1 music
 * choice, 2 intro text, 3 main menu, 4 save slots, 5 volume, 6 help, 7 about, 8 exit prompt. The
 * fixed coordinates assume a 240 × 320 screen.
 */
public final class GameMenuCanvas
        extends BaseScreen
        implements KeyHandler {

    //状态
    public static int state;
    /**
     * Kept from the constructor and passed as the manager of every LoadingScreen created when play
     * starts.
     */
    private ScreenManager host;

    private static MusicPlayer musicPlayer = new MusicPlayer();
    /**
     * Main-menu entry index, 0 to 5, wrapping at both ends in onKeyState; being static, it is
     * shared by all instances and persists across them.
     */
    private static int selected = 0;

    /**
     * Shown in state 0, then set to null once the logo sequence ends.
     */
    private Image logoImage;
    private Image splashImage;
    /**
     * Fade-in level for the main-menu background, raised by 20 per frame and clamped at 255.
     */
    private int bgAlpha = 0;
    private static int menuArrowOffset = 0;

    private int menuDelay = 200;

    private int menuDelayStep = 10;
    private int iPause = 100;
    /**
     * Counts paint calls in state 0 and picks which image is shown.
     */
    private int frameCount = 0;
    /**
     * Bounce offset for the page arrow in states 6 and 7, cycling 0, 1, 2.
     */
    private int pageArrowOffset = 0;
    /**
     * Only the first pair is read, in state 5: shifted down by 30 it puts the highlighted volume
     * box at (40, 140), its fill at (41, 141).
     */
    private final int[][] cNaviX = new int[][] {
        {
        40, 110}, {
        40, 185}, {
        120, 185}
    };
    /**
     * Filled by loadImages(1) for the save-slot screen: index 0 supplies the side arrows, 1 frames
     * the selected slot, 2 is drawn centred at the top.
     */
    private Image headIcons4[];
    /**
     * Selected save slot, 0 to 2, wrapping; reset to 0 when the slot screen is left.
     */
    private int headIndex = 0;
    /**
     * Bounce offset for the slot arrows, cycling 0, 1, 2.
     */
    private int slotArrowOffset = 0;
    private int sliderIndex = 0;
    /**
     * Volume level 0 to 4 edited in state 5, seeded from MusicPlayer.volume on entry and written
     * back on every key.
     */
    private int amount = 0;
    /**
     * Bounce offset for the volume arrows, cycling 0, 1, 2.
     */
    private int volumeArrowOffset = 0;
    /**
     * Each label is joined with a full-width colon to the first field of the matching
     * GameScreen.saveSlots row.
     */
    private String slotLabels[] = {
        "Kho 1", "Kho 2", "Kho 3"};
    private String timeLabel = "Time";
    private int bgOffsetX = 0;  //背景跑动坐标x
    /**
     * Three frame images shared by every instance, loaded on the first drawFrame call and cleared
     * by every releaseImages call.
     */
    private static Image cont[];
    private Image extraImage = null;

    private boolean bLoop = false;
    /**
     * Paged by a TextPager built in onKeyState when the help screen is entered.
     */
    private String helpInfo = "【Hướng Dẫn】\nPhím1：Nhảy Trái\nPhím2：Nhảy \nPhím3：Nhảy Phải\nPhím4：Sang Trái \nPhím6：Sang Phải\nPhím5：Tấn Công\nPhím OK：Xác Nhận\nPhím2-2：Nhảy Cao\nPhím2-8：Hỏa Thuật\nPhím7：Hùng Thuật\nPhím9：Băng Châm\nPhím0：Nộ Khí\nPhím5-5-5-5：Liên hoàn\n【Hồi Đan】\nTại Menu【Đồ】Chọn loại\nthuốc,Tự động dùng\ntrong chiến đấu！\n【Nộ Khí】\nTích tụ cơn tức giận\nsẽ mang tới sức mạnh\nđặc biệt！\nPhím*：Tê Tê hỗ trợ\nPhím#：Hồ Điệp hỗ trợ\nPhím mềm phải：Menu\nPhím mềm trái：\nCửa Hàng.";
    private String webStr = "http://portal.example";
    /**
     * Passed to drawBackdrop by every state except 0; loaded in the constructor and in
     * loadImages(0), and no case of releaseImages clears it.
     */
    private Image opImage;
    /**
     * Main-menu background, faded in and then drawn at the top-left.
     */
    private Image frame3;
    /**
     * Vertical strip of seven equal-height rows, one drawn per selected menu entry.
     */
    private Image frame2;
    /**
     * Only its left half is drawn, once plain and once mirrored, as the two arrows beside the menu
     * label.
     */
    private Image frame1;
    /**
     * Tiled and scrolled by drawBackground behind states 4 to 7.
     */
    private Image bgImage;
    /**
     * Its lower half is the page arrow in states 6 and 7.
     */
    private Image opNextImage;
    private static Font font;
    /**
     * Read by paint in states 2, 6 and 7, and rebuilt each time state 6 or 7 is entered.
     */
    private TextPager textPager;
    /**
     * One-based page number, kept between 1 and the pager's page count.
     */
    private int pageIndex = 1;
    /**
     * Nine images from loadImages(4), read only by the volume screen.
     */
    private Image numberImages[];
    public static PaymentCanvas app;
    /**
     * Name of the record store savePaid writes; readPaidFlag takes its store name as a parameter
     * instead.
     */
    public static String recordStoreName = "HNSMS";

    /**
     * Set to 1 only by savePaid; readPaidFlag returns the stored value without assigning it here,
     * so its printout shows whatever savePaid last set.
     */
    private static int paid = 0;

    static {
        // In MIDP these constants are FACE_SYSTEM, STYLE_PLAIN and SIZE_SMALL; drawTextLines
        // spaces its lines by this font's height.
        font = Font.getFont(0, 0, 8);
    }

    public GameMenuCanvas(String s, ScreenManager o) {
        super(s, o);
        int[][] menuPositions = {{60, 80}, {149, 80}, {60, 115}, {149, 115}};
        host = o;

        if (opImage == null) {
            opImage = ImageLoader.load("/GameUI/gameOp.png");
        }
        // A new menu opens at the music prompt, not at the logo sequence of state 0.
        setState(1);
    }

    /**
     * Each call draws one frame and advances that state's animation counters as a side effect, so
     * the animation speed follows the repaint rate; state values outside 0 to 8 draw nothing.
     */
    public final void paint(Graphics g) {
        switch (state) {
            default:
                return;
            case 0: //Nap

                // Frames 1 to 29 show the logo and 30 to 49 the splash; on the fiftieth call the
                // counter resets and the menu moves to state 1.
                frameCount++;
                g.setColor(0xffffff);
                g.fillRect(0, 0, 240, 320);

                if (frameCount < 30) {
                    g.drawImage(logoImage, 240 / 2, 320 / 2, 3);
                    return;
                }
                if (frameCount < 50)
                {
                    g.drawImage(splashImage, 240 / 2, 320 / 2, 3);
                    return;
                }
                // Nulling both images after the sequence lets them be collected, since no shown
                // path goes back to state 0.
                frameCount = 0;
                setState(1);   // After nap, start up
                logoImage = null;
                splashImage = null;
                return;
            case 1: //Man hinh bat dau
                g.setColor(0x000000);
                g.fillRect(0, 0, 240, 320);
                // Anchor 0x11 is HCENTER | TOP, so the text is centred on x = 120.
                ImageLoader.drawOutlinedString("Mở Nhạc?", g, 120, 150, 0x11, 0xf4196, 0xffffff);
                ImageLoader.drawBackdrop(g, opImage, 4, 3, 4, 240, 320);
                return;
            case 2: //Man hinh gioi thieu
                g.setColor(0x000000);
                g.fillRect(0, 0, 240, 320);
                // Shows only the current page, with no page arrow, unlike states 6 and 7.
                drawTextLines(g, 120, 90, textPager.getPage(pageIndex), 0, 17);

                ImageLoader.drawBackdrop(g, opImage, 4, 0, 2, 240, 320);
                return;
            case 3:
                g.setColor(0x000000); //set bg mau den
                g.fillRect(0, 0, 240, 320);
                // bgAlpha runs 20, 40 … 240, then 260 clamps to 255 on the thirteenth frame, which
                // is still drawn through tint. From the fourteenth frame the else branch draws
                // frame3 untinted and starts the menu countdown.
                if (bgAlpha < 255) {
                    int k1 = 20; //tang dan bg
                    bgAlpha += k1;
                    bgAlpha = bgAlpha <= 255 ? bgAlpha : 255;
                    g.drawImage(ImageLoader.tint(frame3, bgAlpha), 0, 0, 20);

                } else {

                    g.drawImage(frame3, 0, 0, 20);

                    // The step starts at 10 and grows by 1 up to 20. From 200 that gives 190, 179
                    // … 55 after ten frames, then 35, 15 and clamped 0, so the menu appears on the
                    // thirteenth frame. No code in this class resets bgAlpha, menuDelay or menuDelayStep, so
                    // later returns to state 3 skip both effects.
                    menuDelay -= menuDelayStep;
                    menuDelay = menuDelay >= 0 ? menuDelay : 0;
                    menuDelayStep += 1; //toc do tang dan trong tung canh cua so;
                    menuDelayStep = menuDelayStep <= 20 ? menuDelayStep : 20;
                    // Once the countdown reaches 0 it stays there, so the menu is then drawn on
                    // every frame.
                    if (menuDelay == 0) {
                        iPause = 0;
                        if (iPause == 0) {
                            // Entries 0 and 1 read rows 0 and 1; entries 2 to 5 read rows 3 to 6,
                            // so row 2 of the strip is never drawn. For example, selected = 2
                            // reads the row starting at 3 × height / 7.
                            if (selected < 2) {
                                g.drawRegion(frame2, 0, 0 + selected * frame2.getHeight() / 7,
                                             frame2.getWidth(), frame2.getHeight() / 7,
                                             Sprite.TRANS_NONE, 240 / 2, 290, 0x11);

                            } else {
                                // the menu strip has one row more than there are entries
                                g.drawRegion(frame2, 0, 0 + (selected + 1) * frame2.getHeight() / 7,
                                             frame2.getWidth(), frame2.getHeight() / 7,
                                             Sprite.TRANS_NONE, 240 / 2, 290, 0x11);
                            }

                            // The right arrow sits at 180 − offset and the mirrored left one at 60
                            // − half-width + offset, so on each frame both move one pixel toward
                            // the label until the offset wraps.
                            g.drawRegion(frame1, 0, 0, (frame1.getWidth() >> 1),
                                         frame1.getHeight(),
                                         Sprite.TRANS_NONE,
                                         180 - menuArrowOffset, 295, 0);

                            g.drawRegion(frame1, 0, 0, (frame1.getWidth() >> 1),
                                         frame1.getHeight(), Sprite.TRANS_MIRROR,
                                         240 / 2 - (frame1.getWidth() / 2) - 60 + menuArrowOffset, 295, 0);

                            // The offset is incremented first and then compared with 2, so it
                            // cycles 0, 1, 2, 0.
                            menuArrowOffset = ++menuArrowOffset > 6 - 4 ? 0 : menuArrowOffset;
                            ImageLoader.drawBackdrop(g, opImage, 4, 3, 0, 240, 320);
                        }

                    }
                }

                return;
            case 4:
                drawBackground(g);
                // 背景灰色半透明
                ImageLoader.fillTranslucent(g, 0, 0, 240, 320, 0x50000000);
                drawFrame(g, 27, 67, 185, 210, 0x53cde4);
                for(int i = 0; i < 3; i++)
                {
                    // Rows are 48 pixels apart, starting at y = 106, 154 and 202. The selected row
                    // gets a grey shadow one pixel down-right under its fill, plus a frame and
                    // side arrows.
                    if(i != headIndex)
                    {
                        g.setColor(0x886d0);
                        g.fillRect(41, 106 + i * 48, 158, 43);
                        g.setColor(0xe4194);
                        // The first line shows the slot's stored value and the second the play
                        // time from GameScreen.formatPlayTime for that slot.
                        g.drawString((new StringBuffer()).append(slotLabels[i]).append("\uFF1A").append(GameScreen.saveSlots[i][0]).toString(), 49, 109 + i * 48, 0);
                        g.drawString((new StringBuffer()).append(timeLabel).append("\uFF1A").append(GameScreen.formatPlayTime(i)).toString(), 49, 128 + i * 48, 0);
                    } else
                    {
                        g.setColor(0x767676);
                        g.fillRect(42, 107 + i * 48, 159, 44);
                        g.setColor(0xe4194);
                        g.fillRect(41, 106 + i * 48, 158, 43);
                        ImageLoader.drawFramed(g, headIcons4[1], 40, 105 + headIndex * 48, 160, 45);
                        // The left half of one arrow image serves both sides, mirrored on the right.
                        g.drawRegion(headIcons4[0], 0, 0, headIcons4[0].getWidth() >> 1, headIcons4[0].getHeight(), Sprite.TRANS_MIRROR, (160 + 32) - slotArrowOffset, 122 + headIndex * 48, 20);
                        g.drawRegion(headIcons4[0], 0, 0, headIcons4[0].getWidth() >> 1, headIcons4[0].getHeight(), Sprite.TRANS_NONE, 40 + slotArrowOffset, 122 + headIndex * 48, 20);
                        g.setColor(0xfdfd);
                        g.drawString((new StringBuffer()).append(slotLabels[i]).append("\uFF1A").append(GameScreen.saveSlots[i][0]).toString(), 49, 109 + i * 48, 0);
                        g.drawString((new StringBuffer()).append(timeLabel).append("\uFF1A").append(GameScreen.formatPlayTime(i)).toString(), 49, 128 + i * 48, 0);
                    }
                }
                // One offset drives both slot arrows: the right one moves left and the left one
                // moves right as it grows.
                slotArrowOffset = ++slotArrowOffset > 2 ? 0 : slotArrowOffset;

                ImageLoader.drawOutlinedString("Ấn 0 Để Xóa", g, 120, 250, 17, 0xf4196,0xffffff);

                g.drawImage(headIcons4[2], 120, 80, 17);
                ImageLoader.drawBackdrop(g, opImage, 4, 0, 2, 240, 320);

                return;
            case 5: // sound option
                drawBackground(g);
                drawFrame(g, 27, 67, 185, 210, 0x53cde4);

                g.setColor(0x886d0);
                g.fillRect(41, 141, 158, 63);
                g.setColor(0xe4194);
                g.fillRect(cNaviX[0][0] + 1, cNaviX[0][1] + 1 + 30, 158, 63);
                ImageLoader.drawFramed(g, numberImages[0], cNaviX[0][0], cNaviX[0][1] + 30,
                              160, 65);
                // Four bars are drawn, with the first amount of them filled.
                drawLevelBars(g, 70, 180, 14, 5, 5, amount);
                // Arrows appear only where the level can still move. At 0 only the right arrow
                // shows, at 4 only the left one, and at 1 to 3 both. Each arrow is the right half
                // of numberImages[8] and moves outward as the offset grows.
                switch (amount) {
                    case 0:
                        g.drawRegion(numberImages[8], numberImages[8].getWidth() >> 1, 0,
                                     (numberImages[8].getWidth() >> 1),
                                     numberImages[8].getHeight(), Sprite.TRANS_NONE,
                                     175 + volumeArrowOffset, 167, 20);
                        break;
                    case 2:
                    case 3:
                    case 1:
                        g.drawRegion(numberImages[8], numberImages[8].getWidth() >> 1, 0,
                                     (numberImages[8].getWidth() >> 1),
                                     numberImages[8].getHeight(), Sprite.TRANS_MIRROR, 60 - volumeArrowOffset,
                                     167, 20);
                        g.drawRegion(numberImages[8], numberImages[8].getWidth() >> 1, 0,
                                     (numberImages[8].getWidth() >> 1),
                                     numberImages[8].getHeight(),
                                     Sprite.TRANS_NONE, 175 + volumeArrowOffset, 167, 20);
                        break;
                    case 4:
                        g.drawRegion(numberImages[8], numberImages[8].getWidth() >> 1, 0,
                                     (numberImages[8].getWidth() >> 1),
                                     numberImages[8].getHeight(), Sprite.TRANS_MIRROR, 60 - volumeArrowOffset,
                                     167, 20);
                    default:
                        break;
                }
                // Same 0, 1, 2 cycle as the other arrow offsets.
                volumeArrowOffset = ++volumeArrowOffset > 2 ? 0 : volumeArrowOffset;

                g.drawImage(numberImages[2], 50, 135, 20);
                g.drawImage(numberImages[3], 170, 132, 20);
                g.drawImage(numberImages[1], 120, 80, 17);
                ImageLoader.drawBackdrop(g, opImage, 4, 0, 2, 240, 320);
                return;
            case 6: //操作帮助

                drawBackground(g);
                ImageLoader.fillTranslucent(g, 0, 0, 240, 320, 0x20000000);
                drawFrame(g, 27, 67, 185, 210, 0x53cde4);

                drawTextLines(g, 120, 90, textPager.getPage(pageIndex), 0, 17);
                // Before the last page the arrow is drawn upright. On the last page it is rotated
                // 180°, pointing back toward earlier pages.
                if (pageIndex < textPager.getPageCount()) {
                    g.drawRegion(opNextImage, 0, opNextImage.getHeight() >> 1,
                                 opNextImage.getWidth(), opNextImage.getHeight() >> 1,
                                 Sprite.TRANS_NONE, 0 + 175+ 10, 255 + pageArrowOffset, 0);
                } else {
                    g.drawRegion(opNextImage, 0, opNextImage.getHeight() >> 1,
                                 opNextImage.getWidth(), opNextImage.getHeight() >> 1,
                                 Sprite.TRANS_ROT180, 0 + 175 + 10, 255 + pageArrowOffset, 0);
                }
                // Shared with state 7, so the bounce continues when the screen changes.
                pageArrowOffset = ++pageArrowOffset > 2 ? 0 : pageArrowOffset;

                ImageLoader.drawBackdrop(g, opImage, 4, 0, 2, 240, 320);
                return;
            case 7: //关于

                drawBackground(g);

                ImageLoader.fillTranslucent(g, 0, 0, 240, 320, 0x20000000);
                drawFrame(g, 27, 67, 185, 210, 0x53cde4);

                drawTextLines(g, 120, 90, textPager.getPage(pageIndex), 0, 17);
                if (pageIndex < textPager.getPageCount()) {
                    g.drawRegion(opNextImage, 0, opNextImage.getHeight() >> 1,
                                 opNextImage.getWidth(), opNextImage.getHeight() >> 1,
                                 Sprite.TRANS_NONE, 0 + 175 + 10, 255 + pageArrowOffset, 0);
                } else {
                    g.drawRegion(opNextImage, 0, opNextImage.getHeight() >> 1,
                                 opNextImage.getWidth(), opNextImage.getHeight() >> 1,
                                 Sprite.TRANS_ROT180, 0 + 175 + 10, 255 + pageArrowOffset, 0);
                }
                pageArrowOffset = ++pageArrowOffset > 2 ? 0 : pageArrowOffset;

                ImageLoader.drawBackdrop(g, opImage, 4, 0, 2, 240, 320);
                return;
            case 8:
                ImageLoader.fillTranslucent(g, 0, 0, 240, 320, 0x50000000);
                ImageLoader.drawOutlinedString("Thoát Game?", g, 120, 160, 17, 0xf4196, 0xffffff);
                g.setColor(0xffffff);
                ImageLoader.drawBackdrop(g, opImage, 4, 3, 4, 240, 320);
                break;
        }

    }

    /**
     * Bar i, for i = 1 to 4, starts at x = 70 + 17i with its top at y − i·y2 and height (i +
     * 1)·y2. With y = 180 and y2 = 5, bar 1 spans y 175 to 185 and bar 4 spans 160 to 185, all
     * sharing the baseline. The x parameter is not read.
     */
    private static void drawLevelBars(Graphics g, int x, int y, int barH1,
                                      int barH2, int y2, int k) {
        for (int i = 1; i < 5; i++) {
            g.setColor(0x00fcff);
            g.drawRect(70 + i * 17 + 1, y - i * y2 + 1, barH1 - 2, i * y2 + y2
                       - 2);
            g.setColor(0x1a1ff);
            g.drawRect(70 + i * 17, y - i * y2, barH1, i * y2 + y2);

            // Fills bars 1 to k inside their outlines, so k = 0 leaves all bars empty and k = 4
            // fills all four.
            for (int j = 1; j <= k; j++) {
                g.setColor(0x00fcff);
                g.fillRect(70 + 1 + j * 17 + 1, y - j * y2
                           + 1
                           + 1, barH1 - 3, y2 + (y2 * j) - 2 - 1);
            }

        }

    }

    /**
     * The panel always covers x 27 to 212 and y 67 to 277 in colour 0x53cde4, whatever arguments
     * are passed; current callers pass exactly those values. Clipping to the panel keeps the
     * border tiles inside it, and the clip is then reset to the whole screen.
     */
    private static void drawFrame(Graphics g, int x, int y, int w, int h,
                                  int color) {
        g.setColor(0x53cde4);
        g.fillRect(27, 67, 185, 210);
        g.setClip(27, 67, 185, 210);
        if (cont == null) {
            cont = new Image[3];
            for (int i = 0; i < cont.length; i++) {
                cont[i] = ImageLoader.load("/GameUI/rim_1_"
                                                    + i + ".png");
            }
        }
        boolean isExists = cont == null ? false : true;

        if (isExists) {
          
            // HORIZON
            for (int i = 0; i < 185 / cont[0].getWidth(); i++) {
                // The tile count uses integer division, so a remainder is left undrawn. With a
                // 16-pixel tile, 11 tiles cover 176 of the 185 pixels. The bottom row is the same
                // tile rotated 180°, placed at y = 277 − tile height.
                g.drawImage(cont[0], 27 + i * cont[0].getWidth(), 67, 20);
                g.drawRegion(cont[0], 0, 0, cont[0].getWidth(), cont[0].getHeight(),
                             Sprite.TRANS_ROT180,
                             27 + i * cont[0].getWidth(), 277
                             - cont[0].getHeight(), 20);
            }
            // VERTICAL
            for (int i = 0; i < 210 / cont[0].getHeight(); i++) {
                // After a 90° or 270° rotation, a tile's height on screen equals the source width,
                // which is why y steps by getWidth.
                g.drawRegion(cont[0], 0, 0, cont[0].getWidth(), cont[0].getHeight(),
                             Sprite.TRANS_ROT270, 27, 67 + i
                             * cont[0].getWidth(), 20);
                g.drawRegion(cont[0], 0, 0, cont[0].getWidth(), cont[0].getHeight(),
                             Sprite.TRANS_ROT90, (27 + 185)
                             - cont[0].getHeight(), 67 + i
                             * cont[0].getWidth(), 20);
            }
            // DRAW CORNERS
            g.drawImage(cont[1], 27, 67, 20);
            g.drawRegion(cont[1], 0, 0, cont[1].getWidth(), cont[1].getHeight(),
                         Sprite.TRANS_ROT180,
                         (27 + 185) - cont[1].getWidth(), 277 -
                         cont[1].getHeight(), 20);
            g.drawImage(cont[2],
                        (27 + 185) - cont[2].getWidth(), 67, 20);
            g.drawRegion(cont[2], 0, 0, cont[2].getWidth(), cont[2].getHeight(),
                         Sprite.TRANS_ROT180, 27, 277
                         - cont[2].getHeight(), 20);
        
            
        }

        // Restores a full-screen clip rather than whatever clip the caller had set.
        g.setClip(0, 0, 240, 320);
    }

    /**
     * 绘制游戏主菜单的默认背景
     */
    private void drawBackground(Graphics g) {
        /*
       * 填充背景
         */
        g.setColor(0xffffff);
        g.fillRect(0, 0, 240, 320);
        // 背景主图片
        for (int i = 0; i < 10; i++) {
            // Ten copies start one image width left of the scroll offset, so the left edge stays
            // covered while the offset slides.
            g.drawImage(bgImage, -bgImage.getWidth() + i * bgImage.getWidth() + bgOffsetX, 0, 0);
        }
        // The post-increment compares the old value, while the else branch reads the incremented
        // one. With a 100-pixel image the offset runs 0, 1 … 101 and then jumps to −100.
        bgOffsetX = bgOffsetX++ > bgImage.getWidth() ? -bgImage.getWidth() : bgOffsetX;
    }

    /**
     * Keys are matched as exact integer codes per state, and the down flag is not read, so every
     * call is handled the same way. In states with no matching key nothing changes.
     */
    public final void onKeyState(int key, boolean down) {
        switch (state) {
            case 3:
                // Every entry 0 to 5 returns, so the movement code below runs only for keys other
                // than these confirm codes.
                if (key == 65536 || key == 0x100000 || key == 512) {
                    switch (selected) {
                        case 0:
                            // Starting a new game resets the game state and stops the music. It
                            // drops the main-menu images and clears skipStarterItems before a
                            // LoadingScreen moves on to huluwa.gameScreen.
                            GameScreen.resetGameState();
                            MusicPlayer.stopTrack();
                            releaseImages(0);
                            GameScreen.skipStarterItems = false;
                            LoadingScreen csl = new LoadingScreen("loading", host);
                            csl.setNextScreen(huluwa.gameScreen);
                            csl.show();
                            return;
                        case 1:
                            // Images must be loaded before the state changes, because the next
                            // paint of state 4 dereferences bgImage and headIcons4.
                            loadImages(1);
                            setState(4);
                            return;
                        case 2:
                            loadImages(4);
                            // Seeds the slider from the current volume so the bars open at the
                            // live level.
                            amount = MusicPlayer.volume;
                            setState(5);
                            return;
                        case 3:
                            loadImages(2);
                            pageIndex = 1;
                            // The page restarts at 1 because the pager is rebuilt for the new
                            // text.
                            textPager = new TextPager(helpInfo, 150, 250, 10, font);
                            setState(6);
                            return;
                        case 4:
                            loadImages(3);
                            pageIndex = 1;
                            textPager = new TextPager(webStr, 150, 250, 10, font);
                            setState(7);
                            return;
                        case 5:
                            /**
                             * 退出游戏
                             */
                            setState(8);
                            return;
                    }


                }

                //处理菜单按键
                if (key == 4 || key == 256) {
                    // Wraps 0 to 5 and 5 to 0.
                    selected--;
                    selected = selected >= 0 ? selected : 5;
                } else if (key == 8 || key == 1024) {
                    selected++;
                    selected = selected > 5 ? 0 : selected;
                }

                break;
            case 1:
                // Turns music on, starts track 4, records scene 4 in GameScreen, and then loads
                // the main-menu images that state 3 draws.
                if (key == 65536) {
                    /**
                     * 默认背景音乐开启
                     */
                    GameScreen.musicOn = true;

                    boolean isLoadmusic = true;

                    if (isLoadmusic) {
                        MusicPlayer.playTrack(4, -1);
                        GameScreen.pendingScene = 4;
                    }


                    loadImages(0);
                    setState(3);
                    return;
                } else if (key == 0x20000) { //Close music
                    // Turning music off zeroes both GameScreen.soundLevel and MusicPlayer.volume,
                    // so the volume screen later opens at level 0.
                    GameScreen.musicOn = false;
                    GameScreen.soundLevel = 0;
                    MusicPlayer.volume = 0;

                    loadImages(0);
                    setState(3);
                    return;
                }
                break;
            case 5: //声音选项
                // Each key first moves the level by one within 0 to 4. For example, pressing right
                // at 4 gives 5, which is clamped back to 4.
                if (key == 4 || key == 256) {
                    amount--;
                    amount = amount >= 0 ? amount : 0;
                } else if (key == 8 || key == 1024) {
                    amount++;
                    amount = amount > 4 ? 4 : amount;    //一共5个音量档;
                }
                MusicPlayer.volume = amount;
                //重新播放当前页面音乐
                MusicPlayer.stopTrack();
                // Every key in this state restarts track 4 when the level is above 0, even a key
                // that only confirms or goes back; at 0 the music flag is cleared.
                if (MusicPlayer.volume > 0) {
                    GameScreen.musicOn = true;
                    MusicPlayer.playTrack(4, -1);
                    GameScreen.pendingScene = 4;
                } else {
                    GameScreen.musicOn = false;
                    MusicPlayer.stopTrack();
                }

                if (key == 65536 || key == 0x100000) {
                    sliderIndex = 0;
                    releaseImages(1);
                    setState(3);
                }
                if (key == 0x20000) {
                    releaseImages(1);
                    setState(3);
                    return;
                }
                break;
            case 2:
                // Resets the music player, drops the main-menu images and shows a LoadingScreen
                // leading to huluwa.gameScreen.
                if (key == 0x20000) {
                    MusicPlayer.reset();
                    releaseImages(0);
                    LoadingScreen csl = new LoadingScreen("loading", host);
                    csl.setNextScreen(huluwa.gameScreen);
                    csl.show();
                    return;
                }
                break;
            case 4:
                // Keys 1 and 2 move through slots 0 to 2 with wrap-around.
                if (key == 1) {

                    headIndex--;
                    headIndex = headIndex >= 0 ? headIndex : 2;

                } else if (key == 2) {
                    headIndex++;
                    headIndex = headIndex > 2 ? 0 : headIndex;

                } else if (key == 0x100000 || key == 512) {
                    // Marks the start as a continue so starter items are skipped, then hands the
                    // slot index to GameScreen.enterLevel; the menu state itself is left
                    // unchanged.
                    GameScreen.skipStarterItems = true;
                    GameScreen.enterLevel(headIndex);
                }
                // Clears the selected slot through GameScreen.clearSave.
                if (key == 16) {
                    GameScreen.clearSave(headIndex);
                }
                // Leaving resets the selection so the next visit starts at slot 1.
                if (key == 0x020000) {
                    releaseImages(1);
                    headIndex = 0;
                    setState(3);
                    return;
                }
                break;
            case 6: //help
                if (key == 1 || key == 64) {
                    // Stays within 1 to page count. With three pages, stepping forward on page 3
                    // gives 4, which is clamped to 3; stepping back on page 1 gives 0, which is
                    // raised to 1.
                    pageIndex--;
                    pageIndex = pageIndex <= 0 ? 1 : pageIndex;

                } else if (key == 2 || key == 4096) {
                    pageIndex++;
                    pageIndex = pageIndex > textPager.getPageCount() ? textPager.getPageCount() : pageIndex;
                }
                if (key == 0x20000) {
                    releaseImages(1);
                    setState(3);
                    return;
                }
                break;
            case 7: //about info
                if (key == 1 || key == 64) {
                    pageIndex--;
                    pageIndex = pageIndex <= 0 ? 1 : pageIndex;

                } else if (key == 2 || key == 4096) {
                    pageIndex++;
                    pageIndex = pageIndex > textPager.getPageCount() ? textPager.getPageCount() : pageIndex;
                }
                if (key == 0x20000) {
                    releaseImages(1);
                    setState(3);
                    return;
                }

                break;
            case 8: //exit
                // Ends the MIDlet by calling its own destroyApp and then notifyDestroyed.
                if (key == 65536) {
                    huluwa.instance.destroyApp(false);
                    huluwa.instance.notifyDestroyed();
                }
                if (key == 0x20000) {
                    releaseImages(1);
                    setState(3);
                }
        }
    }

    /**
     * The an parameter is not read. Callers pass anchor 17 (HCENTER | TOP), so every line is
     * centred on x.
     */
    private static void drawTextLines(Graphics g, int x, int y, String[] lines,
                                      int an, int anchor) {
        String[] temp = lines;
        // A null page draws nothing.
        if (temp != null) {
            for (int i = 0; i < temp.length; i++) {
                // white shadow one pixel down-right, black text on top
                g.setColor(0xffffff);
                // Lines are spaced by the static font's height; with a height of 15 they start at
                // 90, 105, 120 and so on.
                g.drawString(temp[i], x + 1, y + i * font.getHeight() + 1, anchor);
                g.setColor(0x0);
                g.drawString(temp[i], x, y + i * font.getHeight(), anchor);

            }

        }
    }

    /**
     * Each case loads only images that are still null, so repeated calls reuse what is loaded.
     * Cases 0 to 4 serve the main menu, slots, help, about and volume screens.
     */
    public final void loadImages(int i) {
        switch (i) {
            case 0:
                if (opImage == null) {
                    opImage = ImageLoader.load("/GameUI/gameOp.png");
                }
                if (frame2 == null) {
                    frame2 = ImageLoader.load("/GameUI/main_menu_str.png");
                }
                if (frame1 == null) {
                    frame1 = ImageLoader.load("/GameUI/main_menu_str_ant.png");
                }
                if (frame3 == null) {
                    frame3 = ImageLoader.load("/GameUI/main_menu_bg.png");
                }
                break;
            case 1:

                if (bgImage == null) {
                    bgImage = ImageLoader.load("/GameUI/mainBg.png");
                }
                if (headIcons4 == null) {
                    headIcons4 = new Image[3];
                    headIcons4[0] = ImageLoader.load("/GameUI/G_M_S_S_8.png");
                    headIcons4[1] = ImageLoader.load("/GameUI/G_M_T_2.png");
                    // With three entries, this loop loads only index 2.
                    for (int j = 2; j < headIcons4.length; j++) {
                        headIcons4[j] = ImageLoader.load("/GameUI/G_M_S_L_"
                                + j + ".png");
                    }
                }
                break;
            case 2:
                if (bgImage == null) {
                    bgImage = ImageLoader.load("/GameUI/mainBg.png");
                }

                if (opNextImage == null) {
                    opNextImage = ImageLoader.load("/GameUI/opNext.png");
                }

                break;
            case 3:
                if (bgImage == null) {
                    bgImage = ImageLoader.load("/GameUI/mainBg.png");
                }

                if (opNextImage == null) {
                    opNextImage = ImageLoader.load("/GameUI/opNext.png");
                }
                break;
            case 4:
                if (bgImage == null) {
                    bgImage = ImageLoader.load("/GameUI/mainBg.png");
                }

                if (numberImages == null) {
                    numberImages = new Image[9];
                    // This uses the same resource path as headIcons4[1], and index 8 below uses
                    // the path of headIcons4[0].
                    numberImages[0] = ImageLoader.load("/GameUI/G_M_T_2.png");

                    for (int j = 1; j < numberImages.length; j++) {
                        numberImages[j] = ImageLoader.load("/GameUI/G_M_S_S_"
                                + j + ".png");
                    }
                }
              
                break;
            case 100:
                // Restarts track 4 at GameScreen.soundLevel only when the main menu is showing and
                // music is on; show() runs in either case.
                if (state == 3 && GameScreen.musicOn == true) {
                    //停止当前音乐
                    MusicPlayer.stopTrack();
                    //重新播放当前页面音乐
                    MusicPlayer.playTrack(4, -1);
                    GameScreen.pendingScene = 4;
                    MusicPlayer.setVolume(GameScreen.soundLevel);

                }
                show();
                break;
        }
    }

    /**
     * Nulling the fields lets the images be collected once nothing else references them. Every
     * call also empties the static cont array, so the next drawFrame reloads the frame images.
     */
    private void releaseImages(int i) {
        switch (i) {
            case 0:
                if (frame3 != null) {
                    frame3 = null;
                }
                if (frame2 != null) {
                    frame2 = null;
                }
                if (frame1 != null) {
                    frame1 = null;
                }
                break;
            case 1:
                if (bgImage != null) {
                    bgImage = null;
                }
                if (headIcons4 != null) {
                    for (int j = 0; j < headIcons4.length; j++) {
                        headIcons4[j] = null;
                    }
                    headIcons4 = null;
                }

                if (opNextImage != null) {
                    opNextImage = null;
                }
                break;
            case 2:
                if (frame3 != null) {
                    frame3 = null;

                }

                if (opNextImage != null) {
                    opNextImage = null;
                }

                break;
            case 3:
                if (frame3 != null) {
                    frame3 = null;

                }

                if (opNextImage != null) {
                    opNextImage = null;
                }

                break;
            case 4:
                if (numberImages != null) {
                    for (int j = 0; j < numberImages.length; j++) {
                        numberImages[j] = null;
                    }
                    numberImages = null;
                }
                break;
        }
        // Runs for every case number, including ones not listed in the switch.
        if (cont != null) {
            for (int j = 0; j < cont.length; j++) {
                cont[j] = null;
            }
            cont = null;
        }
    }

    /**
     * The value is not range-checked; values outside 0 to 8 make paint draw nothing and onKeyState
     * ignore keys.
     */
    public static void setState(int i) {
        state = i;
    }

    /**
     * 保存付费结果
     */
    public final void savePaid() {
        // The flag is set in memory before the store is opened, so it stays 1 even if writing
        // fails.
        paid = 1;
        String rsName = recordStoreName;
        int score = paid;
        RecordStore rs = null;
        ByteArrayOutputStream baos = null;
        try {
            // open record store,
            rs = RecordStore.openRecordStore(rsName, true);
            // DataOutputStream writes the int as four big-endian bytes.
            baos = new ByteArrayOutputStream();

            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeInt(score);

            byte[] b2 = baos.toByteArray();
            // In an empty store, addRecord creates record ID 1, the first ID the record store API
            // assigns; later calls overwrite that record.
            if (rs.getNumRecords() == 0) {
                rs.addRecord(b2, 0, b2.length);

            } else {
                rs.setRecord(1, b2, 0, b2.length);
            }

        } catch (Exception e) {
            // Failures are printed and swallowed, and the method still goes on to state 2 below.
            e.printStackTrace();
        } finally {
            if (baos != null) {
                try {
                    baos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        System.out.println("haspayed=="+paid);
        //显示发送信息正确页面;
        loadImages(0);
        // Loads the main-menu images and moves to the intro-text state.
        setState(2);
    }

    /**
     * Opens the named store, creating it if absent, and returns the int in the first four bytes of
     * record 1. It returns 0 when the store has no records or any exception occurs.
     */
    public static int readPaidFlag( String rsName) {
       
        RecordStore rs = null;
        ByteArrayInputStream bais = null;

        try {
            // open record store,
            rs = RecordStore.openRecordStore(rsName, true);
            if (rs.getNumRecords() > 0) {
                bais = new ByteArrayInputStream(rs.getRecord(1));
                DataInputStream dis = new DataInputStream(bais);
                // Returning here still runs the finally block, which closes the stream and the
                // store.
                return dis.readInt();

            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (bais != null) {
                try {
                    bais.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Prints the static paid field, not a value read from the store.
        System.out.println("haspayed=="+paid);
            return 0;
      
    }
}
