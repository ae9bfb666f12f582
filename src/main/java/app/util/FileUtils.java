/*
 * Reads a text file as UTF-8 and joins its lines with no separators.
 */
package app.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public abstract class FileUtils {

    public static String readFileLines(String parentPath, String filename) {
        StringBuilder builder = new StringBuilder();

        BufferedReader reader = null;
        String line = null;
        try {
            File file = new File(parentPath, filename);
            // A missing file gives null, while an existing one gives a string; for example, a file
            // holding "a\nb\n" gives "ab". If reading fails partway, the text read so far is
            // returned.
            if(!file.exists()) return null;

            reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
        } catch (IOException e) {
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Throwable e) {
                }
            }
        }
        return builder.toString();
    }

}
