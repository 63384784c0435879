/*
 * Builds the Tune tab, with sensor selectors on top, a scrolling parameter list in the middle and
 * Write, Read and Reset buttons below. populate rebuilds the list from Buoy.sssick, filtering
 * parameters by type, input sensor type, advanced mode and testing mode, then appends LED panels.
 * Changing the input sensor updates the SICK and repopulates only when the sensor type changes.
 * Writing runs in an SPWriter worker, and a reset through SPReset chains into the same write when
 * its result is true.
 */
package sss.buoy;

import com.sss.BIS;
import com.sss.Sensor;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.util.concurrent.ExecutionException;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.TitledBorder;

/**
 * Buoy main panel. Allows users to alter main setting parameters.
 */
class BuoyTuner extends BuoyTab {

    /**
     * Scroll pane for parameters
     */
    final ParamPanel jsp_params = new ParamPanel();
    final JPanel jp_sensors = new JPanel();
    SensorPanel
            inputSP = new SensorPanel("Input Sensor", BIS.getInputSensors()),
            outputSP = new SensorPanel("Output Sensor", BIS.getOutputSensors());
    /**
     * True if advanced parameters should be visible.
     */
    boolean
            advanced_mode = Buoy.advancedMode;

    BuoyTuner(boolean advanced_mode) {
        setLayout(new BorderLayout());
        setTitle("Tune");
        this.advanced_mode = advanced_mode;
        setIconPath("images/tune_icon.png");
        jp_sensors.setBorder(new TitledBorder("Sensors"));
        jp_sensors.setLayout(new BoxLayout(jp_sensors, BoxLayout.Y_AXIS));
        jp_sensors.setMaximumSize(new Dimension(Integer.MAX_VALUE, 150));
        jp_sensors.add(inputSP);
        jp_sensors.add(outputSP);

        add(jp_sensors, BorderLayout.NORTH);

        add(jsp_params, BorderLayout.CENTER);
        add(rwr_panel(), BorderLayout.SOUTH);
        setListeners();
    }

    private JPanel rwr_panel() {
        JPanel jPanel = new JPanel();
        jPanel.setLayout(new FlowLayout());
        //buttons
        JButton writeButton = new JButton("Write");
        writeButton.addActionListener(e -> writeSettings());
        JButton readButton = new JButton("Read");
        // Read goes through the main window rather than through this tab.
        readButton.addActionListener(e -> Buoy.window.readSettingsFunction());
        JButton resetButton = new JButton("Reset");
        resetButton.addActionListener(e -> resetFunction());
        jPanel.add(writeButton);
        jPanel.add(readButton);
        jPanel.add(resetButton);


        return jPanel;
    }


    private void setListeners() {

        // The output sensor is handed to the SICK as selected, with no repopulate.
        outputSP.dd_sensors.addActionListener(e -> Buoy.sssick.outputSensor.setSensor((Sensor) outputSP.dd_sensors.getSelectedItem()));
        inputSP.dd_sensors.addActionListener(e -> {
            Sensor s = inputSP.dd_sensors.getItemAt(inputSP.dd_sensors.getSelectedIndex());
            // Computed before setSensor below replaces the current sensor; after that call the
            // comparison would always be equal.
            boolean typechanged = !Buoy.sssick.inputSensor.getSensor().getType().equals(s.getType());
            // When the SICK has a forced equation, any MAF sensor picked gets that equation before
            // it is applied.
            if (Buoy.sssick.isForcedEq && s.getType().equals(Sensor.Type.MAF)) {
                s.setEquation(Buoy.sssick.forcedEq);
            }
            Buoy.sssick.inputSensor.setSensor(s);
            Utils.consolePrintln("Set input sensor to: " + s.getPartNumber());
            if (Buoy.sssick.getNamedParam("run mode") != null) {
                // Keeps the run mode's mode value in step with the new input sensor type, when the
                // definition has that parameter.
                Buoy.sssick.getNamedParam("run mode").getNamedSubParam("mode").setValue(Buoy.sssick.inputSensor.getSensor().getTypeInt());
            }
            if (typechanged) {
                // E.g. switching between two TPS part numbers keeps the list, while switching from
                // TPS to MAP rebuilds it so the type 1 and type 2 rows swap.
                populate();
            }
        });
    }

    /**
     * Writes the current parameters to the SICK in the background.
     */
    void writeSettings() {
        SPWriter spw = new SPWriter(Buoy.sssick, Buoy.sConnection) {

            @Override
            protected Boolean doInBackground() throws Exception {
                Boolean written = super.doInBackground();
                // The card stays a moment before done() removes it; waited here, not on the
                // event thread.
                Utils.delay(1500);
                // The write result is returned only after the 1.5 s pause.
                return written;
            }

            @Override
            protected void done() {
                // done runs on the event thread after the pause, removing the worker's card and
                // resetting the grapher before SPWriter's own done.
                Buoy.window.removeCard(pane);
                Buoy.window.btb_grapher.reset();
                super.done();
            }
        };
        spw.execute();
    }

    /**
     * Uses a SPReset to reset the SICK. If confirmed (true) the writeSettings() function will be called.
     */
    private void resetFunction() {
        SPReset spReset = new SPReset(Buoy.sConnection) {

            @Override
            protected void done() {
                try {
                    // get() does not block here because done runs after the background work has
                    // finished; false skips the write, and a failed reset shows the error dialog
                    // instead.
                    if (get()) {
                        BuoyTuner.this.writeSettings();
                    }
                } catch (InterruptedException | ExecutionException e) {
                    Utils.showErrorMessage("Error during reset. 0x235ae4");
                    Utils.consolePrintln(e.getMessage(), 99);
                }
                super.done();
            }
        };
        spReset.execute();
    }

    public void populate() {
        jsp_params.jp_tuning.removeAll();
        jsp_params.jp_tuning.validate();
        jsp_params.jp_tuning.updateUI();
        for (SParam p : Buoy.sssick.getSparams()) {
            // && binds tighter than ||, so a row shows if it is a displayed type 0, a type 1 with
            // a TPS input, a type 2 with a MAP input, any advanced parameter in advanced mode, or
            // anything in testing mode. E.g. a type 2 parameter with a TPS input and advanced_mode
            // false is hidden unless it is flagged advanced.
            if ((p.type == 0 && p.display)
                    || (p.type == 1 && Buoy.sssick.inputSensor.getSensor().getType().equals(Sensor.Type.TPS))
                    || (p.type == 2 && Buoy.sssick.inputSensor.getSensor().getType().equals(Sensor.Type.MAP))
                    ||p.advanced && advanced_mode || Buoy.testingMode) {
                jsp_params.jp_tuning.add(p);
            }
        }

        // LED color panels are always added after the parameters, whatever the filters.
        for (LEDColor p : Buoy.sssick.getLeds()) {
            jsp_params.jp_tuning.add(p.getPanel());
        }

        // The container is refreshed after the rebuild, so removed rows disappear and new ones are
        // laid out.
        jsp_params.jp_tuning.updateUI();
        jsp_params.jp_tuning.validate();
        jsp_params.jp_tuning.repaint();
    }

    @Override
    boolean isTabEnabled() {
        // Overrides the base flag: enabled in testing mode, or when connected and the SICK reports
        // tuning as available.
        return Buoy.testingMode || (Buoy.sssick.tuningEnabled() && Buoy.sConnection.isConnected());
    }

    @Override
    String getTooltip() {
        // Unlike the base class, these tooltips are fixed English text and are not looked up in
        // Buoy.string.
        if (!Buoy.sConnection.isConnected()) {
            return "Connect to tune.";
        }
        if (Buoy.sssick.tuningEnabled()) {
            return "Tune your kit.";
        }
        return "Tuning is not available for your FW version. Please update!";
    }

    /**
     * Writes the sensor's values to the EEPROM at the given location. Returns 0 on success and 1 on failure.
     */
    int writeAFsBulk(Sensor tempaf, int location) throws Exception {
        // Maps the boolean result of the EEPROM write to 0 for true and 1 for false.
        return (Buoy.sConnection.writeInt16ToEep(tempaf.getValues(), location)) ? 0 : 1;
    }
    /**
     * Uses the SICK to auto set the panels to sensors that match those currently being used
     */
    public void setSelectedSensors() {
        // Selects by the part numbers the SICK currently holds.
        inputSP.setSelectedSensor(Buoy.sssick.inputSensor.sensorPartNumber);
        outputSP.setSelectedSensor(Buoy.sssick.outputSensor.sensorPartNumber);
    }
    static class ParamPanel extends JScrollPane {

        final JPanel outerPanel = new JPanel(new BorderLayout());
        final JPanel jp_tuning = new JPanel();
        ParamPanel() {
            // Scrolls 10 pixels per arrow or wheel step.
            getVerticalScrollBar().setUnitIncrement(10);
            jp_tuning.setLayout(new BoxLayout(jp_tuning, BoxLayout.Y_AXIS));
            // Placed at NORTH of a BorderLayout, so rows keep their preferred heights and stack at
            // the top instead of stretching to fill the viewport.
            outerPanel.add(jp_tuning, BorderLayout.NORTH);
            setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
            setViewportView(outerPanel);
            setBorder(new TitledBorder(Buoy.string.getString("Parameters")));
        }

    }
}
