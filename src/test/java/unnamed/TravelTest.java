package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Job 17: gates between levels (by FIRE/5 and by themselves) and the world map (level 1). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TravelTest {
    static AnimationSprite hero() {
        return GameScreen.gameWorld.player;
    }

    /** Presses key and waits for a new world, loaded by the loading screen, with the hero at x, y. */
    static void travel(int key, int level, int sheet, int x, int y) {
        GameWorld old = GameScreen.gameWorld;
        if (key != 0) Phone.tap(key);
        Phone.until(() -> GameScreen.gameWorld != old && !GameCanvas.gameSuspended && GameScreen.levelId == level && GameScreen.gameWorld != null
                && hero() != null && hero().sheetIndex == sheet && hero().x == x && hero().getY() == y, 60000);
        Phone.frames(10);
    }

    /** Walks right to x; talks the NPC through and jumps the wall on the way. */
    static void walkRight(int x) {
        int last = -1;
        for (int i = 0; hero().x < x; i++) {
            assertTrue("walk stuck at " + hero().x, i < 200);
            if (GameScreen.gameWorld.state.mode != 0) {
                Phone.release(Phone.RIGHT);
                Phone.tap(Phone.FIRE);
            } else if (hero().x == last) {
                Phone.release(Phone.RIGHT);
                Phone.frames(1);
                Phone.press(Phone.RIGHT);
                if (i % 3 == 2) Phone.tap('2');
            }
            last = hero().x;
            Phone.frames(4);
        }
        Phone.release(Phone.RIGHT);
        Phone.frames(10);
    }

    @Test
    public void a_gateToTheWorldMapAndBack() throws Exception {
        Level39.newGame();
        Level39.pay();
        Phone.frames(20);
        walkRight(590);
        travel(Phone.FIRE, 1, 88, 50, 280);   // world map, node 1
        Phone.save("travel_map");
        travel(Phone.FIRE, 39, 0, 600, 272);  // level 39, on gate 1
        Phone.save("travel_back39");
    }

    @Test
    public void b_worldMapHopsAndEntersWhereTheStoryAllows() throws Exception {
        travel('5', 1, 88, 50, 280);
        Phone.tap(Phone.UP);
        assertEquals(180, hero().getY());     // node 2
        Phone.tap(Phone.RIGHT);
        assertEquals(190, hero().x);          // node 3: closed in the story rows
        Phone.tap('5');
        Phone.frames(20);
        assertEquals(1, GameScreen.levelId);
        assertTrue(GameMenu.isVisible());     // the task hint
        assertEquals(6, GameScreen.gameWorld.state.mode);
        Phone.save("travel_hint");
        Phone.tap('5');
        assertEquals(0, GameScreen.gameWorld.state.mode);
        Phone.tap(Phone.DOWN);                // node 1
        Phone.tap(Phone.UP);                  // node 2: open, to level 2
        travel('5', 2, 0, 100, 272);          // level 2, entrance 1
    }

    @Test
    public void c_automaticGateSwitchesByItself() throws Exception {
        Phone.press(Phone.LEFT);
        travel(0, 1, 88, 50, 180);            // world map, node 2
        Phone.release(Phone.LEFT);
        Phone.frames(5);
        assertEquals(50, hero().x);
    }
}
