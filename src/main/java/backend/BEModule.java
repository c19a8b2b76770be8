package backend;

import org.json.JSONObject;

/**
 * A module of the backend: the servlet asks it which handler takes a URL, that handler's MIME
 * type, and the handler's answer.
 */
public interface BEModule {

    /**
     * Negative means no handler takes the URL, and the servlet answers 404.
     */
    int getIndex(String url);

    String getMIME(int index);

    /**
     * Must return at least three elements: raw text, ok text, error text; a null element is
     * skipped.
     */
    String[] processText(int index, String command, JSONObject jobject);
}
