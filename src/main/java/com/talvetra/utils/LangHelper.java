/*
 * Loads a region table from a bundled XML resource and answers locale questions for the device:
 * which region records are shown, their ids, labels, codes and mappings, and whether temperatures
 * use Celsius or Fahrenheit. A lazily created single LangHelper parses the XML once into an
 * insertion-ordered map keyed by each item's code attribute, and every static lookup goes through
 * getInstance. The parser keeps a set of currently open element names so that text events are
 * routed to the right RegionRec field. Two hard-coded tables, convertLang and convertWeatherTemp,
 * map locale strings without consulting the XML.
 */
package com.talvetra.utils;

import android.content.Context;
import android.content.res.Configuration;

import com.talvetra.dailyaha.R;
import com.talvetra.dailyaha.tile.manager.TileManager;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

//region xml file format
/*
<region>
    <item code="...">
        <text>...</text>
        <mapping>...</mapping>
        <visibility>None|Both|All|Debug|Release</visibility>
        <id>
            <os>os id</os>
            <ui>ui id</ui>
            <default>default id</default>
        </id>
        <weather>
            <langid>weather id</langid>
            <metric>1|2</metric>
        </weather>
    </item>
</region>
 */
//endregion

public class LangHelper {

    //region static
    private static final String TAG_CODE = "code";
    /**
     * Element and attribute names from the region XML. The TEXT handler matches them against open
     * element names exactly, so case matters there, while the item element alone is matched
     * ignoring case.
     */
    private static final String TAG_TEXT = "text";
    private static final String TAG_MAPPING = "mapping";
    private static final String TAG_VISIBILITY = "visibility";
    private static final String TAG_ITEM = "item";
    private static final String TAG_UI = "ui";
    private static final String TAG_OS = "os";
    private static final String TAG_DEFAULT = "default";
    private static final String TAG_ID = "id";
    private static final String TAG_WEATHER = "weather";
    private static final String TAG_LANGID = "langid";
    private static final String TAG_METRIC = "metric";
    //endregion

    //region public static method
    public static int [] getLcidArray(Context context){
        // Builds the default ids of the records visible in the current build mode, in XML item
        // order.
        int ret [] = null;
        int count = getInstance(context).getCount();
        List<Integer> values = new ArrayList<Integer>();

        // Walking by index costs a scan of the map per record, so this loop is quadratic in the
        // item count; the same single instance is reused on each call.
        for (int i = 0 ; i < count ; i++){
            RegionRec arec = getInstance(context).getItemByIndex(i);
            if (arec != null) {
                // In debug mode only Debug and Both records pass, otherwise only Release and Both;
                // None records and records whose visibility text was not recognised (left null)
                // are never included.
                if (TileManager.isDebugMode()) {
                    if (arec.getVisibilityType() == VisibilityType.Debug || arec.getVisibilityType() == VisibilityType.Both) {
                        values.add(arec.getDefaultId());
                    }
                } else {
                    if (arec.getVisibilityType() == VisibilityType.Release || arec.getVisibilityType() == VisibilityType.Both) {
                        values.add(arec.getDefaultId());
                    }
                }
            }
        }
        // The list is copied into a primitive array sized exactly to the filtered count, so an
        // empty table or a fully hidden one yields a zero-length array, not null.
        ret = new int [values.size()];
        int i = 0;
        for (int e : values){
            ret[i] = e;
            i++;
        }
        return ret;
    }

    /**
     * Same filter and order as getLcidArray, so entry i here is the label of the record whose
     * default id is entry i there; the two arrays stay aligned only while both apply identical
     * rules.
     */
    public static String [] getLcidNameArray(Context context){
        String [] ret = null;
        int count = getInstance(context).getCount();
        List<String> values = new ArrayList<String>();

        for (int i = 0 ; i < count ; i++){
            RegionRec arec = getInstance(context).getItemByIndex(i);
            if (arec != null) {
                if (TileManager.isDebugMode()) {
                    if (arec.getVisibilityType() == VisibilityType.Debug || arec.getVisibilityType() == VisibilityType.Both) {
                        values.add(arec.getText());
                    }
                } else {
                    if (arec.getVisibilityType() == VisibilityType.Release || arec.getVisibilityType() == VisibilityType.Both) {
                        values.add(arec.getText());
                    }
                }
            }
        }
        ret = new String[values.size()];
        int i = 0;
        for (String e : values){
            ret[i] = e;
            i++;
        }
        return ret;
    }

    /**
     * Returns the raw Locale.toString() of the current configuration, for example "de_AT", without
     * any mapping.
     */
    public static String getLocaleCodeForOs (Context context){
        Configuration conf = context.getResources().getConfiguration();
        String lang = conf.locale.toString();
        return lang;
    }
    /**
     * Shortcut that looks up the unconverted locale string.
     */
    public static int getLangIdForOs (Context context){
        return getLangIdForOs(context,false);
    }
    /**
     * With needConvert the locale is first folded by convertLang, for example "de_AT" to "de_DE",
     * which raises the chance of an exact key match in the region table.
     */
    public static int getLangIdForOs (Context context, boolean needConvert) {
        Configuration conf = context.getResources().getConfiguration();
        String lang;
        if (needConvert){
        lang = convertLang(conf.locale.toString());}
        else{
        lang = conf.locale.toString();}
        // Lookup is an exact string match on the item code; any miss falls back to the "en_US"
        // item.
        RegionRec rec = getInstance(context).getItem(lang);
        if (rec == null) {
            rec = getInstance(context).getItem("en_US");
        }
        // The fallback record is dereferenced directly, so the region resource must contain an
        // item coded "en_US" for a non-matching locale to return a value.
        return rec.getOsId();
    }

    /**
     * Resolves an id against each record's default id and returns that record's display text, or
     * null when no record has that id.
     */
    public static String getRegionPrefix(Context context, int lcid){
        String ret = null;
        RegionRec rec = getInstance(context).getItemById(lcid);
        if (rec != null){
            ret = rec.getText();
        }
        return ret;
    }

    /**
     * Same id lookup as getRegionPrefix, returning the item's code attribute instead.
     */
    public static String getRegionCode(Context context, int lcid){
        String ret = null;
        RegionRec rec = getInstance(context).getItemById(lcid);
        if (rec != null){
            ret = rec.getCode();
        }
        return ret;
    }

    /**
     * Same id lookup, returning the text of the mapping element, which is null if the item had
     * none.
     */
    public static String getRegionMapping(Context context, int lcid){
        String ret = null;
        RegionRec rec = getInstance(context).getItemById(lcid);
        if (rec != null){
            ret = rec.getMapping();
        }
        return ret;
    }

    /**
     * Uses the unconverted locale string, so a locale such as "de_AT" only matches if the XML has
     * an item with that exact code; otherwise the "en_US" record is returned, or null if that is
     * absent too.
     */
    public static RegionRec getRegionForOs (Context context){
        Configuration conf = context.getResources().getConfiguration();
        RegionRec rec = getInstance(context).getItem(conf.locale.toString());
        if (rec == null){
            rec = getInstance(context).getItem("en_US");
        }
        return rec;
    }

    /**
     * Folds a locale string onto a smaller set of target codes; the table is rebuilt on every
     * call.
     */
    public static String convertLang (String localString)  {

        // Several languages fold onto another language's code rather than English, for example
        // "pl" to "nl_NL", "sk" to "cs_CZ" and "lv" to "ru_RU"; targets are used as region item
        // codes by getLangIdForOs.
        HashMap<String,String> regionMap = new HashMap();
        regionMap.put("ar", "en_US");
        regionMap.put("ar_AE", "en_US");
        regionMap.put("ar_BH", "en_US");
        regionMap.put("ar_DZ", "en_US");
        regionMap.put("ar_EG", "en_US");
        regionMap.put("ar_IQ", "en_US");
        regionMap.put("ar_JO", "en_US");
        regionMap.put("ar_KW", "en_US");
        regionMap.put("ar_LB", "en_US");
        regionMap.put("ar_LY", "en_US");
        regionMap.put("ar_MA", "en_US");
        regionMap.put("ar_OM", "en_US");
        regionMap.put("ar_QA", "en_US");
        regionMap.put("ar_SA", "en_US");
        regionMap.put("ar_SD", "en_US");
        regionMap.put("ar_SY", "en_US");
        regionMap.put("ar_TN", "en_US");
        regionMap.put("ar_YE", "en_US");
        regionMap.put("bg", "en_US");
        regionMap.put("bg_BG", "en_US");
        regionMap.put("ca", "en_US");
        regionMap.put("ca_ES", "es_ES");
        regionMap.put("cs", "cs_CZ");
        regionMap.put("cs_CZ", "cs_CZ");
        regionMap.put("da", "en_US");
        regionMap.put("da_DK", "en_US");
        regionMap.put("de", "de_DE");
        regionMap.put("de_AT", "de_DE");
        regionMap.put("de_BE", "de_DE");
        regionMap.put("de_CH", "de_DE");
        regionMap.put("de_DE", "de_DE");
        regionMap.put("de_LI", "de_DE");
        regionMap.put("de_LU", "de_DE");
        regionMap.put("el", "en_US");
        regionMap.put("el_GR", "en_US");
        regionMap.put("en", "en_US");
        regionMap.put("en_AU", "en_US");
        regionMap.put("en_BE", "en_US");
        regionMap.put("en_BW", "en_US");
        regionMap.put("en_BZ", "en_US");
        regionMap.put("en_CA", "en_US");
        regionMap.put("en_GB", "en_US");
        regionMap.put("en_HK", "en_US");
        regionMap.put("en_IE", "en_US");
        regionMap.put("en_IN", "en_US");
        regionMap.put("en_JM", "en_US");
        regionMap.put("en_MH", "en_US");
        regionMap.put("en_MT", "en_US");
        regionMap.put("en_NA", "en_US");
        regionMap.put("en_NZ", "en_US");
        regionMap.put("en_PH", "en_US");
        regionMap.put("en_PK", "en_US");
        regionMap.put("en_RH", "en_US");
        regionMap.put("en_SG", "en_US");
        regionMap.put("en_TT", "en_US");
        regionMap.put("en_US", "en_US");
        regionMap.put("en_US_POSIX", "en_US");
        regionMap.put("en_VI", "en_US");
        regionMap.put("en_ZA", "en_US");
        regionMap.put("en_ZW", "en_US");
        regionMap.put("es", "es_ES");
        regionMap.put("es_AR", "en_US");
        regionMap.put("es_BO", "en_US");
        regionMap.put("es_CL", "en_US");
        regionMap.put("es_CO", "en_US");
        regionMap.put("es_CR", "en_US");
        regionMap.put("es_DO", "en_US");
        regionMap.put("es_EC", "en_US");
        regionMap.put("es_ES", "es_ES");
        regionMap.put("es_GT", "en_US");
        regionMap.put("es_HN", "en_US");
        regionMap.put("es_MX", "en_US");
        regionMap.put("es_NI", "en_US");
        regionMap.put("es_PA", "en_US");
        regionMap.put("es_PE", "en_US");
        regionMap.put("es_PR", "en_US");
        regionMap.put("es_PY", "en_US");
        regionMap.put("es_SV", "en_US");
        regionMap.put("es_US", "en_US");
        regionMap.put("es_UY", "en_US");
        regionMap.put("es_VE", "en_US");
        regionMap.put("fa", "en_US");
        regionMap.put("fa_AF", "en_US");
        regionMap.put("fa_IR", "en_US");
        regionMap.put("fi", "fi_FI");
        regionMap.put("fi_FI", "fi_FI");
        regionMap.put("fil", "en_US");
        regionMap.put("fil_PH", "en_US");
        regionMap.put("fr", "fr_FR");
        regionMap.put("fr_BE", "fr_FR");
        regionMap.put("fr_CA", "fr_FR");
        regionMap.put("fr_CH", "fr_FR");
        regionMap.put("fr_FR", "fr_FR");
        regionMap.put("fr_LU", "fr_FR");
        regionMap.put("fr_MC", "fr_FR");
        regionMap.put("iw", "en_US");
        regionMap.put("iw_IL", "en_US");
        regionMap.put("hi", "en_US");
        regionMap.put("hi_IN", "en_US");
        regionMap.put("hr", "en_US");
        regionMap.put("hr_HR", "en_US");
        regionMap.put("hu", "en_US");
        regionMap.put("hu_HU", "en_US");
        regionMap.put("in", "en_US");
        regionMap.put("in_ID", "en_US");
        regionMap.put("it", "it_IT");
        regionMap.put("it_CH", "it_IT");
        regionMap.put("it_IT", "it_IT");
        regionMap.put("ja", "ja_JP");
        regionMap.put("ja_JP", "ja_JP");
        regionMap.put("ko", "ko_KR");
        regionMap.put("ko_KR", "ko_KR");
        regionMap.put("lt", "en_US");
        regionMap.put("lt_LT", "en_US");
        regionMap.put("lv", "ru_RU");
        regionMap.put("lv_LV", "ru_RU");
        regionMap.put("nb", "en_US");
        regionMap.put("nb_NO", "en_US");
        regionMap.put("nl", "nl_NL");
        regionMap.put("nl_BE", "nl_NL");
        regionMap.put("nl_NL", "nl_NL");
        regionMap.put("pl", "nl_NL");
        regionMap.put("pl_PL", "nl_NL");
        regionMap.put("ps", "en_US");
        regionMap.put("pt", "pt_PT");
        regionMap.put("pt_BR", "en_US");
        regionMap.put("pt_PT", "pt_PT");
        regionMap.put("rm", "en_US");
        regionMap.put("ro", "en_US");
        regionMap.put("ro_RO", "en_US");
        regionMap.put("ru", "ru_RU");
        regionMap.put("ru_RU", "ru_RU");
        regionMap.put("ru_UA", "ru_RU");
        regionMap.put("sk", "cs_CZ");
        regionMap.put("sk_SK", "cs_CZ");
        regionMap.put("sl", "cs_CZ");
        regionMap.put("sl_SI", "cs_CZ");
        regionMap.put("sr", "en_US");
        regionMap.put("sv", "sv_SE");
        regionMap.put("sv_FI", "sv_SE");
        regionMap.put("sv_SE", "sv_SE");
        regionMap.put("th", "en_US");
        regionMap.put("th_TH", "en_US");
        regionMap.put("tr", "en_US");
        regionMap.put("tr_TR", "en_US");
        regionMap.put("uk", "en_US");
        regionMap.put("uk_UA", "en_US");
        regionMap.put("vi", "en_US");
        regionMap.put("vi_VN", "en_US");
        regionMap.put("zh", "zh_TW");
        regionMap.put("zh_CN", "zh_CN");
        regionMap.put("zh_HK", "zh_TW");
        regionMap.put("zh_HANS", "zh_TW");
        regionMap.put("zh_HANS_CN", "zh_CN");
        regionMap.put("zh_HANS_HK", "zh_TW");
        regionMap.put("zh_HANS_SG", "zh_TW");
        regionMap.put("zh_HANT", "zh_TW");
        regionMap.put("zh_HANT_HK", "zh_TW");
        regionMap.put("zh_HANT_MO", "zh_TW");
        regionMap.put("zh_HANT_TW", "zh_TW");
        regionMap.put("zh_MO", "zh_TW");
        regionMap.put("zh_SG", "zh_TW");
        regionMap.put("zh_TW", "zh_TW");

        // Any string not in the table, including null or a differently formatted locale, yields
        // "en_US", e.g. "xx_YY" gives "en_US" while "ca_ES" gives "es_ES".
        String ret = regionMap.get(localString);
        if (ret == null || ret.isEmpty()){
            ret = "en_US";
        }
        return ret;
    }

    /**
     * Decides the unit from the locale string itself through convertWeatherTemp, not from the
     * metric element parsed into RegionRec.
     */
    public static MetricType getWeatherTempForOs (Context context){
        Configuration conf = context.getResources().getConfiguration();
        MetricType retMetricType;
        // Only a result of exactly 1 selects Celsius; 2 and every unlisted locale select
        // Fahrenheit.
        if(convertWeatherTemp(conf.locale.toString()) == 1){
            retMetricType = MetricType.DC;
        }
        else{
            retMetricType = MetricType.DF;
        }
        return retMetricType;
    }

    /**
     * Maps a locale string to 1 for Celsius or 2 for Fahrenheit, the same encoding
     * MetricType.toInteger uses.
     */
    public static int convertWeatherTemp (String localString)  {

        // Fahrenheit entries are "en", "en_US", "en_US_POSIX", "en_VI", "es_PR", "es_US" and
        // "pt_BR"; bare "en" is 2 even though most en_ variants are 1.
        HashMap<String,String> WeatherTempMap = new HashMap();
        WeatherTempMap.put("ar", "1");
        WeatherTempMap.put("ar_AE", "1");
        WeatherTempMap.put("ar_BH", "1");
        WeatherTempMap.put("ar_DZ", "1");
        WeatherTempMap.put("ar_EG", "1");
        WeatherTempMap.put("ar_IQ", "1");
        WeatherTempMap.put("ar_JO", "1");
        WeatherTempMap.put("ar_KW", "1");
        WeatherTempMap.put("ar_LB", "1");
        WeatherTempMap.put("ar_LY", "1");
        WeatherTempMap.put("ar_MA", "1");
        WeatherTempMap.put("ar_OM", "1");
        WeatherTempMap.put("ar_QA", "1");
        WeatherTempMap.put("ar_SA", "1");
        WeatherTempMap.put("ar_SD", "1");
        WeatherTempMap.put("ar_SY", "1");
        WeatherTempMap.put("ar_TN", "1");
        WeatherTempMap.put("ar_YE", "1");
        WeatherTempMap.put("bg", "1");
        WeatherTempMap.put("bg_BG", "1");
        WeatherTempMap.put("ca", "1");
        WeatherTempMap.put("ca_ES", "1");
        WeatherTempMap.put("cs", "1");
        WeatherTempMap.put("cs_CZ", "1");
        WeatherTempMap.put("da", "1");
        WeatherTempMap.put("da_DK", "1");
        WeatherTempMap.put("de", "1");
        WeatherTempMap.put("de_AT", "1");
        WeatherTempMap.put("de_BE", "1");
        WeatherTempMap.put("de_CH", "1");
        WeatherTempMap.put("de_DE", "1");
        WeatherTempMap.put("de_LI", "1");
        WeatherTempMap.put("de_LU", "1");
        WeatherTempMap.put("el", "1");
        WeatherTempMap.put("el_GR", "1");
        WeatherTempMap.put("en", "2");
        WeatherTempMap.put("en_AU", "1");
        WeatherTempMap.put("en_BE", "1");
        WeatherTempMap.put("en_BW", "1");
        WeatherTempMap.put("en_BZ", "1");
        WeatherTempMap.put("en_CA", "1");
        WeatherTempMap.put("en_GB", "1");
        WeatherTempMap.put("en_HK", "1");
        WeatherTempMap.put("en_IE", "1");
        WeatherTempMap.put("en_IN", "1");
        WeatherTempMap.put("en_JM", "1");
        WeatherTempMap.put("en_MH", "1");
        WeatherTempMap.put("en_MT", "1");
        WeatherTempMap.put("en_NA", "1");
        WeatherTempMap.put("en_NZ", "1");
        WeatherTempMap.put("en_PH", "1");
        WeatherTempMap.put("en_PK", "1");
        WeatherTempMap.put("en_RH", "1");
        WeatherTempMap.put("en_SG", "1");
        WeatherTempMap.put("en_TT", "1");
        WeatherTempMap.put("en_US", "2");
        WeatherTempMap.put("en_US_POSIX", "2");
        WeatherTempMap.put("en_VI", "2");
        WeatherTempMap.put("en_ZA", "1");
        WeatherTempMap.put("en_ZW", "1");
        WeatherTempMap.put("es", "1");
        WeatherTempMap.put("es_AR", "1");
        WeatherTempMap.put("es_BO", "1");
        WeatherTempMap.put("es_CL", "1");
        WeatherTempMap.put("es_CO", "1");
        WeatherTempMap.put("es_CR", "1");
        WeatherTempMap.put("es_DO", "1");
        WeatherTempMap.put("es_EC", "1");
        WeatherTempMap.put("es_ES", "1");
        WeatherTempMap.put("es_GT", "1");
        WeatherTempMap.put("es_HN", "1");
        WeatherTempMap.put("es_MX", "1");
        WeatherTempMap.put("es_NI", "1");
        WeatherTempMap.put("es_PA", "1");
        WeatherTempMap.put("es_PE", "1");
        WeatherTempMap.put("es_PR", "2");
        WeatherTempMap.put("es_PY", "1");
        WeatherTempMap.put("es_SV", "1");
        WeatherTempMap.put("es_US", "2");
        WeatherTempMap.put("es_UY", "1");
        WeatherTempMap.put("es_VE", "1");
        WeatherTempMap.put("fa", "1");
        WeatherTempMap.put("fa_AF", "1");
        WeatherTempMap.put("fa_IR", "1");
        WeatherTempMap.put("fi", "1");
        WeatherTempMap.put("fi_FI", "1");
        WeatherTempMap.put("fil", "1");
        WeatherTempMap.put("fil_PH", "1");
        WeatherTempMap.put("fr", "1");
        WeatherTempMap.put("fr_BE", "1");
        WeatherTempMap.put("fr_CA", "1");
        WeatherTempMap.put("fr_CH", "1");
        WeatherTempMap.put("fr_FR", "1");
        WeatherTempMap.put("fr_LU", "1");
        WeatherTempMap.put("fr_MC", "1");
        WeatherTempMap.put("iw", "1");
        WeatherTempMap.put("iw_IL", "1");
        WeatherTempMap.put("hi", "1");
        WeatherTempMap.put("hi_IN", "1");
        WeatherTempMap.put("hr", "1");
        WeatherTempMap.put("hr_HR", "1");
        WeatherTempMap.put("hu", "1");
        WeatherTempMap.put("hu_HU", "1");
        WeatherTempMap.put("in", "1");
        WeatherTempMap.put("in_ID", "1");
        WeatherTempMap.put("it", "1");
        WeatherTempMap.put("it_CH", "1");
        WeatherTempMap.put("it_IT", "1");
        WeatherTempMap.put("ja", "1");
        WeatherTempMap.put("ja_JP", "1");
        WeatherTempMap.put("ko", "1");
        WeatherTempMap.put("ko_KR", "1");
        WeatherTempMap.put("lt", "1");
        WeatherTempMap.put("lt_LT", "1");
        WeatherTempMap.put("lv", "1");
        WeatherTempMap.put("lv_LV", "1");
        WeatherTempMap.put("nb", "1");
        WeatherTempMap.put("nb_NO", "1");
        WeatherTempMap.put("nl", "1");
        WeatherTempMap.put("nl_BE", "1");
        WeatherTempMap.put("nl_NL", "1");
        WeatherTempMap.put("pl", "1");
        WeatherTempMap.put("pl_PL", "1");
        WeatherTempMap.put("ps", "1");
        WeatherTempMap.put("pt", "1");
        WeatherTempMap.put("pt_BR", "2");
        WeatherTempMap.put("pt_PT", "1");
        WeatherTempMap.put("rm", "1");
        WeatherTempMap.put("ro", "1");
        WeatherTempMap.put("ro_RO", "1");
        WeatherTempMap.put("ru", "1");
        WeatherTempMap.put("ru_RU", "1");
        WeatherTempMap.put("ru_UA", "1");
        WeatherTempMap.put("sk", "1");
        WeatherTempMap.put("sk_SK", "1");
        WeatherTempMap.put("sl", "1");
        WeatherTempMap.put("sl_SI", "1");
        WeatherTempMap.put("sr", "1");
        WeatherTempMap.put("sv", "1");
        WeatherTempMap.put("sv_FI", "1");
        WeatherTempMap.put("sv_SE", "1");
        WeatherTempMap.put("th", "1");
        WeatherTempMap.put("th_TH", "1");
        WeatherTempMap.put("tr", "1");
        WeatherTempMap.put("tr_TR", "1");
        WeatherTempMap.put("uk", "1");
        WeatherTempMap.put("uk_UA", "1");
        WeatherTempMap.put("vi", "1");
        WeatherTempMap.put("vi_VN", "1");
        WeatherTempMap.put("zh", "1");
        WeatherTempMap.put("zh_CN", "1");
        WeatherTempMap.put("zh_HK", "1");
        WeatherTempMap.put("zh_HANS", "1");
        WeatherTempMap.put("zh_HANS_CN", "1");
        WeatherTempMap.put("zh_HANS_HK", "1");
        WeatherTempMap.put("zh_HANS_SG", "1");
        WeatherTempMap.put("zh_HANT", "1");
        WeatherTempMap.put("zh_HANT_HK", "1");
        WeatherTempMap.put("zh_HANT_MO", "1");
        WeatherTempMap.put("zh_HANT_TW", "1");
        WeatherTempMap.put("zh_MO", "1");
        WeatherTempMap.put("zh_SG", "1");
        WeatherTempMap.put("zh_TW", "1");
        // Unknown locales give a null lookup, and Integer.valueOf(null) throws
        // NumberFormatException, which the catch turns into 2; for example "en_GB" returns 1,
        // "en_US" returns 2 and "xx_YY" returns 2.
        int ret = 2;
        try{
            ret = Integer.valueOf(WeatherTempMap.get(localString));
        } catch (Exception e){
            ret = 2;
        }
        return ret;
    }
    //endregion

    //region instance methods
    private static LangHelper mInstance = null;

    /**
     * The first caller's context is used to read the resource; later contexts are ignored, so the
     * table is parsed once per process and never reloaded after a configuration change.
     */
    public static LangHelper getInstance(Context context){
        if (mInstance == null){
            mInstance = new LangHelper(context);
        }
        return mInstance;
    }

    /**
     * Keyed by item code in document order. A repeated code replaces the earlier record but, as
     * LinkedHashMap does on re-insertion, keeps the first occurrence's position, which index-based
     * lookups and the lcid arrays depend on.
     */
    private Map<String,RegionRec> mItems = new LinkedHashMap<String, RegionRec>();
    /**
     * Acts as a set of element names currently open; the value is unused. Names are removed on end
     * tags, so a name nested inside itself would be cleared at the inner end tag.
     */
    private Map<String,Integer> tagList = new HashMap<String,Integer>();

    /**
     * Any parse or I/O error is printed and swallowed, leaving whatever records were stored before
     * the failure; a failed parse therefore shows up later as empty arrays or null lookups.
     */
    public LangHelper(Context context){
        try {
            InputStream is = context.getResources().openRawResource(R.raw.region);
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();
            // The resource is read as UTF-8 regardless of any declaration inside it.
            xpp.setInput(is, "utf-8");
            int eventType = xpp.getEventType();
            RegionRec rec = null;
            // Pull loop: each event is handled and then next() advances, ending at END_DOCUMENT.
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if(eventType == XmlPullParser.START_DOCUMENT) {
                    System.out.println("Start document");
                } else if(eventType == XmlPullParser.END_DOCUMENT) {
                    System.out.println("End document");
                } else if(eventType == XmlPullParser.START_TAG) {
                    // Every start tag is added to the open set before the item check, so the TEXT
                    // branch can tell where it is by membership, for example both "id" and "os"
                    // present means an os id.
                    tagList.put(xpp.getName(), 0);
                    // A new record starts at each item element; fields not present in the XML stay
                    // at 0 for ids and null for strings, visibility and metric.
                    if (xpp.getName().equalsIgnoreCase(TAG_ITEM)){
                        rec = new RegionRec();
                        rec.setCode(xpp.getAttributeValue(null,TAG_CODE));
                    }
                } else if(eventType == XmlPullParser.END_TAG) {
                    // The record is stored only at its end tag and only if its code attribute is
                    // non-empty, so items without a code are parsed but discarded.
                    if (xpp.getName().equalsIgnoreCase(TAG_ITEM)) {
                        if (rec != null) {
                            if (rec.getCode() != null && rec.getCode().length() != 0)
                                mItems.put(rec.getCode(), rec);
                        }
                    }
                    tagList.remove(xpp.getName());
                } else if(eventType == XmlPullParser.TEXT) {
                    // Branch order matters: mapping, text, visibility, id, weather. Whitespace
                    // between child elements also arrives as TEXT but matches none of these while
                    // only region and item are open, so it is ignored.
                    if (tagList.containsKey(TAG_MAPPING)){
                        rec.setMapping(xpp.getText());
                    }
                    else if (tagList.containsKey(TAG_TEXT)){
                        rec.setText(xpp.getText());
                    }
                    else if (tagList.containsKey(TAG_VISIBILITY)){
                        // Visibility is compared ignoring case and "all" is accepted as a synonym
                        // for Both; any other word leaves the previous value, null by default.
                        if (xpp.getText().equalsIgnoreCase("none")){
                            rec.setVisibilityType(VisibilityType.None);
                        }
                        else if (xpp.getText().equalsIgnoreCase("both") || xpp.getText().equalsIgnoreCase("all")){
                            rec.setVisibilityType(VisibilityType.Both);
                        }
                        else if (xpp.getText().equalsIgnoreCase("debug")){
                            rec.setVisibilityType(VisibilityType.Debug);
                        }
                        else if (xpp.getText().equalsIgnoreCase("release")){
                            rec.setVisibilityType(VisibilityType.Release);
                        }
                    }
                    else if (tagList.containsKey(TAG_ID)){
                        // Numeric ids are parsed with parseInt, so padded or non-numeric text
                        // throws and ends the whole parse through the outer catch.
                        if (tagList.containsKey(TAG_OS)) {
                            rec.setOsId(
                                    Integer.parseInt(xpp.getText()));
                        }
                        else if (tagList.containsKey(TAG_UI)) {
                            rec.setUiId(
                                    Integer.parseInt(xpp.getText()));
                        }
                        else if (tagList.containsKey(TAG_DEFAULT)) {
                            rec.setDefaultId(
                                    Integer.parseInt(xpp.getText()));
                        }
                    }
                    else if (tagList.containsKey(TAG_WEATHER)) {
                        if (tagList.containsKey(TAG_LANGID)) {
                            rec.setWeatherLangId(
                                    Integer.parseInt(xpp.getText()));
                        }
                        else if (tagList.containsKey(TAG_METRIC)) {
                            // Only the exact text "1" means Celsius; "2", any other value or
                            // surrounding whitespace yields Fahrenheit.
                            if(xpp.getText().equals("1")){
                                rec.setWeatherMetic(MetricType.DC);
                            }
                            else{
                                rec.setWeatherMetic(MetricType.DF);
                            }
                        }
                    }
                }
                eventType = xpp.next();
            }
        }
        catch (Exception ex){
            System.out.println(ex.toString());
        }
    }

    /**
     * Counts stored records, including ones hidden by visibility.
     */
    public int getCount(){
        return mItems.size();
    }

    /**
     * Walks the keys in insertion order to the given position; a negative or too large index
     * returns null, which the lcid builders skip.
     */
    public RegionRec getItemByIndex(int index){

        RegionRec ret = null;

        int aindex = 0;
        for (String code : mItems.keySet()) {
            if (aindex == index) {
                ret = mItems.get(code);
                break;
            }
            aindex++;
        }
        return ret;
    }

    /**
     * Returns the first record in document order whose default id equals the argument; records
     * lacking a default element have id 0, so 0 can match one of those.
     */
    public RegionRec getItemById(int id){
        RegionRec ret = null;
        for (String code : mItems.keySet()) {
            RegionRec arec = mItems.get(code);
            if (arec.getDefaultId() == id) {
                ret = arec;
                break;
            }
        }
        return ret;
    }

    /**
     * Exact, case-sensitive match on the item code; a null code also returns null because
     * LinkedHashMap accepts null keys.
     */
    public RegionRec getItem(String code){
        RegionRec ret = null;
        try {
            ret = mItems.get(code);
        } catch (Exception e){
            ret = null;
        }
        return ret;
    }

    /**
     * Mutable record filled field by field while the parser streams through one item element. It
     * is an inner class, so each instance belongs to a LangHelper, which is why the constructor
     * can create it directly.
     */
    public class RegionRec {
        private String mCode;
        private String mMapping;
        private String mText;
        private int mUiId;
        private int mOsId;
        private int mDefaultId;
        private VisibilityType mVisibility;
        private int mWeatherLangId;
        private MetricType mWeatherMetric;

        public void setCode(String value) { mCode = value; }
        public String getCode(){ return mCode; }
        public void setMapping(String value){ mMapping = value; }
        public String getMapping(){ return mMapping; }
        public void setText(String value){ mText = value; }
        public String getText(){ return mText; }
        /**
         * The inequality checks in these setters only skip identical assignments; the end state is
         * the same as a plain assignment.
         */
        public void setVisibilityType(VisibilityType value){ if (mVisibility != value){ mVisibility = value; } }
        public VisibilityType getVisibilityType(){ return mVisibility; }
        public void setOsId(int value){ if (mOsId != value){ mOsId = value; } }
        public int getOsId(){ return mOsId; }
        public void setUiId(int value) { if (mUiId != value) { mUiId = value; } }
        public int getUiId() { return mUiId; }
        public void setDefaultId (int value) { if (mDefaultId != value) { mDefaultId = value; } }
        public int getDefaultId () { return mDefaultId; }
        public void setWeatherLangId (int value){ if (mWeatherLangId != value) { mWeatherLangId = value; } }
        public int getWeatherLangId (){ return mWeatherLangId; }
        /**
         * Stores the metric parsed from the weather element; getWeatherTempForOs does not read it.
         */
        public void setWeatherMetic (MetricType value){ if (mWeatherMetric != value) { mWeatherMetric = value; } }
        public MetricType getWeatherMetric (){ return mWeatherMetric; }
    }
    //endregion

    //region enum
    public enum VisibilityType {
        /**
         * None hides a record in both build modes, Both shows it in both, Debug and Release only
         * in the matching mode as reported by TileManager.isDebugMode.
         */
        None,
        Both,
        Debug,
        Release,
    }

    public enum MetricType {
        /**
         * DC is Celsius and DF Fahrenheit, following the parser, where metric text "1" gives DC.
         */
        DC, DF;

        public static final String DC_STR = "C";
        public static final String DF_STR = "F";

        public static int toInteger (MetricType val){
            // Encodes as 1 for DC and 2 for anything else, including null, matching the values
            // returned by convertWeatherTemp.
            return (val == DC ? 1 : 2 );
        }

        public static String toSTR (MetricType val){
            // Null is rendered as "F", the same as DF.
            return (val ==  DC ? DC_STR : DF_STR);
        }
    }
    //endregion
    }
