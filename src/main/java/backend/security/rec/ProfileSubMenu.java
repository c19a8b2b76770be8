package backend.security.rec;

/**
 * A submenu of a user's profile and its items, in the order they were appended.
 */
public class ProfileSubMenu {

    public String id;
    public String desc = "";
    /**
     * Defaults to 0; the Cloud submenu uses 100.
     */
    public int order = 0;
    public ProfileMenuItem[] items = new ProfileMenuItem[0];

    public ProfileSubMenu(String id) {
        this.id = id;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    /**
     * Copies the whole array on every call, so n appends cost O(n²); items keep their append
     * order.
     */
    public void appendMenuItem(String desc, String program) {
        ProfileMenuItem[] items2 = new ProfileMenuItem[items.length + 1];
        System.arraycopy(items, 0, items2, 0, items.length);
        items2[items.length] = new ProfileMenuItem(desc, program);
        items = items2;
    }
}
