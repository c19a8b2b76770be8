package backend.security;

/**
 * The logged user's session: the profile name and the role string.
 */
public class SecuritySession {

    public String profile = "";
    /**
     * Codes end in ';', e.g. "VEN;DNL;" as the menu tests use.
     */
    public String role = "";
}
