package unnamed;

import cn.uc.application.app.WebClient;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

/**
 * 主画面核心：显示加载的页面，5键重新加载首页。
 * Its paint is a plain stand-in for a page renderer: the page is drawn as wrapped text.
 */
public abstract class AppCore extends BaseScreen {
    /**
     * 平台名称（小写）
     */
    public static String platform = "";

    /**
     * 设置内容：首页地址
     */
    public static String settingsData = null;

    private WebClient client = null;

    /**
     * 后台会话
     */
    private Background background = new Background();

    private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
            Font.SIZE_SMALL);

    public AppCore(WebClient client) {
        this.client = client;
    }

    /**
     * 是否使用Command，否则全屏并自己绘制Exit
     *
     * @return boolean
     */
    public static boolean usesCommands() {
        // "true".equals gives false when the property is absent.
        return "true".equals(WebClient.controller.getAppProperty("Use-Commands"));
    }

    /**
     * 当前显示的画面
     *
     * @return BaseScreen
     */
    public static BaseScreen getCurrentScreen() {
        // The current Displayable must be a BaseScreen, or this cast throws ClassCastException.
        return (BaseScreen) WebClient.controller.display.getCurrent();
    }

    public Background getBackground() {
        return background;
    }

    /**
     * 转换按键代码
     *
     * @param keyCode int
     * @return int
     */
    public abstract int mapKeyCode(int keyCode);

    /**
     * 以分行文字绘制页面
     *
     * @param g Painter
     */
    public void paint(Painter g) {
        int lineHeight = font.getHeight();
        // Width leaves a 2-pixel margin on each side; lines below the screen are dropped. A height
        // of 320 with 16-pixel lines allows 20 lines.
        char[][] lines = Utils.wrapText(background.getPage(), getWidth() - 4, font,
                getHeight() / lineHeight);

        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setFont(font);
        g.setColor(0);

        for (int i = 0; i < lines.length; i++)
            g.drawChars(lines[i], 0, lines[i].length, 2, i * lineHeight);
    }

    /**
     * 5键重新加载首页
     *
     * @param keyCode int
     */
    public void handleKeyPressed(int keyCode) {
        // The key goes through mapKeyCode first, so on mapped devices a letter key can count as 5.
        if (mapKeyCode(keyCode) == Canvas.KEY_NUM5)
            client.load(1);
    }
}
