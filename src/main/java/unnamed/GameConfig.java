package unnamed;

/**
 * Item tables. Kind 0 is equipment, kind 1 the materials, potions and cards (names in Item), kind
 * 2 the four crafted pieces (the names of Item.descriptions[24]).
 */
public final class GameConfig {

    // Start items: row 1, read by a new game and PlayerUnit.resetPlayer; [3] and [5] are the
    // crafted pieces put in the two equipment slots. Nothing reads row 0.
    public static int[][] configTable;

    public static String[][] equipmentNames;
    // [0] icon, [1] unused, [2] unused, [3] category (the bag filter: 0 weapon, 1 material, 4 use).
    public static short[][] equipmentInfo;
    // 12 stats per row, copied into Item.stats.
    public static int[][] equipmentStats;

    public static String[][] craftedNames;
    // [0] icon, [1] category.
    public static short[][] craftedInfo;
    public static int[][] craftedStats;

    // Per kind-1 item: [0] health gained in percent.
    public static int[][] consumableStats;

    private GameConfig() {
    }

    public static void init() {
        configTable = new int[][]{
                {0, 0, 0, 0, 0, 1},
                {0, 0, 0, 0, 0, 1}
        };
        equipmentNames = new String[][]{
                {"\u6728\u5251"},
                {"\u94c1\u5251"},
                {"\u5e03\u8863"}
        };
        equipmentInfo = new short[][]{
                {10, 0, 0, 0},
                {30, 0, 0, 0},
                {10, 0, 0, 1}
        };
        equipmentStats = new int[][]{
                {0, 0, 0, 0, 5, 0, 0, 0, 0, 0, 0, 0},
                {0, 0, 0, 0, 10, 0, 0, 0, 0, 0, 0, 0},
                {0, 0, 0, 0, 0, 4, 0, 0, 0, 0, 0, 0}
        };
        craftedNames = new String[][]{
                {"\u86c7\u76ae\u8170\u5e26"},
                {"\u72fc\u7259\u62a4\u8155"},
                {"\u6076\u9b54\u76ae\u9774"},
                {"\u91ce\u517d\u62f3\u5957"}
        };
        craftedInfo = new short[][]{
                {0, 2},
                {0, 2},
                {0, 2},
                {0, 2}
        };
        // The levels live in the player's stats[20..23]; these add nothing of their own.
        craftedStats = new int[4][12];
        consumableStats = new int[18][12];
        consumableStats[8][0] = 50;
    }
}
