/*
 * Starts the program and reloads its start page. The first start records the display, the running
 * instance and the lowercased platform name, and passes that name to KeyMapper.detectDevice. Every
 * start or resume then calls load, which shows a fresh LoadingCanvas and has the main screen's
 * Background fetch AppCore.settingsData on its own thread. AppCore, Task and the test read the
 * static controller and mainScreen, so startApp must run before them.
 */
package cn.uc.application.app;

import unnamed.AppCore;
import unnamed.KeyMapper;
import unnamed.LoadingCanvas;
import unnamed.SettingsStore;
import unnamed.Utils;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * 程序入口：显示等待画面并加载首页，然后显示主画面
 */
public class WebClient extends MIDlet {
    /**
     * 正在运行的程序
     */
    public static WebClient controller = null;

    /**
     * 主画面
     */
    public static KeyMapper mainScreen = null;

    /**
     * Display
     */
    public Display display = null;

    /**
     * 等待画面是否已结束
     */
    public boolean loadingDone = false;

    /**
     * 正在显示的等待画面
     */
    public LoadingCanvas loadingScreen = null;

    /**
     * 启动或恢复时加载首页
     */
    protected void startApp() {
        // 第一次启动时初始化
        if (display == null) {
            display = Display.getDisplay(this);
            controller = this;

            String platform = Utils.getProperty("microedition.platform");

            // A failed property read gives null, which becomes "" here.
            AppCore.platform = (platform != null ? platform.toLowerCase() : "");
            KeyMapper.detectDevice(AppCore.platform);
        }

        load(0);
    }

    /**
     * 显示等待画面，由主画面的后台加载首页
     *
     * @param mode int
     */
    public void load(int mode) {
        loadingDone = false;
        loadingScreen = new LoadingCanvas(this, mode);

        // A state other than 0 means a page is already loaded, so the loading screen is told a
        // session exists. On the first start mainScreen is still null and this check is skipped.
        if (mainScreen != null && mainScreen.getBackground().getState() != 0)
            loadingScreen.hasSession = true;

        if (mainScreen == null)
            mainScreen = new KeyMapper(this);

        display.setCurrent(loadingScreen);
        // The loading screen must be set before this call, because the Task created by
        // Background.load captures WebClient.controller.loadingScreen for its progress reports.
        mainScreen.getBackground().load(AppCore.settingsData);
    }

    protected void pauseApp() {
    }

    /**
     * 退出时保存设置
     *
     * @param unconditional boolean
     */
    protected void destroyApp(boolean unconditional) {
        SettingsStore.save();
    }
}
