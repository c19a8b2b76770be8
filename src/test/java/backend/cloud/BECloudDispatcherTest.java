/*
 * Checks the menu that a BECloudDispatcher, built over a bare BEServlet, returns for a given
 * profile name and role string.
 */
package backend.cloud;

import static org.junit.Assert.assertEquals;

import backend.BEServlet;
import backend.security.SecuritySession;
import backend.security.rec.ProfileMenuItem;
import backend.security.rec.ProfileSubMenu;

import org.junit.Test;

public class BECloudDispatcherTest {

    static ProfileSubMenu[] profile(String profile, String role) {
        SecuritySession session = new SecuritySession();
        session.profile = profile;
        session.role = role;
        // The servlet is created outside any container and is never initialized.
        return new BECloudDispatcher(new BEServlet()).getProfile(session);
    }

    @Test
    public void profileMenuHasDescargasWithItsCloudItem() {
        ProfileSubMenu[] menu = profile("Analista", "");
        assertEquals(1, menu.length);
        assertEquals("Descargas", menu[0].desc);
        assertEquals(100, menu[0].order);
        assertEquals(1, menu[0].items.length);
        ProfileMenuItem item = menu[0].items[0];
        // The item's id, desc, program and options are joined with |, so one comparison checks all
        // four.
        assertEquals("CLOUD|MIS Descargas|siecloud-trn|;EDITABLE;MEMORY;COLUMNS",
                item.id + "|" + item.desc + "|" + item.program + "|" + item.options);
    }

    @Test
    public void profileMenuFollowsProfileOrRole() {
        for (String profile : new String[] {"Administrador", "Director", "Presidente"}) {
            assertEquals(1, profile(profile, "").length);
        }
        // For Capturista the role decides: VEN;DNL; gives the submenu, and VEN; alone gives none.
        assertEquals(1, profile("Capturista", "VEN;DNL;").length);
        assertEquals(0, profile("Capturista", "VEN;").length);
    }
}
