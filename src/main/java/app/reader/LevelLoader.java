package app.reader;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * A level file: the map size, the tile size, the two tilesets and the two tile layers
 * (level<N>.map); and the units of a level built from level<N>.map.items.
 */
public final class LevelLoader {
    public int cols;
    public int rows;
    public byte tileWidth;
    public byte tileHeight;
    // Tile indices per layer (0 = ground, 1 = overlay), row by row; overlay 0 is empty.
    public byte[][] layers = new byte[2][];
    private byte[] suffixes = new byte[2];

    private static DataInputStream open(String name) {
        byte[] data = ResourceLoader.getInstance().readBytes(name);
        if (data == null) {
            throw new RuntimeException("missing " + name);
        }
        return new DataInputStream(new ByteArrayInputStream(data));
    }

    // u8 cols, u8 rows, u8 tile width, u8 tile height, u8 ground tileset, u8 overlay tileset,
    // then the ground and the overlay layer, cols * rows bytes each.
    public static LevelLoader load(String name) {
        LevelLoader level = new LevelLoader();
        DataInputStream in = open(name);
        try {
            level.cols = in.readUnsignedByte();
            level.rows = in.readUnsignedByte();
            level.tileWidth = in.readByte();
            level.tileHeight = in.readByte();
            in.readFully(level.suffixes);
            for (int l = 0; l < 2; l++) {
                level.layers[l] = new byte[level.cols * level.rows];
                in.readFully(level.layers[l]);
            }
        } catch (IOException e) {
            throw new RuntimeException("bad " + name);
        }
        return level;
    }

    // The number X of tileset<X>.png and graphicSet<X>.nfo for layer ts.
    public int tilesetSuffix(byte ts) {
        return suffixes[ts];
    }

    // u8 item count, u8 soldier count, the item records (Vehicle.readUnit), then the soldier
    // records (Vehicle.readVehicle). The slots of records that make no unit stay null.
    public static Vehicle[] loadUnits(String name) {
        DataInputStream in = open(name);
        try {
            int items = in.readUnsignedByte();
            int soldiers = in.readUnsignedByte();
            Vehicle[] units = new Vehicle[items + soldiers];
            for (int i = 0; i < items; i++) {
                units[i] = Vehicle.readUnit(in);
            }
            for (int i = 0; i < soldiers; i++) {
                units[items + i] = Vehicle.readVehicle(in);
            }
            return units;
        } catch (IOException e) {
            throw new RuntimeException("bad " + name);
        }
    }
}
