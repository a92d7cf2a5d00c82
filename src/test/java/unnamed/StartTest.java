package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import main.huluwa;
import org.junit.Test;

/** Jobs 1 and 2: the MIDlet starts on the music prompt; LSK turns music on and opens the main menu. */
public class StartTest {
    @Test
    public void musicPromptThenMainMenu() throws Exception {
        Phone.start();
        Phone.frames(3);
        assertEquals(1, GameMenuCanvas.state);
        assertEquals(0, huluwa.screenManager.mode);
        assertEquals(0x000000, Phone.pixel(120, 40)); // the prompt's black background
        Phone.save("music-prompt");
        Phone.tap(Phone.LSK);
        assertEquals(3, GameMenuCanvas.state);
        assertTrue(GameScreen.musicOn);
        Phone.frames(30); // the menu fades in, then its strip slides up
        Phone.save("main-menu");
    }
}
