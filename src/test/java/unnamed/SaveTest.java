package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Job 16: three save slots in RMS "HULUWAARPG16" (--rms file, kept under target/rms-home): save
 * then load, delete with 0, and a save read back by a fresh start of the MIDlet in a second JVM
 * (main below), which loads it from the main menu's Continue.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {
    static int x, money, bag;

    static AnimationSprite hero() {
        return GameScreen.gameWorld.player;
    }

    static int money() {
        return Integer.parseInt(hero().getParamString("money"));
    }

    static int bag() { // the starter HP potions
        return Integer.parseInt(hero().getParamString("hp1"));
    }

    /** Holds left or right until the hero reaches x = to, paging any dialogue met with FIRE. */
    static void walkTo(int to) {
        int key = hero().x < to ? Phone.RIGHT : Phone.LEFT;
        Phone.until(() -> {
            if (GameMenu.isVisible()) {
                Phone.release(key);
                Phone.tap(Phone.FIRE);
            } else Phone.press(key);
            return key == Phone.RIGHT ? hero().x >= to : hero().x <= to;
        }, 30000);
        Phone.release(key);
        Phone.frames(5);
    }

    /** LSK menu > System (its last entry) > system entry n (1 save, 2 load). */
    static void system(int n) {
        Phone.tap(Phone.LSK);
        Phone.tap(Phone.UP);
        Phone.tap(Phone.FIRE);
        for (int i = 0; i < n; i++) Phone.tap(Phone.DOWN);
        Phone.tap(Phone.FIRE);
    }

    static void back3() {
        for (int i = 0; i < 3; i++) Phone.tap(Phone.RSK);
    }

    /** OK on a slot: the loading screen, then play. */
    static void load() {
        Phone.tap(Phone.FIRE);
        Phone.until(() -> !GameCanvas.gameSuspended && GameScreen.gameWorld != null && hero() != null, 60000);
        Phone.frames(5);
    }

    @Test
    public void a_saveThenLoadBringsPositionAndValuesBack() throws Exception {
        File home = new File("target/rms-home");
        if (home.exists()) Files.walk(home.toPath()).sorted(Comparator.reverseOrder()).map(p -> p.toFile()).forEach(File::delete);
        Phone.start("--rms", "file");
        Level39.newGame();
        Level39.pay();
        walkTo(250);
        x = hero().x;
        money = money();
        bag = bag();
        system(1);
        Phone.tap(Phone.FIRE); // slot 1
        assertEquals(String.valueOf(x), GameScreen.saveSlots[0][6]);
        assertNotEquals("-:-:-", GameScreen.formatPlayTime(0));
        Phone.frames(10);
        Phone.save("save-slots");
        back3();
        walkTo(324);
        Phone.tap(Phone.FIRE); // opens the chest: its gold goes to money
        Phone.frames(10);
        assertNotEquals(money, money());
        system(2);
        load();
        assertEquals(x, hero().x);
        assertEquals(money, money());
        assertEquals(bag, bag());
    }

    @Test
    public void b_zeroDeletesASlot() throws Exception {
        system(1);
        Phone.tap(Phone.DOWN);
        Phone.tap(Phone.FIRE); // slot 2
        back3();
        system(2);
        Phone.tap(Phone.DOWN);
        assertNotEquals("空", GameScreen.saveSlots[1][0]);
        Phone.tap('0');
        assertEquals("空", GameScreen.saveSlots[1][0]);
        back3();
    }

    @Test
    public void c_aFreshStartReadsTheSave() throws Exception {
        List<String> cmd = new ArrayList<>();
        cmd.add(System.getProperty("java.home") + "/bin/java");
        cmd.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
        cmd.add("-cp");
        cmd.add(System.getProperty("java.class.path"));
        cmd.add(SaveTest.class.getName());
        cmd.add(String.valueOf(x));
        cmd.add(String.valueOf(money));
        cmd.add(String.valueOf(bag));
        File log = new File("target/save-restart.log");
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log).start();
        assertTrue(p.waitFor(120, TimeUnit.SECONDS));
        assertEquals("the fresh start failed: see " + log, 0, p.exitValue());
    }

    /** The fresh start: music off, Continue, slot 2 empty, OK on slot 1. */
    public static void main(String[] a) {
        try {
            Phone.start("--rms", "file");
            Phone.frames(2);
            Phone.tap(Phone.RSK);
            Phone.tap(Phone.RIGHT);
            Phone.tap(Phone.FIRE);
            assertEquals(4, GameMenuCanvas.state);
            assertEquals("空", GameScreen.saveSlots[1][0]);
            load();
            assertTrue(Level39.current() instanceof GameCanvas); // paid in the first start
            assertEquals(Integer.parseInt(a[0]), hero().x);
            assertEquals(Integer.parseInt(a[1]), money());
            assertEquals(Integer.parseInt(a[2]), bag());
            System.exit(0);
        } catch (Throwable t) {
            t.printStackTrace();
            System.exit(1);
        }
    }
}
