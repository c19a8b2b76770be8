package mx.logipax.utility;

import java.util.StringTokenizer;

public class Strings {

    /**
     * Splits value on any of the delimiter's characters; empty tokens are skipped.
     */
    public static String[] tokenizer(String value, String delimiter) {
        // Runs of delimiters give no empty tokens, e.g. ("a||b", "|") gives {"a", "b"}; an empty
        // value gives an empty array.
        StringTokenizer st = new StringTokenizer(value, delimiter);
        String[] tokens = new String[st.countTokens()];
        for (int i = 0; i < tokens.length; i++) {
            tokens[i] = st.nextToken();
        }
        return tokens;
    }
}
