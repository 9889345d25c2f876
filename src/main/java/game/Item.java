/*
 * Holds one inventory entry whose kind in values[0] picks the tables that getName, getCategory,
 * getIconId and getStats read: kind 0 reads the GameConfig equipment tables, kind 1 reads the
 * local names array and the GameConfig consumable stats, and kind 2 reads the GameConfig crafted
 * tables. create sets the kind and index and, for kinds 0 and 2, copies the table's stat row into
 * both baseStats and stats. After setLevel changes values[4], applyBonus rebuilds stats from
 * baseStats using that level and the item's category.
 */
package game;

import unnamed.GameConfig;

public final class Item {
    /**
     * Slots: [0] selects the table (0, 1 or 2), [1] is the index into it, [2] the count, [3]
     * the bag key, [4] the level applyBonus reads and setLevel writes, [5] is set to 10 for kind
     * 0.
     */
    public int[] values = new int[6];
    /**
     * Keeping the table row separate lets applyBonus recompute stats from scratch, so bonuses
     * never pile up across calls.
     */
    private int[] baseStats = new int[12]; // 基础属性（强化加成前）
    public int[] stats = new int[12]; // 当前属性
    // 合成配方：每项为两种材料在 names 中的索引
    public static final int[][] combinations = {
            {2, 4},
            {3, 4},
            {4, 7},
            {0, 1},
            {0, 5},
            {1, 6},
            {5, 6}
    };

    /**
     * Read only for kind 1 and indexed by values[1]. getCategory puts indices 0 to 7 (materials)
     * in category 1 and the potions and cards from index 8 up in category 4.
     */
    private static String[] names = {
            "蛇皮",
            "毛线",
            "树枝",
            "蘑菇盖",
            "水灵球",
            "狼牙",
            "雷角",
            "雷胆",
            "生命药剂",
            "强效药剂",
            "无敌药剂",
            "变身卡片：蛇",
            "变身卡片：毛毛球",
            "变身卡片：水灵",
            "变身卡片：狼",
            "变身卡片：熊",
            "变身卡片：青蛙",
            "变身卡片：毛毛虫"
    };

    public static final String[][] descriptions = {
            {"蛇皮：合成材料之一&蛇皮+毛线=蛇皮腰带&蛇皮+狼牙=狼牙护腕"},
            {"毛线：合成材料之一&毛线+蛇皮=蛇皮腰带&毛线+雷角=恶魔皮靴"},
            {"树枝：合成材料之一&树枝+水灵球=生命药剂"},
            {"蘑菇盖：合成材料之一&蘑菇盖+水灵球=强效药剂"},
            {"水灵球：合成材料之一&合成药剂的必备材料！"},
            {"狼牙：合成材料之一&狼牙+蛇皮=狼牙护腕&狼牙+雷角=野兽拳套"},
            {"雷角：合成材料之一&雷角+毛线=恶魔皮靴&雷角+狼牙=野兽拳套"},
            {"雷胆：合成材料之一&雷胆+水灵球=无敌药水"},
            {"生命药剂：可恢复50%生命&当生命低于30%时自动使用&是否现在使用？"},
            {"强效药剂：可增加变身时间&是否现在使用？"},
            {"无敌药剂：短时间内无敌&是否现在使用？"},
            {"变身卡片：蛇&是否现在使用？"},
            {"变身卡片：毛毛球&是否现在使用？"},
            {"变身卡片：水灵&是否现在使用？"},
            {"变身卡片：狼&是否现在使用？"},
            {"变身卡片：熊&是否现在使用？"},
            {"是否合成“生命药剂”&成功率80%"},
            {"是否合成“强效药剂”&成功率50%"},
            {"是否合成“无敌药水”&成功率30%"},
            {"已合成“生命药剂”&是否继续合成？"},
            {"已合成“强效药剂”&是否继续合成？"},
            {"已合成“无敌药水”&是否继续合成？"},
            {"很遗憾，合成失败&是否继续合成？"},
            {"所需材料不足"},
            {"蛇皮腰带", "狼牙护腕", "恶魔皮靴", "野兽拳套"},
            {"是否合成“蛇皮腰带”&成功率100%"},
            {"是否合成“狼牙护腕”&成功率100%"},
            {"是否合成“恶魔皮靴”&成功率100%"},
            {"是否合成“野兽拳套”&成功率100%"},
            {"“蛇皮腰带”&当前等级"},
            {"“狼牙护腕”&当前等级"},
            {"“恶魔皮靴”&当前等级"},
            {"“野兽拳套”&当前等级"},
            {"所需材料不足"},
            {"，生命+"},
            {"，攻击+"},
            {"，防御+"},
            {"，勇气值+"},
            {"&是否用材料升级它？&成功率"},
            {"&是否用材料升级它？&成功率"},
            {"&是否用材料升级它？&成功率"},
            {"&是否用材料升级它？&成功率"},
            {"“蛇皮腰带”升级成功&当前等级"},
            {"“狼牙护腕”升级成功&当前等级"},
            {"“恶魔皮靴”升级成功&当前等级"},
            {"“野兽拳套”升级成功&当前等级"},
    };

    public final int getIndex() {
        return values[1];
    }

    public final int getCount() {
        return values[2];
    }

    /**
     * Any kind other than 0, 1 or 2 gets the fixed default name. Because sameName compares through
     * this method, items of different kinds with equal names count as the same.
     */
    public final String getName() {
        switch (values[0]) {
            case 0:
                return GameConfig.equipmentNames[values[1]][0];
            case 1:
                return names[values[1]];
            case 2:
                return GameConfig.craftedNames[values[1]][0];
        }
        return "未命名";
    }

    /**
     * applyBonus switches on this value, so -1 for an unknown kind, or any category other than 0,
     * 1 or 4, gets no level bonus.
     */
    public final short getCategory() {
        switch (values[0]) {
            case 0:
                return GameConfig.equipmentInfo[values[1]][3];
            case 1:
                // For kind 1, indices below 8 give category 1 and all others give 4.
                if (values[1] < 8)
                    return 1;
                return 4;
            case 2:
                return GameConfig.craftedInfo[values[1]][1];
        }
        return -1;
    }

    public final short getIconId() {
        switch (values[0]) {
            case 0:
                return GameConfig.equipmentInfo[values[1]][0];
            case 1:
                // Kind 1 uses its own index as its icon, kind 3 has icon 0, and any other kind gives
                // -1.
                return (short) values[1];
            case 2:
                return GameConfig.craftedInfo[values[1]][0];
            case 3:
                return 0;
        }
        return -1;
    }

    /**
     * Kind 1 gets the shared GameConfig row itself, so a write through the returned array would
     * change that index for every item. Kinds 0 and 2 get this item's own stats array, and any
     * other kind gets null.
     */
    public final int[] getStats() {
        switch (values[0]) {
            case 0:
                // 装备返回动态计算的属性（包含强化加成）
                return stats;
            case 1:
                return GameConfig.consumableStats[values[1]];
            case 2:
                // 合成装备返回存储的属性
                return stats;
        }
        return null;
    }

    /**
     * Negative kind or index gives null. The index is not checked against table length, so for
     * kinds 0 and 2 an index past the table throws on the array access. Kind 3 and above set only
     * values[0] and values[1].
     */
    public static Item create(int kind, int index) {
        if (index < 0 || kind < 0)
            return null;
        Item item = new Item();
        item.values[0] = kind;
        item.values[1] = index;
        if (item.values[0] == 0) {
            // Copies exactly 12 entries, so a GameConfig row shorter than 12 makes arraycopy throw
            // IndexOutOfBoundsException.
            System.arraycopy(GameConfig.equipmentStats[item.values[1]], 0, item.baseStats, 0, item.baseStats.length);
            System.arraycopy(GameConfig.equipmentStats[item.values[1]], 0, item.stats, 0, item.stats.length);
            // Starting at level 1 means applyBonus adds nothing until setLevel raises the level.
            item.values[4] = 1;
            item.values[5] = 10;
        } else if (item.values[0] == 2) {
            System.arraycopy(GameConfig.craftedStats[item.values[1]], 0, item.baseStats, 0, item.baseStats.length);
            System.arraycopy(GameConfig.craftedStats[item.values[1]], 0, item.stats, 0, item.stats.length);
        } else if (item.values[0] == 1) {
            // Kind 1 stores its index with bit 0x1000 set as its bag key. For example, index 5
            // gives 0x1005.
            item.setBagKey((short) (0x1000 | index));
        }
        return item;
    }

    public final int getBagKey() {
        return values[3];
    }

    public final void setLevel(short level) {
        values[4] = level;
    }

    public final void setBagKey(int key) {
        values[3] = key;
    }

    /**
     * Both items must be non-null, since getName is called on each.
     */
    public static final boolean sameName(Item item1, Item item2) {
        return item1.getName().equals(item2.getName());
    }

    // 按 values[4] 的等级累加强化加成到当前属性
    public final void applyBonus() {
        // Level n adds step*((n-1)+...+1) to one stat. At values[4]=3 with category 0, stats[4] is
        // baseStats[4]+2*5+1*5, 15 above it. Level 1 or below, or any other category, adds nothing.
        int level = values[4] - 1;
        // A fresh array on every call, so each call's bonus depends only on the current level.
        int[] bonus = new int[12];
        switch (getCategory()) {
            case 0:
                for (; level > 0; level--)
                    bonus[4] += level * 5;
                break;
            case 1:
                for (; level > 0; level--)
                    bonus[5] += level * 4;
                break;
            case 4:
                for (; level > 0; level--)
                    bonus[6] += level * 2;
                break;
        }
        // The bonus is added to baseStats, so a later call replaces the earlier bonus.
        for (int i = 0; i < stats.length; i++) {
            stats[i] = baseStats[i] + bonus[i];
        }
    }
}
