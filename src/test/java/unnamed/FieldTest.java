/*
 * JUnit tests, run in name order, that play level 39 with simulated keys: a starts a new game and
 * b to e walk right along the level, each relying on where the previous test left the hero. f to j
 * then test rules directly: tile collision, script expressions, text paging, sprite lookup and the
 * level cap.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Field play on level 39, as the player drives it, then the rules it rests on. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FieldTest {
    static final int BAR = 0xC8285A;
    static GameWorld w() { return GameScreen.gameWorld; }
    static AnimationSprite hero() { return w().player; }
    static int mode() { return w().state.mode; }
    static int param(String k) { return Integer.parseInt(hero().getParamString(k)); }
    static AnimationSprite sheet(int n) {
        for (Object o : w().sprites) if (((AnimationSprite) o).sheetIndex == n) return (AnimationSprite) o;
        return null;
    }
    static Object title() throws Exception { // the dialog's text
        java.lang.reflect.Field f = GameMenu.class.getDeclaredField("_pageTitle");
        f.setAccessible(true);
        return f.get(null);
    }
    /** Walks until x is passed or a text stops play. */
    static void walkTo(int x) {
        int k = x > hero().x ? Phone.RIGHT : Phone.LEFT;
        Phone.press(k);
        // Stops when play leaves mode 0 or the signed distance reaches 0: going from x 60 to 100
        // gives 40 and keeps walking, while x 101 gives -1 and stops.
        Phone.until(() -> mode() != 0 || (x - hero().x) * (k == Phone.RIGHT ? 1 : -1) <= 0, 20000);
        Phone.release(k);
        Phone.frames(3);
    }

    @Test
    public void a_walkJumpAndHud() throws Exception {
        Level39.newGame();
        Level39.pay();
        Phone.frames(10);
        int x = hero().x;
        Phone.press('6');
        Phone.frames(8);
        Phone.release('6');
        Phone.frames(4);
        assertTrue((x = hero().x) > 60);
        Phone.frames(4);
        assertEquals(x, hero().x); // released: stands
        Phone.tap('2');
        int y = hero().getY();
        // UP right after key 2's jump must leave the hero more than 30 px above the y read after
        // key 2.
        Phone.tap(Phone.UP); // again in the air
        assertTrue(hero().getY() < y - 30);
        Phone.until(() -> hero().getY() == 272 && hero().animIndex == 0, 5000);
        Phone.tap('1');
        Phone.until(() -> hero().getY() == 272, 5000);
        assertTrue(hero().flippedY && hero().x < x - 20); // jumped left
        assertEquals(0, GameWorld.cameraX); // held at the map's left edge
        assertEquals(BAR, Phone.pixel(145, 39)); // HP bar full
        hero().setParam("hp", "60"); // over 50%: no auto potion
        Phone.frames(2);
        // At 60 hp the fill ends between x 113 and 115, short of the 145 it reaches at full hp.
        assertEquals(BAR, Phone.pixel(113, 39));
        assertNotEquals(BAR, Phone.pixel(115, 39));
        hero().setParam("hp", "100");
    }

    @Test
    public void b_npcTalksAndPages() throws Exception {
        walkTo(100);
        // Mode 4 is the NPC dialog that stopped the walk.
        assertEquals(4, mode());
        assertTrue(title().toString().startsWith("Xin chào"));
        assertEquals("1", w().state.data.getValue("task")); // the line's P.task = 1
        Phone.tap(Phone.FIRE);
        assertEquals(4, mode()); // the next line, two pages long
        assertTrue(GameMenu.hasNextPage());
        Phone.tap('5');
        assertFalse(GameMenu.hasNextPage());
        Phone.tap(Phone.FIRE);
        Phone.frames(3);
        assertEquals(0, mode());
        assertFalse(GameMenu.isVisible());
    }

    @Test
    public void c_tipAndTaskHint() throws Exception {
        walkTo(160);
        assertEquals(6, mode());
        assertEquals(GameWorld.getString(105), title());
        Phone.tap(Phone.FIRE);
        assertEquals(0, mode());
        Phone.tap(Phone.RSK);
        assertEquals(GameWorld.getString(106), title());
        assertTrue(GameMenu.isVisible());
        Phone.tap(Phone.FIRE);
        assertFalse(GameMenu.isVisible());
    }

    @Test
    public void d_chestDropsLootToPickUp() throws Exception {
        walkTo(314);
        int money = param("money"), potions = param("hp2");
        Phone.tap('5');
        // Sheet 105 is the dropped loot; pressing 5 by the chest at x 314 opens it.
        Phone.until(() -> sheet(105) != null, 5000); // gold and a potion
        Phone.tap(Phone.FIRE); // an opened chest stays open
        Phone.frames(10);
        assertEquals(2, sheet(14).animIndex);
        walkTo(350);
        Phone.frames(10);
        assertNull(sheet(105));
        assertTrue(param("money") > money);
        assertEquals(potions + 1, param("hp2"));
    }

    @Test
    public void e_platformCarriesHero() throws Exception {
        AnimationSprite p = sheet(4);
        Phone.until(() -> p.getY() > 262, 10000);
        Phone.tap('3'); // over the wall, onto the platform
        Phone.until(() -> hero().locked, 3000);
        int gap = p.getY() - hero().getY();
        for (int i = 0; i < 30; i++) {
            Phone.frames(1);
            // The hero must follow the platform within 2 px each frame.
            assertTrue(Math.abs(p.getY() - hero().getY() - gap) <= 2);
        }
        assertTrue(hero().getY() < 220);
        // The camera keeps the hero 120 px from its left edge, the middle of the 240 px screen.
        assertEquals(hero().x - 120, GameWorld.cameraX);
        Phone.save("field-platform");
    }

    @Test
    public void f_tilesStopSprites() {
        // Each row is start x, y, target x, y, expected x, y: a fall from 250 to 300 lands on the
        // ground at 272, a step to 380 stops at the wall at 360, and 700 is held at 632, the map's
        // end.
        int[][] moves = { { 200, 250, 200, 300, 200, 272 }, { 350, 272, 380, 272, 360, 272 }, { 600, 272, 700, 272, 632, 272 } };
        for (int[] m : moves) { // onto the ground, into the wall, past the map's end
            AnimationSprite s = new AnimationSprite(w(), 1, 0, m[0], m[1]);
            s.setPosition(m[2], m[3]);
            w().moveSprite(s);
            assertArrayEquals(new int[] { m[4], m[5] }, new int[] { s.x, s.getY() });
        }
    }

    @Test
    public void g_scriptConditionsAndAssignments() {
        DataReader d = w().physics;
        AnimationSprite h = hero();
        // With hp 100 and P.task 1 from b, 100 * 2 - 1 = 199 >= 199, so the result is true only
        // while S.tishi is not 0.
        d.substituteValues(h, h, h, "H.hp * 2 - P.task >= 199 && !(S.tishi == 0) || 0");
        assertTrue(d.props.evaluate());
        // -(3 - 10) / 2 is 7 / 2 = 3 in integer division, so 3 != 3 is false, and so is the whole
        // expression.
        d.substituteValues(h, h, h, "H.hp < 0 || -(3 - 10) / 2 != 3");
        assertFalse(d.props.evaluate());
        int money = param("money");
        // * and % share a level and go left to right: 10 * 3 = 30 and 30 % 7 = 2, so money rises
        // by 2.
        d.substituteValues(h, h, h, "H.money + 10 * (2 + 1) % 7");
        d.setPropValue(h, "H.money", d.props);
        assertEquals(money + 2, param("money"));
    }

    @Test
    public void h_pagerKeepsAllTextWithinWidth() {
        String text = GameWorld.getString(106) + " " + GameWorld.getString(105) + "\n\nx";
        TextPager p = new TextPager(text, 100, 50, 10, GameMenu.font);
        String all = "";
        for (int n = 1; n <= p.getPageCount(); n++)
            for (String line : p.getPage(n)) {
                assertTrue(GameMenu.font.stringWidth(line) < 100);
                all += line;
            }
        // Joining the lines gives back the text minus its newlines, so no character is lost at
        // page or line breaks.
        assertEquals(text.replace("\n", ""), all);
    }

    @Test
    public void i_spriteIndexFindsByTagOrNothing() {
        AnimationSprite bare = new AnimationSprite(w(), 1, 0, 0, 0), chest = sheet(14);
        // An empty tmpShorts has no tag to index, so the lookup must skip this sprite.
        bare.tmpShorts = new short[0]; // no state values, ahead of the chest
        Object[] found = new Object[3];
        Phone.on(() -> {
            w().sprites.insertElementAt(bare, 0);
            w().buildSpriteIndex(0);
            found[0] = w().findSprite(14, chest.tmpShorts[0]);
            found[1] = w().findSprite(14, chest.tmpShorts[0] + 1); // no such tag
            found[2] = w().findSprite(121, -1); // no such sheet here
            w().sprites.removeElement(bare);
            w().buildSpriteIndex(0);
        });
        assertArrayEquals(new Object[] { chest, null, null }, found);
    }

    @Test
    public void j_topLevelStaysWithinTheExpTable() throws Exception {
        // Row 4 of the hero stat table is read as the EXP table; its last index is the top level.
        int top = ((short[][]) Phone.field(GameScreen.class, "heroStatTable"))[4].length - 1;
        Phone.on(() -> {
            hero().setParam("PlayLevel", "" + top);
            // 99999 exp passes every threshold, yet the level must not go past the table's end.
            hero().setParam("exp", "99999");
        });
        Phone.frames(3);
        assertEquals(top, param("PlayLevel"));
    }
}
