package backend.database.def;

/**
 * Definition of a table that a module owns; drop and create return the text of what they did.
 */
public abstract class DefDBBase {

    public abstract String getTableName();

    public abstract String drop(int options);

    public abstract String create(int options);
}
