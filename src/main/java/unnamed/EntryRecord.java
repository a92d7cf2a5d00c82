package unnamed;

/**
 * Index and type of one key registered in GameWorld.registerEntry.
 */
final class EntryRecord {
	int index;
	byte type;

	EntryRecord(GameWorld world) {
	}
}
