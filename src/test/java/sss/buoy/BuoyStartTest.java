/*
 * Runs main twice: first with a version flag, and then with no arguments, checking the window's
 * title, tab and menu order, theme, firmware label and that conf/config.cfg exists. The same run
 * then starts a shutdown thread, clicks Connect with modifier keys and removes a tab; a second
 * test checks that the colour chooser's label takes the picked colour.
 */
package sss.buoy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;

import org.junit.jupiter.api.Test;

class BuoyStartTest {

    @Test
    void versionPrintsThenTheWindowOpensWithItsTabsAndMenusAndItsPartsWork() throws Exception {
        // System.out is swapped to capture the output, and the finally block puts the real stream
        // back even if main throws.
        PrintStream stdout = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out));
        try {
            Buoy.main(new String[]{"--version"});
        } finally {
            System.setOut(stdout);
        }
        assertEquals(Buoy.VERSION, out.toString().trim());
        // No window exists yet, so the version flag makes main return before building one.
        assertNull(Buoy.window);

        Buoy.main(new String[0]);
        BuoyWindow window = Buoy.window;
        assertTrue(window.isVisible());
        assertEquals("BUOY", window.getTitle());
        List<String> tabs = new ArrayList<>();
        for (int i = 0; i < window.getTabs().getTabCount(); i++) tabs.add(window.getTabs().getTitleAt(i));
        assertEquals(List.of("Setup", "Graph", "Tune", "About"), tabs);
        List<String> menus = new ArrayList<>();
        for (int i = 0; i < 4; i++) menus.add(window.menuBar.getMenu(i).getText());
        assertEquals(List.of("Settings", "Theme", "Language", "Help"), menus);
        assertEquals("Dark", window.themes.getActiveTheme());
        assertEquals("Firmware version: Not connected  ", window.current_firmware_version.getText());
        assertTrue(new File("conf/config.cfg").exists());

        new Buoy.ShutdownThread().start();
        assertTrue(window.isVisible());

        // From here the timer dismisses any dialog, so a modal one cannot block the event thread
        // during the clicks below.
        Dialogs.start();
        JButton connect = Dialogs.find(window.btb_setup, JButton.class, b -> b.getText().equals("Connect"));
        // The first listener is called directly with Ctrl and Shift held, which is expected to
        // switch on advanced mode before connecting.
        Dialogs.edt(() -> connect.getActionListeners()[0].actionPerformed(new ActionEvent(connect, ActionEvent.ACTION_PERFORMED, "", ActionEvent.CTRL_MASK | ActionEvent.SHIFT_MASK)));
        assertTrue(Buoy.advancedMode);
        // Waits for the background connect to finish; get rethrows a failure as an
        // ExecutionException.
        Buoy.sConnection.connectWorker.get();

        STabs pane = window.getTabs();
        // Selects the fourth tab, removes it, then selects the first; lastTab must end at 0.
        Dialogs.edt(() -> pane.setSelectedIndex(3));
        Dialogs.edt(() -> pane.removeTabAt(3));
        Dialogs.edt(() -> pane.setSelectedIndex(0));
        assertEquals(0, pane.lastTab);
    }

    @Test
    void theColorChooserShowsTheColorPicked() {
        ColorChooser chooser = new ColorChooser("Color");
        chooser.Jcc.setColor(Color.RED);
        assertEquals(Color.RED, chooser.label.getForeground());
    }
}
