/*
 * Checks the shared menu item table and the formatting of the race time.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class PauseMenuTest {

    @Test
    public void listsItsItemsAndFormatsTheRaceTime() {
        PauseMenu menu = new PauseMenu(null, null, new String[] { "Paused" }, new int[] { 0 });
        assertEquals("Resume Race", PauseMenu.menuItems[0][0]);
        assertEquals("ON", PauseMenu.menuItems[2][2]);
        assertEquals("01:23:45", menu.formatTime(83450));
        // A negative time is expected to print like its magnitude.
        assertEquals("00:05:00", menu.formatTime(-5000));
    }
}
