/*
 * Holds the main screen's load state. load starts a Task on a new thread, and that Task's setPage
 * stores the fetched text and sets state to 1. WebClient.load reads that state as an existing
 * session.
 */
package unnamed;

/**
 * 主画面的后台会话：加载任务、会话状态和页面内容
 */
public final class Background {
    /**
     * 当前任务
     */
    public Task task = null;

    /**
     * 会话状态：0无会话，1已加载页面
     */
    private int state = 0;

    /**
     * 页面内容
     */
    private String page = "";

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public String getPage() {
        return page;
    }

    /**
     * 收到页面
     *
     * @param page String
     */
    public void setPage(String page) {
        this.page = page;
        state = 1;
    }

    /**
     * 在新线程中加载地址
     *
     * @param url String
     */
    public void load(String url) {
        task = new Task(this, url);
        new Thread(task).start();
    }
}
