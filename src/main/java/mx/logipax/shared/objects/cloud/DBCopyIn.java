package mx.logipax.shared.objects.cloud;

import org.json.JSONObject;

/**
 * The request of a DB copy: a missing text key reads as "" and a missing number as 0.
 */
public class DBCopyIn {

    public final String function;
    public final String dbfrom;
    public final String dbto;
    public final String sqlfrom;
    public final String sqlto;
    public final String types;
    public final int nsize;
    public final int ncommit;

    public DBCopyIn(JSONObject jobject) {
        // A missing key gives "" or 0, and optInt also gives 0 for text that is not a number.
        function = jobject.optString("function");
        dbfrom = jobject.optString("dbfrom");
        dbto = jobject.optString("dbto");
        sqlfrom = jobject.optString("sqlfrom");
        sqlto = jobject.optString("sqlto");
        // One type per column, separated by '|', e.g. "integer|string|double|date".
        types = jobject.optString("types");
        nsize = jobject.optInt("nsize");
        ncommit = jobject.optInt("ncommit");
    }
}
