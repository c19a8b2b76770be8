/*
 * Holds one menu entry: desc and program come from the constructor, and the setters fill in the
 * rest afterwards.
 */
package backend.security.rec;

/**
 * An item of a submenu: the program it opens and how it shows.
 */
public class ProfileMenuItem {

    public String id = "";
    public String desc;
    public String program;
    /**
     * Unset text fields stay empty rather than null. The Cloud menu's item carries options such as
     * ;EDITABLE;MEMORY;COLUMNS.
     */
    public String options = "";
    public String catTable = "";
    public String catDisplay = "";

    public ProfileMenuItem(String desc, String program) {
        this.desc = desc;
        this.program = program;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setOptions(String options) {
        this.options = options;
    }

    public void setCatTable(String catTable) {
        this.catTable = catTable;
    }

    public void setCatDisplay(String catDisplay) {
        this.catDisplay = catDisplay;
    }
}
