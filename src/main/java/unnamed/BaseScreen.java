package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * 画面基类：绘制和按键交给子类处理
 */
public class BaseScreen extends Canvas {
    /**
     * 绘制
     *
     * @param g Graphics
     */
    protected final void paint(Graphics g) {
        // Subclasses draw through Painter, so any drawing can be redirected by overriding Painter.
        paint(new Painter(g));
    }

    /**
     * 绘制画面内容
     *
     * @param g Painter
     */
    public void paint(Painter g) {
    }

    /**
     * final, so every key press reaches handleKeyPressed.
     */
    protected final void keyPressed(int keyCode) {
        handleKeyPressed(keyCode);
    }

    /**
     * 处理按键
     *
     * @param keyCode int
     */
    public void handleKeyPressed(int keyCode) {
    }

    /**
     * 立即重新绘制
     */
    public final void refresh() {
        repaint();
        // serviceRepaints blocks until the pending paint has run; redraw only queues it.
        serviceRepaints();
    }

    /**
     * 请求重新绘制
     */
    public final void redraw() {
        repaint();
    }
}
