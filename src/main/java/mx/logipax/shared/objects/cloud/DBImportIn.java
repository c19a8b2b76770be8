package mx.logipax.shared.objects.cloud;

import org.json.JSONObject;

/**
 * The request of a DB import: a missing text key reads as "" and a missing number as 0.
 */
public class DBImportIn {

    public final String function;
    public final String db;
    /**
     * The tests send either a local path here with s3file empty, or an empty s3parent with an
     * object key in s3file.
     */
    public final String s3parent;
    public final String s3file;
    public final String types;
    public final String sql;
    public final int ncommit;

    public DBImportIn(JSONObject jobject) {
        function = jobject.optString("function");
        db = jobject.optString("db");
        s3parent = jobject.optString("s3parent");
        s3file = jobject.optString("s3file");
        types = jobject.optString("types");
        sql = jobject.optString("sql");
        ncommit = jobject.optInt("ncommit");
    }
}
