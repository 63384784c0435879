/*
 * Lets the user pick an ICKF firmware image and write it to the device over the shared connection.
 * The browse dialog and the text field's focus listener both store the chosen path in fw_path,
 * which the flash button reads to decide whether it is enabled and which file to flash. Flashing
 * stops the connection timer, resets DTR on non-Bluetooth links, and checks that the device
 * answers unless forced. It then runs an SFlasher worker whose completion reports the result.
 */
package sss.buoy;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

/**
 *
 * This class features controls to flash new firmware into the depthsounder
 *
 *
 */
@SuppressWarnings("serial")
class FlashPanel extends JPanel {
    final JButton bt_browse = new JButton("Browse for FW");
    /**
     * Read-only display of the selected file name, capped at 500 pixels wide so the vertical
     * BoxLayout does not stretch it.
     */
    final JTextField jtf_fwlocation = new JTextField("No FW selected") {
        @Override
        public boolean isEditable() {
            return false;
        }

        @Override
        public Dimension getMaximumSize() {
            return new Dimension(500, 50);
        }

        @Override
        public int getHorizontalAlignment() {
            return CENTER;
        }

    };
    String oldport;
    /**
     * Full path of the chosen image: null before any choice, empty after a cancelled dialog.
     */
    String fw_path;
    final JButton bt_flash = new JButton("Flash FW") {
        {
            addActionListener(e -> {
                if (fw_path != null && !fw_path.isEmpty()) {
                    flashFirmware(fw_path, Buoy.window.menuBar.jrb_forceconnection.isSelected());
                }
            });
        }

        // Enablement is recomputed on every query instead of being set, so the button's look only
        // changes when it is repainted.
        @Override
        public boolean isEnabled() {
            return (Buoy.testingMode || fw_selected());
        }

    };

    FlashPanel() {
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setBorder(new TitledBorder(Buoy.string.getString("Firmware Flashing")));
        add(jtf_fwlocation);
        jtf_fwlocation.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                // A path typed into the field is accepted only if it ends in ICKF; otherwise
                // fw_path keeps its previous value.
                if (jtf_fwlocation.getText().endsWith("ICKF")) {
                    fw_path = jtf_fwlocation.getText();
                }
            }
        });
        JPanel panel = new JPanel(new FlowLayout());
        panel.add(bt_browse);
        panel.add(bt_flash);
        bt_browse.addActionListener(e -> {
            JFileChooser jfc = new JFileChooser(System.getProperty("User.home"));
            jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
            Utils.applyFileFilter(jfc, "ICKF");
            jfc.addActionListener(g -> {
                if (g.getActionCommand().equals(JFileChooser.APPROVE_SELECTION)) {
                    fw_path = jfc.getSelectedFile().getAbsolutePath();
                    // Shows only the last slash-separated segment, so /home/u/fw/a.ICKF is
                    // displayed as a.ICKF.
                    jtf_fwlocation.setText(fw_path.split("/")[fw_path.split("/").length - 1]);
                    Utils.consolePrintln("Selected " + fw_path);
                    oldport = Buoy.sConnection.portName();

                } else if (g.getActionCommand().equals(JFileChooser.CANCEL_SELECTION)) {
                    fw_path = "";
                    Utils.consolePrintln("Cancelled selection");
                }

            });
            // showOpenDialog blocks until the dialog closes, so the listener above has already
            // updated fw_path before the repaint.
            jfc.showOpenDialog(getParent());
            bt_flash.repaint(); //since the flashbutton only gets enabled when a firmware image is selected, the button must explicitly be redrawn here
        });
        add(panel);
    }

    void flashFirmware(String filename, boolean forceFlash) {
        Buoy.sConnection.conTimer.stop(); //stop the connection timer

        if (!Buoy.sConnection.isBluetooth) Buoy.sConnection.resetDTR(); //and reset the device
        //first, determine if the depthsounder is connected and alive
        if (!forceFlash) {
            int i;
            // i counts failed probes, and the loop ends as soon as one succeeds; the one-second
            // wait follows only a failure. Two failures leave i = 2, and the flash is abandoned.
            for (i = 0; i < 2 && !Buoy.sConnection.testConnection(); i++) {
                Utils.delay(1000);
            }
            if (i >= 2) {
                // Abandoned: the timer takes up the connection again.
                Buoy.sConnection.conTimer.start();
                return;
            }
        }


        // done() runs once the worker finishes; get() yields its Boolean result, and any exception
        // it throws is caught below.
        SFlasher sf = new SFlasher(filename, Buoy.sConnection) {
            @Override
            protected void done() {
                super.done();
                try {
                    if (get()) {
                        Utils.consolePrintln(Buoy.string.getString("Flash complete"), 0);
                        Thread.sleep(1000);
                        Utils.showAlert("Firmware flash complete. You ABSOLUTELY MUST reset all tuning " +
                                "options by clicking \"Reset\" on the \"Tune\" tab!");
                        Buoy.sConnection.connectWorker.execute();

                    } else {
                        Utils.showErrorMessage("Flash failed 1");
                    }
                } catch (Exception e) {
                    // A flash that failed with an exception is logged at level 99 and shown as
                    // failed.
                    Utils.consolePrintln(e.getMessage(), 99);
                    Utils.showErrorMessage("Flash failed 1");
                }
            }

        };
        sf.execute();

    }

    private boolean fw_selected() {
        try {
            // A null fw_path throws here and yields false, as does the empty string set on cancel.
            return (fw_path.length() > 0);
        } catch (Exception e) {
            return false;
        }
    }
}
