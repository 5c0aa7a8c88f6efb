import javax.microedition.lcdui.Image;

/**
 * One tile layer of a map (GameScene has a back and a front layer).
 * Layer data, read from engine.readPos on: u8 n tile types; n attributes; n sheet numbers
 * (3.dat entries); n tile numbers; n rotations; then rows x cols cells row by row, each -1
 * (empty) or a tile type 0..n-1.
 */
public class TileMap {
    // Tile type per cell, [col][row]; -1 = empty.
    byte[][] tiles;
    // Image per tile type of this layer.
    Image[] tileImages;

    private GameScene scene;
    // Attribute per tile type: 0 walkable, 5 walkable + encounter gauge, others block.
    private byte[] attributes;

    TileMap(GameScene scene) {
        this.scene = scene;
    }

    // Reads one layer from data at engine.readPos and leaves engine.readPos just after it.
    void loadMap(byte[] data, int cols, int rows) {
        BattleScreen engine = scene.engine;
        int n = data[engine.readPos++];
        int offset = engine.readPos;
        attributes = new byte[n];
        System.arraycopy(data, offset, attributes, 0, n);
        // buildSprites reads the sheet, tile and rotation blocks at offset + n, + 2n, + 3n.
        tileImages = engine.buildSprites(data, n, offset);
        engine.readPos = offset + 4 * n;
        tiles = new byte[cols][rows];
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                tiles[col][row] = data[engine.readPos++];
            }
        }
    }

    // Attribute of the tile at (col, row); 0 for an empty cell.
    byte attributeAt(int col, int row) {
        byte tile = tiles[col][row];
        return tile < 0 ? 0 : attributes[tile];
    }
}
