package app.reader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

// Reads resource files from the root of the jar.
public final class ResourceLoader {
    private static ResourceLoader instance;

    public static ResourceLoader getInstance() {
        if (instance == null) {
            instance = new ResourceLoader();
        }
        return instance;
    }

    // The whole file, or null when it is missing or cannot be read.
    public byte[] readBytes(String name) {
        InputStream in = getClass().getResourceAsStream("/" + name);
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        } finally {
            try {
                in.close();
            } catch (IOException e) {
            }
        }
    }

    // Never null: a missing or broken PNG gives an opaque black 128x128 image.
    public static Image loadImage(String name) {
        byte[] data = getInstance().readBytes(name);
        if (data != null) {
            try {
                return Image.createImage(data, 0, data.length);
            } catch (IllegalArgumentException e) {
            }
        }
        int[] black = new int[128 * 128];
        for (int i = 0; i < black.length; i++) {
            black[i] = 0xFF000000;
        }
        return Image.createRGBImage(black, 128, 128, false);
    }
}
