/*
 * Lists the names of the folders at the root of the shared storage
 * (Environment.getExternalStorageDirectory()) as a JSON array, for example ["DCIM","Download"].
 * The page takes the array inside single quotes, so apostrophes are dropped from the names and
 * JSON's backslashes (its escapes, as in \" or \n) are doubled, so that the page reads the JSON as
 * it is. An unreadable root gives [].
 */
package talvitix;

import android.os.Environment;

import org.json.JSONArray;

import java.io.File;

public class FolderCollector {

    public String collect() {
        JSONArray names = new JSONArray();
        File[] files = Environment.getExternalStorageDirectory().listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    names.put(file.getName().replace("'", ""));
                }
            }
        }
        return names.toString().replace("\\", "\\\\");
    }
}
