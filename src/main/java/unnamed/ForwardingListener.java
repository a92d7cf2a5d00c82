package unnamed;

/**
 * Passes each Listener callback to the matching GameScreen handler: pair to onSpriteHit, timed to
 * onSpriteEvent, single to onSpriteUpdate.
 */
final class ForwardingListener extends Listener{
	private GameScreen target;
	
	ForwardingListener(GameScreen g){
		target = g;
	}

	public final void onPairEvent(AnimationSprite a, AnimationSprite b){
		target.onSpriteHit(a, b);
	}

	public final void onTimedEvent(AnimationSprite a, AnimationSprite b, int i){
		target.onSpriteEvent(a, b, i);
	}

	public final void onEvent(AnimationSprite s){
		target.onSpriteUpdate(s);
	}
}
