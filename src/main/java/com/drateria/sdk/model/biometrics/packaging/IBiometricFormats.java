/*
 * Defines the template formats, each with a numeric code and an optional configuration map parsed
 * from JSON. A format can be resolved from its code or from a "NAME;json" string. The
 * configuration is stored on the enum constant itself, so every holder of that constant sees the
 * latest resolve's configuration. Helpers map each format to a file extension and to display
 * names.
 */
package com.drateria.sdk.model.biometrics.packaging;

import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public interface IBiometricFormats {

    /**
     * Template formats, each identified by a numeric code and carrying
     * an optional configuration parsed from JSON.
     */
    public static enum TemplateFormat {
        FORMAT_VERIDFP(0),
        FORMAT_NIST(1),
        FORMAT_INTERPOL(2),
        FORMAT_ZIP(3),
        FORMAT_JSON(4),
        FORMAT_ISO_4_2005(5),
        FORMAT_ISO_2_2005(6);

        /**
         * Equals the seven constants declared above.
         */
        public static final int nStates = 7;
        private int code;
        /**
         * This mutable field on a shared constant is overwritten by each matching resolve call,
         * including with null.
         */
        Map<String, Object> formatconfig;

        TemplateFormat(int code){
            this.code = code;
        }

        public int getCode(){
            return code;
        }

        public String getConfigJsonString(){
            // Returns an empty string when no configuration is set.
            return MaptoJsonString(formatconfig);
        }

        public static TemplateFormat resolve(int code, String json){
            Map<String, Object> map = null;
            // A null, empty or malformed json leaves map null. The matching constant's
            // configuration is then cleared rather than kept.
            if (json != null && !json.isEmpty()){
                try {
                    map = JsonStringtoMap(json) ;
                } catch (JSONException e){
                    Log.e("IBometricFormats","Invalid json config string in resolve");
                }
            }
            return TemplateFormat.resolve(code,map);
        }

        public static TemplateFormat resolve(int code, Map<String, Object> map){
            // An unknown code returns null, and no constant is changed.
            for(TemplateFormat tf:TemplateFormat.values()){
                if(tf.code==code) {
                    tf.formatconfig=map;
                    return tf;
                }
            }
            return null;
        }

        /**
         * Copies only the top-level keys. Nested values stay as org.json JSONObject or JSONArray
         * instances. Malformed input throws JSONException.
         */
        public static Map<String, Object> JsonStringtoMap(String json) throws JSONException{
            Map<String, Object> map = new HashMap<String, Object>();
            JSONObject jObject = new JSONObject(json);
            Iterator<?> keys = jObject.keys();

            while( keys.hasNext() ){
                String key = (String)keys.next();
                map.put(key, jObject.get(key));
            }
            return map;
        }

        public static String MaptoJsonString(Map<String, Object> map){
            String json="";
            if (map!=null){
                JSONObject jObject = new JSONObject(map);
                json = jObject.toString();
            }

            return json;
        }

        public static TemplateFormat resolve(String format){
            TemplateFormat tf = null;
            // Example: "NIST;{"k":1}" splits into "NIST" and "{"k":1}", giving FORMAT_NIST with
            // configuration {k=1}. The name match is case-sensitive, and a name not in the switch
            // throws IllegalArgumentException.
            String[] formats = format.split(";");
            switch(formats[0]){
                case VERIDFP:
                    tf = TemplateFormat.FORMAT_VERIDFP;
                    break;
                case NIST:
                    tf = TemplateFormat.FORMAT_NIST;
                    break;
                case INTERPOL:
                    tf = TemplateFormat.FORMAT_INTERPOL;
                    break;
                case ZIP:
                    tf = TemplateFormat.FORMAT_ZIP;
                    break;
                case JSON:
                    tf = TemplateFormat.FORMAT_JSON;
                    break;
                case ISO_4_2005:
                    tf = TemplateFormat.FORMAT_ISO_4_2005;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid format: " + formats[0]);
            }
            try {
                // A configuration is applied only for exactly two parts. JSON that contains ';'
                // splits further and is skipped. Without a configuration part, the constant keeps
                // whatever configuration it already had.
                if (formats.length == 2) {
                    tf.formatconfig = JsonStringtoMap(formats[1]);
                }
            } catch (JSONException e){
                Log.e("IBometricFormats","Invalid json config string in AndroidManifest");
            }
            return tf;
        }

        public static String getExtension(IBiometricFormats.TemplateFormat type) {
            // Every branch overwrites this default. NIST, INTERPOL and both ISO formats share
            // ".an2".
            String ext = ".an2";

            switch (type) {
                case FORMAT_VERIDFP: ext = ".veridfp"; break;
                case FORMAT_NIST: ext = ".an2"; break;
                case FORMAT_INTERPOL: ext = ".an2"; break;
                case FORMAT_ZIP: ext = ".zip"; break;
                case FORMAT_ISO_2_2005: ext = ".an2"; break;
                case FORMAT_ISO_4_2005: ext = ".an2"; break;
                case FORMAT_JSON: ext = ".txt"; break;
                default: ext = ".unknown";
            }
            return ext;
        }

        public static String resolveFriendly(TemplateFormat tf) {
            // "Unknown" would remain only for an unmatched constant, but each of the seven has a
            // case.
            String read = "Unknown";
            switch(tf){
                case FORMAT_VERIDFP:
                    read= VERIDFP_FRIENDLY;
                    break;
                case FORMAT_NIST:
                    read=NIST_FRIENDLY;
                    break;
                case FORMAT_INTERPOL:
                    read=INTERPOL_FRIENDLY;
                    break;
                case FORMAT_ZIP:
                    read=ZIP_FRIENDLY;
                    break;
                case FORMAT_JSON:
                    read=JSON_FRIENDLY;
                    break;
                case FORMAT_ISO_4_2005:
                    read=ISO_4_2005_FRIENDLY;
                    break;
                case FORMAT_ISO_2_2005:
                    read=ISO_2_2005_FRIENDLY;
                    break;
            }
            return read;
        }

        /**
         * Unlike resolveFriendly, ZIP, JSON and ISO-4 drop the "(+8F)" suffix here, giving "ZIP",
         * "JSON" and "ISO-4 2005".
         */
        public static String resolveFriendlyForTouchlessShowcase(TemplateFormat tf) {
            String read = "Unknown";
            switch(tf){
                case FORMAT_VERIDFP:
                    read= VERIDFP_FRIENDLY;
                    break;
                case FORMAT_NIST:
                    read=NIST_FRIENDLY;
                    break;
                case FORMAT_INTERPOL:
                    read=INTERPOL_FRIENDLY;
                    break;
                case FORMAT_ZIP:
                    read=ZIP;
                    break;
                case FORMAT_JSON:
                    read=JSON;
                    break;
                case FORMAT_ISO_4_2005:
                    read="ISO-4 2005";
                    break;
                case FORMAT_ISO_2_2005:
                    read=ISO_2_2005_FRIENDLY;
                    break;
            }
            return read;
        }


        /**
         * These are the names accepted by resolve(String). None maps to FORMAT_ISO_2_2005, which
         * can be reached only through the code-based resolve.
         */
        private static final String VERIDFP = "VERIDFP";
        private static final String NIST = "NIST";
        private static final String INTERPOL = "INTERPOL";
        private static final String ZIP = "ZIP";
        private static final String JSON = "JSON";
        private static final String ISO_4_2005 = "ISO42005";

        /**
         * These are the display names returned by resolveFriendly.
         */
        private static final String VERIDFP_FRIENDLY = "Veridium FP";
        private static final String NIST_FRIENDLY = "Nist";
        private static final String INTERPOL_FRIENDLY= "Interpol";
        private static final String ZIP_FRIENDLY = "ZIP (+8F)";
        private static final String JSON_FRIENDLY = "JSON (+8F)";
        private static final String ISO_4_2005_FRIENDLY = "ISO-4 2005 (+8F)";
        private static final String ISO_2_2005_FRIENDLY = "ISO-2 2005";
    }

}
