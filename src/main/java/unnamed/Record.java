/*
 * Record with a kind, label, level 0 and fifteen byte slots, each set to -1.
 */
package unnamed;

public final class Record {
	public static Record[] instances;
	public static short counter;
	public byte kind;
	public String label;
	public byte[] slots;
	public short level;

	public Record() {
		this.slots = new byte[15];
		this.level = 0;
		for (int i = 0; i < 15; ++i) {
			this.slots[i] = -1;
		}
	}
}
