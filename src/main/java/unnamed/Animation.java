/*
 * Holds one animation's frame ids, part lists and packed tables, and loads only chosen animations
 * and the frames they use from a binary file. loadAnimations walks the animation section with a
 * byte-offset table, parsing selected records and skipping the rest. It then sets a bit per used
 * frame id through markUsed and reads only those frames. releaseUnused marks the same bits, clears
 * each animation's bulk tables and releases the matching frames. clear keeps frameIds and
 * partIndices, so marking still works after it.
 */
package unnamed;

import java.io.DataInputStream;
import game.GameUtil;

public final class Animation {
	public short frameCount;
	protected short[] frameIds;
	private short[][] partRefs;
	protected short[][] partIndices;
	private short offsetCount;
	protected int[] offsets;
	private short keyCount;
	protected byte[] keyData;
	protected byte[] flagData;
	protected short[] keyOffsets;
	private short valueCount;
	protected int[] valueTable;
	private short weightCount;
	protected byte[] weights;
	protected byte[] weightFlags;
	protected short[] weightOffsets;
	private short pairCount;
	protected short[] pairTable;
	private short boxACount;
	private short boxBCount;
	protected short[] boxA;
	protected short[] boxB;
	private short timingCount;
	protected byte[] timing;
	/**
	 * Index into the static frames array for each frameIds slot; the loader copies the ids in, so
	 * frameMap[i] equals frameIds[i] after loading.
	 */
	protected short[] frameMap;
	protected short[] cachedFrame;
	public static Frame[] frames;

	public final void clear() {
	    this.offsets = null;
	    this.keyData = null;
	    this.flagData = null;
	    this.valueTable = null;
	    this.weights = null;
	    this.weightFlags = null;
	    this.pairTable = null;
	    this.boxA = null;
	    this.boxB = null;
	    this.timing = null;
	}

	/**
	 * Searches frameIds, then maps through frameMap: with frameIds {4, 9}, getFrame(9) stops at
	 * idx 1 and returns frames[9]. An id that is not present leaves idx at frameCount, one past
	 * the end of frameMap, so the lookup throws.
	 */
	protected final Frame getFrame(final int frameId) {
	    int idx;
	    for (idx = 0; idx < this.frameCount && this.frameIds[idx] != frameId; ++idx) {
	    }
	    return Animation.frames[this.frameMap[idx]];
	}

	/**
	 * Allocates a zeroed cachedFrame once, then returns a new copy on each call, so callers can
	 * change the result without touching the cache.
	 */
	public final short[] copyCachedFrame() {
	    if (this.cachedFrame == null) {
	        this.cachedFrame = new short[this.frameCount];
	    }
	    final short[] copy = new short[this.frameCount];
	    System.arraycopy(this.cachedFrame, 0, copy, 0, this.frameCount);
	    return copy;
	}

	/**
	 * Sets bit id % 64 of word id / 64 for each frame id and part index, so id 70 sets bit 6 of
	 * used[1]. used needs a word for the largest id.
	 */
	private void markUsed(final long[] used) {
	    for (int i = 0; i < this.frameIds.length; ++i) {
	        used[this.frameIds[i] / 64] |= 1L << this.frameIds[i] % 64;
	        for (int j = 0; j < this.partIndices[i].length; ++j) {
	            used[this.partIndices[i][j] / 64] |= 1L << this.partIndices[i][j] % 64L;
	        }
	    }
	}

	/**
	 * Returns the distinct ids of sceneData[sceneIndex] in ascending order: {5, 3, 5} gives {3,
	 * 5}. Ids at or above animationCount are left out, and one past the last word throws.
	 */
	public static int[] findUsedFrames(final int sceneIndex) {
	    // An animationCount of 130 gives 3 words, room for ids 0 to 191; the passes below then
	    // keep only ids below 130.
	    final long[] used = new long[GameData.animationCount / 64 + 1];
	    for (int k = 0; k < used.length; ++k) {
	        used[k] = 0L;
	    }
	    for (int k = GameData.sceneData[sceneIndex].length - 1; k >= 0; --k) {
	        final short slot = GameData.sceneData[sceneIndex][k];
	        used[slot / 64] |= 1L << slot % 64;
	    }
	    int count = 0;
	    for (int k = 0; k < GameData.animationCount; ++k) {
	        if ((used[k / 64] & 1L << k % 64) != 0x0L) {
	            ++count;
	        }
	    }
	    final int[] result = new int[count];
	    int pos = 0;
	    for (int k = 0; k < GameData.animationCount; ++k) {
	        if ((used[k / 64] & 1L << k % 64) != 0x0L) {
	            result[pos] = k;
	            ++pos;
	        }
	    }
	    return result;
	}

	/**
	 * Marks the frames each listed animation references before clearing it, because markUsed reads
	 * frameIds and partIndices; null slots are skipped. Every frame with its bit set is then
	 * released, so those frameList entries must be non-null.
	 */
	public static void releaseUnused(final int[] indices, final Animation[] animList, final Frame[] frameList) {
	    final long[] used = new long[frameList.length / 64 + 1];
	    for (int i = 0; i < indices.length; ++i) {
	        if (animList[indices[i]] != null) {
	            animList[indices[i]].markUsed(used);
	            animList[indices[i]].clear();
	            System.out.println(new StringBuffer().append("DEBUG >>\u3000\release m_animations[").append(i)
						.append("]").toString());
	        }
	    }
	    for (int i = 0; i < frameList.length; ++i) {
	        if ((used[i / 64] & 1L << i % 64) != 0x0L) {
	            frameList[i].release();
	        }
	    }
	}

	/**
	 * Any exception, including running out of data, is printed and stops loading; animList is
	 * still returned with whatever was read.
	 */
	public static Animation[] loadAnimations(final String fileName, final int[] indices, final Animation[] animList,
	        final Frame[] frameList) {
	    try {
	        final DataInputStream stream = GameUtil.openDataStream(fileName);
	        // One header byte is dropped unless fileName is the same String object as the literal,
	        // since != compares references.
	        if (fileName != "uiform.bin") {
	            stream.readByte();
	        }
	        final long[] used = new long[frameList.length / 64 + 1];
	        // Header: animation count, frame count, then animCount + 1 ints whose differences give
	        // each animation's byte length for skipping.
	        final short animCount = stream.readShort();
	        final short frameSectionCount = stream.readShort();
	        final int[] animOffsets = new int[animCount + 1];
	        for (int i = 0; i < animOffsets.length; ++i) {
	            animOffsets[i] = stream.readInt();
	        }
	        GameUtil.sortAscending(indices);
	        int slot = 0;
	        for (int idx = 0; idx < animList.length; ++idx) {
	            // slot tracks the next wanted index, which needs indices ascending. For {2, 5},
	            // idx 2 is parsed and slot becomes 1; idx 5 is parsed and slot stays clamped at 1.
	            // An empty indices parses nothing and skips every animation.
	            if (indices.length > 0 && idx == indices[slot]) {
	                animList[idx] = new Animation();
	                DataInputStream input = stream;
	                Animation current = animList[idx];
	                // Each record holds, in order: ids, per-frame part lists, per-frame index
	                // lists, ints, keys, ints, weights, pairs, two box sets and timing. Every
	                // section is count-prefixed.
	                current.frameCount = input.readShort();
	                current.frameIds = new short[current.frameCount];
	                current.frameMap = new short[current.frameCount];
	                current.partRefs = new short[current.frameCount][];
	                current.partIndices = new short[current.frameCount][];
	                for (int i = 0; i < current.frameCount; ++i) {
	                    current.frameIds[i] = input.readShort();
	                    current.frameMap[i] = current.frameIds[i];
	                }
	                for (int i = 0; i < current.frameCount; ++i) {
	                    final short partCount = input.readShort();
	                    current.partRefs[i] = new short[partCount];
	                    for (int k = 0; k < partCount; ++k) {
	                        current.partRefs[i][k] = input.readShort();
	                    }
	                }
	                for (int i = 0; i < current.frameCount; ++i) {
	                    // The count is a signed byte, so a value above 127 reads as negative and
	                    // the allocation throws.
	                    final byte indexCount = input.readByte();
	                    current.partIndices[i] = new short[indexCount];
	                    for (int k = 0; k < indexCount; ++k) {
	                        current.partIndices[i][k] = input.readShort();
	                    }
	                }
	                current.offsetCount = input.readShort();
	                current.offsets = new int[current.offsetCount];
	                for (int i = 0; i < current.offsetCount; ++i) {
	                    current.offsets[i] = input.readInt();
	                }
	                current.keyCount = input.readShort();
	                // Two bytes per key and one flag byte per key, then keyCount + 1 offsets; the
	                // weights below use one byte each in the same way.
	                current.keyData = new byte[current.keyCount << 1];
	                input.readFully(current.keyData);
	                current.flagData = new byte[current.keyCount];
	                input.readFully(current.flagData);
	                current.keyOffsets = new short[current.keyCount + 1];
	                for (int i = 0; i < current.keyOffsets.length; ++i) {
	                    current.keyOffsets[i] = input.readShort();
	                }
	                current.valueCount = input.readShort();
	                current.valueTable = new int[current.valueCount];
	                for (int i = 0; i < current.valueCount; ++i) {
	                    current.valueTable[i] = input.readInt();
	                }
	                current.weightCount = input.readShort();
	                current.weights = new byte[current.weightCount];
	                input.readFully(current.weights);
	                current.weightFlags = new byte[current.weightCount];
	                input.readFully(current.weightFlags);
	                current.weightOffsets = new short[current.weightCount + 1];
	                for (int i = 0; i < current.weightOffsets.length; ++i) {
	                    current.weightOffsets[i] = input.readShort();
	                }
	                current.pairCount = input.readShort();
	                current.pairTable = new short[current.pairCount << 1];
	                for (int i = 0; i < current.pairTable.length; ++i) {
	                    current.pairTable[i] = input.readShort();
	                }
	                // Both box counts come before all boxA shorts, then the boxB shorts, four
	                // shorts per box; timing entries are five bytes each.
	                current.boxACount = input.readShort();
	                current.boxBCount = input.readShort();
	                current.boxA = new short[current.boxACount << 2];
	                current.boxB = new short[current.boxBCount << 2];
	                for (int i = 0; i < current.boxA.length; ++i) {
	                    current.boxA[i] = input.readShort();
	                }
	                for (int i = 0; i < current.boxB.length; ++i) {
	                    current.boxB[i] = input.readShort();
	                }
	                current.timingCount = input.readShort();
	                current.timing = new byte[current.timingCount * 5];
	                input.readFully(current.timing);
	                // Called only to allocate cachedFrame; the returned copy is discarded.
	                current.copyCachedFrame();
	                System.out
	                        .println(new StringBuffer().append("LoadAni >>>>>>>>>>>>> anim[").append(idx).append("]")
	                                .toString());
	                ++slot;
	                // A repeated id before the end holds slot on it. With {3, 3, 7}, slot stays at
	                // 1 pointing at 3, so 7 is skipped instead of parsed.
	                if (slot < indices.length - 1) {
	                    continue;
	                }
	                slot = indices.length - 1;
	            } else {
	                if (idx >= animCount) {
	                    continue;
	                }
	                stream.skipBytes(animOffsets[idx + 1] - animOffsets[idx]);
	            }
	        }
	        final int[] frameOffsets = new int[frameSectionCount + 1];
	        for (int i = 0; i < frameOffsets.length; ++i) {
	            frameOffsets[i] = stream.readInt();
	        }
	        for (int i = 0; i < indices.length; ++i) {
	            animList[indices[i]].markUsed(used);
	            for (int j = 0; j < animList[indices[i]].frameIds.length; ++j) {
	                System.out.print(new StringBuffer().append("anim[").append(indices[i]).append("]")
	                        .append(animList[indices[i]].frameIds[j]).append("\n").toString());
	            }
	        }
	        // Frames with their bit set are parsed by Frame.read and the others are skipped by the
	        // offset difference. The loop stops at the shorter of frameList and the table.
	        for (int i = 0; i < frameList.length && i < frameOffsets.length - 1; ++i) {
	            if ((used[i / 64] & 1L << i % 64) != 0x0L) {
	                frameList[i] = Frame.read(stream);
	            } else {
	                stream.skipBytes(frameOffsets[i + 1] - frameOffsets[i]);
	            }
	        }
	        stream.close();
	    } catch (Exception ex) {
	        ex.printStackTrace();
	    }
	    return animList;
	}
	
}
