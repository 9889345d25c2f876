/*
 * Loads the effect tables from fyr.bin into five static arrays that other code reads directly.
 * loadEffects reads one stream from front to back, so each section depends on the one before it
 * being consumed exactly; the per-section stream variables all refer to that same stream. A
 * failure partway leaves earlier tables filled and the section being read partly filled. Later
 * tables keep whatever they held before.
 */
package unnamed;

import java.io.DataInputStream;
import game.GameUtil;

public final class EffectLoader {
    public static short[][][] emitters;
    public static short[][][] params;
    public static short[][][] shapes;
    public static short[][] shortRows;
    public static short[][][] printedSets;

    /**
     * Reads fyr.bin into the tables above: a byte, then five count-prefixed sections in strict
     * order. These are groups of 3-short rows, groups of 14-short rows, groups of 5-short rows,
     * byte rows, and groups of 3-short rows. Any exception is printed and reading stops there.
     */
    public static void loadEffects() {
        try {
            final DataInputStream stream = GameUtil.openDataStream("fyr.bin");
            stream.readByte();
            final DataInputStream emitterStream = stream;
            // Group counts and row counts are signed shorts; a negative count makes the allocation
            // throw, and the catch below ends the load.
            emitters = new short[stream.readShort()][][];
            for (int g = 0; g < emitters.length; ++g) {
                final short[][] rows = new short[emitterStream.readShort()][];
                for (int k = 0; k < rows.length; ++k) {
                    final short[] triple = new short[3];
                    triple[0] = emitterStream.readShort();
                    triple[1] = emitterStream.readShort();
                    triple[2] = emitterStream.readShort();
                    rows[k] = triple;
                }
                emitters[g] = rows;
            }
            final DataInputStream paramStream = stream;
            // Fourteen shorts per row; only element 4 is transformed on load.
            params = new short[stream.readShort()][][];
            for (int g = 0; g < params.length; ++g) {
                final short[][] items = new short[paramStream.readShort()][];
                for (int k = 0; k < items.length; ++k) {
                    final short[] paramRow = new short[14];
                    paramRow[0] = paramStream.readShort();
                    paramRow[1] = paramStream.readShort();
                    paramRow[2] = paramStream.readShort();
                    paramRow[3] = paramStream.readShort();
                    paramRow[4] = paramStream.readShort();
                    // Negative degrees get a single +360, so -90 becomes 270 and then 256 - (270
                    // << 8) / 360 = 256 - 192 = 64. 0 degrees gives 256 and 90 gives 192, and
                    // values below -360 stay negative.
                    if (paramRow[4] < 0) {
                        paramRow[4] += 360;
                    }
                    // degrees converted to a 256-step angle
                    paramRow[4] = (short)(256 - (paramRow[4] << 8) / 360);
                    paramRow[5] = paramStream.readShort();
                    paramRow[6] = paramStream.readShort();
                    paramRow[7] = paramStream.readShort();
                    paramRow[8] = paramStream.readShort();
                    paramRow[9] = paramStream.readShort();
                    paramRow[10] = paramStream.readShort();
                    paramRow[11] = paramStream.readShort();
                    paramRow[12] = paramStream.readShort();
                    paramRow[13] = paramStream.readShort();
                    items[k] = paramRow;
                }
                params[g] = items;
            }
            final DataInputStream shapeStream = stream;
            shapes = new short[stream.readShort()][][];
            for (int g = 0; g < shapes.length; ++g) {
                final short[][] shapeRows = new short[shapeStream.readShort()][];
                for (int k = 0; k < shapeRows.length; ++k) {
                    final short[] shape = new short[5];
                    shape[0] = shapeStream.readShort();
                    shape[1] = shapeStream.readShort();
                    shape[2] = shapeStream.readShort();
                    shape[3] = shapeStream.readShort();
                    shape[4] = shapeStream.readShort();
                    shapeRows[k] = shape;
                }
                shapes[g] = shapeRows;
            }
            final DataInputStream rowStream = stream;
            shortRows = new short[stream.readShort()][];
            for (int g = 0; g < shortRows.length; ++g) {
                // Each row holds twice the stored count of signed bytes widened to short.
                // shortRows[g] is only set inside the inner loop, so a row with count 0 leaves
                // shortRows[g] null.
                final short[] row = new short[rowStream.readShort() << 1];
                for (int c = 0; c < row.length; ++c) {
                    row[c] = (short)rowStream.readByte();
                    shortRows[g] = row;
                }
            }
            // Last section; the stream is closed only if every section reads without an exception.
            final DataInputStream printedStream = stream;
            printedSets = new short[stream.readShort()][][];
            for (int g = 0; g < printedSets.length; ++g) {
                final short[][] printedRows = new short[printedStream.readShort()][];
                for (int k = 0; k < printedRows.length; ++k) {
                    final short[] printedTriple = new short[3];
                    System.out.println("");
                    printedTriple[0] = printedStream.readShort();
                    printedTriple[1] = printedStream.readShort();
                    printedTriple[2] = printedStream.readShort();
                    printedRows[k] = printedTriple;
                }
                printedSets[g] = printedRows;
            }
            stream.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
