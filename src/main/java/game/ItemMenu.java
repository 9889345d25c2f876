/*
 * Filtered item lists backing two shared menu instances. setFilter stores a mode, resets the
 * selection and calls refreshItems. refreshItems rebuilds itemList from PlayerUnit's static tables
 * or from the main actor's equipment slots, then clamps selectedIndex. selectedItem, itemAt and
 * itemCount read the rebuilt list.
 */
package game;

import java.util.Enumeration;

import unnamed.PlayerUnit;

public final class ItemMenu {
    // ========== FIELDS ==========
    public static ItemMenu primaryMenu = new ItemMenu();
    public static ItemMenu secondaryMenu = new ItemMenu();
    private int filterMode;
    public int selectedIndex;
    private ObjectList itemList = new ObjectList(this);

    private ItemMenu() {

    }

    /**
     * Rebuilds the list by filterMode. Modes 0, 2 and 3 keep bag items whose getCategory() is 0, 4
     * and 1. Mode 1 takes every entry of PlayerUnit.items, mode 7 lists each equipment slot, and
     * any other mode leaves the list empty. Order follows key enumeration.
     */
    public final void refreshItems() {
        itemList.clear();

        PlayerUnit player = GameCanvas.mainActor;
        switch (filterMode) {
            case 0: {
                Enumeration enumItems = PlayerUnit.bagItems.keys();
                while (enumItems.hasMoreElements()) {
                    Item item;
                    if ((item = (Item) PlayerUnit.bagItems.get(enumItems.nextElement())).getCategory() == 0) {
                        itemList.add(item);
                    }
                }
                break;
            }
            case 1: {
                Enumeration enumItems = PlayerUnit.items.keys();
                while (enumItems.hasMoreElements()) {
                    Item item = (Item) PlayerUnit.items.get(enumItems.nextElement());
                    // Each entry's bag key is printed to standard output as the list is built.
                    System.out.println("g.getkey:" + item.getBagKey());
                    itemList.add(item);
                }
                break;
            }
            case 2: {
                Enumeration enumItems = PlayerUnit.bagItems.keys();
                while (enumItems.hasMoreElements()) {
                    Item item;
                    if ((item = (Item) PlayerUnit.bagItems.get(enumItems.nextElement())).getCategory() == 4) {
                        itemList.add(item);
                    }
                }
                break;
            }
            case 3: {
                Enumeration enumItems = PlayerUnit.bagItems.keys();
                while (enumItems.hasMoreElements()) {
                    Item item;
                    if ((item = (Item) PlayerUnit.bagItems.get(enumItems.nextElement())).getCategory() == 1) {
                        itemList.add(item);
                    }
                }
                break;
            }
            case 7:
                // Slots are added in slot order exactly as stored.
                for (int slot = 0; slot < player.equipSlots.length; slot++) {
                    itemList.add(player.equipSlots[slot]);
                }
                break;
            default:
                break;
        }

        // The selection is clamped into the list: with 5 items, index 7 becomes 4. An empty list
        // leaves -1, and selectedItem then returns null before indexing.
        if (selectedIndex >= itemList.size() - 1) {
            selectedIndex = itemList.size() - 1;
            return;
        } else {
            if (selectedIndex < 0) {
                selectedIndex = 0;
            }
        }
    }

    public final void setFilter(int mode) {
        // The mode is cast to byte first, so values above 127 wrap negative and fall to the empty
        // default case.
        filterMode = (byte) mode;
        this.selectedIndex = 0;
        refreshItems();
    }

    public final Item selectedItem() {
        // This relies on refreshItems having kept selectedIndex inside the list.
        return itemList.size() > 0 ? (Item) itemList.get(selectedIndex) : null;
    }

    public final int itemCount() {
        return itemList.size();
    }

    public final Item itemAt(int index) {
        // An out-of-range index is printed and returns null instead of throwing.
        if (index < 0 || index >= itemList.size()) {
            System.out.println("List.elementAt(index), index illgal,index = " + index);
            return null;
        }
        return (Item) itemList.get(index);
    }
}
