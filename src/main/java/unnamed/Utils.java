/*
 * Helpers for startup and drawing. They read a system property without failing, load PNG resources
 * with optional caching, break text into lines that fit a pixel width, and choose the start page
 * from saved settings or the Home-URL application property.
 */
package unnamed;

import cn.uc.application.app.WebClient;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * 常用工具
 */
public final class Utils {
    /**
     * 图片缓存
     */
    private static Hashtable imageCache = new Hashtable();

    /**
     * 节省内存模式，不缓存图片
     */
    private static boolean compactMode = false;

    /**
     * 取得系统属性，失败时返回null
     *
     * @param key String
     * @return String
     */
    public static String getProperty(String key) {
        try {
            return System.getProperty(key);
        } catch (Throwable e) {
            // Catches every Throwable, so any failure while reading the property gives null.
            return null;
        }
    }

    /**
     * 读取图片/name.png
     *
     * @param name String
     * @return Image
     */
    public static Image loadImage(String name) throws IOException {
        Image image = (Image) imageCache.get(name);

        if (image == null) {
            image = Image.createImage("/" + name + ".png");

            // In compact mode the image is still returned but not stored, so each call creates it
            // again.
            if (!compactMode)
                imageCache.put(name, image);
        }

        return image;
    }

    /**
     * 清空图片缓存
     */
    public static void resetCache() {
        imageCache.clear();
    }

    public static void setCompactMode(boolean compact) {
        compactMode = compact;
    }

    /**
     * 按行尾和宽度分行
     *
     * @param text String
     * @param width int
     * @param font Font
     * @param maxLines int 最多行数，-1时不限
     * @return char[][]
     */
    public static char[][] wrapText(String text, int width, Font font, int maxLines) {
        Vector lines = new Vector();
        char[] chars = text.toCharArray();
        int start = 0;
        int lineWidth = 0;

        // Stops once maxLines lines are collected; with -1 the count never matches, so all text is
        // wrapped. i runs one past the end so the last line is added even without a trailing
        // newline.
        for (int i = 0; i <= chars.length && lines.size() != maxLines; i++) {
            if (i == chars.length || chars[i] == '\n') {
                addLine(lines, chars, start, i);
                start = i + 1;
                lineWidth = 0;
            } else if ((lineWidth += font.charWidth(chars[i])) > width && i > start) {
                addLine(lines, chars, start, i);
                start = i;
                lineWidth = font.charWidth(chars[i]);
            }
        }

        char[][] result = new char[lines.size()][];
        lines.copyInto(result);

        return result;
    }

    private static void addLine(Vector lines, char[] chars, int start, int end) {
        char[] line = new char[end - start];
        System.arraycopy(chars, start, line, 0, line.length);
        lines.addElement(line);
    }

    /**
     * 程序启动时恢复设置，没有保存过时使用Home-URL属性
     */
    public static void prepareLoad() {
        AppCore.settingsData = SettingsStore.load();

        if (AppCore.settingsData == null)
            AppCore.settingsData = WebClient.controller.getAppProperty("Home-URL");
    }

    /**
     * 为画面图片释放内存
     */
    public static void prepareScreen() {
        System.gc();
    }
}
