/*
 * Plain record with no methods: kind, types and texts for start and finish, plus array groups for
 * step, end, finish and late entries.
 */
package unnamed;

/**
 * One entry of the script table, filled by ScriptTable.load and stepped by findActions.
 */
final class ActionEntry {
	byte kind;
	short startType;
	byte relatedType;
	short actorType;
	byte flagIndex;
	short finishType;
	String startText;
	String finishText;
	/**
	 * state starts at 0 and index at -1; the arrays stay null until filled.
	 */
	byte state = 0;
	int index = -1;
	short[] stepSideTypes;
	String[] stepResults;
	String[] stepTexts;
	String[] stepKeys;
	String[] stepCommands;
	byte[] stepCodes;
	byte[] stepFlags;
	short[] endSideTypes;
	String[] endKeys;
	String[] endTexts;
	String[] endMessages;
	short[] finishSideTypes;
	String[] finishResults;
	String[] finishTexts;
	String[] finishKeys;
	String[] finishCommands;
	byte[] finishCodes;
	byte[] finishFlags;
	short[] lateSideTypes;
	String[] lateKeys;
	String[] lateCommands;
	String[] lateTexts;

	ActionEntry(ScriptTable table) {
	}
}
