/*
 * Loads two binary resource tables and applies them to sprites at run time. The logic file holds
 * key entries, per-sheet defaults, per-action movement values and rule records; the AI file holds
 * spawn records with candidate moves. applyPairRules and applyEventRules filter rule records
 * against a body and a hole sprite. applyRule then fills the shared PropertyStore through
 * substituteValues, tests each slot's condition, and lets applyAction change the slot sprite and
 * write a result back through setPropValue. applyAiTrigger picks a random distance-qualified move
 * from the hole's spawn record. loadLogic must run before the apply methods, which index its
 * arrays.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Vector;

public final class DataReader {
	/**
	 * Shared expression store: substituteValues loads and fills it, then applyRule and
	 * setPropValue read it, so its contents belong to the most recent substituteValues call.
	 */
	public PropertyStore props = null;
	private GameWorld engine = null;
	/**
	 * Indexed by action id, one entry per record in the logic file's third table.
	 */
	public short[] stepX = null, stepY = null, boxStepX = null,
	boxStepY = null;
	public boolean[] reverses = null;
	/**
	 * Indexed by action id; applyStateDefaults and applyAction pass an entry to setSpeedLimit
	 * together with the matching action index.
	 */
	private short[] actionSpeedLimits = null;
	private String keyNames[] = null;
	private byte keyTypes[] = null;
	/**
	 * Rule records. A false visible flag marks pair rules for applyPairRules; a true flag marks
	 * event rules for applyEventRules.
	 */
	private StageData actionRules[] = null;
	/**
	 * These and the next two arrays are indexed by sprite sheetIndex. A value of 0x7FFF or below
	 * zero means no default.
	 */
	private short defaultActions[] = null, defaultStepTriggers[] = null;
	private boolean defaultVisible[] = null;
	private byte defaultLayers[] = null;
	private short extraIds[] = null;
	private byte extraKinds[] = null;
	private String extraNames[] = null;
	private String labelsA[] = null, labelsB[] = null;
	/**
	 * Parallel to aiRules: index j describes the spawn record whose moves are aiRules element j.
	 */
	private short spawnTypes[] = null;
	private short spawnFlags[] = null, spawnMins[] = null, spawnMaxs[] = null;
	private Vector aiRules = null;

	/**
	 * Scratch list reused by every applyAiTrigger call; it holds qualifying move indices as
	 * decimal strings.
	 */
	private Vector candidates = new Vector();

	public DataReader(GameWorld c) {
		props = new PropertyStore();
		engine = c;
		aiRules = new Vector();
	}

	/**
	 * Must be the last call: the loaders and apply methods dereference the fields cleared here.
	 */
	public final void release() {

		props = null;

		reverses = null;

		boxStepX = null;

		boxStepY = null;

		stepX = null;

		stepY = null;

		actionSpeedLimits = null;

		actionRules = null;

		defaultActions = defaultStepTriggers = null;

		defaultVisible = null;

		defaultLayers = null;

		keyNames = null;

		extraIds = null;

		extraKinds = null;

		extraNames = null;

		labelsA = labelsB = null;

		spawnTypes = null;

		spawnFlags = spawnMins = spawnMaxs = null;

		aiRules.removeAllElements();
		aiRules = null;

	}

	public final void loadLogic(String resName) {
		int i, j, k, l;
		// If the resource is absent, the first read throws and is caught below, so nothing is
		// loaded.
		DataInputStream input = new DataInputStream(resName.getClass()
				.getResourceAsStream(resName));

		try {

			// The rules section comes first in the stream and must consume exactly its own bytes
			// so the key table that follows is read in line.
			engine.rules.load(input);


			// Key table: a count, then for each key a short-length-prefixed name and a type byte.
			k = input.readShort();

			keyNames = new String[k];
			keyTypes = new byte[k];

			for (i = 0; i < k; i++) {

				l = input.readShort();

				byte p[] = new byte[l];

				input.readFully(p);

				keyNames[i] = new String(p);

				keyTypes[i] = input.readByte();

			}


			for (i = 0; i < keyNames.length; i++) {

				// Each key is registered with the starting value "0" and its type.
				engine.registerEntry(keyNames[i], "0", keyTypes[i]);

			}


			// k still holds the key count here, so every sprite already in the engine gets one int
			// per key.
			for (j = 0; j < engine.sprites.size(); j++) {

				AnimationSprite s = (AnimationSprite) engine.sprites
						.elementAt(j);

				s.values = new int[k];

			}


			// Per-sheet defaults, six bytes per entry: action short, step-trigger short, visible
			// boolean, layer byte.
			k = input.readShort();

			defaultActions = new short[k];
			defaultStepTriggers = new short[k];
			defaultVisible = new boolean[k];
			defaultLayers = new byte[k];

			for (i = 0; i < k; i++) {

				defaultActions[i] = input.readShort();

				defaultStepTriggers[i] = input.readShort();

				defaultVisible[i] = input.readBoolean();

				defaultLayers[i] = input.readByte();

			}


			k = input.readShort();

			stepX = new short[k];
			stepY = new short[k];
			boxStepX = new short[k];
			boxStepY = new short[k];
			reverses = new boolean[k];
			actionSpeedLimits = new short[k];

			for (i = 0; i < k; i++) {

				// Each movement record starts with a short-length-prefixed block that is skipped
				// unread. Four shorts, a boolean and a speed short follow.
				input.skip(input.readShort());


				stepX[i] = input.readShort();


				stepY[i] = input.readShort();


				boxStepX[i] = input.readShort();


				boxStepY[i] = input.readShort();


				reverses[i] = input.readBoolean();


				actionSpeedLimits[i] = input.readShort();

			}


			k = input.readShort();

			actionRules = new StageData[k];

			for (i = 0; i < k; i++) {

				actionRules[i] = new StageData(this);


				actionRules[i].visible = input.readBoolean();


				actionRules[i].level = input.readByte();


				actionRules[i].targetId = input.readShort();


				actionRules[i].layer = input.readByte();


				actionRules[i].startX = input.readShort();


				actionRules[i].startY = input.readShort();


				actionRules[i].weather = input.readByte();


				actionRules[i].timeLimit = input.readShort();


				// l is the slot count of this rule, and every per-slot array is sized to it.
				l = input.readShort();

				actionRules[i].itemIds = new short[l];
				actionRules[i].itemCounts = new byte[l];
				actionRules[i].opened = new boolean[l];
				actionRules[i].enemyIds = new short[l];
				actionRules[i].dialogs = new String[l];
				actionRules[i].triggered = new boolean[l];
				actionRules[i].defeated = new boolean[l];
				actionRules[i].cleared = new boolean[l];
				actionRules[i].enemyLevels = new byte[l];
				actionRules[i].enemyX = new short[l];
				actionRules[i].enemyY = new byte[l];
				actionRules[i].npcIds = new short[l];
				actionRules[i].npcDirs = new byte[l];
				actionRules[i].npcNames = new String[l];
				actionRules[i].npcTalks = new String[l];
				actionRules[i].mapRows = new byte[l];
				actionRules[i].mapCols = new byte[l];
				actionRules[i].mapTiles = new byte[l];
				actionRules[i].gateIds = new short[l];
				actionRules[i].gateX = new short[l];


				actionRules[i].triggers = new Vector(l);


				actionRules[i].events = new Vector(l);

				for (j = 0; j < l; j++) {


					actionRules[i].itemIds[j] = input.readShort();


					actionRules[i].itemCounts[j] = input.readByte();


					actionRules[i].opened[j] = input.readBoolean();

					// The prefix counts shorts, not bytes: a count of 3 reads 6 bytes, which
					// applyAction later decodes into three values.
					byte p[] = new byte[input.readByte() * 2];

					input.readFully(p);

					actionRules[i].triggers.addElement(p);


					p = new byte[input.readShort()];

					input.readFully(p);

					actionRules[i].dialogs[j] = new String(p);


					p = new byte[input.readShort()];

					input.readFully(p);

					actionRules[i].npcNames[j] = new String(p);


					p = new byte[input.readShort()];

					input.readFully(p);

					actionRules[i].npcTalks[j] = new String(p);


					actionRules[i].mapRows[j] = input.readByte();


					actionRules[i].triggered[j] = input.readBoolean();


					actionRules[i].defeated[j] = input.readBoolean();


					actionRules[i].cleared[j] = input.readBoolean();


					actionRules[i].enemyLevels[j] = input.readByte();


					actionRules[i].enemyX[j] = input.readShort();


					// The action index that a slot with useAction set starts.
					actionRules[i].enemyIds[j] = actionRules[i].enemyY[j] = input.readByte();


					// Same count-of-shorts encoding; applyAction decodes these into nextAnims.
					p = new byte[input.readByte() * 2];

					input.readFully(p);

					actionRules[i].events.addElement(p);


					actionRules[i].npcIds[j] = input.readShort();


					actionRules[i].npcDirs[j] = input.readByte();


					actionRules[i].mapCols[j] = input.readByte();


					actionRules[i].mapTiles[j] = input.readByte();


					actionRules[i].gateIds[j] = input.readShort();


					actionRules[i].gateX[j] = input.readShort();

				}

			}


			// Typed entries; for type 0 a saved value replaces the default
			k = input.readShort();

			for (i = 0; i < k; i++) {

				// Each group has one type and l name/value pairs, and every pair is applied with
				// that type.
				short type = input.readShort();

				l = input.readShort();

				for (j = 0; j < l; j++) {

					byte p[] = new byte[input.readShort()];

					input.readFully(p);

					String name = new String(p);

					String value = String.valueOf(input.readShort());

					int index;

					// getEntryIndex returns -1 for a name that is not a key, so the file value is
					// kept. A null savedFlags also keeps the file value.
					if (type == 0 && GameScreen.savedFlags != null
							&& (index = engine.getEntryIndex(name)) != -1) {

						value = String.valueOf(GameScreen.savedFlags[index]);

					}

					engine.setSpriteParam(type, name, value);

				}

			}

		} catch (Exception anyEx) {
			// A read error stops loading at that point. Arrays assigned before it stay in place
			// and later tables keep their previous contents.
			anyEx.printStackTrace();
			System.out.println("Load Logic file Error:" + anyEx.toString());
		} finally {
			try {
				input.close();
			} catch (Exception e) {
			}
		}

	}

	public final void loadAiLogic(String resName) {

		int i, j, k;

		DataInputStream input = new DataInputStream(resName.getClass()
				.getResourceAsStream(resName));

		try {

			// Spawn records: type short, flag byte (sign-extended), max short, min short, then l
			// moves. Each move has four shorts, a count-prefixed short list and a door short.
			k = input.readShort();

			spawnTypes = new short[k];
			spawnFlags = new short[k];
			spawnMins = new short[k];
			spawnMaxs = new short[k];

			for (i = 0; i < k; i++) {

				spawnTypes[i] = input.readShort();

				spawnFlags[i] = input.readByte();

				spawnMaxs[i] = input.readShort();

				spawnMins[i] = input.readShort();

				int l = input.readShort();

				MapData m = new MapData(this);

				// Appended in file order, so element j lines up with spawn index j when aiRules
				// starts empty.
				aiRules.addElement(m);

				m.tiles = new short[l];
				m.tileFlags = new short[l];
				m.spawnX = new short[l];
				m.spawnY = new short[l];
				m.doors = new short[l];

				m.entities = new Vector();

				for (j = 0; j < l; j++) {

					m.tiles[j] = input.readShort();

					m.tileFlags[j] = input.readShort();

					m.spawnX[j] = input.readShort();

					m.spawnY[j] = input.readShort();

					byte p[] = new byte[input.readByte() * 2];

					input.readFully(p);

					m.entities.addElement(p);

					m.doors[j] = input.readShort();

				}

			}


			// Every sprite is matched against every record. A non-negative flag needs the same
			// sheet and tmpShorts[frameIndex] equal to the flag, and a later match overwrites. A
			// negative flag applies only while nextIndex is still -1. With record 0 (sheet 5, flag
			// -1) and record 1 (sheet 5, flag 2), a sheet-5 sprite whose tmpShorts entry is 2 ends
			// with nextIndex 1; otherwise it keeps 0.
			for (i = 0; i < engine.sprites.size(); i++) {

				AnimationSprite s = (AnimationSprite) engine.sprites
						.elementAt(i);

				for (j = 0; j < spawnTypes.length; j++) {

					if (spawnFlags[j] >= 0) {

						if (s.sheetIndex == spawnTypes[j]
								&& s.tmpShorts.length > 0) {

							if (s.tmpShorts[engine.frameIndex] == spawnFlags[j]) {

								// The continue only moves on to the next record, so later records
								// can still replace this choice.
								s.nextIndex = (short) j;

								continue;

							}

						}

					} else {

						if (s.nextIndex == -1 && s.sheetIndex == spawnTypes[j]) {

							s.nextIndex = (short) j;

							continue;

						}

					}

				}

			}

		} catch (Exception aiEx) {
			System.out.println("LoadAiLogic Error:" + aiEx.toString());
		} finally {
			try {
				input.close();
			} catch (Exception e) {
			}
		}

	}

	public final void applyStateDefaults(AnimationSprite target) {
		// Sheets beyond the defaults table get no defaults at all.
		if (target.sheetIndex >= defaultStepTriggers.length) {
			return;
		}

		short id;
		// Ids of 0x7FFF or below zero mean no default. The action id also indexes actionSpeedLimits.
		if (((id = defaultActions[target.sheetIndex]) >= 0x7FFF) || (id < 0)) {
		} else {
			target.setActionIndex(id);
			target.setSpeedLimit(actionSpeedLimits[id]);

		}

		if (((id = defaultStepTriggers[target.sheetIndex]) >= 0x7FFF) || (id < 0)) {
		} else {
			target.setStepTrigger(id);
		}

		// Layer and visibility are always applied, even when both ids are "no default".
		target.layer = defaultLayers[target.sheetIndex];
		target.visible = defaultVisible[target.sheetIndex];
	}

	/**
	 * Runs every pair rule whose filters all pass. targetId and startY select the body and hole
	 * sheets, and -1 matches any sheet. Non-negative layer and weather values must make findSprite
	 * return this exact body or hole. When level is 1, startX and timeLimit must match the body
	 * and hole animIndex (or be -1). For example, targetId -1, layer -1, level 0, startY 4,
	 * weather -1 fires for any body paired with a sheet-4 hole.
	 */
	public final void applyPairRules(AnimationSprite body, AnimationSprite hole) {
		int i;
		StageData d;
		for (i = 0; i < actionRules.length; i++) {

			d = actionRules[i];

			if (d.visible || !(d.targetId == body.sheetIndex || d.targetId == -1))
				continue;

			if (!(d.layer < 0
					|| body.world.findSprite(body.sheetIndex, d.layer) == body))
				continue;

			if (d.level == 1) {

				if (!(d.startX == body.animIndex || d.startX == -1)) {

					continue;

				}

			}

			if (!((d.startY == hole.sheetIndex) || (d.startY == -1))) {

				continue;

			}

			if (!(d.weather < 0
					|| hole.world.findSprite(hole.sheetIndex, d.weather) == hole))
				continue;

			if (d.level == 1) {

				if (!(d.timeLimit == hole.animIndex || d.timeLimit == -1)) {

					continue;

				}

			}

			// eventPos -1 makes applyRule run every slot, whatever its mapRows value.
			applyRule(body, hole, d, -1);

		}

	}

	/**
	 * Uses the same filters as applyPairRules, but on event rules. eventPos restricts applyRule to
	 * slots whose mapRows equals it.
	 */
	public final void applyEventRules(AnimationSprite body,
			AnimationSprite hole, int eventPos) {
		int i;
		StageData d;
		for (i = 0; i < actionRules.length; i++) {

			d = actionRules[i];

			if (!d.visible || !(d.targetId == body.sheetIndex || d.targetId == -1))
				continue;

			if (!(d.layer < 0
					|| body.world.findSprite(body.sheetIndex, d.layer) == body))
				continue;

			if (d.level == 1) {

				if (!(d.startX == body.animIndex || d.startX == -1)) {

					continue;

				}

			}

			if (!((d.startY == hole.sheetIndex) || (d.startY == -1))) {

				continue;

			}

			if (!(d.weather < 0
					|| hole.world.findSprite(hole.sheetIndex, d.weather) == hole))
				continue;

			if (d.level == 1) {

				if (!(d.timeLimit == hole.animIndex || d.timeLimit == -1)) {

					continue;

				}

			}

			applyRule(body, hole, d, eventPos);

		}

	}

	public final void substituteValues(
	AnimationSprite body, AnimationSprite hole, AnimationSprite slot, String resName) {

		String slotIndex, slotName;
		Enumeration keys;
		// resName is reused below as the loop variable holding each key.
		props.load(resName);

		// Each key of the loaded expression gets its current value. Prefix H reads the body, P
		// reads engine.state.data, S reads engine.rules, E reads the hole, and a key with no dot
		// reads the slot. Prefixes are compared case-insensitively; an unknown prefix or a null
		// source leaves the loaded value.
		for (keys = props.table.keys(); keys.hasMoreElements();) {

			resName = (String) keys.nextElement();

			if (resName.indexOf(".") >= 0) {

				// The split is at the first dot only, so "P.a.b" reads the name "a.b" from P.
				slotIndex = resName.substring(0, resName.indexOf("."));

				slotName = resName.substring(resName.indexOf(".") + 1, resName
						.length());

				if (slotIndex.toUpperCase().equals("H")) {

					if (body != null) {

						props.setValue(resName, String.valueOf(body
								.getParamString(slotName)));

					}

					continue;

				}

				if (slotIndex.toUpperCase().equals("P")) {

					if (engine.state.data != null) {

						props.setValue(resName, String.valueOf(engine.state.data
								.getValue(slotName)));

					}

					continue;

				}

				if (slotIndex.toUpperCase().equals("S")) {

					if (engine.rules != null) {

						props.setValue(resName, String.valueOf(engine.rules
								.getValue(slotName)));

					}

					continue;

				}

				if (slotIndex.toUpperCase().equals("E")) {

					if (hole != null) {

						props.setValue(resName, String.valueOf(hole
								.getParamString(slotName)));

					}

				}

				continue;

			}

			slotIndex = resName;

			if (slot != null) {

				props.setValue(slotIndex, String.valueOf(slot
						.getParamString(slotIndex)));

			}

		}

	}

	/**
	 * Writes the value of result to the target named by resName, using the same prefixes as
	 * substituteValues, except that H targets engine.player. A target of type 0 receives intValue;
	 * any other type receives the boolean from evaluate. For example, "e.hp" writes to slot param
	 * "hp". An exception is printed and the write is dropped.
	 */
	public final void setPropValue(
	AnimationSprite slot, String resName, PropertyStore result) {

		String slotIndex, slotName;
		try {

			if (resName.indexOf(".") >= 0) {

				slotIndex = resName.substring(0, resName.indexOf("."));

				slotName = resName.substring(resName.indexOf(".") + 1, resName
						.length());

				if (slotIndex.toUpperCase().equals("H")) {

					if (engine.player != null) {

						if (engine.player.getParamByte(slotName) == 0) {

							engine.player.setParam(slotName, String
									.valueOf(result.intValue()));

						} else {

							engine.player.setParamBool(slotName, result.evaluate());

						}

					}

					return;

				}

				if (slotIndex.toUpperCase().equals("P")) {

					if (engine.state.data != null) {

						if (engine.state.data.getType(slotName) == 0) {

							engine.state.data.setValue(slotName, result
									.intValue());

						} else {

							engine.state.data.setValue(slotName, result
									.evaluate());

						}

					}

					return;

				}

				if (slotIndex.toUpperCase().equals("S")) {

					if (engine.rules != null) {

						if (engine.rules.getType(slotName) == 0) {

							engine.rules.setValue(slotName, result.intValue());

						} else {

							engine.rules.setValue(slotName, result.evaluate());

						}

					}

					return;

				}

				if (slotIndex.toUpperCase().equals("E")) {

					if (slot != null) {

						if (slot.getParamByte(slotName) == 0) {

							slot.setParam(slotName, String.valueOf(result
									.intValue()));

						} else {

							slot.setParamBool(slotName, result.evaluate());

						}

					}

				}

				return;

			} else {

				slotIndex = resName;

				if (slot == null) {

					return;

				}

				if (slot.getParamByte(slotIndex) == 0) {

					slot.setParam(slotIndex, String.valueOf(result.intValue()));

				} else {

					slot.setParamBool(slotIndex, result.evaluate());

				}

			}

			return;

		} catch (Exception anyEx) {
			System.out.println("setPropValue:" + anyEx.toString());
		}

	}

	private void applyRule(
	AnimationSprite body, AnimationSprite hole, StageData action, int eventPos) {
		int i;
		boolean conditionMet;
		AnimationSprite slot;

		if (eventPos >= 0) {

			// For event calls, only holes on layer 0 or 3 take part.
			if (hole.layer != 0 && hole.layer != 3) {

				return;

			}

		}

		for (i = 0; i < action.itemIds.length; i++) {
			if (!(action.mapRows[i] == eventPos || eventPos == -1)) {

				continue;

			}

			// A non-negative itemIds value looks up another sprite by id and itemCounts; a
			// negative value acts on the hole itself.
			if (action.itemIds[i] >= 0) {

				slot = engine.findSprite(action.itemIds[i],
						action.itemCounts[i]);

			} else {

				slot = hole;

			}

			if (slot == null) {

				continue;

			}

			// A blank condition always passes. A condition that throws while being evaluated
			// counts as failed.
			if (action.dialogs[i].trim().length() > 0) {

				substituteValues(body, hole, slot, action.dialogs[i]);

				try {

					if (props.evaluate()) {

						conditionMet = true;

					} else {

						conditionMet = false;

					}

				} catch (Exception anyEx) {
					System.out.println(anyEx.toString());
					conditionMet = false;
				}

			} else {
				conditionMet = true;
			}

			if (conditionMet) {

				applyAction(body, hole, slot, action, i, 0);

			}

		}

	}

	/**
	 * With scriptMode 0 it runs the full slot behaviour and may defer. Any other scriptMode skips
	 * straight to the assignment at the end.
	 */
	public final void applyAction(
	AnimationSprite body,
	AnimationSprite hole,
	AnimationSprite slot,
	StageData action, int i, int scriptMode) {

		int j, k;

		byte p[];

		if (scriptMode == 0) {

			// A negative enemyX disables the slot. A slot that still has waitFrames pending is
			// skipped, so the action cannot restart on top of it.
			if (action.enemyX[i] < 0 || slot.waitFrames != 0) {

				return;

			}


			slot.stopOnEnd = action.triggered[i];


			slot.setLooping(action.defeated[i]);


			if (action.enemyLevels[i] == 1) {

				slot.setFlippedY(!slot.flippedY);

			}


			// Non-negative gateIds and gateX values replace the slot position; negative values
			// keep it.
			if (action.gateIds[i] >= 0) {

				slot.x = action.gateIds[i];

			}


			if (action.gateX[i] >= 0) {

				slot.y = action.gateX[i];

			}


			if (action.npcIds[i] != -1) {

				AnimationSprite n = engine.findSprite(action.npcIds[i],
						action.npcDirs[i]);

				if (n != null) {

					// When mapTiles is 1, a path from the player to n is started before n is
					// selected.
					if (action.mapTiles[i] == 1) {

						engine.startPath(engine.player, n);

					}


					engine.selectSprite(n);

				}

			}


			// mapCols holds the state plus one, so 0 leaves the state alone and 3 sets state 2.
			if (action.mapCols[i] > 0) {

				engine.setState((byte) (action.mapCols[i] - 1));

			}


			// A closed slot plays its trigger sequence; an opened slot starts action enemyIds[i]
			// instead.
			if (action.opened[i] == false) {

				// Byte pairs are decoded as big-endian shorts
				p = (byte[]) action.triggers.elementAt(i);

				int v[] = new int[k = (short) (p.length / 2)];

				for (j = 0; j < k; j++) {

					// The low byte is masked, and the short cast keeps the sign: 0x01,0xF4 gives
					// 500 and 0xFF,0xFE gives -2.
					v[j] = (short) (p[j * 2] << 8 | p[j * 2 + 1] & 0xFF);

				}

				if (v.length > 0) {

					// A multi-value sequence passes its last value as the second argument. A
					// single value restarts only when it differs from the current animIndex, so
					// repeated triggers do not restart the animation.
					if (v.length > 1) {

						slot.playSequence(v, v[v.length - 1]);

					} else {

						if (slot.animIndex != v[0]) {

							slot.playSequence(v, -1);

						}

					}

					// nextMode 0 makes applyAiTrigger wait until the hole is done and its
					// animation has finished.
					hole.nextMode = 0;

				}

			} else {


				slot.setSpeedLimit(actionSpeedLimits[action.enemyIds[i]]);


				slot.setActionIndex(action.enemyIds[i]);

			}


			slot.waitFrames = action.enemyX[i];


			slot.waitCounter = 0;


			p = (byte[]) action.events.elementAt(i);

			// An empty event list leaves the slot's previous nextAnims unchanged.
			if (p.length > 0) {

				int v[] = new int[k = (short) (p.length / 2)];

				for (j = 0; j < k; j++) {

					v[j] = (short) (p[j * 2] << 8 | p[j * 2 + 1] & 0xFF);

				}

				slot.nextAnims = v;

			}


			// A waiting slot whose cleared flag is set keeps this call's body, hole, slot, rule
			// and index, which are the same arguments this method takes, and skips the assignment
			// for now.
			if (slot.waitFrames > 0 && action.cleared[i]) {

				slot.bindA = body;
				slot.bindB = hole;
				slot.bindC = slot;
				slot.bindTable = action;
				slot.bindIndex = i;

				return;
			}

		}

		// npcTalks holds the expression and npcNames the target. For example, the target "P.score"
		// stores the result into engine.state.data under "score".
		if (action.npcTalks[i].length() > 0) {

			substituteValues(body, hole, slot, action.npcTalks[i]);

			setPropValue(slot, action.npcNames[i], props);

		}

	}

	public final void applyAiTrigger(AnimationSprite body, AnimationSprite hole) {
		int i, j, k;

		// A hole with no spawn record has no AI moves.
		if (hole.nextIndex == -1)
			return;

		if (hole.nextMode == 0) {

			if (!hole.done)
				return;
			if (!hole.animFinished)
				return;

		}

		// nextMode 1 marks the hole as free for another pick.
		hole.nextMode = 1;

		MapData map = (MapData) aiRules.elementAt(hole.nextIndex);

		k = map.tiles.length;

		candidates.removeAllElements();


		// Only horizontal distance counts. tiles is the minimum and tileFlags the maximum, and a
		// negative bound is ignored. With tiles 20 and tileFlags 80, a distance of 50 qualifies
		// and a distance of 10 does not.
		for (i = 0; i < k; i++) {

			short t = map.tiles[i];

			short f = map.tileFlags[i];

			j = body.x - hole.x;

			if (j < 0) {

				j = -j;

			}

			if (t >= 0) {
				if (j < t)
					continue;
			}
			if (f >= 0) {
				if (j > f)
					continue;
			}
			candidates.addElement(i + "");

		}

		k = candidates.size();

		if (k <= 0) {

			return;

		}

		j = PointTransform.random(0, k - 1);

		i = Integer.parseInt((String) candidates.elementAt(j));




		// The chosen move applies only to a body of sheet spawnX, and to its animIndex spawnY
		// unless that is -1. A rejected pick ends the call without trying the other candidates.
		if (!((map.spawnY[i] == -1 || body.animIndex == map.spawnY[i]) && body.sheetIndex == map.spawnX[i])) {

			return;

		}


		if (!PointTransform.intersects(body.getPoints(), hole.spareBuffer)) {

			return;

		}

		// Turns the hole toward the body: flippedY is true when the body is to its right.
		if (body.x > hole.x) {

			hole.setFlippedY(true);

		} else {

			hole.setFlippedY(false);

		}


		// A positive door value starts a wait of that many frames once the hole's animation has
		// finished. If a wait is already pending, nothing plays.
		if (map.doors[i] > 0 && hole.animFinished) {

			if (map.doors[i] < 0 || hole.waitFrames != 0) {

				return;

			}

			hole.waitFrames = map.doors[i];

			hole.waitCounter = 0;

		}


		byte p[] = (byte[]) map.entities.elementAt(i);

		int v[] = new int[k = (short) (p.length / 2)];

		for (j = 0; j < k; j++) {

			v[j] = (short) (p[j * 2] << 8 | p[j * 2 + 1] & 0xFF);

		}

		if (v.length > 0) {

			if (v.length > 1) {

				hole.playSequence(v, v[v.length - 1]);

			} else {

				if (hole.animIndex != v[0]) {

					hole.playSequence(v, -1);

				}

			}


			// nextMode 0 makes the next call wait for this sequence. With an empty sequence
			// nextMode stays 1, so the next call picks again at once.
			hole.setStateFlags(4);

			hole.nextMode = 0;

		}

	}

}
