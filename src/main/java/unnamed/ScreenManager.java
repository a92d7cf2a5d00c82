/*
 * Routes painting and key input to the current screen and keeps a name-to-screen table. render and
 * every forward method act only when a current screen is set and implements KeyHandler.
 * handleGameKey instead sends keys to the game world only while game is set, a GameScreen is
 * current, mode is 0 and the menu is idle and hidden.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public final class ScreenManager
{
  private BaseScreen currentScreen = null;
  private Hashtable screenCache = null;
  private BaseScreen lastScreen = null;
  
  public GameCanvas canvas = null;
  
  public GameWorld game = null;
  public byte mode = 0;
  
  public ResourceTable data = null;
  
  public ScreenManager()
  {
    new GameMenu();
    this.screenCache = new Hashtable();
    this.data = new ResourceTable();
  }

  /**
   * Takes effect on the next render, which also triggers the one-time input reset.
   */
  public final void setScreen(BaseScreen screen)
  {
    this.currentScreen = screen;
  }
  
  public final void render(Graphics g)
  {
    if ((this.currentScreen != null) && ((this.currentScreen instanceof KeyHandler)))
    {
      // Input is reset once when the screen changes, before the new screen's first paint, and only
      // while canvas is set.
      if ((this.canvas != null) && (this.lastScreen != this.currentScreen))
      {
        GameCanvas.resetInput();
      }
      this.lastScreen = this.currentScreen;
      this.currentScreen.paint(g);
    }
  }
  
  public final void forwardKeyState(int key, boolean down) {
    if ((this.currentScreen != null) && ((this.currentScreen instanceof KeyHandler)))
    {
      this.currentScreen.onKeyState(key, down);
    }
  }
  
  public final void handleGameKey(int key) {
    if (this.game != null)
    {
      if ((this.currentScreen instanceof GameScreen))
      {
        if ((this.mode == 0) && 
          (!GameMenu.isWorking()) && (!GameMenu.isVisible()))
        {
          this.game.handleKey(key);
        }
      }
    }
  }
  
  public final void  forwardAction(int key) {
    if ((this.currentScreen != null) && (
      (this.currentScreen instanceof KeyHandler))) {
      this.currentScreen.onKeyPress(key);
    }
  }
  
  public final void forwardKeyHeld(int key, int count) {
    if((this.currentScreen != null) && ((this.currentScreen instanceof KeyHandler))){
      this.currentScreen.onKeyHeld(key,count);
    }
  }
  
  //register a screen under its name
  public final void registerScreen(String name, BaseScreen gameScreen)
  {
    // Hashtable.contains checks values, so registering the same screen object under any name
    // fails, while a different screen under an existing name replaces the old entry.
    if (this.screenCache.contains(gameScreen))
    {
      throw ScreenManager.<RuntimeException>rethrow(new Exception("find the same screen."));
    }
    this.screenCache.put(name, gameScreen);
  }
  
  public final void forwardKeyRelease(int keys) {
    if ((this.currentScreen != null) && ((this.currentScreen instanceof KeyHandler)))
    {
      this.currentScreen.onKeyRelease(keys);
    }
  }
  
  //throws a checked exception without declaring it
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
  {
    // T is inferred as RuntimeException at the call site, so the checked exception escapes with no
    // throws clause; the caller's throw never runs because this never returns.
    throw (T) thrown;
  }
}
