/*
 * Wraps a Graphics so screens draw through methods that can be overridden. Each call goes to the
 * wrapped Graphics, and drawAlignedString places text in a box using the current font's width and
 * height.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 绘图工具，包装Graphics
 */
public class Painter {
    private final Graphics g;

    public Painter(Graphics g) {
        this.g = g;
    }

    public void setColor(int rgb) {
        g.setColor(rgb);
    }

    public void fillRect(int x, int y, int w, int h) {
        g.fillRect(x, y, w, h);
    }

    public void drawRect(int x, int y, int w, int h) {
        g.drawRect(x, y, w, h);
    }

    public void setFont(Font font) {
        g.setFont(font);
    }

    public void drawImage(Image img, int x, int y, int anchor) {
        g.drawImage(img, x, y, anchor);
    }

    public void drawString(String str, int x, int y, int anchor) {
        g.drawString(str, x, y, anchor);
    }

    /**
     * 以左上角为基准绘制字符
     */
    public void drawChars(char[] data, int offset, int length, int x, int y) {
        g.drawChars(data, offset, length, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * 在区域内对齐绘制文字
     *
     * @param hAlign int 2时水平居中，否则靠左
     * @param vAlign int 2时垂直居中，否则靠上
     */
    public void drawAlignedString(String str, int x, int y, int w, int h,
                                  int hAlign, int vAlign) {
        Font font = g.getFont();

        g.drawString(str, align(x, w, font.stringWidth(str), hAlign),
                align(y, h, font.getHeight(), vAlign), Graphics.TOP | Graphics.LEFT);
    }

    private static int align(int pos, int space, int size, int align) {
        // With align 2 the text shifts by half the leftover space. For example, pos 10, space 100
        // and size 40 give 10 + 30 = 40. Any other align keeps pos. If size exceeds space the
        // shift is negative, since the arithmetic shift keeps the sign.
        return pos + (align == 2 ? (space - size) >> 1 : 0);
    }
}
