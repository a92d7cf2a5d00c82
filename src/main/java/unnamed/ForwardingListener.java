package unnamed;

/**
 * Passes each Listener callback to the matching Game handler: pair to onSpriteHit, timed to
 * onSpriteEvent, single to onSpriteUpdate.
 */
final class ForwardingListener extends Listener{
	private Game target;
	
	ForwardingListener(Game g){
		target = g;
	}

	public final void onPairEvent(Actor a, Actor b){
		target.onSpriteHit(a, b);
	}

	public final void onTimedEvent(Actor a, Actor b, int i){
		target.onSpriteEvent(a, b, i);
	}

	public final void onEvent(Actor s){
		target.onSpriteUpdate(s);
	}
}
