/*
 * Plugs a "Cloud" module into the backend. It owns no tables, builds the menu entries a session
 * may see, and routes requests to one of two request handlers, an importer and a copier, which it
 * creates in the constructor. A caller first resolves a URL to a handler index with getIndex, then
 * passes that index to getMIME, processText or processBytes. A negative index makes each of those
 * three return null. Menu building joins the per-area submenu arrays in a fixed order.
 */
package backend.cloud;

import backend.BEModule;
import backend.BEObject;
import backend.BEServletInterfase;
import backend.cloud.io.BEDBCopy;
import backend.cloud.io.BEDBImport;
import backend.database.def.DefDBBase;
import backend.security.SecuritySession;
import backend.security.rec.ProfileSubMenu;

import java.util.Date;

import mx.logipax.shared.objects.Login;

import org.json.JSONObject;

public class BECloudDispatcher implements BEModule {

    /**
     * Shared with both handlers, and told the current time on every processText and processBytes
     * call.
     */
    final BEServletInterfase servlet;
    /**
     * Dispatch table: getIndex returns a position in this array. The order set in the constructor
     * therefore decides which handler wins when more than one matches a URL.
     */
    final BEObject[] servlets;
    final BEDBImport beimporter;
    final BEDBCopy bedbcopy;

    public BECloudDispatcher(BEServletInterfase servlet) {
        this.servlet = servlet;
        servlets = new BEObject[2];
        // Create servlets here!
        beimporter = new BEDBImport(servlet, this);
        bedbcopy = new BEDBCopy(servlet, this);
        servlets[0] = beimporter;
        servlets[1] = bedbcopy;
    }

    public void dispose() {
    }

    public String getName() {
        return "Cloud";
    }

    public DefDBBase[] getTables() {
        DefDBBase[] tables = new DefDBBase[0];
        return (tables);
    }

    /**
     * Returns a new array holding submenus followed by submenu; for example, lengths 2 and 1 give
     * a 3-element array. When submenu is empty, the first array itself is returned rather than a
     * copy. Neither argument may be null, since both lengths are read.
     */
    public ProfileSubMenu[] append(ProfileSubMenu[] submenus, ProfileSubMenu[] submenu) {
        if (submenu.length == 0) {
            return submenus;
        }
        ProfileSubMenu[] submenus2 = new ProfileSubMenu[submenus.length + submenu.length];
        System.arraycopy(submenus, 0, submenus2, 0, submenus.length);
        System.arraycopy(submenu, 0, submenus2, submenus.length, submenu.length);
        submenus = submenus2;
        return submenus;
    }

    /**
     * Starts from an empty array and appends the cloud, importer and copy submenus in that order,
     * so the final menu follows the order of these calls.
     */
    public ProfileSubMenu[] getProfile(SecuritySession securitySession) {
        ProfileSubMenu[] submenus = new ProfileSubMenu[0];
        submenus = append(submenus, getProfileCloud(securitySession));
        submenus = append(submenus, getProfileImporter(securitySession));
        submenus = append(submenus, getProfileDBCopy(securitySession));
        return submenus;
    }

    public ProfileSubMenu[] getProfileCloud(SecuritySession securitySession) {
        // Return the logged profile definition
        if ((!securitySession.profile.equals("Administrador") && !securitySession.profile.equals("Director") && !securitySession.profile.equals("Analista") && !securitySession.profile.equals("Presidente")) && (securitySession.role.indexOf("DNL;") < 0)) {
            return new ProfileSubMenu[0];
        }
        ProfileSubMenu[] submenu = new ProfileSubMenu[1];
        // With a one-slot array this is index 0; the order value 100 places this submenu among the
        // other modules' submenus.
        int smnuinx = submenu.length - 1;
        submenu[smnuinx] = new ProfileSubMenu("NA");
        submenu[smnuinx].setDesc("Descargas");
        submenu[smnuinx].order = 100;
        appendCloudMemory(submenu[smnuinx]);
        return (submenu);
    }

    private void appendCloudMemory(ProfileSubMenu submenu) {
        int iteminx = 0;
        submenu.appendMenuItem("Descargas", "siecloud-trn");
        // appendMenuItem adds to the end of items, so the last index is the item just added, and
        // the setters below configure it.
        iteminx = submenu.items.length - 1;
        submenu.items[iteminx].setId("CLOUD");
        submenu.items[iteminx].setDesc("MIS Descargas");
        submenu.items[iteminx].setOptions(";EDITABLE;MEMORY;COLUMNS");
        submenu.items[iteminx].setCatTable("");
        submenu.items[iteminx].setCatDisplay("");
    }

    public ProfileSubMenu[] getProfileImporter(SecuritySession securitySession) {
        // Return the logged profile definition
        return (new ProfileSubMenu[0]);
    }

    private void appendImporterMemory(ProfileSubMenu submenu) {
        int iteminx = 0;
        // Builds the importer item the same way appendCloudMemory builds the downloads item, with
        // its own id, label and target.
        submenu.appendMenuItem("DB Importar", "sieimporter-trn");
        iteminx = submenu.items.length - 1;
        submenu.items[iteminx].setId("DBIMPORT");
        submenu.items[iteminx].setDesc("MIS DB Importador");
        submenu.items[iteminx].setOptions(";EDITABLE;MEMORY;COLUMNS");
        submenu.items[iteminx].setCatTable("");
        submenu.items[iteminx].setCatDisplay("");
    }

    public ProfileSubMenu[] getProfileDBCopy(SecuritySession securitySession) {
        // Return the logged profile definition
        return (new ProfileSubMenu[0]);
    }

    private void appendDBCopyMemory(ProfileSubMenu submenu) {
        int iteminx = 0;
        submenu.appendMenuItem("DB Copiar", "siecopy-trn");
        iteminx = submenu.items.length - 1;
        submenu.items[iteminx].setId("DBCOPY");
        submenu.items[iteminx].setDesc("MIS DB Copiar");
        submenu.items[iteminx].setOptions(";EDITABLE;MEMORY;COLUMNS");
        submenu.items[iteminx].setCatTable("");
        submenu.items[iteminx].setCatDisplay("");
    }

    public String[][] getSupport(SecuritySession securitySession) {
        String[][] support = new String[0][];
        return (support);
    }

    /**
     * Ignores section and options and always reports a successful reload.
     */
    public String support(SecuritySession securitySession, String section, String options) {
        String responseStr = "";

        responseStr += "<ok>Datos recargados!</ok>";
        return (responseStr);
    }

    public String createTables(SecuritySession session, String options) {
        DefDBBase[] tables = getTables();
        String responseStr = "";
        for (int i = 0; i < tables.length; i++) {
            // Matching uses substrings: "Cloud.*" selects every table and "Cloud.<table>;" selects
            // one. The trailing semicolon stops "Cloud.foo;" from selecting a table named foobar.
            // Because getTables returns an empty array, the loop body never runs.
            if ((options.indexOf(getName() + ".*") >= 0) || (options.indexOf(getName() + "." + tables[i].getTableName() + ";") >= 0)) {
                System.out.println("processing:" + tables[i].getTableName());
                // A leading '-' in options means drop only and report the drop result. Otherwise
                // the table is dropped, the drop result is discarded, and only the create result
                // is reported.
                if (options.charAt(0) == '-') {
                    responseStr += tables[i].drop(0);
                } else {
                    System.out.println("drop:" + tables[i].getTableName());
                    tables[i].drop(0);
                    responseStr += tables[i].create(0);
                }
            }
        }
        return (responseStr);
    }

    public boolean validCommand(String command) {
        return (false);
    }

    public Login logged(Login login) {
        return (login);
    }
    // Requests

    public int getIndex(String url) {
        // Linear scan: the first handler whose match accepts the URL wins, and -1 means no handler
        // matched.
        for (int i = 0; i < servlets.length; i++) {
            if (servlets[i].match(url)) {
                return i;
            }
        }
        return -1;
    }

    public String getMIME(int index) {
        if (index >= 0) {
            return servlets[index].getMime();
        } else {
            return null;
        }

    }

    public String[] processText(int index, String command, JSONObject jobject) {
        // The activity time is recorded before the index check, so even an unmatched request
        // counts as use.
        servlet.lastTimeUsed(System.currentTimeMillis());
        if (index >= 0) {
            return servlets[index].responseText(command, jobject);
        } else {
            return null;
        }

    }

    public byte[] processBytes(int index, String command, JSONObject jobject) {
        // Same bookkeeping as processText; the Date gives the same millisecond clock value as
        // System.currentTimeMillis.
        servlet.lastTimeUsed((new Date()).getTime());
        if (index >= 0) {
            return servlets[index].responseBytes(command, jobject);
        } else {
            return null;
        }

    }

}
