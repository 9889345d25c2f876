package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class ObjectDef {
	public static ObjectDef[] defs;
	public byte category;
	public short status;
	public String name;
	public String desc;
	public String acceptText;
	public String completeText;
	public short minA;
	public short maxA;
	public short minB;
	public short maxB;
	public short minC;
	public short maxC;
	public short minD;
	public short maxD;

	/**
	 * A range whose flag in the stream is not 1 keeps these values: min -32768 and max 0. Category
	 * stays -1 until loaded.
	 */
	public ObjectDef() {
		this.category = -1;
		this.minA = -32768;
		this.minB = -32768;
		this.minC = -32768;
		this.minD = -32768;
	}

	/**
	 * defId indexes a 127-entry table, so it must be 0 to 126. Every byte of a record is consumed,
	 * even discarded ones, to stay aligned with the next.
	 */
	public static void loadAll(DataInputStream stream) throws IOException {
		short count = stream.readShort();
		for (int i = 0; i < count; ++i) {
			byte defId = stream.readByte();
			byte defCategory = stream.readByte();
			ObjectDef def = defs[defId] = new ObjectDef();
			def.category = defCategory;
			def.name = stream.readUTF();
			def.desc = stream.readUTF();
			def.acceptText = stream.readUTF();
			def.completeText = stream.readUTF();
			stream.readByte();
			stream.readByte();
			if (stream.readByte() == 1) {
				def.minA = stream.readShort();
				// A and B carry one extra byte between min and max; C and D do not.
				stream.readByte();
				def.maxA = stream.readShort();
			}
			if (stream.readByte() == 1) {
				def.minB = stream.readShort();
				stream.readByte();
				def.maxB = stream.readShort();
			}
			if (stream.readByte() == 1) {
				def.minC = stream.readShort();
				def.maxC = stream.readShort();
			}
			if (stream.readByte() != 1)
				continue;
			def.minD = stream.readShort();
			def.maxD = stream.readShort();
		}
	}

	static {
		ObjectDef.defs = new ObjectDef[127];
	}
}
