/*
 * Loads a text file from the app's assets and returns its contents as one string. It can first try
 * a language-specific file and otherwise falls back to the English one. readAssetText builds the
 * file name, checks it against the asset root through assetExists, then reads the file line by
 * line. Read failures are logged and yield null rather than an exception.
 */
package tree;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.List;

/**
 * Method to read raw text file from assets
 */
public class AssetTextReader {

    private static final String logTag = ClassNames.getSimpleClassName(AssetTextReader.class);

    @SuppressWarnings("unchecked")
    private static boolean assetExists(Context context, String filename) {
        boolean result = false;
        // Only the root of the assets folder is listed, so names inside subfolders never match,
        // and a listing failure logs and returns false.
        AssetManager am = context.getResources().getAssets();
        List<String> assets = null;

        try {
            assets = Arrays.asList(am.list(""));
        } catch (IOException e) {
            LogUtil.log("IOException: " + e.fillInStackTrace());
        }
        if (assets != null) result = assets.contains(filename);
        return result;
    }

    public static String readAssetText(Context context, String name, boolean displayLocale) {
        String contents = null;
        InputStream is = null;
        String validName;

        try {
            if (displayLocale) {
                // The language part is everything before the first underscore of the locale
                // string, so name "help" with locale "de_DE" asks for "help_de.txt".
                validName = name + "_" + LocaleHelper.getDefaultLocale().toString().split("_")[0] + ".txt";
            } else {
                validName = name + ".txt";
            }

            // Ensure passed filename is valid
            if (!assetExists(context, validName)) {
                // This fallback is also taken when displayLocale is false and name.txt is absent;
                // if the English file is missing too, open throws and null is returned.
                validName = name + "_en.txt";
            }

            is = context.getResources().getAssets().open(validName);
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            String s;
            int i = 0;

            while ((s = reader.readLine()) != null) {
                if (i == 0) {
                    contents = s + AppState.lineSeparator;
                } else {
                    contents += s + AppState.lineSeparator;
                }
                i++;
            }
            // Each line was followed by AppState.lineSeparator; trimming drops the final separator
            // and any edge whitespace, while an empty file leaves contents null.
            if (contents != null) contents = contents.trim();
        } catch (IOException e) {
            LogUtil.log("IOException: " + e.fillInStackTrace());
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    LogUtil.log("IOException: " + e.fillInStackTrace());
                }
            }
        }
        return contents;
    }
}
