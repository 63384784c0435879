package sss.buoy;

import com.daltalin.myutils.MyUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Random;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.xml.parsers.DocumentBuilderFactory;

import net.objecthunter.exp4j.ExpressionBuilder;
import org.w3c.dom.Document;

/**
 * Static helpers used throughout Buoy: logging, formatting, parsing, dialogs and colours.
 */
class Utils extends MyUtils {

    /**
     * Holds no characters that a file name may not, e.g. "2026-12-18_10-15-00".
     */
    static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
    static final DecimalFormat formatter_2dp = numberFormat(2);
    private static final Random random = new Random();

    /**
     * Prints the message and adds it to the Terminal panel when level is within the verbosity
     * level. The panel is skipped while Buoy is still setting up its static fields.
     */
    static void consolePrintln(String message, int level) {
        if (level > Buoy.getVerbosityLevel()) return;
        System.out.println(message);
        if (Buoy.monitor != null) Buoy.monitor.addMessage(String.valueOf(message));
    }

    static void consolePrintln(String message) {
        consolePrintln(message, 99);
    }

    static void consolePrint(String message) {
        if (99 > Buoy.getVerbosityLevel()) return;
        System.out.print(message);
        if (Buoy.monitor != null) Buoy.monitor.addMessage(message);
    }

    static void delay(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Exactly that many decimals, no grouping and '.' as the separator, e.g. 2 gives "1234.50".
     */
    static DecimalFormat numberFormat(int decimals) {
        DecimalFormat format = new DecimalFormat("0", DecimalFormatSymbols.getInstance(Locale.ROOT));
        format.setGroupingUsed(false);
        format.setMinimumFractionDigits(decimals);
        format.setMaximumFractionDigits(decimals);
        return format;
    }

    static String format16bit(int i) {
        return String.format("%04X", i & 0xFFFF);
    }

    static String format8bit(byte b) {
        return String.format("%02X", b & 0xFF);
    }

    static int parseInt(String s) {
        return (int) parseLong(s);
    }

    /**
     * Decimal or 0x-prefixed hex; dots are dropped, so "0.21.1210" reads as 211210.
     */
    static long parseLong(String s) {
        s = s.trim();
        if (s.toLowerCase().startsWith("0x")) return Long.parseLong(s.substring(2), 16);
        return Long.parseLong(s.replace(".", ""));
    }

    static Float eval(Float x, String equation) {
        return (float) new ExpressionBuilder(equation).variable("x").build().setVariable("x", x).evaluate();
    }

    /**
     * Parses a file path, or else a class-path resource of that name.
     */
    static Document loadDoc(String path) {
        try {
            File file = new File(path);
            if (file.exists()) return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
            try (InputStream in = Buoy.class.getClassLoader().getResourceAsStream(path)) {
                return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
            }
        } catch (Exception e) {
            throw new RuntimeException("Could not load " + path, e);
        }
    }

    /**
     * The files of a resource folder beside Buoy's class when it lies on disk; none inside a jar.
     */
    static File[] getResourceFolderFiles(String folder) {
        URL url = Buoy.class.getResource(folder);
        try {
            if (url == null || !url.getProtocol().equals("file")) return new File[0];
            File[] files = new File(url.toURI()).listFiles();
            return files != null ? files : new File[0];
        } catch (Exception e) {
            return new File[0];
        }
    }

    static void showErrorMessage(String message) {
        showErrorMessage(message, null);
    }

    static void showErrorMessage(String message, Component parent) {
        consolePrintln(message, 0);
        JOptionPane.showMessageDialog(parent, message, "Error", JOptionPane.ERROR_MESSAGE);
    }

    static void showAlert(String message) {
        consolePrintln(message, 0);
        JOptionPane.showMessageDialog(null, message, "Buoy", JOptionPane.INFORMATION_MESSAGE);
    }

    static void applyFileFilter(JFileChooser chooser, String extension) {
        chooser.setFileFilter(new FileNameExtensionFilter(extension, extension));
    }

    static Font scaleFontBy(Font font, float factor) {
        return font.deriveFont(font.getSize2D() * factor);
    }

    /**
     * The image scaled to width by height, every pixel in the one colour with its alpha kept. A
     * null colour, as a look and feel without that key gives, keeps the image's own colours.
     */
    static BufferedImage colorizeAndResize(BufferedImage image, Color color, int width, int height) {
        BufferedImage out = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(image, 0, 0, width, height, null);
        g.dispose();
        if (color == null) return out;
        int rgb = color.getRGB() & 0xFFFFFF;
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                out.setRGB(x, y, (out.getRGB(x, y) & 0xFF000000) | rgb);
            }
        }
        return out;
    }

    static Color invertColor(Color color) {
        return new Color(255 - color.getRed(), 255 - color.getGreen(), 255 - color.getBlue(), color.getAlpha());
    }

    static Color changeAlpha(Color color, int alpha) {
        return new Color(color.getRed(), color.getGreen(), color.getBlue(), alpha);
    }

    static Color generateRandomColor() {
        return new Color(random.nextInt(256), random.nextInt(256), random.nextInt(256));
    }

    /**
     * Black on a light colour, white on a dark one.
     */
    static Color getColorContrast(Color color) {
        double luminance = 0.299 * color.getRed() + 0.587 * color.getGreen() + 0.114 * color.getBlue();
        return luminance > 128 ? Color.BLACK : Color.WHITE;
    }
}
