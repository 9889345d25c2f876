/*
 * Builds a filtered view of the player's items for two shared list instances. setMode stores a
 * mode, resets the cursor and calls refresh, which rebuilds the list from the bag, carried items
 * or equipment slots and clamps the cursor; current and itemAt then read that list.
 */
package game;

import java.util.Enumeration;

import unnamed.PlayerUnit;

public final class ItemList 
{
  /**
   * The constructor is private, so code outside this class uses these two instances.
   */
  public static ItemList primary = new ItemList();
  public static ItemList secondary = new ItemList();
  
  
  private int mode;
  public int cursor;
  private ObjectList items;

  private ItemList()
  {
    items = new ObjectList(null);
  }

  public final void refresh()
  {
	ItemList list;
    items.clear();
    Item armor = null;
    Item weapon = null;
    PlayerUnit playerInv = GameCanvas.mainActor;

    // collects the items that belong to the current mode
    switch(mode)
    {
    // Modes 0, 2 and 3 take bag items of category 0, 4 and 1 respectively; mode 1 takes every
    // carried item unfiltered, and mode 7 takes each equipment slot.
    case 0:
        for(Enumeration keys = PlayerUnit.bagItems.keys(); keys.hasMoreElements();)
        {
          Item item;
          if((item = (Item)PlayerUnit.bagItems.get(keys.nextElement())).getCategory() == 0)
            items.add(item);
        }

      break;

    case 1:
	        for(Enumeration keys = PlayerUnit.items.keys(); keys.hasMoreElements(); ) {
	        	Item item = (Item) PlayerUnit.items.get(keys.nextElement());
	          System.out.println("g.getkey:" + item.getBagKey());
	          items.add(item);
	        }

      break;

    case 2:
        for(Enumeration keys = PlayerUnit.bagItems.keys(); keys.hasMoreElements();)
        {
          Item item;
          if((item = (Item)PlayerUnit.bagItems.get(keys.nextElement())).getCategory() == 4)
            items.add(item);
        }

      break;
    case 3:
        for(Enumeration keys = PlayerUnit.bagItems.keys(); keys.hasMoreElements();)
        {
          Item item;
          if((item = (Item)PlayerUnit.bagItems.get(keys.nextElement())).getCategory() == 1)
            items.add(item);
        }

      break;

    // Any other mode leaves the list empty, since it was cleared above.
    default:
      break;

    case 7:
      for(int i = 0; i < playerInv.equipSlots.length; i++)
    	  items.add(playerInv.equipSlots[i]);

      break;
    }
    list = this;
    // Clamps the cursor into range: with 3 items a cursor of 5 becomes 2; an empty list gives -1,
    // which current avoids through its size check.
    if(list.cursor >= list.items.size() - 1) {
      list.cursor = list.items.size() - 1;
    } else {
      if(list.cursor < 0) {
        list.cursor = 0;
      }
    }
  }

  public final void setMode(int m)
  {
    // The byte cast keeps only the low 8 bits, so 263 becomes mode 7.
    mode = (byte)m;
    cursor = 0;
    refresh();
  }

  public final Item current()
  {
	ItemList list;
	list = this;
    return list.items.size() <= 0 ? null : (Item)list.items.get(list.cursor);
  }

  public final int size()
  {
    return items.size();
  }

  public final Item itemAt(int index)
  {
    ItemList list;
	list = this;
    // An out-of-range index logs a message and returns null rather than throwing.
    if(index >= 0 && index < list.items.size()) {
      return (Item)list.items.get(index);
    } else {
    	System.out.println((new StringBuffer()).append("List.elementAt(index), index illgal,index = ").append(index).toString());
    	return null;
    }
  }
}
