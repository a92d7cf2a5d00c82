/*
 * Abstract callbacks for one sprite, a sprite pair, and a pair with an int.
 */
package unnamed;

public abstract class Listener{
	public abstract void onEvent(AnimationSprite sp);
	public abstract void onPairEvent(AnimationSprite a, AnimationSprite b);
	public abstract void onTimedEvent(AnimationSprite a, AnimationSprite b, int i);
	
}
