/*
 * JUnit tests that play the game in the emulator with simulated keys, and check combat through
 * sprite params and private fields read by reflection. Tests run in name order and share static
 * state: b to e continue the fight that a starts on level 2, and f starts a new game from the main
 * menu that e returns to.
 */
package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.*;
import java.util.concurrent.Callable;
import main.huluwa;
import org.junit.*;
import org.junit.runners.MethodSorters;

/** Job 13 on level 2 (enemy 38, boss 69), job 19 (the ending); the damage and level-up rules; death. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CombatTest {
    /**
     * Static because later tests keep fighting it; enterLevel2 sets it to sheet 38, and d and f
     * switch it to the boss, sheet 69.
     */
    static AnimationSprite e;

    static AnimationSprite hero() { return GameScreen.gameWorld.player; }
    /**
     * Params are text, so each read parses and a non-numeric value throws.
     */
    static int p(AnimationSprite s, String k) { return Integer.parseInt(s.getParamString(k)); }

    static AnimationSprite find(int sheet) {
        for (Object s : GameScreen.gameWorld.sprites) if (((AnimationSprite) s).sheetIndex == sheet) return (AnimationSprite) s;
        return null;
    }

    /**
     * The key stays down across frames until the condition holds, for up to 30 s.
     */
    static void hold(int key, Callable<Boolean> until) { Phone.press(key); Phone.until(until, 30000); Phone.release(key); }
    static void idle() { Phone.until(() -> hero().animIndex == 0, 3000); }
    static Field field(Class<?> c, String n) throws Exception { Field f = c.getDeclaredField(n); f.setAccessible(true); return f; }


    /** Is HudRenderer floating v as kind k (0 damage, 1 crit, 2 EXP, 3 dodge)? */
    static boolean shown(int v, int k) throws Exception {
        Object hud = field(GameScreen.class, "hud").get(huluwa.gameScreen);
        // value and kind are parallel arrays, and a match needs both in one slot, so shown(-18, 0)
        // misses an 18 crit.
        int[] vs = (int[]) field(HudRenderer.class, "value").get(hud);
        byte[] ks = (byte[]) field(HudRenderer.class, "kind").get(hud);
        for (int i = 0; i < vs.length; i++) if (vs[i] == v && ks[i] == k) return true;
        return false;
    }

    /** Waits for loading into level (-1: the main menu, once the menu, not the loading screen, is shown). */
    static void loaded(int level) throws Exception {
        Field f = field(LoadingScreen.class, "progress");
        // progress is a static field; above 100 means loading ended, and the menu or level check
        // confirms which scene followed.
        Phone.until(() -> f.getInt(null) > 100 && (level < 0 ? Phone.field(huluwa.screenManager, "currentScreen") == huluwa.menuScreen && GameMenuCanvas.state == 3 : GameScreen.levelId == level), 60000);
        Phone.frames(3);
    }

    /** Into level 2, entrance 1, through the switch a gate makes (GameScreen.switchPendingScene). */
    static void enterLevel2() throws Exception {
        Phone.on(() -> {
            try {
                // All three pending fields are set before the switch runs, so it reads level 2,
                // entrance 1.
                for (Object[] f : new Object[][] {{"levelChangePending", true}, {"pendingLevel", 2}, {"pendingEntrance", 1}})
                    field(GameScreen.class, (String) f[0]).set(null, f[1]);
                Method m = GameScreen.class.getDeclaredMethod("switchPendingScene");
                m.setAccessible(true);
                m.invoke(null);
            } catch (Exception x) {
                throw new RuntimeException(x);
            }
        });
        loaded(2);
        e = find(38);
    }

    @Test
    public void a_diveThenComboHitsAndTheEnemyHitsBack() throws Exception {
        Level39.newGame();
        Level39.pay();
        enterLevel2();
        Phone.tap('2');
        Phone.until(() -> hero().animIndex >= 3, 2000); // in the air
        hold('8', () -> hero().animIndex == 29); // dives
        Phone.until(() -> hero().animIndex == 31, 2000);
        // Stops once the enemy is under 28 px ahead, inside attack reach.
        hold('6', () -> e.x - hero().x < 28); // into its area and reach
        hold('5', () -> hero().animIndex >= 20 && p(e, "hp") < 500); // held 5 goes on to step 2
        assertTrue(shown(-18, 0) || shown(-36, 1)); // atk 20 - def 2, crit doubles
        Phone.until(() -> p(hero(), "hp") < 100, 20000); // its /s_ai.bin attack
        assertEquals(0, (100 - p(hero(), "hp")) % 7); // atk 12 - def 5
    }

    @Test
    public void b_skill7AndPetSpendMp() throws Exception {
        // With a's state carried over, mp 40 after the 10 MP skill means it started at 50.
        int hp = p(e, "hp");
        Phone.tap('7');
        Phone.until(() -> p(hero(), "mp") == 40 && p(e, "hp") <= hp - 28, 2000); // 10 MP, 30..50 - 2
        idle(); // keys wait for the skill to end
        Phone.tap('*');
        Phone.until(() -> find(25) != null && p(hero(), "mp") == 30, 2000); // chongwu_level.bin: 10
    }

    @Test
    public void c_killDropsLootAndExpRaisesTheLevel() throws Exception {
        hold('5', () -> p(e, "hp") <= 0);
        // 250 EXP passes the 200 needed, so PlayLevel becomes 2.
        Phone.until(() -> shown(-250, 2) && p(hero(), "PlayLevel") == 2, 2000);
        assertEquals(50, p(hero(), "exp")); // 250 - 200 of txt_heroEXP
        assertEquals(120, p(hero(), "MaxHP")); // txt_hero* row 1
        // Gold is walked over only after the enemy leaves the sprite list.
        Phone.until(() -> !GameScreen.gameWorld.sprites.contains(e), 5000);
        hold('6', () -> p(hero(), "money") > 200); // picks up its gold
    }

    @Test
    public void d_skill9PetAndAngerOnTheBoss() throws Exception {
        e = find(69);
        hold('6', () -> e.x - hero().x < 28);
        int hp = p(e, "hp");
        Phone.tap('9');
        Phone.until(() -> p(hero(), "mp") == 45 && p(e, "hp") < hp, 2000);
        idle();
        Phone.tap('#');
        Phone.until(() -> find(91) != null && p(hero(), "mp") == 35, 2000);
        idle();
        int hp2 = p(e, "hp");
        Phone.tap('0');
        // Key 0 spends the anger: AngerCount drops to 0 and the boss loses hp.
        Phone.until(() -> p(hero(), "AngerCount") == 0 && p(e, "hp") < hp2, 2000);
    }

    @Test
    public void e_killingTheBossEndsTheStory() throws Exception {
        hold('5', () -> GameScreen.gameWorld.state.mode == 6);
        // Black top and bottom rows mean the ending bars are drawn before the screenshot.
        Phone.until(() -> Phone.pixel(120, 2) == 0 && Phone.pixel(120, 317) == 0, 5000); // black bars
        Phone.save("ending");
        loaded(-1);
    }

    @Test
    public void f_critDodgeLevelThresholdThenDeath() throws Exception {
        Phone.tap(Phone.FIRE); // New game
        loaded(39);
        enterLevel2();
        hold('6', () -> e.x - hero().x < 28);
        Phone.on(() -> {
            // 1000 per mille makes every hit a crit, so the hit must show as -36.
            hero().setParam("Crit", "1000"); // per mille
            hero().setParam("exp", "200");
        });
        hold('5', () -> p(e, "hp") < 500);
        assertTrue(shown(-36, 1));
        assertEquals(1, p(hero(), "PlayLevel")); // 200 does not pass 200
        // Full dodge: the hit shows as kind 3 and hp stays the same.
        Phone.on(() -> e.setParam("Dodge", "1000"));
        int hp = p(e, "hp");
        idle();
        hold('5', () -> shown(1, 3));
        assertEquals(hp, p(e, "hp"));
        // No frame passes before the check, so setting exp levels up at once: 201 - 200 leaves 1.
        Phone.on(() -> hero().setParam("exp", "201"));
        assertEquals(1, p(hero(), "exp")); // level 2, 1 carried
        e = find(69);
        hold('6', () -> e.x - hero().x < 28);
        // The hero waits in the boss's reach without attacking until it kills him.
        Phone.until(() -> GameScreen.gameWorld.state.mode == 6, 30000); // killed
        assertTrue(((String) field(GameMenu.class, "_pageTitle").get(null)).startsWith("Chết:"));
        Phone.save("death");
        Phone.tap(Phone.FIRE);
        loaded(-1);
    }
}
