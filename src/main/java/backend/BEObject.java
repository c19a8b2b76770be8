package backend;

import org.json.JSONObject;

/**
 * A request handler of a module.
 */
public interface BEObject {

    boolean match(String url);

    String getMime();

    String[] responseText(String command, JSONObject jobject);

    byte[] responseBytes(String command, JSONObject jobject);
}
