/*
 * Static helpers that split slash-separated links, read and write org.json values with exceptions
 * swallowed, turn database cursors into JSON arrays, and convert dp to pixels. The methods share
 * no state and do not call each other. Both cursor converters close the cursor they are given, so
 * a caller must not use it afterwards.
 */
package com.talvetra.utils;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.util.DisplayMetrics;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class WidgetHelper {
	/*
     * split url link into parts
     */
    public static String[] splitLink(String link) {
        // String.split drops trailing empty parts but keeps a leading one, so "/a/b/" gives ["",
        // "a", "b"].
        return link.split("/");
    }

    /*
     * rebuild link from its parts, dropping the first part
     */
    public static String createLinkStr(String link) {
        String linkStr = "";

        List<String> newLinks = new ArrayList<String>();

        String[] links = link.split("/");

        // A link made only of slashes, such as "///", splits into a zero-length array and returns
        // the empty string here.
        if (links == null || links.length == 0) {
            return linkStr;
        }

        for(String str : links) {
            newLinks.add(str);
        }

        newLinks.remove(0);

        // index only marks the first pass, so a slash goes between parts and never in front; the
        // example above rejoins as "/host/path".
        int index = 0;
        for(String str : newLinks) {
            if (index != 0) {
                linkStr += "/";
            } else {
                index++;
            }
            linkStr += str;
        }

        return linkStr;
    }

    public static String getJSONString(JSONObject jsonObject, String name) {
        String buff = "";

        try {
            // If getString throws, for example on a missing key, the empty string is returned
            // instead.
            buff = jsonObject.getString(name);
        } catch (Exception e) {}

        return buff;
    }

    public static boolean putJSONString(JSONObject jsonObject, String key, String value) {
        boolean buff = false;

        try {
            jsonObject.put(key, value);
        } catch (Exception e) {}

        return buff;
    }

    public static JSONObject getJSONObject(JSONArray jsonArray, int position) {
        JSONObject jsonObject = null;

         try {
             // Stays null when the position is out of range or the element is not an object, so
             // callers must check for null.
             jsonObject = jsonArray.getJSONObject(position);
         } catch (Exception e) {}

         return jsonObject;
    }

    public static JSONObject getJSONObject(JSONObject content, String name) {
        JSONObject jsonObject = null;

         try {
             jsonObject = content.getJSONObject(name);
         } catch (Exception e) {}

         return jsonObject;
    }

    public static boolean putJSONObject(JSONObject content, String key, Object value) {
        boolean buff = false;

        try {
            content.put(key, value);
        } catch (Exception e) {}

        return buff;
    }

    public static JSONArray convertVipEmailFromDB(Cursor result) {
        JSONArray content = null;

        if (result != null) {

            // Returns null for a null or empty cursor rather than an empty array.
            if (result.moveToFirst()) {
                content = new JSONArray();
                do {
                    try {
                        JSONObject cont = new JSONObject();

                        cont.put("address", result.getString(result.getColumnIndex("address")));

                        cont.put("name", result.getString(result.getColumnIndex("name")));
                        cont.put("icon", result.getString(result.getColumnIndex("icon")));

                        // The put sits after all column reads in the same try, so a row that
                        // throws during reading is left out whole.
                        content.put(cont);
                    } catch (Exception ex) {}
                } while (result.moveToNext());
            }

            // Closed after iteration on every non-null cursor, including an empty one.
            result.close();
        }

        return content;
    }

    public static JSONArray convertStocksFromDB(Cursor result) {
        JSONArray content = null;

        if (result != null) {

            if (result.moveToFirst()) {
                content = new JSONArray();
                do {
                    try {
                        JSONObject cont = new JSONObject();

                        cont.put("symbol", result.getString(result.getColumnIndex("symbol")));

                        cont.put("name", result.getString(result.getColumnIndex("name")));

                        cont.put("exch", result.getString(result.getColumnIndex("exch")));
                        cont.put("type", result.getString(result.getColumnIndex("type")));
                        cont.put("exchDisp", result.getString(result.getColumnIndex("exchDisp")));
                        cont.put("typeDisp", result.getString(result.getColumnIndex("typeDisp")));

                        content.put(cont);
                    } catch (Exception ex) {}
                } while (result.moveToNext());
            }

            result.close();
        }

        return content;
    }

    public static float convertDpToPixel(float dp, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Dividing by 160f keeps the fraction; 10 dp at 320 dpi gives 10 * 2.0 = 20 px.
        float px = dp * (metrics.densityDpi / 160f);
        return px;
    }
}
