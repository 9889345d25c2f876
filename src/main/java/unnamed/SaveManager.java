package unnamed;

import game.GameCanvas;
import game.GameUtil;
import game.Item;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordStore;

/**
 * The saved game: record store "SAII" (record 1) says a save exists, "SZWW" (record 1) holds it.
 * The game saves itself after every completed scene load, so continue brings back the last scene
 * entered.
 */
public final class SaveManager {
	public static PlayerUnit savedPlayer;
	public static Item[] slotItems = new Item[2];

	/**
	 * True when the store's record can be read. Reading "SZWW" also restores the save: the scene
	 * into GameCanvas.sceneType, the player into savedPlayer and the bag, the variables, the quest
	 * states and the saved actor states.
	 */
	public static boolean checkSlot(String store, int recordId) {
		try {
			RecordStore records = RecordStore.openRecordStore(store, false);
			byte[] data = records.getRecord(recordId);
			records.closeRecordStore();
			if (store.equals("SZWW"))
				read(new DataInputStream(new ByteArrayInputStream(data)));
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public static boolean hasAnySave() {
		String[] names = RecordStore.listRecordStores();
		for (int i = 0; names != null && i < names.length; ++i) {
			if (names[i].equals("SAII") || names[i].equals("SZWW"))
				return true;
		}
		return false;
	}

	/**
	 * Writes the game: scene, the player's position, stats, equipment and bag, the variables, the
	 * quest states and GameCanvas.savedActorStates; then marks "SAII".
	 */
	public static void save() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			PlayerUnit player = GameCanvas.mainActor;
			out.writeByte(GameCanvas.sceneType);
			out.writeInt(player.posX);
			out.writeInt(player.posY);
			GameUtil.writeIntArray(player.stats, out);
			for (int i = 0; i < 2; ++i)
				writeItem(out, player.equipSlots[i]);
			writeItems(out, PlayerUnit.items);
			writeItems(out, PlayerUnit.bagItems);
			out.writeInt(PlayerUnit.nextItemSlot);
			GameUtil.writeIntArray(Flags.flags, out);
			int[] states = new int[ObjectDef.defs.length];
			for (int i = 0; i < states.length; ++i)
				states[i] = ObjectDef.defs[i] == null ? 0 : ObjectDef.defs[i].status;
			GameUtil.writeIntArray(states, out);
			out.writeShort(GameCanvas.savedActorStates.size());
			for (Enumeration keys = GameCanvas.savedActorStates.keys(); keys.hasMoreElements();) {
				String key = (String) keys.nextElement();
				out.writeUTF(key);
				GameUtil.writeIntArray((int[]) GameCanvas.savedActorStates.get(key), out);
			}
			writeRecord("SZWW", bytes.toByteArray());
			writeRecord("SAII", new byte[] { 1 });
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void writeRecord(String store, byte[] data) throws Exception {
		RecordStore records = RecordStore.openRecordStore(store, true);
		if (records.getNumRecords() == 0)
			records.addRecord(data, 0, data.length);
		else
			records.setRecord(1, data, 0, data.length);
		records.closeRecordStore();
	}

	private static void read(DataInputStream in) throws IOException {
		GameCanvas.sceneType = in.readByte();
		savedPlayer = new PlayerUnit();
		savedPlayer.posX = in.readInt();
		savedPlayer.posY = in.readInt();
		savedPlayer.stats = GameUtil.readIntArray(in);
		Item[] slots = new Item[2];
		for (int i = 0; i < 2; ++i)
			slots[i] = readItem(in);
		readItems(in, PlayerUnit.items);
		readItems(in, PlayerUnit.bagItems);
		PlayerUnit.nextItemSlot = in.readInt();
		// An equipped item that is also in the equipment table is the same object, as before.
		for (int i = 0; i < 2; ++i) {
			for (Enumeration items = PlayerUnit.items.elements(); slots[i] != null && items.hasMoreElements();) {
				Item item = (Item) items.nextElement();
				if (item.getBagKey() == slots[i].getBagKey() && Item.sameName(item, slots[i]))
					slots[i] = item;
			}
		}
		savedPlayer.equipSlots = slots;
		int[] values = GameUtil.readIntArray(in);
		System.arraycopy(values, 0, Flags.flags, 0, Math.min(values.length, Flags.flags.length));
		values = GameUtil.readIntArray(in);
		for (int i = 0; i < values.length && i < ObjectDef.defs.length; ++i) {
			if (ObjectDef.defs[i] != null)
				ObjectDef.defs[i].status = (short) values[i];
		}
		GameCanvas.savedActorStates.clear();
		for (int count = in.readShort(); count > 0; --count)
			GameCanvas.savedActorStates.put(in.readUTF(), GameUtil.readIntArray(in));
	}

	private static void writeItem(DataOutputStream out, Item item) throws IOException {
		out.writeBoolean(item != null);
		if (item != null) {
			GameUtil.writeIntArray(item.values, out);
			GameUtil.writeIntArray(item.stats, out);
		}
	}

	private static Item readItem(DataInputStream in) throws IOException {
		if (!in.readBoolean())
			return null;
		int[] values = GameUtil.readIntArray(in);
		Item item = Item.create(values[0], values[1]);
		item.values = values;
		item.stats = GameUtil.readIntArray(in);
		return item;
	}

	private static void writeItems(DataOutputStream out, Hashtable table) throws IOException {
		out.writeShort(table.size());
		for (Enumeration keys = table.keys(); keys.hasMoreElements();) {
			String key = (String) keys.nextElement();
			out.writeUTF(key);
			writeItem(out, (Item) table.get(key));
		}
	}

	private static void readItems(DataInputStream in, Hashtable table) throws IOException {
		table.clear();
		for (int count = in.readShort(); count > 0; --count)
			table.put(in.readUTF(), readItem(in));
	}
}
