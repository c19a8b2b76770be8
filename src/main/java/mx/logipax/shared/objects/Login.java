package mx.logipax.shared.objects;

/**
 * A user's login, as modules receive it once the user is logged.
 */
public class Login {
}
