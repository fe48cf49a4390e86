/*
 * Shared by the printer stand-ins in stubs/: the paper that a stand-in printer prints on. Text is
 * appended to <printer.out>/<device>.txt; each bitmap and barcode is saved beside it as a PNG,
 * named in the text where it was printed. paperOut() and labelMode() give the printer's state
 * from the system properties printer.paper (in/out) and printer.mode (receipt/label).
 */
package paper;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

public final class Paper {
    private Paper() {
    }

    public static File folder() {
        File folder = new File(System.getProperty("printer.out", "target/printer-out"));
        folder.mkdirs();
        return folder;
    }

    public static boolean paperOut() {
        return "out".equals(System.getProperty("printer.paper", "in"));
    }

    public static boolean labelMode() {
        return "label".equals(System.getProperty("printer.mode", "receipt"));
    }

    public static synchronized void text(String device, String text) {
        try (Writer out = new OutputStreamWriter(
                new FileOutputStream(new File(folder(), device + ".txt"), true), StandardCharsets.UTF_8)) {
            out.write(text);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static synchronized void bitmap(String device, Bitmap bitmap) {
        File file = new File(folder(), device + "-" + folder().list().length + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        text(device, "[bitmap " + bitmap.getWidth() + "x" + bitmap.getHeight() + " " + file.getName() + "]\n");
    }

    /** Draws a barcode, each bar module moduleWidth dots wide, and prints it as a bitmap with its text below. */
    public static void barcode(String device, String content, BarcodeFormat format, int moduleWidth, int height) {
        try {
            BitMatrix matrix = new MultiFormatWriter().encode(content, format, 0, height);
            int module = Math.max(1, moduleWidth);
            int width = matrix.getWidth() * module;
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    pixels[y * width + x] = matrix.get(x / module, y) ? 0xFF000000 : 0xFFFFFFFF;
                }
            }
            bitmap(device, Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888));
            text(device, content + "\n");
        } catch (WriterException | IllegalArgumentException e) {
            text(device, "[barcode not printable: " + content + "]\n");
        }
    }
}
