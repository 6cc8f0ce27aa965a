/*
 * Reads a text table: UTF-8 lines, the first the number of strings, then one string a line (the
 * line after the count is string 0). A backslash keeps the next character, except that "\n" stands
 * for a line break.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStreamReader;

public final class LangLoader {
    /** Null when the file cannot be read. */
    public String[] load(String path) {
        String[] strings = null;
        try {
            InputStreamReader in = new InputStreamReader(this.getClass().getResourceAsStream(path), "UTF-8");
            StringBuffer line = new StringBuffer();
            int index = -1;
            int c;
            while ((c = in.read()) != -1) {
                if (c == '\n') {
                    if (index < 0) {
                        strings = new String[Integer.parseInt(line.toString().trim())];
                    } else {
                        strings[index] = line.toString();
                    }
                    index++;
                    line.setLength(0);
                } else if (c == '\\') {
                    c = in.read();
                    line.append(c == 'n' ? '\n' : (char) c);
                } else if (c != '\r') {
                    line.append((char) c);
                }
            }
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return strings;
    }
}
