/*
 * Provides string utilities: a file name from a Content-Disposition header, joining with a
 * separator, and an equality test for possibly empty strings.
 */
package com.elnedor.okulaile.Helpers;

import android.text.TextUtils;

public class StringHelpers {

    /**
     * Takes a "filename=" part, strips the quotes and drops any path up to the last slash or
     * backslash. For example, attachment; filename="docs/a.pdf" gives "a.pdf". Empty names, "."
     * and ".." are rejected and the next part is tried. If no part is left, it returns
     * "unknown-file".
     */
    public static String contentDispositionToFileName(String contentDispositon){

        // A missing header gives the default name.
        if(contentDispositon == null){
            return "unknown-file";
        }
        String[] parsed = contentDispositon.split(";");
        for(String s : parsed){
            if(s.trim().startsWith("filename=")){
                String[] filenames = s.split("=");
                if(filenames.length > 1){
                    String name = filenames[1].replace("\"", "");
                    int sep = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
                    name = name.substring(sep + 1);
                    if(!name.isEmpty() && !name.equals(".") && !name.equals("..")){
                        return name;
                    }
                }
            }
        }
        return "unknown-file";
    }
    /**
     * The separator goes only before the second and later items. For example, ["a","b","c"] with
     * "," gives "a,b,c", and an empty iterable gives "".
     */
    public static String concatStringsWSep(Iterable<String> strings, String separator) {
        StringBuilder sb = new StringBuilder();
        String sep = "";
        for(String s: strings) {
            sb.append(sep).append(s);
            sep = separator;
        }
        return sb.toString();
    }

    /**
     * Returns false whenever first is null or empty, even when second matches it. Two empty values
     * therefore never count as equal.
     */
    public static boolean equalsNullable(String first, String second){
        return !TextUtils.isEmpty(first) && first.equals(second);
    }
}
