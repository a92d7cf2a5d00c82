/*
 * Keeps one PatrolController per target sprite and drives them together. register creates a
 * controller only for a target not yet seen, so later calls for the same sprite change nothing.
 * updateAll calls update on each controller in hashtable order.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

public final class ControllerManager {

    private Hashtable controllers = null;

    public ControllerManager() {
        this.controllers = new Hashtable();
    }

    public final void register(AnimationSprite source, AnimationSprite target, int kind, int axis, int x, int y, int width, int height, int direction, int range) {
        if (!this.controllers.containsKey(target)) {
            PatrolController c = new PatrolController(this);
            this.controllers.put(target, c);
            c.init(source, target, 0, 1, x, y, 0, 0, direction, 0);
        }
    }

    public final void updateAll() {
        Enumeration enumeration = this.controllers.elements();
        while (enumeration.hasMoreElements()) {
            ((PatrolController) enumeration.nextElement()).update();
        }
    }
}
