package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import java.lang.reflect.Field;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Issue 7: the in-game menu (LSK in play), its pages and the level-39 shops, played by keys. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class InGameMenuTest {
    static Object f(Class<?> c, String n) throws Exception {
        Field x = c.getDeclaredField(n);
        x.setAccessible(true); // the menu keeps its page and values to itself
        return x.get(null);
    }

    static int v(String k) {
        return Integer.parseInt(GameScreen.gameWorld.player.getParamString(k));
    }

    static void set(String k, int n) {
        GameScreen.gameWorld.player.setParam(k, "" + n); // HP falls only in combat, off on level 39
    }

    static void keys(int... k) {
        for (int c : k) tap(c);
    }

    static Object screen() throws Exception {
        return f(GameMenu.class, "_curScreen");
    }

    /** LSK in play, down to page p of the list, OK. */
    static void page(int p) throws Exception {
        tap(LSK);
        for (int i = 1; i < p; i++) tap(DOWN);
        tap(FIRE);
        frames(12);
        assertEquals(p, screen());
    }

    /** Walks right as a player does, paging any dialogue met on the way with FIRE. */
    static void walkTo(int x) {
        GameWorld w = GameScreen.gameWorld;
        for (int t = 0; t < 9 && w.player.x < x; t++) {
            press(RIGHT);
            until(() -> w.player.x >= x || w.state.mode != 0, 9000);
            release(RIGHT);
            frames(2);
            if (w.state.mode != 0) tap(FIRE);
        }
        frames(3);
    }

    @Test
    public void a_mainListWrapsAndRskResumesPlayAndMusic() throws Exception {
        Level39.newGame();
        Level39.pay();
        tap(LSK);
        assertTrue(GameMenu.isWorking());
        assertEquals(6, GameScreen.gameWorld.state.mode);
        tap(UP);
        assertEquals(6, f(GameMenu.class, "_mainMenuIndex"));
        until(() -> pixel(10, 262) == 0xFA7800, 5000); // the sixth row, selected, slides in
        save("menu-main");
        keys(DOWN, RSK);
        assertFalse(GameMenu.isWorking());
        assertEquals(0, GameScreen.gameWorld.state.mode);
        assertEquals(2, f(MusicPlayer.class, "trackIndex"));
    }

    @Test
    public void b_statusAndSkillsShowThePlayersValues() throws Exception {
        page(1);
        save("menu-status");
        String[] k = {"PlayLevel", "hp", "MaxHP", "mp", "MaxMP", "exp", "atk", "def", "Crit", "Dodge", "money"};
        String[] m = {"_level", "_hp", "_hpMax", "_mp", "_mpMax", "_exp", "_attack", "_defense", "_critRate", "_dodgeRate", "_money"};
        for (int i = 0; i < k.length; i++) assertEquals(k[i], v(k[i]), f(GameMenu.class, m[i]));
        keys(RSK, DOWN, FIRE);
        frames(12);
        assertEquals(2, screen()); // skills from /Skill_level.bin
        save("menu-skills");
        assertArrayEquals(new short[] {30, 50, 10, 40, 70, 15}, (short[]) f(GameScreen.class, "skillLevelTable"));
        keys(RSK, RSK);
    }

    @Test
    public void c_shopBuysAndSellsAllOfAStack() throws Exception {
        walkTo(220); // past the NPC, who gives task 1
        tap(FIRE);
        assertEquals(11, screen());
        keys(FIRE, RIGHT, RIGHT, FIRE); // 3 small HP potions at 20
        assertEquals("140 13", v("money") + " " + v("hp1"));
        keys('0', RIGHT, FIRE); // sell tab, the MP potions: 10 of them, quantity capped at 10
        for (int i = 0; i < 11; i++) tap(RIGHT);
        tap(FIRE);
        assertEquals("240 0 1", v("money") + " " + v("mp1") + " " + GameScreen.itemList.size());
        keys(DOWN, DOWN, DOWN); // past the last row: one row to sell, so no second page
        assertEquals(0, GameScreen.selectedSlot);
        save("shop-sell");
        tap(RSK);
        assertFalse(GameMenu.isWorking());
    }

    @Test
    public void d_equipmentShopBuysNothingWithoutMoney() throws Exception {
        walkTo(270);
        keys(FIRE, RIGHT, RIGHT, FIRE, RIGHT, FIRE); // 2 swords at 200: 400 > 240
        assertEquals("240 0", v("money") + " " + v("wq1"));
        keys(RSK, LEFT, LEFT, FIRE, FIRE); // 1 cloth armour at 100
        assertEquals("140 1", v("money") + " " + v("yf1"));
        tap(RSK);
    }

    @Test
    public void e_equipmentEquipsAndRemoves() throws Exception {
        page(3);
        tap(FIRE); // weapon slot: nothing to pick
        assertTrue(GameScreen.itemList.isEmpty());
        keys(RSK, RIGHT, FIRE, FIRE); // clothes slot: wear the armour
        assertEquals("10 0", v("def") + " " + v("yf1"));
        save("menu-equip");
        keys(FIRE, LEFT, FIRE); // the first cell takes it off
        assertEquals("5 1", v("def") + " " + v("yf1"));
        keys(RSK, RSK, RSK);
    }

    @Test
    public void f_itemsUsePotionAndAutoUseThreshold() throws Exception {
        set("hp", 60); // above the starting 50% auto-use
        page(4);
        keys(FIRE, DOWN, FIRE); // use
        assertEquals("100 12", v("hp") + " " + v("hp1"));
        keys(FIRE, FIRE, RIGHT, RIGHT); // set auto-use: 50% -> 60%
        save("menu-items");
        keys(FIRE, RSK, RSK);
        set("hp", 61);
        frames(3);
        assertEquals(12, v("hp1"));
        set("hp", 60);
        frames(3);
        assertEquals("100 11", v("hp") + " " + v("hp1"));
        for (String k : new String[] {"hp2", "hp3", "hpmp", "mp2"}) set(k, 1);
        page(4);
        for (int i = 0; i < 9; i++) tap(DOWN);
        assertTrue(GameScreen.itemList.size() > 4);
        assertEquals(GameScreen.itemList.size() - 4, GameScreen.listTop); // the last item on the fourth row
        save("menu-items-end");
        keys(RSK, RSK);
    }

    @Test
    public void g_tasksThenSystemEntriesAndQuit() throws Exception {
        page(5);
        assertEquals(1, GameScreen.taskId);
        save("menu-tasks");
        keys(RSK, RSK);
        page(6);
        tap(FIRE); // Continue
        assertFalse(GameMenu.isWorking());
        page(6);
        for (int s : new int[] {10000, 7, 8, 9}) { // Save, Load, Options, Help
            keys(DOWN, FIRE);
            assertEquals(s, screen());
            int vol = MusicPlayer.volume;
            tap(RIGHT);
            assertEquals(s == 8 ? vol + 1 : vol, MusicPlayer.volume);
            tap(RSK);
        }
        keys(DOWN, FIRE, RSK); // Quit asked, then cancelled
        assertEquals(6, screen());
        keys(FIRE, LSK);
        assertNull(GameScreen.gameWorld);
        assertFalse(GameMenu.isWorking());
        frames(130); // the loading screen, then the main menu
        save("menu-quit");
        assertEquals(3, GameMenuCanvas.state);
    }
}
