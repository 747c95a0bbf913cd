/*
 * save() stores AppCore.settingsData under the key "INT", and load() reads it back, returning null
 * when nothing or an empty record is stored. Both use the platform's default encoding.
 */
package unnamed;

/**
 * <p>
 * 设置内容保存和读取
 * </p>
 */
public final class SettingsStore extends BaseScreen {
    public SettingsStore() {
    }

    /**
     * 保存当前设置内容
     */
    public synchronized static void save() {
        Storage.write("INT", AppCore.settingsData.getBytes());
    }

    /**
     * 读取前次保存的内容
     */
    public synchronized static String load() {
        String settings = null;

        byte[] data = Storage.read("INT");

        if (data != null && data.length > 0)
            settings = new String(data);

        return settings;
    }

}
