package sss.buoy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class BuoyStartTest {

    @Test
    void versionPrintsThenTheWindowOpensWithItsTabsAndMenus() throws Exception {
        PrintStream stdout = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out));
        try {
            Buoy.main(new String[]{"--version"});
        } finally {
            System.setOut(stdout);
        }
        assertEquals(Buoy.VERSION, out.toString().trim());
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
    }
}
