/*
 * Static helpers for accent-insensitive text comparison and for a JSON cache kept as files in the
 * app's private files directory. refreshDataIfNeeded uses the file's modification time as the
 * cache age: a young enough file suppresses the download, otherwise JSONParser fetches the URL and
 * saveJsonObject rewrites the file. getLocalData reads that file back, isFresh repeats the same
 * age test on its own, and deleteData removes the file.
 */
package com.jalvatra.android.controlmed.data;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class DataUtils {

    /**
     * Compares after lowercasing, stripping the listed accents and trimming: "  Árbol" becomes
     * "arbol", which matches "arbol". A null argument throws.
     */
    public static boolean compareIgnoreAccents(String one, String two){

        one = one.toLowerCase();
        one = removeAccents(one);

        two = two.toLowerCase();
        two = removeAccents(two);

        return one.trim().compareTo(two.trim()) == 0;
    }

    private static String removeAccents(String string){
        // Maps only the lowercase letters á, é, í, ó, ú and ñ, which is why callers lowercase
        // first; other marks such as ü stay.
        return string.replaceAll("á", "a").replaceAll("é", "e").replaceAll("í", "i").replaceAll("ó", "o").replaceAll("ú", "u").replaceAll("ñ", "n");
    }

    /**
     * The result of delete is ignored, and a missing file is simply skipped.
     */
    public static void deleteData(Context context, String file){

        File obj_dir = context.getFilesDir();
        File obj_file = new File (obj_dir, file);

        if(obj_file.exists())
            obj_file.delete();

    }

    /**
     * Returns null when the file is missing, cannot be read or does not parse as a JSON object.
     */
    public static JSONObject getLocalData(Context context, String file){

        JSONObject result;

        try{

            File obj_dir = context.getFilesDir();
            File obj_file = new File (obj_dir, file);

            if(obj_file.exists()){

                FileInputStream file_con = context.openFileInput(file);
                // The buffer is sized from available() and filled by a single read call.
                byte[] input = new byte[file_con.available()];

                file_con.read(input);
                file_con.close();

                String response = new String(input, "UTF-8");
                result = new JSONObject(response);

                return result;
            }

        }catch(Exception e){
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Returns null in two different cases: the cached file is still younger than max_seconds, or
     * the download, empty check or save failed. A non-null result is new data that has already
     * been written to the file. With max_seconds 3600, a file changed 600 s ago gives 600 < 3600,
     * so the method returns null without a request; at 4000 s it downloads. Zero or negative
     * max_seconds always downloads.
     */
    public static JSONObject refreshDataIfNeeded(Context context, String url, String file, int max_seconds){

        if(max_seconds > 0){
            try {

                File obj_dir = context.getFilesDir();
                File obj_file = new File (obj_dir, file);

                if(obj_file.exists()){

                    Calendar c = Calendar.getInstance();

                    c.setTime(new Date(obj_file.lastModified()));
                    // Integer division cuts both times to whole seconds before they are
                    // subtracted.
                    long dataTime = c.getTimeInMillis() / 1000;

                    c.setTime(new Date());
                    long newTime = c.getTimeInMillis() / 1000;

                    if(newTime - dataTime < max_seconds)
                        return null;

                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        JSONObject jsonData = new JSONParser().getJSONFromUrl(url);

        if (jsonData == null) {
            return null;
        }

        // An empty RESULTS array, or a RESULTS value that is not an array, counts as no data and
        // leaves the cached file untouched.
        if (jsonData.has("RESULTS")){

            try {
                if (jsonData.getJSONArray("RESULTS").length() == 0){
                    return null;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }

        if (!DataUtils.saveJsonObject(context, jsonData, file)) {
            return null;
        }

        return jsonData;
    }

    /**
     * Returns true only when max_seconds is positive, the file exists and its age is under
     * max_seconds. Any exception counts as stale.
     */
    public static boolean isFresh(Context context, String file, int max_seconds){

        if(max_seconds > 0){
            try {

                File obj_dir = context.getFilesDir();
                File obj_file = new File (obj_dir, file);

                if(obj_file.exists()){

                    Calendar c = Calendar.getInstance();

                    c.setTime(new Date(obj_file.lastModified()));
                    long dataTime = c.getTimeInMillis() / 1000;

                    c.setTime(new Date());
                    long newTime = c.getTimeInMillis() / 1000;

                    if(newTime - dataTime < max_seconds)
                        return true;

                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    /**
     * Returns true when the data was written.
     */
    public static boolean saveJsonObject(Context context, JSONObject data, String fileName) {

        if (data == null) {
            return false;
        }

        // MODE_PRIVATE replaces the whole file, and try-with-resources closes the stream on both
        // paths. getBytes uses the platform default charset, which is UTF-8 on Android, matching
        // the decode in getLocalData.
        try (FileOutputStream fos = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            fos.write(data.toString().getBytes());
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

}
