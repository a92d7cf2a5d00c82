/*
 * Tests run in name order on one MIDlet run, and each picks up where the last left it: t1 starts
 * the phone, t2 to t5 each end on the main menu (state 3), and t6 exits, so it must stay last. The
 * field `selected` holds the main menu's entry, counted from 0 and wrapping over six entries.
 * Later tests reach entries by relative moves from wherever the previous test left that index.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import main.huluwa;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** Jobs 2-6 and 18 in one MIDlet run: music off, the main menu, sound, pause, help, about, exit (last). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    /**
     * `selected` is a static of GameMenuCanvas, so the class is passed; any other name goes to
     * huluwa.menuScreen, read by Phone.field as a static when that is a Class and as an instance
     * field otherwise. Either way the value must unbox to an int.
     */
    static int menu(String name) throws Exception {
        return (Integer) Phone.field(name.equals("selected") ? GameMenuCanvas.class : huluwa.menuScreen, name);
    }

    static void show(Displayable d) {
        Display.getDisplay(huluwa.instance).setCurrent(d);
    }

    @Test
    public void t1MusicOff() throws Exception {
        // Phone.start does nothing after its first call in a JVM, so only this test starts the
        // MIDlet.
        Phone.start();
        Phone.frames(3);
        // RSK answers no on the music prompt, leaving volume 0 and music off.
        Phone.tap(Phone.RSK);
        assertEquals(3, GameMenuCanvas.state);
        assertFalse(GameScreen.musicOn);
        assertEquals(0, MusicPlayer.volume);
        Phone.frames(30);
        assertNotEquals(0, Phone.pixel(120, 40)); // the menu background faded in
    }

    @Test
    public void t2Navigation() throws Exception {
        // From entry 0, six RIGHTs give 1, 2, 3, 4, 5 and then wrap to 0. LEFT then wraps back to
        // 5, '6' twice goes 5, 0, 1, and '4' steps back to 0.
        for (int i = 1; i <= 6; i++) {
            Phone.tap(Phone.RIGHT);
            assertEquals(i % 6, menu("selected"));
        }
        Phone.tap(Phone.LEFT);
        assertEquals(5, menu("selected"));
        Phone.tap('6');
        Phone.tap('6');
        Phone.tap('4');
        assertEquals(0, menu("selected"));
    }

    @Test
    public void t3Sound() throws Exception {
        // From entry 0, two RIGHTs select entry 2, which LSK opens as the sound page (state 5).
        Phone.tap(Phone.RIGHT);
        Phone.tap(Phone.RIGHT);
        Phone.tap(Phone.LSK);
        assertEquals(5, GameMenuCanvas.state);
        for (int i = 1; i <= 5; i++) Phone.tap(Phone.RIGHT);
        assertEquals(4, MusicPlayer.volume);
        assertEquals(0x00fcff, Phone.pixel(145, 175)); // the fourth bar is filled
        Phone.save("sound");
        // Four LEFTs from volume 4 turn music off; the one RIGHT after them gives volume 1, which
        // RSK keeps on the way back.
        for (int i = 1; i <= 4; i++) Phone.tap(Phone.LEFT);
        assertFalse(GameScreen.musicOn);
        assertNotEquals(0x00fcff, Phone.pixel(145, 175));
        Phone.tap(Phone.RIGHT);
        Phone.tap(Phone.RSK);
        assertEquals(3, GameMenuCanvas.state);
        assertTrue(GameScreen.musicOn);
        assertEquals(1, MusicPlayer.volume);
    }

    /** An incoming call: the phone pauses the MIDlet and hides its canvas, then brings both back. */
    @Test
    public void t4PauseResume() throws Exception {
        // The pause is a pauseApp call followed by a Form taking the display. The resume is
        // startApp followed by the game canvas taking it back.
        MIDletAccess app = MIDletBridge.getMIDletAccess();
        app.pauseApp();
        show(new Form("call"));
        Phone.until(() -> huluwa.interrupted, 5000);
        app.startApp();
        show(huluwa.instance.gameView);
        Phone.frames(3);
        Phone.save("paused");
        assertEquals(0, Phone.pixel(10, 10));
        // '#' clears the interrupted flag and resumes on the main menu.
        Phone.tap('#');
        assertFalse(huluwa.interrupted);
        assertEquals(3, GameMenuCanvas.state);
        assertEquals(4, Phone.field(MusicPlayer.class, "trackIndex")); // the menu music plays again
    }

    @Test
    public void t5HelpAbout() throws Exception {
        // Entry 2 is left selected by t3, so RIGHT selects entry 3, which FIRE opens as help
        // (state 6).
        Phone.tap(Phone.RIGHT);
        Phone.tap(Phone.FIRE);
        assertEquals(6, GameMenuCanvas.state);
        Phone.save("help");
        Phone.tap(Phone.DOWN);
        // DOWN takes help from page 1 to 2, and two taps of '2' stop at page 1 rather than going
        // below it.
        assertEquals(2, menu("pageIndex"));
        Phone.tap('2');
        Phone.tap('2');
        assertEquals(1, menu("pageIndex"));
        Phone.tap(Phone.RSK);
        // RIGHT selects entry 4, which '5' opens as about (state 7), as FIRE would.
        Phone.tap(Phone.RIGHT);
        Phone.tap('5');
        assertEquals(7, GameMenuCanvas.state);
        Phone.save("about");
        Phone.tap(Phone.DOWN);
        assertEquals(1, menu("pageIndex"));
        Phone.tap(Phone.RSK);
        assertEquals(3, GameMenuCanvas.state);
    }

    @Test
    public void t6Exit() throws Exception {
        // RIGHT selects entry 5, the exit prompt (state 8). RSK cancels it, and LSK reopens it.
        Phone.tap(Phone.RIGHT);
        Phone.tap(Phone.LSK);
        assertEquals(8, GameMenuCanvas.state);
        Phone.save("exit");
        Phone.tap(Phone.RSK);
        assertEquals(3, GameMenuCanvas.state);
        Phone.tap(Phone.LSK);
        GameCanvas view = huluwa.instance.gameView;
        // LSK is pressed without release, confirming the exit. The wait lasts until MicroEmulator
        // no longer reports this MIDlet as current.
        Phone.press(Phone.LSK);
        Phone.until(() -> MIDletBridge.getCurrentMIDlet() != huluwa.instance, 5000);
        assertTrue(view.exitRequested); // destroyApp stopped the frame loop
    }
}
