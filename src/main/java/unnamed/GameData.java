/*
 * Holds the game's static configuration and current-scene tables, filled from several binary
 * files. loadConfig reads cfg.bin (scene offsets, ids, counts, per-scene id lists and class
 * records) and then runs EffectLoader.loadEffects. loadScene needs those scene offsets to seek
 * into scs.bin, then reads scene extras from kay.bin. loadChoices and loadStyles fill separate
 * tables. The loaders catch their exceptions instead of throwing, so tables can be left partly
 * assigned.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import game.DebugLog;
import game.GameCanvas;
import game.GameUtil;

public final class GameData {
	private static GameData instance;
	private static int sceneCount;
	private static int[] sceneOffsets;
	public static int animationCount;
	public static short itemCount;
	public static short animFrameCount;
	private static int dataCount;
	public static short[] classAnimIds;
	public static short[] classTypes;
	private static byte[] dataC;
	private static byte[] dataD;
	public static short scaleX;
	public static short portraitAnimId;
	public static short publicAnimId;
	public static short offsetY;
	public static Animation[] animations;
	public static Frame[] frames;
	public static short[][] sceneData;
	public static byte[] classFlags;
	private static int startIndex;
	public static int sceneFlags;
	public static int sceneLength;
	public static short[] actorData;
	public static short[] actorDataOffsets;
	public static int groupCount;
	public static short[] groupIds;
	public static byte[] groupPartCounts;
	public static short[][] groupParts;
	public static byte[][][] groupData;
	public static int[][] sceneExtra;
	public static String[][] choiceText;
	public static short[][][] choiceOptions;
	public static String[] choiceNames;
	public static short[][] choiceIds;
	public static int[] choiceIndex;
	public static short[][] styles;

	private GameData() {
	}

	/**
	 * Lazily creates the single instance; loadScene is the only instance method here.
	 */
	public static GameData getInstance() {
		if (GameData.instance == null) {
			GameData.instance = new GameData();
		}
		return GameData.instance;
	}

	/**
	 * cfg.bin after a dropped byte: a scene count byte and offsets, four shorts, three counts, the
	 * per-scene id lists, then the class records.
	 */
	public static void loadConfig() {
	    try {
	        final DataInputStream stream = GameUtil.openDataStream("cfg.bin");
	        stream.readByte();
	        // sceneCount is a signed byte. sceneOffsets gets sceneCount + 1 ints, and loadScene
	        // seeks with sceneOffsets[sceneIndex] from the start of scs.bin.
	        GameData.sceneOffsets = new int[(GameData.sceneCount = stream.readByte()) + 1];
	        for (int i = 0; i < GameData.sceneOffsets.length; ++i) {
	            GameData.sceneOffsets[i] = stream.readInt();
	        }
	        GameData.scaleX = stream.readShort();
	        GameData.portraitAnimId = stream.readShort();
	        GameData.publicAnimId = stream.readShort();
	        GameData.offsetY = stream.readShort();
	        GameData.animationCount = stream.readShort();
	        GameData.itemCount = stream.readShort();
	        GameData.animFrameCount = stream.readShort();
	        // frameTable is always replaced. frames and animations are created only when null, so a
	        // later call keeps their earlier sizes even if the counts change.
	        DataLoader.frameTable = new Frame[GameData.itemCount];
	        if (GameData.frames == null) {
	            GameData.frames = new Frame[GameData.animFrameCount];
	        }
	        if (GameData.animations == null) {
	            GameData.animations = new Animation[GameData.animationCount];
	        }
	        // One short list per scene; findUsedFrames turns a list into its distinct animation
	        // ids.
	        GameData.sceneData = new short[GameData.sceneCount][];
	        for (int i = 0; i < GameData.sceneCount; ++i) {
	            GameData.sceneData[i] = new short[stream.readShort()];
	            for (int j = 0; j < GameData.sceneData[i].length; ++j) {
	                GameData.sceneData[i][j] = stream.readShort();
	            }
	        }
	        // dataCount is a byte. On disk each record is classAnimIds, classTypes, dataC, classFlags,
	        // dataD: classFlags is read before dataD.
	        GameData.classAnimIds = new short[GameData.dataCount = stream.readByte()];
	        GameData.classTypes = new short[GameData.dataCount];
	        GameData.dataC = new byte[GameData.dataCount];
	        GameData.classFlags = new byte[GameData.dataCount];
	        GameData.dataD = new byte[GameData.dataCount];
	        for (int i = 0; i < GameData.dataCount; ++i) {
	            GameData.classAnimIds[i] = stream.readShort();
	            GameData.classTypes[i] = stream.readShort();
	            GameData.dataC[i] = stream.readByte();
	            GameData.classFlags[i] = stream.readByte();
	            GameData.dataD[i] = stream.readByte();
	        }
	        stream.close();
	    }
	    catch (Exception ex) {
	        if (DebugLog.assertsEnabled) {
	            System.out.println("cfg.binis  failing Load");
	            ex.printStackTrace();
	        }
	    }
	    // Runs even when cfg.bin fails, because it is outside the try.
	    EffectLoader.loadEffects();
	}

	/**
	 * Reads the scene at sceneOffsets[sceneIndex], so loadConfig must have run first. Layout: a
	 * dropped short, startIndex, flags, another dropped short, sceneLength, then sceneLength + 1
	 * byte offsets and the actor data they bound.
	 */
	public final void loadScene(final int sceneIndex) {
	    try {
	        final DataInputStream stream = GameUtil.openDataStream("scs.bin");
	        stream.skipBytes(GameData.sceneOffsets[sceneIndex]);
	        stream.readShort();
	        GameData.startIndex = stream.readShort();
	        GameData.sceneFlags = stream.readInt();
	        stream.readShort();
	        // Replaces the actorSlot and actorMask arrays on GameCanvas with sceneLength entries,
	        // discarding the previous scene's values.
	        GameCanvas.actorSlot = new short[GameData.sceneLength = stream.readShort()];
	        final int[] offsets = new int[GameData.sceneLength + 1];
	        GameData.actorDataOffsets = new short[GameData.sceneLength + 1];
	        GameCanvas.actorMask = new long[GameData.sceneLength];
	        for (int i = 0; i < offsets.length; ++i) {
	            offsets[i] = stream.readInt();
	            // Byte offsets are halved into actorData indices, so offset 40 becomes 20. Offsets
	            // of 65536 or more no longer fit the short.
	            GameData.actorDataOffsets[i] = (short)(offsets[i] >> 1);
	        }
	        // The last offset is the total byte size, so a final offset of 120 gives 60 shorts of
	        // actorData.
	        GameData.actorData = new short[offsets[GameData.sceneLength] >> 1];
	        for (int i = 0; i < GameData.actorData.length; ++i) {
	            GameData.actorData[i] = stream.readShort();
	        }
	        DataInputStream input = stream;
	        // groupCount is a signed byte. Each group has an id and a byte part count, and each
	        // part an id plus a byte length L followed by L * 9 bytes, so L = 2 reads 18 bytes.
	        GameData.groupIds = new short[GameData.groupCount = stream.readByte()];
	        GameData.groupPartCounts = new byte[GameData.groupCount];
	        GameData.groupParts = new short[GameData.groupCount][];
	        GameData.groupData = new byte[GameData.groupCount][][];
	        for (int g = 0; g < GameData.groupCount; ++g) {
	            GameData.groupIds[g] = input.readShort();
	            final byte partCount = input.readByte();
	            // groupPartCounts[g] receives the part count.
	            GameData.groupPartCounts[g] = partCount;
	            GameData.groupParts[g] = new short[partCount];
	            GameData.groupData[g] = new byte[partCount][];
	            for (int k = 0; k < partCount; ++k) {
	                GameData.groupParts[g][k] = input.readShort();
	                final byte dataLen = input.readByte();
	                GameData.groupData[g][k] = new byte[dataLen * 9];
	                input.readFully(GameData.groupData[g][k]);
	            }
	        }
	        stream.readByte();
	        stream.close();
	        // A negative startIndex returns here, leaving sceneExtra from any earlier scene in
	        // place.
	        if (GameData.startIndex < 0) {
	            return;
	        }
	        final int startEntry = GameData.startIndex;
	        try {
	            final DataInputStream kayStream = GameUtil.openDataStream("kay.bin");
	            kayStream.readByte();
	            final int[] kayOffsets = new int[kayStream.readShort() + 1];
	            for (int k = 0; k < kayOffsets.length; ++k) {
	                kayOffsets[k] = kayStream.readInt();
	            }
	            // The skip is counted from the position just after the offset table, not from the
	            // start of the file.
	            kayStream.skipBytes(kayOffsets[startEntry]);
	            short extraLen;
	            short entryLen;
	            int m;
	            GameData.sceneExtra = new int[kayStream.readShort()][];
	            for (int k = 0; k < GameData.sceneExtra.length; ++k) {
	                // Each entry holds four ints per stored unit, so extraLen 3 gives 12 ints. The
	                // product is cast to short, so an extraLen of 8192 or more wraps, and 8192
	                // becomes -32768.
	                entryLen = (short)((extraLen = kayStream.readShort()) << 2);
	                GameData.sceneExtra[k] = new int[entryLen];
	                for (m = 0; m < entryLen; ++m) {
	                    GameData.sceneExtra[k][m] = kayStream.readInt();
	                }
	            }
	            kayStream.close();
	        }
	        catch (IOException ex) {
	            ex.printStackTrace();
	        }
	        catch (Exception ex2) {
	            ex2.printStackTrace();
	        }
	    }
	    catch (Exception ex3) {
	        ex3.printStackTrace();
	    }
	}

	/**
	 * Reads choice.bin record by record without seeking: a count, count + 1 ints, then per choice
	 * an id list, a name, and options that each have a short list and text.
	 */
	public static void loadChoices() {
	    try {
	        final DataInputStream stream = GameUtil.openDataStream("choice.bin");
	        stream.readByte();
	        GameData.choiceIndex = new int[stream.readShort()];
	        for (int i = 0; i < GameData.choiceIndex.length; ++i) {
	            // Every entry starts at -1.
	            GameData.choiceIndex[i] = -1;
	        }
	        final int[] choiceOffsets = new int[GameData.choiceIndex.length + 1];
	        GameData.choiceNames = new String[GameData.choiceIndex.length];
	        GameData.choiceIds = new short[GameData.choiceIndex.length][];
	        GameData.choiceText = new String[GameData.choiceIndex.length][];
	        GameData.choiceOptions = new short[GameData.choiceIndex.length][][];
	        for (int i = 0; i < GameData.choiceIndex.length + 1; ++i) {
	            choiceOffsets[i] = stream.readInt();
	        }
	        for (int i = 0; i < GameData.choiceIndex.length; ++i) {
	            final int count = stream.readShort();
	            GameData.choiceIds[i] = new short[count];
	            for (int j = 0; j < count; ++j) {
	                GameData.choiceIds[i][j] = stream.readShort();
	            }
	            // readUTF expects the two-byte length prefix and modified UTF-8 form that
	            // DataOutputStream.writeUTF produces.
	            GameData.choiceNames[i] = stream.readUTF();
	            final int optionCount = stream.readShort();
	            GameData.choiceText[i] = new String[optionCount];
	            GameData.choiceOptions[i] = new short[optionCount][];
	            for (int j = 0; j < optionCount; ++j) {
	                final int optLen = stream.readShort();
	                GameData.choiceOptions[i][j] = new short[optLen];
	                for (int k = 0; k < optLen; ++k) {
	                    GameData.choiceOptions[i][j][k] = stream.readShort();
	                }
	                GameData.choiceText[i][j] = stream.readUTF();
	            }
	        }
	        stream.close();
	    }
	    catch (IOException ex) {
	        ex.printStackTrace();
	    }
	    catch (Exception ex2) {
	        ex2.printStackTrace();
	    }
	}

	public static void loadStyles() {
	    try {
	        final DataInputStream stream = GameUtil.openDataStream("css.bin");
	        stream.readByte();
	        // A short style count, then three shorts per style.
	        GameData.styles = new short[stream.readShort()][3];
	        for (int i = 0; i < GameData.styles.length; ++i) {
	            for (int j = 0; j < 3; ++j) {
	                GameData.styles[i][j] = stream.readShort();
	            }
	        }
	        stream.close();
	    }
	    catch (IOException ex) {
	        ex.printStackTrace();
	    }
	    catch (Exception ex2) {
	        ex2.printStackTrace();
	    }
	}

}
