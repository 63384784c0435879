/*
 * Builds and runs the application's main window: a "Main" card holding a left-side tab pane
 * (setup, grapher, tuner, about) over a bottom status bar, plus a menu bar for settings, themes,
 * language and help. createAndShowUI restores the saved size and location, packs, applies the
 * stored theme, shows the frame and then closes the splash or exits. Every theme change goes
 * through the SThemes subclass, which recolors the graph and stores the theme name that
 * parseThemes reads on the next launch. dispose stores size and location and ends the process.
 * Several labels compute their text and colors in getters, so each repaint reflects the current
 * connection and language.
 */
package sss.buoy;

import com.formdev.flatlaf.FlatLaf;
import com.daltalin.sthemes.SThemes;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Map;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JTabbedPane;
import javax.swing.LookAndFeel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

/**
 * This is the main class that contains all the functions for the gui.
 */
class BuoyWindow extends JFrame {
    /**
     * Assigned in the constructor, after all fields exist, because BMenuBar reads themeMenu from
     * this window.
     */
    BMenuBar menuBar;
    /**
     * Each of the four setTheme overloads calls super, then recolors the graph and stores the
     * theme's name under "theme"/"activeTheme". btb_grapher is declared later in field order, but
     * it is only read when a setTheme call runs, not when this object is created.
     */
    final SThemes themes = new SThemes() {
        @Override
        public void setTheme(LookAndFeel lookAndFeel, Component window) {
            super.setTheme(lookAndFeel, window);
            btb_grapher.getGraph().setColors();
            Buoy.putSetting("theme", "activeTheme", lookAndFeel.getName());
        }

        @Override
        public void setTheme(LAFItem lafItem, Component window) {
            super.setTheme(lafItem, window);
            btb_grapher.getGraph().setColors();
            Buoy.putSetting("theme", "activeTheme", lafItem.getName());
        }

        @Override
        public void setTheme(FlatLaf installedTheme, Component window) {
            super.setTheme(installedTheme, window);
            btb_grapher.getGraph().setColors();
            Buoy.putSetting("theme", "activeTheme", installedTheme.getName());
        }

        @Override
        public void setTheme(Map.Entry<String, String> systemTheme, Component window) {
            super.setTheme(systemTheme, window);
            btb_grapher.getGraph().setColors();
            // A system theme entry is stored by its value string, which is the name parseThemes
            // later passes to setThemeByName.
            Buoy.putSetting("theme", "activeTheme", systemTheme.getValue());
        }
    };

    /**
     * Tabs sit on the left edge and wrap into more runs instead of scrolling when they do not fit.
     */
    final STabs tabs = new STabs(JTabbedPane.LEFT, JTabbedPane.WRAP_TAB_LAYOUT);

    /**
     * A simple JLabel that prints the current Version of Firmware.
     */
    final JLabel current_firmware_version = new JLabel() {
        @Override
        public String getText() {
            // Recomputed on every getText call, so the label follows the connection without being
            // set. For example, while disconnected it reads "Firmware version: Not connected  ".
            return String.format("Firmware version: %s  ", Buoy.sConnection.isConnected() ? Buoy.sssick.getFirmwareVersion() : "Not connected");
        }
    };
    /**
     * Switches the content pane between "Main" and any cards added through addAndShowCard.
     */
    final CardLayout cardLayout = new CardLayout();

    final BuoySetup btb_setup = new BuoySetup();

    final BuoyAbout btb_about = new BuoyAbout();

    final BuoyGrapher btb_grapher = new BuoyGrapher();

    /**
     * The content pane of the window, which holds the cards.
     */
    final Container cardContainer = this.getContentPane();

    /**
     * The background is read from UIManager on every paint, so after a theme switch it matches the
     * new look and feel's tab pane color.
     */
    private final JPanel mainPanel = new JPanel(new BorderLayout()) {
        @Override
        public Color getBackground() {
            return UIManager.getColor("TabbedPane.background");
        }
    };

    /**
     * This panel, found at the bottom of the default JPanel, shows the current connections status and the shown
     * {@code current_firmware_version}
     */
    final JPanel jp_bottomBar = new JPanel() {
        {
            setLayout(new BorderLayout());
            // Caps the bar's height at 35 while letting it stretch to any width.
            setMaximumSize(new Dimension(Integer.MAX_VALUE, 35));
            // The connection status sits on the left and the firmware label on the right; both
            // compute their text when painted.
            add(ta_connection_status(), BorderLayout.WEST);
            add(current_firmware_version, BorderLayout.EAST);
        }
    };
    /**
     * Not final, and takes the testing-mode flag at construction.
     */
    BuoyTuner btb_tune = new BuoyTuner(Buoy.testingMode);

    /**
     * Every theme from all three sources goes into one ButtonGroup, so only one radio item can be
     * selected across the whole menu.
     */
    final JMenu themeMenu = new JMenu() {

        final ButtonGroup bg = new ButtonGroup();

        {
            for (var t : SThemes.getAvailableThemes()) {
                var b = new JRadioButtonMenuItem(t.toString()) {
                    {
                        // The listener captures the loop's own theme t, so each item applies its
                        // own theme to the main window.
                        addActionListener(e -> themes.setTheme(t, Buoy.window));
                    }
                };
                bg.add(b);
                add(b);
            }

            // Plain labels act as section headings between the groups of theme items.
            add(new JLabel(Buoy.string.getString("System Themes")));
            for (var entry : themes.getSystemThemes().entrySet()) {
                var b = new JRadioButtonMenuItem(entry.getValue().getName()) {
                    {
                        addActionListener(e -> {
                            // A failing theme switch is logged at level 99 and the current look
                            // and feel stays in place.
                            try {
                                themes.setTheme(entry.getValue(), Buoy.window);
                            } catch (Exception exception) {
                                Utils.consolePrintln(exception.getMessage(), 99);
                            }
                        });
                    }
                };
                bg.add(b);
                add(b);
            }

            add(new JLabel(Buoy.string.getString("3rd Party Themes")));
            for (var fl : themes.getAdditionalThemes()) {
                var b = new JRadioButtonMenuItem(fl.getName()) {
                    {
                        addActionListener(e -> {
                            try {
                                themes.setTheme(fl, Buoy.window);
                            } catch (Exception exception) {
                                Utils.consolePrintln(exception.getMessage(), 99);
                            }
                        });
                    }
                };
                bg.add(b);
                add(b);
            }
        }

        @Override
        public String getText() {
            // Looked up on each call, so the menu title follows the current language strings.
            return Buoy.string.getString("Theme");
        }

        @Override
        public int getMnemonic() {
            return super.getMnemonic();
        }

        @Override
        protected void fireMenuSelected() {
            super.fireMenuSelected();
            // When the menu opens, the item whose text equals the active theme's name is selected.
            // If no item matches, the earlier selection stays. The check is skipped while no theme
            // is active.
            if (themes.getActiveTheme() != null) {
                bg.getElements().asIterator().forEachRemaining(e -> {
                    if (e.getText().equals(themes.getActiveTheme())) e.setSelected(true);
                });
            }
        }
    };

    /**
     * The actual {@code BuoyWindow} constructor. Builds the window's panels, tabs and menus, and sets its icon.
     */
    BuoyWindow() {
        //Set the window's icon to Buoy's logo.
        setIconImage(Buoy.icon.getImage());

        //Fills the main panel with the tabs and the bottom bar.
        mainPanel.add(tabs, BorderLayout.CENTER);
        // The bar goes to SOUTH and the tabs take the rest of the panel.
        mainPanel.add(jp_bottomBar, BorderLayout.SOUTH);

        //adds the tab objects to the tabs panel.

        tabs.addBTab(btb_setup);
        // Tabs appear in the order they are added: setup, grapher, tuner, about.
        tabs.addBTab(btb_grapher);
        tabs.addBTab(btb_tune);
        tabs.addBTab(btb_about);

        // The layout must be set before adding, so that mainPanel is registered under the card
        // name "Main".
        cardContainer.setLayout(cardLayout);
        cardContainer.add(mainPanel, "Main");

        // Closing the window calls the overridden dispose, which saves state and exits the
        // process.
        this.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

        //Adds the menu bar to the window.
        menuBar = new BMenuBar();
        this.setJMenuBar(menuBar);

        // A click on the frame revalidates the layout.
        this.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                super.mouseClicked(e);
                revalidate();
            }
        });
    }

    @Override
    public String getTitle() {
        // The title is always "BUOY", whatever setTitle was given.
        return "BUOY";
    }

    void createAndShowUI() {
        if (isVisible()) dispose();
        Buoy.splash.setStatusText("Getting stored window state");
        try {
            // "full" means the window was maximized when it was last disposed, so it is maximized
            // again.
            if (Buoy.getSetting("Window", "size").equals("full")) {
                setExtendedState(getExtendedState() | JFrame.MAXIMIZED_BOTH);
            } else {
                // Otherwise "width,height" is expected, e.g. "1000,700" gives a preferred size of
                // 1000x700. Fewer than two parts, a zero, or a non-number falls through to the
                // 1200x800 default.
                String[] dimension = Buoy.getSetting("Window", "size").split(",");
                if (dimension.length < 2) throw new Exception();
                if (dimension[0].equals("0") || dimension[1].equals("0")) {
                    throw new Exception("Stored window size 0");
                }
                setPreferredSize(new Dimension(Integer.parseInt(dimension[0]), Integer.parseInt(dimension[1])));
            }
        } catch (Exception e) {
            //initial default
            setPreferredSize(new Dimension(1200, 800));
        }
        // A location is restored or computed unless the window is maximized in only one direction.
        if (getExtendedState() != JFrame.MAXIMIZED_VERT && getExtendedState() != JFrame.MAXIMIZED_HORIZ) {
            try {
                String[] location = Buoy.getSetting("Window", "location").split(",");
                Utils.consolePrintln(String.format("Location %s,%s", location[0], location[1]), 99);
                if (location.length != 2) throw new Exception();
                // dispose writes the location as doubles such as "120.0,40.0", so it is parsed as
                // a double and cast, giving (120,40).
                setLocation((int) Double.parseDouble(location[0]), (int) Double.parseDouble(location[1]));
            } catch (Exception e) {
                Utils.consolePrintln("location not stored", 99);
                //initial default
                setLocation((int) (Toolkit.getDefaultToolkit().getScreenSize().getWidth() / 2 - (this.getPreferredSize().getWidth() / 2)),
                        (int) (Toolkit.getDefaultToolkit().getScreenSize().getHeight() / 2 - (this.getPreferredSize().getHeight() / 2)));
            }
        }

        Buoy.splash.setStatusText("Populating main window");
        // Shows the main card, then packs, so that the preferred size set above decides the frame
        // size.
        cardLayout.show(cardContainer, "Main");
        pack();
        Buoy.splash.setStatusText("Gathering installed themes");
        // The theme is applied after packing and before the window becomes visible.
        parseThemes();
        //Sets the window to visible.
        setVisible(true);
        // If the frame did not become visible, the error text is left on the splash for 250 ms,
        // then the process exits with status 1.
        if (isVisible()) {
            Buoy.splash.setStatusText("Launch complete.");
            Buoy.closeSplash();
        } else {
            Buoy.splash.setStatusText("Error launching, exiting.");
            try {
                Thread.sleep(250);
            } catch (InterruptedException ignored) {

            }
            System.exit(1);
        }

    }

    @Override
    public Dimension getMinimumSize() {
        // The window can never be shrunk below 800x600, whatever the layout asks for.
        return new Dimension(800, 600);
    }

    boolean touchMode() {
        // True when the active theme's name contains "touch" or "Touch".
        return themes.getActiveTheme().contains("touch") || themes.getActiveTheme().contains("Touch");
    }

    /**
     * With a settings store, it applies the stored theme by name and returns early if none is
     * stored. Without a store, it applies the first available theme. A NullPointerException on
     * either path falls back to the platform look and feel.
     */
    private void parseThemes() {
        try {
            if (Buoy.settings != null) {
                String themename = Buoy.settings.get("theme", "activeTheme");
                if (themename == null) return;
                themes.setThemeByName(themename, this);
            } else {
                if (SThemes.getAvailableThemes().size() > 0) {
                    themes.setTheme(SThemes.getAvailableThemes().get(0), this);
                    Utils.consolePrintln("Set theme to default theme", 99);
                }
            }
        } catch (NullPointerException e) {
            Utils.consolePrintln(e.getMessage(), 10);
            //Falls back to the system look and feel.
            try {
                UIManager.setLookAndFeel(
                        UIManager.getSystemLookAndFeelClassName());
            } catch (ClassNotFoundException | InstantiationException | IllegalAccessException |
                     UnsupportedLookAndFeelException ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void dispose() {
        // Disconnects only when a port is set.
        if (Buoy.sConnection.port != null) {
            Buoy.sConnection.disconnect();
        }
        try {
            // Saves "full" only for MAXIMIZED_BOTH. Any other state saves the current
            // "width,height", which createAndShowUI reads back.
            Buoy.putSetting("Window", "size", getExtendedState() == MAXIMIZED_BOTH ? "full" : String.format("%s,%s", getWidth(), getHeight()));
            // Location coordinates are doubles, so they are saved as e.g. "120.0,40.0".
            Buoy.putSetting("Window", "location", String.format("%s,%s", getLocation().getX(), getLocation().getY()));
        } catch (Exception ex) {
            // A failed save is only logged and shutdown goes on.
            Utils.consolePrintln("Could not save settings.", 99);
        }
        super.dispose();
        // Disposing the main window ends the whole process with status 0.
        System.exit(0);
    }

    /**
     * This function shows a little panel with the current connections status. It is intended to go on the bottom
     * row of the default layout.
     *
     * @return A {@code JPanel} with the connection status.
     */
    private JPanel ta_connection_status() {
        JPanel statusPanel = new JPanel(new BorderLayout()) {
            @Override
            public int getWidth() {
                // The panel reports a fixed width of 180 regardless of its real bounds.
                return 180;
            }
        };

        JLabel statusLabel = new JLabel() {
            @Override
            public String getText() {
                // The text is localized and follows the connection state on every repaint.
                return Buoy.sConnection.isConnected() ? Buoy.string.getString("isConnected") : Buoy.string.getString("isDisconnected");
            }

            @Override
            public int getHorizontalAlignment() {
                return SwingConstants.CENTER;
            }

            @Override
            public Color getForeground() {
                // When connected, the label shows black text on green. When disconnected, it shows
                // light grey text on red.
                return Buoy.sConnection.isConnected() ? new Color(0, 0, 0) : new Color(180, 180, 180);
            }

            @Override
            public Color getBackground() {
                return Buoy.sConnection.isConnected() ? new Color(16, 112, 5) : new Color(160, 16, 16);
            }

            @Override
            public int getWidth() {
                return 180;
            }

            // Forced opaque so the state-dependent background is actually painted.
            @Override
            public boolean isOpaque() {
                return true;
            }
        };
        // Uses a bold version of the panel's own font at the same size.
        statusLabel.setFont(new Font(statusPanel.getFont().getName(), Font.BOLD, statusPanel.getFont().getSize()));
        statusPanel.add(statusLabel, BorderLayout.CENTER);
        statusPanel.setSize(300, 50);
        return statusPanel;
    }

    /**
     * Easy access to the tabs from other functions,
     *
     * @return The {@code STabs} object.
     */
    STabs getTabs() {
        return tabs;
    }

    /**
     * Starts a new SPReader and passes it sssick and the connection.
     */
    void readSettingsFunction() {
        // done calls super first and then refreshes the whole main window's component tree.
        SPReader spr = new SPReader(Buoy.sssick, Buoy.sConnection) {
            @Override
            protected void done() {
                super.done();
                SwingUtilities.updateComponentTreeUI(Buoy.window);
            }
        };
        spr.execute();

    }

    /**
     * The title doubles as the card name, so later calls to show or remove the card use the same
     * string.
     */
    public void addAndShowCard(Component component, String title) {
        cardContainer.add(component, title);
        cardLayout.show(cardContainer, title);
    }

    /**
     * Shows "Main" before removing the card, so the container is never left showing a removed
     * component.
     */
    public void removeCard(Component component) {
        cardLayout.show(cardContainer, "Main");
        cardContainer.remove(component);

    }

    /**
     * Inner class, so it reads themeMenu from the enclosing window, which is built before the
     * constructor creates the bar.
     */
    class BMenuBar extends JMenuBar {

        JMenu jm_help = new JMenu(Buoy.string.getString("Help")) {
            {
                add(new JMenuItem(Buoy.string.getString("Web help")) {
                    {
                        // If the browser cannot be opened, the address is shown in an error dialog
                        // instead.
                        addActionListener(e -> {
                            try {
                                Desktop.getDesktop().browse(URI.create("https://wiki.vendor.example/SSSICK/BUOY"));
                            } catch (IOException ex) {
                                Utils.showErrorMessage("Could not open link in browser. Try visiting https://wiki.vendor.example/SSSICK/BUOY");
                            }
                        });
                    }
                });

                add(new JMenuItem(Buoy.string.getString("Report a bug")) {
                    {
                        addActionListener(e -> {
                            try {
                                Desktop.getDesktop().browse(URI.create(SConstants.bugreporturl));
                            } catch (IOException ex) {
                                Utils.showErrorMessage("Could not open link in browser. Try visiting " + SConstants.bugreporturl);
                            }

                        });
                    }
                });

                // None of these items is in a ButtonGroup. Each reports itself selected when the
                // current verbosity level equals its vb (0 Standard through 4 Diagnostic), so the
                // check mark follows the level set from anywhere.
                add(new JMenu(Buoy.string.getString("Verbosity Level")) {
                    {
                        add(new JRadioButtonMenuItem("Standard") {
                            private final int vb = 0;

                            {
                                addActionListener(this::setVerbosity);
                            }

                            @Override
                            public boolean isSelected() {
                                return Buoy.getVerbosityLevel() == vb;
                            }

                            private void setVerbosity(ActionEvent e) {
                                Buoy.setVerbosityLevel(vb);
                            }
                        });

                        add(new JRadioButtonMenuItem("Helpful") {
                            private final int vb = 1;

                            {
                                addActionListener(this::setVerbosity);
                            }

                            @Override
                            public boolean isSelected() {
                                return Buoy.getVerbosityLevel() == vb;
                            }

                            private void setVerbosity(ActionEvent e) {
                                Buoy.setVerbosityLevel(vb);
                            }
                        });

                        add(new JRadioButtonMenuItem("More") {
                            private final int vb = 2;

                            {
                                addActionListener(this::setVerbosity);
                            }

                            @Override
                            public boolean isSelected() {
                                return Buoy.getVerbosityLevel() == vb;
                            }

                            private void setVerbosity(ActionEvent e) {
                                Buoy.setVerbosityLevel(vb);
                            }
                        });

                        add(new JRadioButtonMenuItem("Advanced") {
                            private final int vb = 3;

                            {
                                addActionListener(this::setVerbosity);
                            }

                            @Override
                            public boolean isSelected() {
                                return Buoy.getVerbosityLevel() == vb;
                            }

                            private void setVerbosity(ActionEvent e) {
                                Buoy.setVerbosityLevel(vb);
                            }
                        });

                        add(new JRadioButtonMenuItem("Diagnostic") {
                            private final int vb = 4;

                            {
                                addActionListener(this::setVerbosity);

                            }

                            @Override
                            public boolean isSelected() {
                                return Buoy.getVerbosityLevel() == vb;
                            }

                            private void setVerbosity(ActionEvent e) {
                                Buoy.setVerbosityLevel(vb);
                            }
                        });

                    }
                });
            }
        };

        JRadioButtonMenuItem jrb_forceconnection = new JRadioButtonMenuItem(Buoy.string.getString("Force Connection")) {
            {
                this.setToolTipText(Buoy.string.getString("ForceConnectionToolTip"));
                this.addActionListener(e -> {
                    // The lambda reads its own field only when clicked, after the field is
                    // assigned. It passes the item's new selected state to the connection.
                    Buoy.sConnection.setForceConnection(jrb_forceconnection.isSelected());
                });
                // Starts out matching the connection's current setting.
                this.setSelected(Buoy.sConnection.isForceConnection());
            }
        };


        JMenu jm_settings = new JMenu(Buoy.string.getString("menuSettings")) {{
            add(new JMenuItem("Load Custom Sensor") {
                {
                    // The item is shown but always disabled.
                    this.setEnabled(false);
                }
            });
            add(new JMenuItem("Reset Settings") {{
                addActionListener(e -> Buoy.resetSettings());
            }});
            add(jrb_forceconnection); //TODO Make sure this works.
            add(new JMenuItem(Buoy.string.getString("Quit")) {{
                // Calls the window's dispose, which saves window state and exits.
                addActionListener(e -> dispose());
            }});

        }};
        JMenu jm_lang = new JMenu(Buoy.string.getString("Language")) {

            {
                // Pairs of display name and language code.
                var langs = new ArrayList<String[]>() {
                    {
                        add(new String[]{"English", "en"});
                        add(new String[]{"Español", "es"});
                        add(new String[]{"Français", "fr"});
                        add(new String[]{"日本", "jp"});
                        add(new String[]{"Deutsch", "de"});
                        add(new String[]{"English (British)", "enbr"});
                    }
                };
                for (var l :
                        langs) {
                    add(new JMenuItem(l[0]) {{
                        addActionListener(e -> {
                            // Stores the chosen code, then rebuilds the GUI so that labels fetched
                            // at construction pick up the new strings.
                            Buoy.setLang(l[1]);
                            Buoy.restartGui();
                        });
                    }});
                }

            }
        };

        public BMenuBar() {
            // Menus appear left to right in the order they are added.
            add(jm_settings);
            add(themeMenu);
            add(jm_lang);
            add(jm_help);
            // Horizontal glue pushes the updater to the right end of the bar, with its size capped
            // at 500x50.
            add(new JPanel() {{
                setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
                add(Box.createHorizontalGlue());
                add(new SUpdater() {{
                    this.setMaximumSize(new Dimension(500, 50));
                }});
            }});
        }

        @Override
        public boolean isOpaque() {
            return true;
        }
    }
}
