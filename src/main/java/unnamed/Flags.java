package unnamed;

import game.GameCanvas;
import game.GameUtil;
import game.Item;

import java.io.DataInputStream;
import java.io.InputStream;

/**
 * Game variables, quests and the event scripts of the current scene. An actor whose record holds
 * an event id starts that scene script through trigger; tick runs it one command per frame in
 * state 16. A command that needs another state (dialogue 15, choice 18, camera pan 17, cutscene
 * 19, quests 14, credits 6, loading 3) switches to it, and the script goes on when state 16
 * returns. A scripted move (moveCount) or action (effectCount) runs in play (state 4), and
 * GameCanvas.updateActorStates returns to state 16 when the last of them ends. At the end of the
 * script play resumes in state 4.
 */
public final class Flags {
	public static int[] flags;
	public static byte[] flagTypes;
	public static boolean running;
	public static boolean hudEnabled;
	public static int effectCount;
	public static int moveCount;
	public static Flags activeScript;
	public static String[] dialogTexts;
	public static short[][] dialogSignTable;
	public static byte[] scriptData;
	public static short[] scriptIndex;
	public static boolean bossAlive;
	private static int entryScript = -1;
	/** The script has started a scripted move or action and waits for them to end. */
	public boolean finished;
	private int start;
	private int pc;
	private Actor owner;

	/**
	 * qst.bin: short F; F × byte flagTypes; the ObjectDef.loadAll block; byte C; C × { byte kind;
	 * UTF label; short level; 15 × byte slots } (the quest chapters).
	 */
	public static void init() {
		flags = new int[64];
		flagTypes = new byte[64];
		try {
			DataInputStream stream = GameUtil.openDataStream("qst.bin");
			flagTypes = new byte[stream.readShort()];
			flags = new int[flagTypes.length];
			stream.readFully(flagTypes);
			ObjectDef.loadAll(stream);
			Record.instances = new Record[stream.readByte()];
			for (int i = 0; i < Record.instances.length; ++i) {
				Record chapter = Record.instances[i] = new Record();
				chapter.kind = stream.readByte();
				chapter.label = stream.readUTF();
				chapter.level = stream.readShort();
				stream.readFully(chapter.slots);
			}
			stream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * ev<scene>.bin: short entry script (run when the scene is entered through a door); short D; D ×
	 * { UTF text; short n; n × short signs }; short S; (S+1) × short offsets into the code; the code.
	 * A scene without the file has no events.
	 */
	public static void load(int sceneType) {
		running = false;
		activeScript = null;
		entryScript = -1;
		dialogTexts = new String[0];
		dialogSignTable = new short[0][];
		scriptIndex = new short[1];
		scriptData = new byte[0];
		InputStream in = Flags.class.getResourceAsStream("/bin/ev" + sceneType + ".bin");
		if (in == null)
			return;
		try {
			DataInputStream stream = new DataInputStream(in);
			entryScript = stream.readShort();
			dialogTexts = new String[stream.readShort()];
			dialogSignTable = new short[dialogTexts.length][];
			for (int i = 0; i < dialogTexts.length; ++i) {
				dialogTexts[i] = stream.readUTF();
				dialogSignTable[i] = new short[stream.readShort()];
				for (int j = 0; j < dialogSignTable[i].length; ++j)
					dialogSignTable[i][j] = stream.readShort();
			}
			scriptIndex = new short[stream.readShort() + 1];
			for (int i = 0; i < scriptIndex.length; ++i)
				scriptIndex[i] = stream.readShort();
			scriptData = new byte[scriptIndex[scriptIndex.length - 1]];
			stream.readFully(scriptData);
			stream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs one command of the active script, or the scene's entry script, or returns to play.
	 */
	public static void tick() {
		hudEnabled = true;
		if (activeScript == null) {
			if (entryScript < 0 || scriptData == null) {
				GameCanvas.switchState(4);
				return;
			}
			begin(entryScript, null);
			entryScript = -1;
		}
		activeScript.step();
	}

	/**
	 * Called when an actor is (re)set up: it holds no running event yet.
	 */
	public static void attach(Actor actor) {
		if (activeScript == null || activeScript.owner != actor)
			actor.eventActive = false;
	}

	/**
	 * Starts the actor's event if its trigger holds: script header byte 0 is the trigger (0 at
	 * once, 1 the player inside the actor's record box, 2 the same and FIRE), bytes 1-2 a guard
	 * variable that must be 0 (-1 none).
	 */
	public static void trigger(Actor actor) {
		if (scriptData == null || actor.eventId >= scriptIndex.length - 1)
			return;
		int at = scriptIndex[actor.eventId];
		int guard = GameUtil.makeShort(scriptData[at + 1], scriptData[at + 2]);
		if (guard >= 0 && flags[guard] != 0)
			return;
		if (scriptData[at] != 0) {
			if (actor.dataIndex < 0)
				return;
			int box = GameData.actorDataOffsets[actor.dataIndex] + 10;
			int x = GameCanvas.mainActor.posX >> 8;
			int y = GameCanvas.mainActor.posY >> 8;
			if (x < GameData.actorData[box] || y < GameData.actorData[box + 1] || x > GameData.actorData[box + 2] || y > GameData.actorData[box + 3])
				return;
			if (scriptData[at] == 2 && !KeyState.isNewlyPressed(16384))
				return;
		}
		begin(actor.eventId, actor);
		KeyState.reset();
		GameCanvas.switchState(16);
	}

	private static void begin(int script, Actor actor) {
		activeScript = new Flags();
		activeScript.start = scriptIndex[script];
		activeScript.pc = activeScript.start + 3;
		activeScript.owner = actor;
		if (actor != null)
			actor.eventActive = true;
		running = true;
	}

	private static void end() {
		if (activeScript.owner != null)
			activeScript.owner.eventActive = false;
		activeScript = null;
		running = false;
	}

	private int readShort() {
		pc += 2;
		return GameUtil.makeShort(scriptData[pc - 2], scriptData[pc - 1]);
	}

	private void jumpUnless(boolean condition) {
		int target = readShort();
		if (!condition)
			pc = start + target;
	}

	private void step() {
		switch (scriptData[pc++]) {
		case 1:
			GameCanvas.dialogIndex = (short) readShort();
			GameCanvas.speakerId = (short) readShort();
			GameCanvas.portraitAction = (short) readShort();
			GameCanvas.portraitSide = scriptData[pc++];
			GameCanvas.dialogStyle = scriptData[pc++];
			GameCanvas.switchState(15);
			break;
		case 2:
			GameCanvas.selectionSlot = scriptData[pc++];
			GameCanvas.switchState(18);
			break;
		case 3: {
			byte slot = scriptData[pc++];
			byte option = scriptData[pc++];
			jumpUnless(GameData.choiceIndex[slot] == option);
			break;
		}
		case 4:
			flags[readShort()] = readShort();
			break;
		case 5: {
			int variable = readShort();
			jumpUnless(flags[variable] == readShort());
			break;
		}
		case 6:
			pc = start + readShort();
			break;
		case 7:
			GameCanvas.targetX = readShort() << 8;
			GameCanvas.targetY = readShort() << 8;
			GameCanvas.panSpeed = readShort();
			GameCanvas.switchState(17);
			break;
		case 8:
			findActor(readShort()).startScript();
			if (GameCanvas.activeScene >= 0)
				GameCanvas.switchState(19);
			break;
		case 9:
			GameCanvas.chapterNo = scriptData[pc++];
			GameCanvas.switchState(14);
			break;
		case 10: {
			ObjectDef quest = ObjectDef.defs[scriptData[pc++]];
			if (quest.status == 1)
				quest.status = 99;
			break;
		}
		case 11:
			GameCanvas.timeLeft = readShort() << 16 | readShort() & 0xffff;
			GameCanvas.showTimer = GameCanvas.timeLeft > 0;
			GameCanvas.timerFrozen = scriptData[pc++] != 0;
			break;
		case 12: {
			int scene = readShort();
			int x = readShort();
			int y = readShort();
			byte facing = scriptData[pc++];
			end();
			GameCanvas.setLoadTarget(scene, x, y, facing, true);
			break;
		}
		case 13:
			end();
			GameCanvas.showTimer = false;
			GameCanvas.switchState(6);
			break;
		case 14: {
			Actor actor = findActor(readShort());
			int dx = readShort();
			int dy = readShort();
			actor.setFacing(dx);
			actor.setFrame(scriptData[pc++]);
			int speed = Math.abs(actor.velX);
			actor.velX = dx < 0 ? -speed : dx > 0 ? speed : 0;
			actor.velY = dy < 0 ? -speed : dy > 0 ? speed : 0;
			// updateSlide counts a step off before it moves, so one step more ends at the distance.
			actor.slideX = (Math.abs(dx) << 8) + speed;
			actor.slideY = (Math.abs(dy) << 8) + speed;
			actor.moving = true;
			moveCount++;
			finished = true;
			GameCanvas.switchState(4);
			break;
		}
		case 15: {
			Actor actor = findActor(readShort());
			actor.effectFrame = actor.animFrame;
			actor.effectLoop = true;
			actor.effectFrameStart = scriptData[pc++];
			actor.effectRepeat = scriptData[pc++];
			actor.effectDelay = 0;
			actor.effectActive = true;
			effectCount++;
			finished = true;
			GameCanvas.switchState(4);
			break;
		}
		default:
			end();
			GameCanvas.switchState(4);
			break;
		}
	}

	/**
	 * True while a scripted move or action is still being done: the script goes on when this
	 * turns false (both ask the same, since either may end last).
	 */
	public static boolean isStoryRunning() {
		return moveCount > 0 || effectCount > 0;
	}

	public static boolean isEventRunning() {
		return isStoryRunning();
	}

	/**
	 * The scene actor with that index, spawned if it is not active; null for a negative index.
	 */
	public static Actor findActor(int index) {
		if (index < 0)
			return null;
		return GameCanvas.getOrSpawnActor(index);
	}

	/**
	 * Grants the quest's reward as describeReward words it: A and B add to a player stat, C adds
	 * consumables (kind 1) and D equipment (kind 0) to the bag.
	 */
	public static void applyReward(int questId) {
		ObjectDef quest = ObjectDef.defs[questId];
		int[] stats = GameCanvas.mainActor.stats;
		if (quest.statA != -32768)
			stats[quest.statA] += quest.gainA;
		if (quest.statB != -32768)
			stats[quest.statB] += quest.gainB;
		for (int i = 0; quest.consumableId != -32768 && i < quest.consumableCount; ++i)
			PlayerUnit.addBagItem(Item.create(1, quest.consumableId));
		for (int i = 0; quest.equipmentId != -32768 && i < quest.equipmentCount; ++i)
			PlayerUnit.addEquipment(Item.create(0, quest.equipmentId));
	}

	/**
	 * The quests the quest log lists: accepted and not yet handed in (status 1 or 99).
	 */
	public static int[] getActiveQuestIds() {
		int count = 0;
		int[] ids = new int[ObjectDef.defs.length];
		for (int i = 0; i < ObjectDef.defs.length; ++i) {
			if (ObjectDef.defs[i] != null && (ObjectDef.defs[i].status == 1 || ObjectDef.defs[i].status == 99))
				ids[count++] = i;
		}
		int[] result = new int[count];
		System.arraycopy(ids, 0, result, 0, count);
		return result;
	}
}
