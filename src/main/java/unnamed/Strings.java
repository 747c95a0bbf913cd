/*
 * Maps integer ids to texts from the bundled /strings.txt. The file is loaded on the first get,
 * under the class lock, and kept for the rest of the run. get returns null for an id the file
 * lacks.
 */
package unnamed;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

/**
 * 字符串表：程序附带的资源/strings.txt，每行一条 id=文字
 */
public final class Strings {
    private static Hashtable table = null;

    /**
     * 取得编号对应的文字
     *
     * @param id int
     * @return String
     */
    public static synchronized String get(int id) {
        if (table == null)
            table = load();

        return (String) table.get(new Integer(id));
    }

    private static Hashtable load() {
        Hashtable t = new Hashtable();
        StringBuffer line = new StringBuffer();

        try {
            InputStream in = Strings.class.getResourceAsStream("/strings.txt");
            InputStreamReader reader = new InputStreamReader(in, "UTF-8");

            // Reads one char at a time. A newline or end of stream closes the current line, and
            // '\r' is dropped so CRLF files parse the same. End of stream still adds a last line
            // that has no newline.
            for (int c = reader.read(); ; c = reader.read()) {
                if (c == -1 || c == '\n') {
                    String s = line.toString();
                    int eq = s.indexOf('=');

                    // Lines with no '=' or starting with it are skipped. A non-numeric key throws,
                    // and the load ends with the entries read so far.
                    if (eq > 0)
                        t.put(Integer.valueOf(s.substring(0, eq)), s.substring(eq + 1));

                    line.setLength(0);

                    if (c == -1)
                        break;
                } else if (c != '\r') {
                    line.append((char) c);
                }
            }

            reader.close();
        } catch (Exception e) {
        }

        return t;
    }
}
