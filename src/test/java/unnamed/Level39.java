package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import main.PaymentCanvas;
import main.huluwa;

/** Takes the game as a player does from the music prompt to level 39, and through its payment. */
final class Level39 {
    private Level39() {
    }

    static Displayable current() {
        return Display.getDisplay(huluwa.instance).getCurrent();
    }

    /** Music off, New game, then waits for the payment offer over the loaded level. */
    static void newGame() throws Exception {
        Phone.start();
        Phone.frames(2);
        Phone.tap(Phone.RSK);
        Phone.tap(Phone.FIRE);
        Phone.until(() -> current() instanceof PaymentCanvas, 60000);
    }

    /** Pays through the tests' sms connection and resumes play on level 39 with #. */
    static void pay() throws Exception {
        org.microemu.cldc.sms.Connection.paid = true;
        PaymentCanvas offer = (PaymentCanvas) current();
        Phone.press(Phone.LSK);
        Phone.release(Phone.LSK);
        Phone.until(() -> offer.screen == 30, 10000);
        Phone.press(Phone.RSK);
        Phone.release(Phone.RSK);
        Phone.until(() -> current() instanceof GameCanvas, 10000);
        Phone.frames(2);
        Phone.tap('#');
    }
}
