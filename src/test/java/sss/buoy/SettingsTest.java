/*
 * Tests the window's settings against the one program started for the class: language, theme,
 * window size and position, reset, verbosity and the About tab. Actions go through menu items
 * clicked on the event thread. Results are read from the rebuilt window and from Buoy.getSetting,
 * which holds what was chosen. Settings carry over between tests, so several tests put the
 * language, theme or verbosity back when they finish.
 */
package sss.buoy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Dimension;
import java.awt.Point;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.UIManager;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Languages, themes, the kept window state, the Help menu and the About tab.
 */
class SettingsTest {

    @BeforeAll
    static void startProgram() {
        Dialogs.start();
        Buoy.main(new String[0]);
    }

    /**
     * A JMenu holds its items in its popup menu, so that is where they are searched; the first
     * item with exactly this text is returned.
     */
    static JMenuItem item(JMenu menu, String text) {
        return Dialogs.find(menu.getPopupMenu(), JMenuItem.class, i -> i.getText().equals(text));
    }

    @Test
    void aLanguageChosenRestartsTheWindowInItAndIsKept() throws Exception {
        // Choosing a language rebuilds the window, so tab titles, menus and the shared string
        // table all change, and the language code is saved.
        Dialogs.edt(() -> item(Buoy.window.menuBar.jm_lang, "Deutsch").doClick());
        assertEquals("Einrichtung", Buoy.window.getTabs().getTitleAt(0));
        assertEquals("Hilfe", Buoy.window.menuBar.jm_help.getText());
        assertEquals("Getrennt", Buoy.string.getString("isDisconnected"));
        assertEquals("de", Buoy.getSetting("main", "language"));
        // In Japanese, the TPS string comes back unchanged.
        Dialogs.edt(() -> item(Buoy.window.menuBar.jm_lang, "日本").doClick());
        assertEquals("セットアップ", Buoy.window.getTabs().getTitleAt(0));
        assertEquals("TPS", Buoy.string.getString("TPS"));
        // English is chosen last so later tests see English labels.
        Dialogs.edt(() -> item(Buoy.window.menuBar.jm_lang, "English").doClick());
        assertEquals("Setup", Buoy.window.getTabs().getTitleAt(0));
    }

    @Test
    void missingKeysAndLanguagesFallBack() throws Exception {
        // A key with no entry comes back as the key itself, and an unknown language code falls
        // back to English text.
        assertEquals("no such key", new Localizer("de").getString("no such key"));
        assertEquals("Connected", new Localizer("xx").getString("isConnected"));
    }

    @Test
    void aThemeChosenIsTickedKeptAndAppliedAtStart() throws Exception {
        // Selecting the theme menu opens it, and the active theme, Dark at this point, must be
        // ticked; the menu is closed again afterwards.
        Dialogs.edt(() -> Buoy.window.themeMenu.setSelected(true));
        assertTrue(item(Buoy.window.themeMenu, "Dark").isSelected());
        Dialogs.edt(() -> Buoy.window.themeMenu.setSelected(false));

        Dialogs.edt(() -> item(Buoy.window.themeMenu, "Dark Touch").doClick());
        assertEquals("Dark Touch", Buoy.getSetting("theme", "activeTheme"));
        // The touch theme widens the grapher's buttons to 270.
        assertEquals(270, Buoy.window.btb_grapher.buttonWidth());

        // Writing the setting and then rebuilding the GUI checks that the stored theme is applied
        // at start. This covers both one of the program's own themes and a JDK look and feel.
        Buoy.putSetting("theme", "activeTheme", "Solarized Light");
        Dialogs.edt(Buoy::restartGui);
        assertEquals("Solarized Light", Buoy.window.themes.getActiveTheme());
        assertEquals("Solarized Light", UIManager.getLookAndFeel().getName());

        Buoy.putSetting("theme", "activeTheme", "CDE/Motif");
        Dialogs.edt(Buoy::restartGui);
        assertEquals("CDE/Motif", UIManager.getLookAndFeel().getName());

        // A name that matches no theme falls back to the system look and feel; Dark is then
        // restored for later tests.
        Buoy.putSetting("theme", "activeTheme", "No Such Theme");
        Dialogs.edt(Buoy::restartGui);
        assertEquals(UIManager.getSystemLookAndFeelClassName(), UIManager.getLookAndFeel().getClass().getName());
        Buoy.putSetting("theme", "activeTheme", "Dark");
        Dialogs.edt(Buoy::restartGui);
    }

    @Test
    void theWindowsSizeAndPositionComeBackAndABadSizeGivesTheDefault() throws Exception {
        // Size is stored as width,height and location as x,y. The location here has decimal
        // places, which still give Point(50, 60).
        Buoy.putSetting("Window", "size", "900,700");
        Buoy.putSetting("Window", "location", "50.0,60.0");
        Dialogs.edt(Buoy::restartGui);
        assertEquals(new Dimension(900, 700), Buoy.window.getSize());
        assertEquals(new Point(50, 60), Buoy.window.getLocation());

        // A width of 0 is not accepted, so the window opens at the default 1200 by 800.
        Buoy.putSetting("Window", "size", "0,700");
        Dialogs.edt(Buoy::restartGui);
        assertEquals(new Dimension(1200, 800), Buoy.window.getSize());
    }

    @Test
    void resetSettingsWritesDefaultsAndReopensTheWindow() throws Exception {
        // A size setting is stored first so that its removal by the reset can be seen.
        Buoy.putSetting("Window", "size", "900,700");
        BuoyWindow old = Buoy.window;
        Dialogs.edt(() -> item(Buoy.window.menuBar.jm_settings, "Reset Settings").doClick());
        // The reset replaces the window object itself.
        assertNotEquals(old, Buoy.window);
        assertTrue(Buoy.window.isVisible());
        assertFalse(Buoy.doesSettingExist("Window", "size"));
        assertEquals("en", Buoy.getSetting("main", "language"));
    }

    @Test
    void theVerbosityItemsSetTheLevelAndShowWhichIsSet() throws Exception {
        // The verbosity submenu is a JMenu inside the Help menu, so the item found there is cast
        // to JMenu.
        JMenu verbosity = (JMenu) item(Buoy.window.menuBar.jm_help, "Verbosity Level");
        JRadioButtonMenuItem diagnostic = (JRadioButtonMenuItem) item(verbosity, "Diagnostic");
        // Diagnostic sets level 4 and only its radio item is ticked; Standard then sets 0 again
        // for later tests.
        Dialogs.edt(() -> diagnostic.doClick());
        assertEquals(4, Buoy.getVerbosityLevel());
        assertTrue(diagnostic.isSelected());
        assertFalse(item(verbosity, "Standard").isSelected());
        Dialogs.edt(() -> item(verbosity, "Standard").doClick());
        assertEquals(0, Buoy.getVerbosityLevel());
    }

    @Test
    void theAboutTabShowsItsPageVersionsAndTheInstallReadme() throws Exception {
        BuoyAbout about = Buoy.window.btb_about;
        // The About page loads without blocking, so the test waits up to 5 seconds for text before
        // checking it.
        KitProcess.waitFor(() -> about.tf_about.getDocument().getLength() > 0, 5000);
        assertTrue(about.tf_about.getPage().toString().endsWith("About.html"));
        assertTrue(about.tf_readme.getText().startsWith("Buoy install folder"));
        assertTrue(Dialogs.find(about.infoPanel, javax.swing.JLabel.class, l -> l.getText().equals("Buoy version: 0.21.1210")) != null);
    }
}
