/*
 * The three tests share one MIDlet run in name order. Test a reaches the payment offer over level
 * 39, b sends without payment and returns to the offer, and c pays from that offer and checks that
 * play resumes.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import main.PaymentCanvas;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Job 7 (New game loads level 39) and job 8 (the SMS payment over it), unpaid then paid. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NewGameTest {
    @Test
    public void a_newGameLoadsLevel39BehindTheOffer() throws Exception {
        Level39.newGame();
        assertEquals(39, GameScreen.levelId);
        assertNotNull(GameScreen.gameWorld.player);
        assertTrue(GameScreen.gameWorld.sprites.contains(GameScreen.gameWorld.player));
        // Screen 1 of PaymentCanvas is the offer itself.
        assertEquals(1, ((PaymentCanvas) Level39.current()).screen);
    }

    @Test
    public void b_unpaidSendShowsRetryAndKeepsTheGate() throws Exception {
        PaymentCanvas offer = (PaymentCanvas) Level39.current();
        // No test has yet set the sms connection as paid, so this send fails. It shows screen 27
        // and leaves HNSMS at 0.
        Phone.press(Phone.LSK);
        Phone.until(() -> offer.screen == 27, 10000);
        assertEquals(0, GameMenuCanvas.readPaidFlag("HNSMS"));
        // RSK returns to the offer (screen 1), which is where Level39.pay expects to start.
        Phone.press(Phone.RSK);
        Phone.until(() -> offer.screen == 1, 10000);
    }

    @Test
    public void c_paidSendSavesTheFlagAndPlayGoesOn() throws Exception {
        Level39.pay();
        assertEquals(1, GameMenuCanvas.readPaidFlag("HNSMS"));
        // The hero's y is sampled after 20 frames and again 10 frames later. Equal values mean the
        // hero has stopped falling.
        Phone.frames(20);
        int y = GameScreen.gameWorld.player.getY();
        Phone.frames(10);
        assertTrue(Level39.current() instanceof GameCanvas);
        assertEquals(y, GameScreen.gameWorld.player.getY()); // standing on the ground
        Phone.save("level39");
    }
}
