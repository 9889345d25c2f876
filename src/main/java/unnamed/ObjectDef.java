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
	public short statA;
	public short gainA;
	public short statB;
	public short gainB;
	public short consumableId;
	public short consumableCount;
	public short equipmentId;
	public short equipmentCount;

	/**
	 * A reward whose flag in the stream is not 1 keeps its id at -32768 and its amount at 0. Category
	 * stays -1 until loaded.
	 */
	public ObjectDef() {
		this.category = -1;
		this.statA = -32768;
		this.statB = -32768;
		this.consumableId = -32768;
		this.equipmentId = -32768;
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
				def.statA = stream.readShort();
				// A and B carry one extra byte between id and amount; C and D do not.
				stream.readByte();
				def.gainA = stream.readShort();
			}
			if (stream.readByte() == 1) {
				def.statB = stream.readShort();
				stream.readByte();
				def.gainB = stream.readShort();
			}
			if (stream.readByte() == 1) {
				def.consumableId = stream.readShort();
				def.consumableCount = stream.readShort();
			}
			if (stream.readByte() != 1)
				continue;
			def.equipmentId = stream.readShort();
			def.equipmentCount = stream.readShort();
		}
	}

	static {
		ObjectDef.defs = new ObjectDef[127];
	}
}
