/*
 * Maps key codes from devices with letter keyboards onto the standard digit, star and pound key
 * codes. detectDevice picks a row of keyTable from a platform string and stores it in the static
 * deviceIndex, which every instance shares. mapKeyCode then finds the key's name in that row's
 * letters and returns the Canvas code for the character at the same position in the matching
 * digits row. detectDevice must run first: while deviceIndex is -1 every code comes back
 * unchanged, and detectDevice only ever assigns 0 or 3.
 */
package unnamed;

import cn.uc.application.app.WebClient;

import javax.microedition.lcdui.Canvas;

/**
 * <p>按键转换</p>
 * <p>Description: 按键转换工具。
 * 对于键盘按键有特别的机型，转换对应的按键到数字
 * 主要用E61/E62等。
 * </p>
 */
public final class KeyMapper extends AppCore {
    /**
     * 转换表索引，小于0时不转换
     */
    private static int deviceIndex = -1;

    /**
     * 字母表
     */
    private static String[][] keyTable = {
            {"rtyfghvbnmuj",
            "qwertyuiopjh",
            "ertyuidfghjkcvbnm ",
            "ertyuidfghjkcxvbnm \uFFFD\uFFFC",
            "ertdfgxcv+zb"},
            {"1234567890*#",
            "1234567890*#",
            "112233445566778890",
            "1122334455667788990*#",
            "1234567890*#"}
    };

    public KeyMapper(WebClient client) {
        super(client);
    }

    /**
     * 根据手机型号，判断键盘代码
     *
     * @param platform String
     */
    public static void detectDevice(String platform) {
        // The tests compare against lower-case text, so the caller must pass a lower-cased string.
        // A string matching neither group leaves deviceIndex as it was, and a null one throws
        // NullPointerException.
        if (platform.indexOf("e61") >= 0 || platform.indexOf("e62") >= 0 ||
                platform.indexOf("e63") >= 0 || //E61/E62/E63
                platform.indexOf("e71") >= 0 ||
                platform.indexOf("e72") >= 0 || //E71/E72
                platform.startsWith("nokia9300/") ||
                platform.startsWith("nokia9300i/") ||
                platform.startsWith("nokia9500/") || //诺9系列
                platform.startsWith("nokiac3-00/")) //诺C3
            deviceIndex = 0;
        else if (platform.startsWith("sonyericssonp1") ||
                //索爱p1/m600/m608c
                platform.startsWith("sonyericssonm600") ||
                platform.startsWith("sonyericssonm608c"))
            deviceIndex = 3;
    }

    /**
     * 根据按键代码，取得标准化后的代码
     *
     * @param keyCode int
     * @return int
     */
    public final int mapKeyCode(int keyCode) {
        // 不需要转换
        if (deviceIndex < 0)
            return keyCode;
        // Starting from the incoming code means any failure caught by the outer catch returns the
        // key unchanged.
        int result = keyCode;

        try {
            String charCode = null;

            // 取得键盘代码名称
            try {
                // A code with no name leaves charCode null. If getKeyName returns null,
                // toLowerCase throws, and the outer catch handles it instead.
                charCode = getKeyName(keyCode).toLowerCase();
            } catch (IllegalArgumentException e1) {
            }

            // 是否为特殊按键
            if (charCode != null) {
                // 取得空格代码
                if (charCode.equals("space"))
                    charCode = " ";

                // 从字母表中取得对应的数字键的位置
                int index = keyTable[0][deviceIndex].indexOf(charCode);

                // With deviceIndex 0, the name "t" is at position 1 of "rtyfghvbnmuj", and
                // position 1 of "1234567890*#" is "2", so the result is KEY_NUM2.
                if (index >= 0) {
                    // 取得对应的数字键值
                    String value = keyTable[1][deviceIndex].
                            substring(index, index + 1);

                    // 获取对应的数字键代码
                    if (value.equals("0"))
                        result = Canvas.KEY_NUM0;
                    else if (value.equals("1"))
                        result = Canvas.KEY_NUM1;
                    else if (value.equals("2"))
                        result = Canvas.KEY_NUM2;
                    else if (value.equals("3"))
                        result = Canvas.KEY_NUM3;
                    else if (value.equals("4"))
                        result = Canvas.KEY_NUM4;
                    else if (value.equals("5"))
                        result = Canvas.KEY_NUM5;
                    else if (value.equals("6"))
                        result = Canvas.KEY_NUM6;
                    else if (value.equals("7"))
                        result = Canvas.KEY_NUM7;
                    else if (value.equals("8"))
                        result = Canvas.KEY_NUM8;
                    else if (value.equals("9"))
                        result = Canvas.KEY_NUM9;
                    else if (value.equals("*"))
                        result = Canvas.KEY_STAR;
                    else if (value.equals("#"))
                        result = Canvas.KEY_POUND;
                    else
                        result = keyCode;

                    // Returning here skips the raw-code fallback below, which only applies to
                    // names absent from the letter row.
                    return result;
                }
            }

            // 索爱p1/m600/m608c的*和#的按键转换
            if (deviceIndex == 3) {
                // Codes 2 and 5 are matched by raw value rather than by name, and only for row 3.
                if (keyCode == 2)
                    result = Canvas.KEY_STAR;
                else if (keyCode == 5)
                    result = Canvas.KEY_POUND;
            }

        } catch (Exception e) {
        }

        return result;
    }
}
