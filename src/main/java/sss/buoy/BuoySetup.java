/*
 * Builds the setup tab. It has a device list on the left with Connect, Refresh and Auto Detect
 * buttons, and a center column for reading and clearing device error codes. The column also holds
 * the flash panel and, in testing mode only, a firmware-definition picker, and a split pane pairs
 * it with Buoy.monitor. The port list is backed by portModel, which updatePorts rewrites from
 * SConnection.portsAvailable() only when the port names differ, and a 750 ms Swing timer calls it
 * quietly while no connection is open. Most buttons override isEnabled or getText, so their state
 * is read from Buoy.sConnection whenever Swing asks rather than being set on connect or
 * disconnect.
 */
package sss.buoy;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;

import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;

/**
 * Tab of Buoy used for selecting port and SICK connection stuff.
 */
class BuoySetup extends BuoyTab {

    /**
     * Custom firmware support
     */
    final CustomFwPanel cusfwpanel = new CustomFwPanel();
    /**
     * Error codes so they aren't initialized every time.
     */
    private final JTextArea
            ta_errorcodes = new JTextArea();
    /**
     * Flash panel, only visible in testing mode or on a connected non-bluetooth device.
     */
    private final FlashPanel jp_flash = new FlashPanel() {
        // Visibility is recomputed on each call, so the panel shows or hides with the connection
        // state whenever the layout is redone, with no listener needed.
        @Override
        public boolean isVisible() {
            return Buoy.testingMode || (!Buoy.sConnection.isBluetooth && Buoy.sConnection.isConnected());
        }
    };

    /**
     * Named ports available on the system, if any are available they will be displayed here
     */
    private final DefaultListModel<String> portModel;

    {
        // Assigned in an initializer placed above jp_connection, because instance initializers run
        // in textual order and jp_connection's port list wraps this model when it is built.
        portModel = new DefaultListModel<>();
    }

    /**
     * Panel for reading and clearing the error codes stored on the device.
     */
    JPanel jp_errorCodes = new JPanel() {

        {

            JPanel panel = new JPanel(new FlowLayout());
            JPanel buttonpanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
            buttonpanel.add(new JButton(Buoy.string.getString("ReadCodes")) {

                {
                    // Sends "T" and treats the reply as a decimal number whose low byte is a bit
                    // mask of stored codes; an empty reply, a non-numeric reply or a connection
                    // error all land in the catch and show the retry message.
                    addActionListener(e -> {
                        try {
                            String s = Buoy.sConnection.getResponse("T");
                            if (s.length() == 0) {
                                throw new Exception("Length 0");
                            }
                            // Casting to byte keeps only the low 8 bits, so only codes within bits
                            // 0 to 7 can ever match.
                            byte er = (byte) Integer.parseInt(s);
                            StringBuilder str = new StringBuilder();
                            if (er != 0) {
                                for (ErrorCode ec : Buoy.sssick.available_codes) {
                                    // Each available code is tested as a mask, e.g. a reply of "5"
                                    // matches codes 1 and 4 but not 2; one line is written per
                                    // match, in available_codes order.
                                    if ((er & ec.getCode()) != 0) {
                                        str.append(Utils.format8bit(ec.getCode())).append(":").append(ec.getName()).append("\n");
                                    }
                                }
                                ta_errorcodes.setText(str.toString());
                            } else {
                                ta_errorcodes.setText(Buoy.string.getString("No error codes stored"));
                            }
                        } catch (Exception ex) {
                            ta_errorcodes.setText(Buoy.string.getString("Could not read error codes, try again."));
                        }
                    });
                }

                // Queried on each paint and click, so the button greys out as soon as the
                // connection drops.
                @Override
                public boolean isEnabled() {
                    return Buoy.sConnection.isConnected();
                }
            });
            buttonpanel.add(new JButton(Buoy.string.getString("ResetCodes")) {

                {
                    addActionListener(e -> {
                        try {
                            // Sends "C" and reads no reply, so the text area is not refreshed;
                            // Read Codes must be pressed again to see the result, and failures
                            // only reach the console.
                            Buoy.sConnection.writeStringln("C");
                        } catch (Exception ex) {
                            Utils.consolePrintln("Could not clear codes. Please try again.", 4);
                        }
                    });
                }

                @Override
                public boolean isEnabled() {
                    return Buoy.sConnection.isConnected();
                }
            });
            // One shared read-only area is reused, with each read replacing its whole text.
            ta_errorcodes.setEditable(false);

            panel.add(buttonpanel);
            add(panel);
            add(ta_errorcodes);
            setBorder(new TitledBorder(Buoy.string.getString("ErrorCodes")));
        }
    };


    /**
     * Panel so that tabs can shift over to fit custom/testing panel when testing panel is visible.
     */
    JPanel jp_center = new JPanel() {

        {
            setPreferredSize(new Dimension(350, 600));
            // jp_errorCodes is declared above this panel, so it is already built when this
            // initializer adds it.
            add(jp_errorCodes);
            add(jp_flash);
            if (Buoy.testingMode) {
                add(cusfwpanel);
            }
        }

        @Override
        public Dimension getMaximumSize() {
            // Width is capped at 400 while the height stays whatever the superclass allows, so the
            // column cannot widen past 400 in the split pane.
            return new Dimension(400, super.getMaximumSize().height);
        }
    };
    /**
     * Main Panel to display connection options.
     */
    public BuoySetup() {
        setTitle("Setup");
        setTooltip("Main settings and connection.");
        setIconPath("images/setup_icon.png");

        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        // BorderLayout is the layout in effect: the split pane goes to CENTER, the default for add
        // without a constraint, and the device list goes to WEST.
        setLayout(new BorderLayout());

        jp_errorCodes.setLayout(new BoxLayout(jp_errorCodes, BoxLayout.Y_AXIS));
        jp_center.setLayout(new BoxLayout(jp_center, BoxLayout.Y_AXIS));

        JSplitPane jSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
        // Redraws both sides while the divider is being dragged, not only on release.
        jSplitPane.setContinuousLayout(true);
        jSplitPane.add(jp_center);
        jSplitPane.add(Buoy.monitor);
        add(jSplitPane);
        // jp_connection and portWatcher are declared below the constructor, but as field
        // initializers they are built before this body runs.
        add(jp_connection, BorderLayout.WEST);


        setListeners();
        // Fills the list once at start-up and prints the ports; after that the timer keeps the
        // list current.
        updatePorts(true);

        portWatcher.start();
    }

    private void setListeners() {
    }

    /**
     * Compares the new names with the model position by position; a different count or any
     * mismatch, including the same names in another order, counts as a change. Only then is the
     * model rebuilt, so a tick with no change leaves the list and its selection untouched.
     * printMessage false, as the timer passes, suppresses all console output.
     */
    void updatePorts(boolean printMessage) {
        if (printMessage) {
            Utils.consolePrintln("Updating ports", 0);
        }
        boolean portsChanged = false;
        String[] s = SConnection.portsAvailable();
        if (s.length == portModel.getSize()) {
            for (int i = 0; i < s.length; i++) {
                if (!s[i].equals(portModel.get(i))) {
                    portsChanged = true;
                    break;
                }
            }
        } else {
            portsChanged = true;
        }
        if (portsChanged) {
            portModel.removeAllElements();                                                       //clears the list for refresh due to port change
            // Each call asks SConnection again rather than reusing s.
            for (String sp : SConnection.portsAvailable()) {
                portModel.addElement(sp);
            }
            jp_connection.repaint();
        }
        if (SConnection.portsAvailable().length > 0) {
            if (printMessage) {
                Utils.consolePrintln("Ports available: ", 4);
                for (String ps : SConnection.portsAvailable()) {
                    Utils.consolePrintln(ps, 4);
                }
            }
        } else {
            if (printMessage) {
                Utils.consolePrintln("No ports detected", 0);
            }
        }
    }

    //passes ports to the connection process
    private void connectFunction(String... ports) {
        // Receives either one double-clicked port or all ports selected when Connect is pressed.
        Buoy.sConnection.attemptConnection(ports);
    }



    static class CustomFwPanel extends JPanel {

        final JComboBox<SDef> availablefws = new JComboBox<>();
        final JButton
                selectfw = new JButton("Open"),
                refreshfw = new JButton("Refresh");

        CustomFwPanel() {
            setLayout(new FlowLayout());
            // Replaces Buoy.sssick with one built from the chosen definition at its minimum
            // firmware version, then makes the tune tab reload its sensor choices and parameter
            // list from it.
            selectfw.addActionListener(e -> {
                SDef sd = (SDef) availablefws.getSelectedItem();
                assert sd != null;
                Utils.consolePrintln("selected: " + sd, 99);
                Buoy.sssick = new SSSICK(sd, sd.getMinfwv());
                Buoy.window.btb_tune.setSelectedSensors();
                Buoy.window.btb_tune.populate();
                try {
                    // A missing input or output sensor throws here and is ignored, leaving that
                    // selector as it was.
                    Buoy.window.btb_tune.inputSP.setSelectedSensor(Buoy.sssick.inputSensor.getSensor().getPartNumber());
                } catch (Exception ignored) {
                }
                try {
                    Buoy.window.btb_tune.outputSP.setSelectedSensor(Buoy.sssick.outputSensor.getSensor().getPartNumber());
                } catch (Exception ignored) {
                }
            });
            // Only prints the file names found under defs/ to the console; the combo box is filled
            // only by populate().
            refreshfw.addActionListener(e -> {
                for (File f : Utils.getResourceFolderFiles("defs/")) {
                    Utils.consolePrintln(f.getName(), 99);
                }
            });
            add(selectfw);
            add(availablefws);
            add(refreshfw);
            // Hidden outside testing mode; jp_center also adds this panel only in testing mode.
            setVisible(Buoy.testingMode);
            populate();
        }

        void populate() {
            // Cleared first, so repeated calls do not duplicate entries.
            availablefws.removeAllItems();
            for (SDef s : Buoy.definitions()) {
                availablefws.addItem(s);
            }
        }

    }

    JPanel jp_connection = new JPanel(new BorderLayout()) {
        // Reports itself disabled while a connection is open.
        final JList<String> portList = new JList<>(portModel) {
            {
                this.addMouseListener(new MouseAdapter() {
                    @Override
                    public void mouseClicked(MouseEvent e) {
                        super.mouseClicked(e);
                        // Repaints the whole window on any click, so components whose isEnabled
                        // reads the selection, such as Connect, are redrawn.
                        Buoy.window.repaint();
                        if (e.getClickCount() == 2) {//if double clicked
                            // locationToIndex returns -1 only for an empty list; a click below the
                            // last row maps to the nearest row, so a double-click there connects
                            // to the last port.
                            int index = locationToIndex(e.getPoint());
                            if (index >= 0) {
                                connectFunction(portModel.getElementAt(index));
                            }
                        }
                    }
                });
            }
            @Override
            public boolean isEnabled() {
                return !Buoy.sConnection.isConnected();
            }
        };

        final JButton bt_connect = new JButton("Connect") {
            {
                // Each click recomputes advancedMode: it is true only when Ctrl and Shift are both
                // held, and false otherwise, even when the click disconnects.
                addActionListener(e -> {
                    //advanced mode is set when both modifier keys are held
                    Buoy.advancedMode = (e.getModifiers() & ActionEvent.CTRL_MASK) != 0 && (e.getModifiers() & ActionEvent.SHIFT_MASK) != 0;
                    if (Buoy.sConnection.isConnected()) {
                        Buoy.sConnection.disconnect();
                    } else {
                        // Several selected ports are passed together to attemptConnection.
                        String[] sp = portList.getSelectedValuesList().toArray(new String[0]);
                        connectFunction(sp);
                    }
                });
            }

            @Override
            public boolean isEnabled() {
                // Enabled when at least one port is selected, or while connected so it can act as
                // Disconnect.
                return !portList.isSelectionEmpty() || Buoy.sConnection.isConnected();
            }

            @Override
            public String getText() {
                // The label is looked up on each call, so it flips between Connect and Disconnect
                // without setText.
                return Buoy.string.getString(Buoy.sConnection.isConnected() ? "Disconnect" : "Connect");
            }
        };

        private final JButton bt_autodetect = new JButton(Buoy.string.getString("Auto Detect")) {

            {
                setPreferredSize(new Dimension(250, 50));
                addActionListener(e -> autoDetect());
                setToolTipText("Auto Detect does NOT work when \"Force Connection\" is enabled under the \"Settings\" menu");
            }
            @Override
            public boolean isEnabled() {
                // Also disabled while the connection's force option is on, as the tooltip states.
                return !Buoy.sConnection.isConnected() && !Buoy.sConnection.isForceConnection();
            }

        };

        {
            setPreferredSize(new Dimension(200, 50));

            add(new JLabel(Buoy.string.getString("Devices"), SwingConstants.CENTER) {
                @Override
                public Font getFont() {
                    Font f = UIManager.getFont("Label.font");
                    // Twice the look-and-feel label size, read on each call so a theme change is
                    // followed.
                    return f.deriveFont(f.getSize() * 2f);
                }
            }, BorderLayout.NORTH);
            // Three rows, one per button, in the order Connect, Refresh, Auto Detect.
            JPanel buttonpanel = new JPanel(new GridLayout(3, 1)) {
                {
                    add(bt_connect);
                    add(new JButton(Buoy.string.getString("Refresh")) {
                        {
                            addActionListener(e -> updatePorts(true));
                        }
                    });
                    add(bt_autodetect);
                }
            };
            add(buttonpanel, BorderLayout.SOUTH);
            add(new JScrollPane(portList), BorderLayout.CENTER);
        }

        private void autoDetect() {
            updatePorts(true);
            // Passes every port SConnection currently lists, whatever is selected in the list.
            Buoy.sConnection.attemptConnection(SConnection.portsAvailable());
        }
    };

    /**
     * Fires on the event thread every 750 ms and refreshes silently only while disconnected and
     * while jp_connection itself does not hold focus.
     */
    Timer portWatcher = new Timer(750, e -> {
            if (!Buoy.sConnection.isConnected() && !jp_connection.hasFocus()) {
                updatePorts(false);
            }
    });
}
