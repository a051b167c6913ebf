// Replacement for the shop's own server (which can't be had), used by the tests and the start class:
// the pictures it serves — solid placeholder PNGs (a colour per name) and real QR codes (zxing core).
package shopserver;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import javax.imageio.ImageIO;

final class Pics {
    private Pics() {}

    /** A 120x120 PNG of one colour derived from the name, so different names give different colours. */
    static byte[] solid(String name) {
        int h = name.hashCode() * 0x9E3779B1;
        int rgb = java.awt.Color.HSBtoRGB(((h >>> 8) & 0xffff) / 65536f, 0.45f + (h & 0x3f) / 200f, 0.85f);
        int[] px = new int[120 * 120];
        java.util.Arrays.fill(px, rgb);
        BufferedImage img = new BufferedImage(120, 120, BufferedImage.TYPE_INT_RGB);
        img.setRGB(0, 0, 120, 120, px, 0, 120);
        return png(img);
    }

    /** A PNG holding a QR code of the text. */
    static byte[] qr(String text) {
        try {
            BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
            BufferedImage img = new BufferedImage(m.getWidth(), m.getHeight(), BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < m.getHeight(); y++)
                for (int x = 0; x < m.getWidth(); x++) img.setRGB(x, y, m.get(x, y) ? 0 : 0xffffff);
            return png(img);
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    private static byte[] png(BufferedImage img) {
        try {
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            ImageIO.write(img, "png", o);
            return o.toByteArray();
        } catch (java.io.IOException e) { throw new IllegalStateException(e); }
    }
}
