/*
 * Shows a waiting screen while the application loads or a task runs, redrawn by its own thread.
 * The constructor measures the font, adds the exit command when allowed and starts run(). run()
 * calls refresh() every 300 ms, or every 1000 ms in mode 2, until status becomes 99 or a Throwable
 * occurs, then shows the main screen and releases resources. Other code drives the display through
 * setStatus(), addProgress(), hasSession and closeFlag. paint() turns these into a status line
 * with a five-cell animation, or in mode 2 a percentage bar, and exits go through
 * cancelAndReturn(), which aborts the background task.
 */
package unnamed;

import cn.uc.application.app.WebClient;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 程序加载等待画面
 */
public final class LoadingCanvas extends BaseScreen
        implements Runnable, CommandListener {
    /**
     * Its loadingDone flag is set when run() ends.
     */
    private WebClient client = null;

    /**
     * Display
     */
    private Display display = null;

    /**
     * 画布宽度
     */
    private int screenWidth = 0;

    /**
     * 画布高度
     */
    private int screenHeight = 0;

    /**
     * 重新绘制标志
     */
    private boolean needsRedraw = true;

    /**
     * 是否非索尼爱立信平台
     */
    private boolean isNotSonyEricsson = false;

    /**
     * 当前进行状态
     */
    private int status = 0;

    /**
     * 退出按钮的位置
     */
    private int exitX = 0;

    /**
     * exitX and exitY are the top-left corner of the drawn exit label; pointerPressed treats any
     * point below and to the right of it as an exit tap.
     */
    private int exitY = 0;

    /**
     * 等待动画的帧数
     */
    private int animFrame = 0;

    /**
     * 用于停止操作
     */
    public byte closeFlag = 0;

    /**
     * 退出Command
     */
    private Command exitCommand = new Command(Strings.get(143),
            Command.CANCEL, 0);

    /**
     * 是否有后台会话
     */
    public boolean hasSession = false;

    /**
     * 运行模式
     */
    public byte mode = 0;

    /**
     * 字体
     */
    private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
            Font.SIZE_SMALL);

    /**
     * 行高
     */
    private int lineHeight = 0;

    /**
     * 图片顶
     */
    private Image topImage = null;

    /**
     * 图片底
     */
    private Image bottomImage = null;

    /**
     * 各帧图案
     */
    private Image[] frameImages = null;

    /**
     * 文字绘制位置
     */
    private int textY = 0;

    /**
     * 动画绘制位置
     */
    private int barY = 0;

    /**
     * 文字区域高度
     */
    private int barSpace = 0;

    /**
     * 是否第一次运行
     */
    private boolean firstRun = true;

    /**
     * 创建等待画面
     *
     * @param client WebClient
     */
    public LoadingCanvas(WebClient client) {
        // Mode 0 is the default, which also runs Utils.prepareLoad().
        this(client, 0);
    }

    /**
     * 创建等待画面
     *
     * @param client WebClient
     * @param mode int
     */
    public LoadingCanvas(WebClient client, int mode) {
        // Mode 0 prepares loading and prefixes session text, mode 1 allows exit and has its own
        // error text, and mode 2 draws the progress bar; any other value uses the status-line
        // branch of paint().
        if (mode == 0)
            Utils.prepareLoad();

        this.client = client;
        this.display = client.display;
        this.mode = (byte) mode;

        // 尽量全屏幕显示
        try {
            // Full screen is requested only when commands are not used, and any Throwable from the
            // request is ignored.
            if (!AppCore.usesCommands())
                setFullScreenMode(true);
        } catch (Throwable e) {
        }

        // 初始化参数
        lineHeight = font.getHeight() + 2;

        // 字体过小时，使用更大的字体
        if (font.getHeight() <= 9)
            lineHeight = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
                    Font.SIZE_LARGE).getHeight() + 1;

        Utils.prepareScreen();

        // 窗口事件及按钮
        if (AppCore.usesCommands()) {
            // hasSession still holds its initial false here, because it can only be set on the
            // finished object, so the command is added only for mode 1.
            if (isExitAllowed()) {
                addCommand(exitCommand);
                setCommandListener(this);
            }
        }

        // 检测是否为索尼爱立信平台
        String platform = Utils.getProperty("microedition.platform");

        // A missing property is replaced so that the indexOf test below cannot throw.
        platform = (platform != null ? platform.toLowerCase() : "");

        // When this is false, paint() redraws the static background on every call and keeps the
        // loaded images instead of dropping them after each redraw.
        isNotSonyEricsson = platform.indexOf("sonyericsson") == -1;

        // 开启动画线程
        new Thread(this).start();
    }

    /**
     * 当窗口显示时
     */
    protected final void showNotify() {
        // Forces the next paint to redraw the background and images, not only the status strip.
        needsRedraw = true;
    }

    /**
     * 当窗口尺寸改变时
     *
     * @param w int
     * @param h int
     */
    public final void sizeChanged(int w, int h) {
        // The next paint reads the new size itself; this flag only forces the full redraw.
        needsRedraw = true;
    }

    /**
     * 当命令按下时
     *
     * @param c Command
     * @param d Displayable
     */
    public final void commandAction(Command c, Displayable d) {
        if (exitCommand == c)
            cancelAndReturn();
    }

    /**
     * 当按下键盘时
     *
     * @param keyCode int
     */
    public final void handleKeyPressed(int keyCode) {
        // Only these raw codes count as exit keys, and only while isExitAllowed() holds; every
        // other key is ignored.
        if (keyCode == -7 || keyCode == -22 ||
                keyCode == 22 || keyCode == 67 ||
                keyCode == 68 || keyCode == 106 ||
                keyCode == -203 || keyCode == 112 || keyCode == 57346)
            if (isExitAllowed())
                cancelAndReturn();
    }

    /**
     * 当点击屏幕时
     *
     * @param x int
     * @param y int
     */
    protected final void pointerPressed(int x, int y) {
        // Exit键区域
        if (x > exitX && y > exitY)
            if (isExitAllowed())
                cancelAndReturn();
    }

    /**
     * 退出操作
     */
    private void cancelAndReturn() {
        // Set before serviceRepaints so that the pending paint already shows the interrupted text.
        closeFlag = -1;
        serviceRepaints();

        // 查找任务
        Background background = (WebClient.mainScreen != null) ?
                WebClient.mainScreen.getBackground() : null;
        Task task;

        // Without a main screen, a background or an active task, nothing is aborted, though
        // closeFlag stays -1.
        if (background != null && (task = background.task) != null && task.isActive()) {
            task.setAborted(true);

            // 设置后台状态
            background.setState(0);

            // 状态在0到50之间且模式为0时关闭任务
            // A failing close is turned into status 99, which makes run() show the error text and
            // return to the main screen.
            if (status < 51 && status >= 0 && mode == 0) {
                try {
                    task.close(false);
                } catch (Throwable e) {
                    setStatus(99);
                }
            }
        }
    }

    /**
     * 绘制
     *
     * @param g Painter
     */
    public final void paint(Painter g) {
        screenWidth = getWidth();
        screenHeight = getHeight();

        try {
            // Mode 2 draws a title image, wrapped text and a percentage bar; other modes draw two
            // images, a status line and a dot animation.
            if (mode == 2) {
                // 画面改变时
                if (screenWidth != getWidth() || screenHeight != getHeight() ||
                        needsRedraw || !isNotSonyEricsson) {
                    // 图片
                    if (topImage == null)
                        topImage = (screenHeight >= 200 ?
                                    Utils.loadImage("30") :
                                    Utils.loadImage("29"));

                    g.setColor(8368345);
                    g.fillRect(0, 0, screenWidth, screenHeight);

                    // 中央置顶
                    barY = (screenHeight -
                            (topImage.getHeight() + (lineHeight << 2))) >> 1;

                    // The image block is centred with room for four text lines: for a 320-pixel
                    // screen, a 100-pixel image and lineHeight 15, barY is (320 - 160) >> 1 = 80,
                    // then 180 once the image height is added.
                    g.drawImage(topImage, (screenWidth - topImage.getWidth()) >> 1,
                            barY, Graphics.TOP | Graphics.LEFT);

                    barY += topImage.getHeight();

                    // Dropping the image makes the next full redraw load it again.
                    if (isNotSonyEricsson)
                        topImage = null;
                }

                // 进度条宽度
                int barWidth = screenWidth - 20 - 20;
                String text = Strings.get(186);

                // 分行绘制
                char[][] wText = Utils.wrapText(text, barWidth, font, -1);
                // This local textY shadows the field. It is advanced by lineHeight before each
                // line is drawn, so the first line sits one line below the computed start.
                int textY = barY +
                        ((screenHeight - barY -
                                (lineHeight * (wText.length + 3))) >> 1) - 10;

                g.setFont(font);
                g.setColor(3432589);

                for (int i = 0; i < wText.length; i++) {
                    g.drawChars(wText[i], 0, wText[i].length,
                            (screenWidth -
                                    font.charsWidth(wText[i], 0,
                                    wText[i].length)) >> 1, textY += lineHeight);
                }

                // 绘制进度框
                g.setColor(8882055);

                // The bar starts one and a half lines below the last text line and is clamped so
                // it stays above the screen's bottom line.
                int by = textY + (lineHeight + (lineHeight >> 1));

                by = (by < screenHeight - lineHeight ? by :
                      screenHeight - lineHeight - 2);

                // After the frame, and before the fill is drawn, each paint nudges a progress of
                // 60 to 98 up by one, capped at 99. The bar keeps creeping while waiting, and 100
                // or values under 60 stay as addProgress left them.
                g.drawRect(20, by, barWidth, lineHeight - 2);

                // 进度内容
                progress = (progress != 100 && progress >= 60 ?
                            Math.min(progress + 1, 99) :
                            progress);

                g.setColor(0xE1760B);

                // The fill width scales with progress: on a 240-pixel screen barWidth is 200, so
                // at 50% it is 200 * 50 / 100 - 3 = 97 pixels, inset two pixels inside the frame.
                g.fillRect(22, by + 2, barWidth * progress / 100 - 3, lineHeight - 5);

                // 进度百分比
                g.setColor(8882055);

                String pStr = progress + "%";
                int pStrW = font.stringWidth(pStr);

                // The percentage is right-aligned just inside the frame's right edge, on the bar's
                // row.
                g.drawAlignedString(pStr, screenWidth - pStrW - 23, by, pStrW, lineHeight, 2, 2);
            } else {
                // 特定机型(s8003)首次运行时的处理
                if (mode == 0) {
                    // This runs on the first matching paint only, because firstRun is cleared, so
                    // the cache reset and compact mode are applied once per screen.
                    if (firstRun && AppCore.platform.indexOf("s8003") != -1) {
                        Utils.resetCache();
                        Utils.setCompactMode(true);

                        firstRun = false;
                        AppCore.getCurrentScreen().redraw();
                    }
                }

                if (screenWidth != getWidth() || screenHeight != getHeight() ||
                        needsRedraw || !isNotSonyEricsson) {
                    g.setColor(8368345);
                    g.fillRect(0, 0, screenWidth, screenHeight);

                    // 是否有上图
                    boolean hasTopImage = screenHeight >= 220;

                    // 图片
                    if (topImage == null)
                        topImage = Utils.loadImage("30");

                    if (bottomImage == null)
                        bottomImage = Utils.loadImage("29");

                    // 中央置顶
                    int tiHeight = (hasTopImage ? topImage.getHeight() : 0);
                    int biHeight = bottomImage.getHeight();
                    int height = tiHeight + biHeight + lineHeight + 10;

                    // For a 320-pixel screen, a 60-pixel top image, a 40-pixel bottom image and
                    // lineHeight 15, height is 125 and space is (320 - 125 - 15) / 6 = 30. y is
                    // then 45 + 30 = 75, the bottom image goes to 75 + 60 + 15 = 150, textY to 220
                    // and barY to 265, and barSpace ends at 55.
                    int space = (screenHeight - height - lineHeight) / 6;

                    // A space of 10 or less, including a negative one on small screens, adds a
                    // two-pixel margin instead of adding space again.
                    int y = space * 3 / 2 + (space > 10 ? space : 2);

                    if (hasTopImage)
                        g.drawImage(topImage, (screenWidth - topImage.getWidth()) >> 1,
                                y, Graphics.TOP | Graphics.LEFT);

                    y += tiHeight + (space >> 1);

                    g.drawImage(bottomImage,
                            (screenWidth - bottomImage.getWidth()) >> 1, y,
                            Graphics.TOP | Graphics.LEFT);

                    // 动态区域起始位置
                    textY = y + biHeight + space;
                    barSpace = lineHeight + space;
                    barY = textY + barSpace;
                    // barSpace grows by 10 only after barY is set, so the strip cleared on each
                    // paint covers the text line and 10 pixels of the animation row.
                    barSpace += 10;

                    // 绘制Exit按钮
                    if (isExitAllowed()) {
                        // The label sits in the bottom-right corner, and these are the coordinates
                        // pointerPressed tests against.
                        exitX = screenWidth -
                                font.stringWidth(Strings.get(143)) -
                                2;
                        exitY = screenHeight - lineHeight - 2;

                        g.setFont(font);
                        g.setColor(3432589);

                        g.drawString(Strings.get(143), exitX, exitY,
                                Graphics.TOP | Graphics.LEFT);
                    }

                    // 非索尼爱立信时释放图片
                    if (isNotSonyEricsson) {
                        topImage = null;
                        bottomImage = null;
                    }

                    // After this, later paints redraw only the text and animation strip until
                    // showNotify or sizeChanged sets the flag again, or when the vendor check in
                    // the constructor matched.
                    needsRedraw = false;
                }

                // 绘制文字
                g.setColor(8368345);
                // The strip is cleared each time so a shorter new text leaves no remnants of the
                // previous one.
                g.fillRect(0, textY, screenWidth, barSpace);

                // Copies are taken once so a single paint uses one consistent pair even if another
                // thread changes the fields.
                int tempStatus = status;
                byte tempFlag = closeFlag;

                // 操作
                String text = (mode == 0 ?
                               (hasSession ? Strings.get(174) :
                                Strings.get(184)) : "");

                // 进度提示
                if (tempFlag == -1) { //中断了
                    // An interruption replaces the whole text, including the session prefix.
                    text = Strings.get(181);
                } else {
                    // Statuses not listed, such as 0, add nothing, which leaves only the mode 0
                    // prefix or an empty line.
                    switch (tempStatus) {
                    case 1:
                        text += Strings.get(175);

                        break;

                    case 2:
                        text += Strings.get(176);

                        break;

                    case 3:
                        text += Strings.get(177);

                        break;

                    case 20:
                    case 21:
                    case 22:
                    case 23:
                        // Statuses 20 to 23 show their value minus 19 between two copies of
                        // Strings.get(187), so 22 shows 3.
                        text += Strings.get(182) + "[" +
                                Strings.get(187) +
                                (tempStatus - 19) +
                                Strings.get(187) + "]";
                        break;

                    case 50:
                        text += Strings.get(178);

                        break;

                    case 51:
                        text += Strings.get(179);
                        break;

                    case 99: //错误
                        text += (mode == 1 ?
                                 Strings.get(185) :
                                 Strings.get(180));

                        break;
                    }
                }

                g.setFont(font);
                g.setColor(3432589);

                g.drawString(text, (screenWidth - font.stringWidth(text)) >> 1, textY,
                        Graphics.TOP | Graphics.LEFT);

                // 绘制动画
                if (frameImages == null) {
                    frameImages = new Image[2];
                    frameImages[0] = Utils.loadImage("31");
                    frameImages[1] = Utils.loadImage("32");
                }

                // Five cells 15 pixels apart span 70 pixels and are centred, so on a 240-pixel
                // screen the first cell starts at 85.
                int fx = (screenWidth - (15 * 5 - 5)) >> 1;

                for (int i = 0; i < 5; i++) {
                    if (i == animFrame) {
                        g.drawImage(frameImages[1], fx + (15 * i), barY,
                                Graphics.TOP | Graphics.LEFT);
                    } else {
                        g.drawImage(frameImages[0], fx + (15 * i), barY,
                                Graphics.TOP | Graphics.LEFT);
                    }
                }

                // The highlighted cell advances once per paint and wraps back to the first after
                // the fifth.
                animFrame = (animFrame + 1) % 5;
            }
        } catch (Throwable e) {
        }
    }

    /**
     * 更新操作和状态
     *
     * @param status int
     */
    public synchronized final void setStatus(int status) {
        // Synchronized against other setStatus callers; run() reads status without the lock and
        // reacts to 99 on its next pass.
        this.status = status;
        refresh();
    }

    /**
     * 自动重新绘制
     */
    public final void run() {
        // 模式2时刷新间隔较长
        long timeout = (mode == 2 ? 1000 : 300);

        try {
            while (true) {
                // The loop ends only through the status-99 branch or a Throwable, such as an
                // interrupt during sleep.
                Thread.sleep(timeout);

                // 异常时，返回前页
                if (status == 99) {
                    refresh();

                    // The extra sleep keeps the error text on screen for one more interval.
                    Thread.sleep(timeout);

                    // The switch happens only if this screen is still shown, so a screen set
                    // meanwhile elsewhere is not replaced.
                    if (this.equals(display.getCurrent()))
                        display.setCurrent(WebClient.mainScreen);

                    break;
                }

                refresh();
            }
        } catch (Throwable e) {
            try {
                if (WebClient.mainScreen != null)
                    display.setCurrent(WebClient.mainScreen);
                else {
                    // With no main screen yet, it waits ten seconds and then sets whatever
                    // mainScreen holds.
                    Thread.sleep(10000);
                    display.setCurrent(WebClient.mainScreen);
                }
            } catch (Exception e1) {
            }
        } finally {
            // Runs on every exit from run(), so loadingDone is set and the controller's reference
            // is cleared after both normal and failed endings.
            client.loadingDone = true;

            // 释放资源
            releaseResources();
            WebClient.controller.loadingScreen = null;
        }
    }

    /**
     * 下载进度
     */
    private int progress = 0;

    public final void addProgress(int add) {
        // Below 60, increments add up; otherwise the value jumps to add only when add is at least
        // the current value. Progress 50 with add 20 stays 50, while progress 10 with add 70
        // becomes 70.
        if (progress + add < 60) //60%以内逐渐增加
            progress += add;
        else if (progress <= add) //增量不小于当前进度时直接设为增量
            progress = add;

        // serviceRepaints makes the caller wait until the requested repaint has been painted.
        repaint();
        serviceRepaints();
    }

    /**
     * 是否允许退出
     *
     * @return boolean
     */
    private boolean isExitAllowed() {
        // 有会话或模式1时允许退出
        return hasSession || mode == 1;
    }

    /**
     * 清空所有资源
     */
    private void releaseResources() {
        // After this, a paint that reaches the font or images throws, and paint() swallows the
        // Throwable.
        font = null;
        exitCommand = null;
        frameImages = null;
        topImage = null;
        bottomImage = null;
    }

}
