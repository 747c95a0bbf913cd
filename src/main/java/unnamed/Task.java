/*
 * Downloads one URL over HTTP on its own thread and reports status codes to the loading screen
 * that was current when the Task was created. run calls fetch up to five times, closing the
 * connection after each failure and waiting a second before each retry. On success it hands the
 * text to Background.setPage and shows the main screen. setAborted makes the next report throw,
 * which ends the loop with no more retries. Every run ends with close(true), which reports status
 * 99.
 */
package unnamed;

import cn.uc.application.app.WebClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * 加载一个页面的任务，进度报告给等待画面
 */
public final class Task implements Runnable {
    /**
     * 失败后的重试次数
     */
    private static final int RETRIES = 4;

    /**
     * 重试前等待的毫秒数，使重试状态可见
     */
    private static final long RETRY_DELAY = 1000;

    private Background background = null;

    private String url = null;

    /**
     * 报告进度的等待画面
     */
    private LoadingCanvas screen = WebClient.controller.loadingScreen;

    private HttpConnection connection = null;

    private InputStream input = null;

    private boolean active = false;

    private boolean aborted = false;

    public Task(Background background, String url) {
        this.background = background;
        this.url = url;
    }

    /**
     * 加载页面，失败时重试；结束时关闭等待画面
     */
    public void run() {
        active = true;

        for (int attempt = 0; ; attempt++) {
            try {
                // 重试状态20到23
                if (attempt > 0) {
                    report(19 + attempt);
                    Thread.sleep(RETRY_DELAY);
                }

                String page = fetch();

                report(51);
                background.setPage(page);
                WebClient.controller.display.setCurrent(WebClient.mainScreen);

                break;
            } catch (Exception e) {
                close(false);

                // attempt runs from 0 to RETRIES, so a failure on attempt 4 stops after five
                // tries. An abort stops at the first report after it, even in the middle of fetch.
                if (aborted || attempt == RETRIES)
                    break;
            }
        }

        active = false;
        close(true);
    }

    /**
     * 通过HttpConnection读取页面内容
     *
     * @return String
     */
    private String fetch() throws IOException {
        report(1);
        connection = (HttpConnection) Connector.open(url);

        report(2);

        // Any status other than 200 becomes an IOException and counts as a failed attempt.
        if (connection.getResponseCode() != HttpConnection.HTTP_OK)
            throw new IOException(connection.getResponseMessage());

        report(3);
        input = connection.openInputStream();

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];

        for (int n = input.read(buffer); n != -1; n = input.read(buffer))
            out.write(buffer, 0, n);

        report(50);

        // The body is decoded as UTF-8 whatever charset the server declares.
        return new String(out.toByteArray(), "UTF-8");
    }

    /**
     * 报告状态；已中止时在此停止
     *
     * @param status int
     */
    private void report(int status) throws IOException {
        if (aborted)
            throw new IOException("aborted");

        if (screen != null)
            screen.setStatus(status);
    }

    public boolean isActive() {
        return active;
    }

    public void setAborted(boolean aborted) {
        this.aborted = aborted;
    }

    /**
     * 关闭连接
     *
     * @param report boolean 是否以状态99结束等待画面
     */
    public void close(boolean report) {
        try {
            if (input != null)
                input.close();

            if (connection != null)
                connection.close();
        } catch (Exception e) {
        }

        input = null;
        connection = null;

        if (report && screen != null)
            screen.setStatus(99);
    }
}
