package unnamed;

/**
 * Marks a screen that takes paint, keys and ticks from the ScreenManager.
 */
public interface KeyHandler {
}
