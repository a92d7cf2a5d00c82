package unnamed;

/**
 * Callbacks for one actor, for a pair of actors, and for a pair with an extra int.
 */
public abstract class Listener{
	public abstract void onEvent(Actor sp);
	public abstract void onPairEvent(Actor a, Actor b);
	public abstract void onTimedEvent(Actor a, Actor b, int i);
	
}
