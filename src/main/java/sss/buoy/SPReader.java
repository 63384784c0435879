/*
 * Reads the unit's stored settings into the shared SSSICK model and shows them in the tuning
 * panel, while a progress card replaces the main view. The background method pauses the connection
 * timer. It reads every sub-parameter of each SParam, then each LED, then the input and output
 * sensors' part numbers. A known part number selects a stored sensor; any other builds a custom
 * one from a 256-value table. Each finished step raises progress, and the run returns true only
 * when progress reaches the bar's maximum. done() puts back the main card, warns on a short count
 * and restarts the timer if it had been running.
 */
package sss.buoy;

import com.sss.BIS;
import com.sss.Sensor;

import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

class SPReader extends SW {

    private final SSSICK sssick;
    private final SConnection sConnection;
    /**
     * Recorded before the timer is stopped, so that done() restarts it only if it was running
     * before this read.
     */
    boolean timerWasRunning;
    /**
     * Steps done, counted here on the worker's thread, since the bar takes published values later.
     */
    int progress = 0;


    SPReader(final SSSICK sssick, final SConnection sConnection) {
        super(Buoy.string.getString("Reading Settings"));
        this.sssick = sssick;
        this.sConnection = sConnection;
    }

    @Override
    protected Boolean doInBackground() throws Exception {
        // The connection timer stays stopped for the whole read; done() restarts it from this
        // flag.
        timerWasRunning= sConnection.conTimer.isRunning();
        if(timerWasRunning){
            sConnection.conTimer.stop();
        }

        // The window's components are changed on the event thread.
        SwingUtilities.invokeAndWait(() -> {
            Buoy.window.cardContainer.add(this.pane, "Read");
            Buoy.window.cardLayout.show(Buoy.window.cardContainer, "Read");

            // One step per SParam, one per LED and one for each of the two sensors; for example 10
            // SParams and 3 LEDs give a maximum of 15.
            jpb.setMaximum(sssick.getSparams().size() + sssick.getLeds().size() + 2);
        });

        Utils.consolePrintln("Reading settings....");
        message = "Reading";

        // Shows a first value before any step finishes; the progress field itself still starts at
        // 0.
        publish(1);

        sConnection.flushIOBuffers();

        for (SParam sp : sssick.getSparams()) {
            // Discards any bytes left in the buffers before each SParam's reads.
            sConnection.flushIOBuffers();
            waitFor(5);
            Utils.consolePrintln("Sparam: " + sp.getName(), 99);
            for (SParam.ParamBase pb : sp.getSubParams()) {
                waitFor(10);
                Utils.consolePrintln(String.format("reading: %s - %s",
                        sp.getName(), pb.getName()), 99);
                try {
                    // The byte width picks the read: 1 reads single-byte values and 2 reads 16-bit
                    // values. Any other width throws, and the catch below turns that into a logged
                    // skip of that sub-parameter.
                    switch (pb.bytes) {
                        case 1:
                            pb.setValues(sConnection.readEepIntsArrayList(pb.getParamLocation(), pb.getDataLength()));
                            break;
                        case 2:
                            pb.setValues(sConnection.readEepInts16ArrayList(pb.getParamLocation(), pb.getDataLength()));
                            break;
                        default:
                            throw new RuntimeException("number of bytes not defined for: " + pb.getName());
                    }
                } catch (Exception e) {
                    // A failed sub-parameter is only logged. The SParam's step is still counted
                    // below, so these failures never lower the final count.
                    Utils.consolePrintln(String.format("Could not read %s - %s", sp.getName(), pb.getName()), 1);
                }
            }


            publish(++progress);

        }
        Utils.consolePrintln("Reading LED");
        sConnection.flushIOBuffers();

        waitFor(250);

        for (LEDColor L : sssick.getLeds()) {
            try {
                L.readLED(sConnection);

                // Progress rises only after an LED read succeeds, so one failed LED keeps the
                // count below the maximum.
                publish(++progress);

            } catch (Exception e) {
                Utils.consolePrintln("Could not parse LED settings. R-77", 4);
            }
        }

        sConnection.flushIOBuffers();
        waitFor(50);
        Utils.consolePrintln("Reading set sensors");

        // Builds the request for the input sensor's part number from several parts. These are the
        // mode prefix, a read code that differs for firmware version 191421, the part-number
        // location as 16-bit formatted text, and then "0010".
        StringBuilder sb = new StringBuilder();
        sb.append(SConstants.EEP_MODE);
        if (Buoy.sssick.getFirmwareVersion() == 191421) {
            sb.append(SConstants.READ_MODE);
        } else {
            sb.append(SConstants.READ_STRING);
        }
        sb.append(Utils.format16bit(sssick.inputSensor.getPnWriteLocation()) + "0010");
        String input_sensor_string = null;
        try {
            if (Buoy.sssick.getFirmwareVersion() == 191421) {
                // The reply is cut at the first "~" and trimmed, matching the writer's "~" padding
                // to 16 characters; for example "MAP 30~~~~~~~~~~" gives "MAP 30".
                input_sensor_string = sConnection.retroGetResponse(sb.toString(), true).split("~")[0].trim();
            } else {
                input_sensor_string = sConnection.getResponse(sb.toString()).split("~")[0].trim();
            }
        } catch (Exception e) {
            Utils.consolePrintln("Could not read input sensor.", 4);
        }
        Utils.consolePrintln("INPUT PN = " + input_sensor_string, 1);
        // null means the request threw; an empty string also counts as no part number.
        if (input_sensor_string != null && input_sensor_string.length() > 0) {

            if (BIS.getInputSensors()
                    .containsKey(input_sensor_string)) {
                // Selected first, so that the drop-down's listener still sees the old type and
                // rebuilds the panels when the type changes.
                String partNumber = input_sensor_string;
                SwingUtilities.invokeAndWait(() -> Buoy.window.btb_tune.inputSP.setSelectedSensor(partNumber));
                sssick.inputSensor.setSensor(BIS.getInputSensors().get(input_sensor_string));
            } else {

                try {
                    Utils.consolePrintln("No matching pre-configured input sensor exists, creating custom sensor from stored values.", 0);

                    // Reads 256 16-bit values from the input sensor's table to serve as the custom
                    // sensor's values; the last one, cus[255], is the scale in the formulas below.
                    int[] cus = sConnection.readEepInts16(sssick.inputSensor.writeLocation, 256);
                    Sensor newsensor;

                    if (input_sensor_string.startsWith("MAP")) {
                        String[] chopped = input_sensor_string.split(" ");

                        // The second space-separated field sets the pressure. For example "MAP 30"
                        // gives psi 30.0 and the formula "(x / N) * 30.0" with N as cus[255],
                        // while a bare "MAP" uses 43.75.
                        double psi = chopped.length > 1 ? Double.parseDouble(chopped[1]) : 43.75;
                        int displacement = chopped.length > 2 ? Integer.parseInt(chopped[2]) : 2500;
                        newsensor = new Sensor(input_sensor_string, "Custom configured MAP", Sensor.Type.MAP, String.format("(x / %s) * %s", cus[255], psi), cus);
                    } else if (input_sensor_string.startsWith("MAF")) {
                        newsensor = new Sensor(input_sensor_string, "Custom configured MAF", Sensor.Type.MAP, "x * .1", cus);
                    } else if (input_sensor_string.startsWith("TPS")) {

                        // Idle airflow is the TPS parameter's first "Idle Airflow" value times its
                        // conversion, and any failure on that path falls back to 15. With 15 and a
                        // cus[255] of 900 the formula is "(x - 15.0) / (900 - 15.0)".
                        double idleairflow;
                        try {
                            SParam.ParamBase iafparam
                                    = Buoy.sssick
                                    .getNamedParam("TPS")
                                    .getNamedSubParam("Idle Airflow");
                            idleairflow = iafparam.getValues().get(0) * iafparam.getConversion();
                        } catch (Exception e) {
                            idleairflow = 15;
                        }

                        newsensor = new Sensor(input_sensor_string, "Custom configured TPS", Sensor.Type.MAP, String.format("(x - %s) / (%s - %s)", idleairflow, cus[255], idleairflow), cus);

                    } else {
                        // Part numbers with none of the three prefixes get a raw CUS sensor whose
                        // formula passes values through unchanged.
                        newsensor = new Sensor(input_sensor_string, "Unknown raw sensor", Sensor.Type.CUS, "x * 1", cus);
                    }
                    // The new sensor is added to the drop-down and selected on the event thread
                    // before it is set on the model.
                    SwingUtilities.invokeAndWait(() -> {
                        Buoy.window.btb_tune.inputSP.dd_sensors.addItem(newsensor);
                        Buoy.window.btb_tune.inputSP.dd_sensors.setSelectedItem(newsensor);
                    });
                    Buoy.sssick.inputSensor.setSensor(newsensor);
                } catch (Exception e) {
                    Utils.consolePrintln("Could not read custom sensor scaling", 4);
                }
            }

            // One step for the input sensor, counted for a known sensor, a custom sensor or a
            // failed custom read alike.
            publish(++progress);
        } else {
            message = "Could not read input sensor";
            Utils.consolePrintln(message, 0);
            // Republishes the same count, so the bar shows the failure message without advancing.
            publish(progress);
            waitFor(500);
        }

        waitFor(500);
        sConnection.flushIOBuffers();

        sb = new StringBuilder();
        sb.append(SConstants.EEP_MODE);
        if (Buoy.sssick.getFirmwareVersion() == 191421) {
            sb.append(SConstants.READ_MODE);
        } else {
            sb.append(SConstants.READ_STRING);
        }
        // Same request as for the input sensor, but at the output sensor's part-number location.
        sb.append(Utils.format16bit(sssick.outputSensor.getPnWriteLocation()) + "0010");
        String output_sensor_string = null;
        try {
            if (Buoy.sssick.getFirmwareVersion() == 191421) {
                output_sensor_string = sConnection.retroGetResponse(sb.toString(), true).split("~")[0].trim();
            } else {
                output_sensor_string = sConnection.getResponse(sb.toString()).split("~")[0].trim();
            }
        } catch (Exception e) {
            Utils.consolePrintln("Could not parse output sensor.", 4);
        }
        waitFor(100);
        Utils.consolePrintln("OUTPUT PN = " + output_sensor_string, 1);
        if (output_sensor_string != null && output_sensor_string.length() > 0) {
            // Unlike the input side, the model is set here before the drop-down selection.
            if (BIS.getOutputSensors().containsKey(output_sensor_string)) {
                sssick.outputSensor.setSensor(BIS.getOutputSensors().get(output_sensor_string));
                String partNumber = output_sensor_string;
                SwingUtilities.invokeAndWait(() -> Buoy.window.btb_tune.outputSP.setSelectedSensor(partNumber));
            } else {
                try {
                    Utils.consolePrintln("No such output sensor exists, creating custom sensor from stored values.", 2);
                    int[] cus = sConnection.readEepInts16(sssick.outputSensor.writeLocation, 256);
                    // An unknown output part number becomes a sensor named after it, built from
                    // the stored 256 values and only added to the drop-down.
                    Sensor unknown = new Sensor(String.format("Unknown sensor %s", output_sensor_string), output_sensor_string, cus);
                    SwingUtilities.invokeAndWait(() -> Buoy.window.btb_tune.outputSP.dd_sensors.addItem(unknown));
                } catch (Exception e) {
                    Utils.consolePrintln("Could not parse output sensor.", 4);
                }

            }

            publish(++progress);
        } else {
            message = "Could not read output sensor";
            Utils.consolePrintln(message, 0);
            publish(progress);
            waitFor(500);
        }

        waitFor(500);

        // Any skipped step leaves the count below the maximum, and the method then returns false.
        if (jpb.getMaximum() == progress) {
            message = "Finished";

            // Publishing the maximum shows 100 percent alongside "Finished".
            publish(jpb.getMaximum());

            waitFor(200);
            return true;
        } else {
            message = "Error during reading.";
            publish(progress);
            waitFor(1000);
            return false;
        }
    }

    @Override
    protected void process(List<Integer> chunks) {
        // Only the latest queued value is shown. The percentage is value over maximum, so 7 of 14
        // shows 50.
        jpb.setValue(chunks.get(chunks.size() - 1));
        jpb.setString(String.format("%s %s%s", message,
                Utils.formatter_2dp.format((float) chunks.get(chunks.size() - 1) / jpb.getMaximum() * 100), "%"));
    }

    @Override
    protected void done() {
        // Shows "Main" and then the first card, then removes this worker's pane from the
        // container.
        Buoy.window.cardLayout.show(Buoy.window.cardContainer, "Main");
        Buoy.window.cardLayout.first(Buoy.window.cardContainer);
        Buoy.window.cardContainer.remove(this.pane);

        Buoy.window.btb_tune.updateUI();
        Buoy.window.btb_tune.repaint();
        // Checks the bar's last shown value, which stays below the maximum whenever a step was
        // skipped.
        if (jpb.getValue() < jpb.getMaximum()) {
            Utils.showErrorMessage("Could not read all settings. Please try again or reset the unit.");
        }

        if(timerWasRunning){
            sConnection.conTimer.start();
        }
        super.done();
    }


    /**
     * Sleeps for the given milliseconds between steps. An interrupt becomes a RuntimeException,
     * which ends the calling method.
     */
    private void waitFor(int time) {
        try {
            Thread.sleep(time);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }

    }

    /**
     * Reads a 256-value table from the sensor's write location, four 16-bit values per call at
     * byte offset location + i × 2, so 64 calls in all. It sets the bar maximum to 256 and
     * publishes the index reached.
     */
    ArrayList<Integer> readAfs(SSSICK.ExtendedSensor exsensor) throws Exception {
        ArrayList<Integer> sensorvalues = new ArrayList<>();
        int numtoread = 4;
        int location = exsensor.getWriteLocation();
        int i = 0;
        message = "Reading AF";
        jpb.setMaximum(256);
        while (i < 256)
        {
            sensorvalues.addAll(sConnection.readEepInts16ArrayList(location + (i * 2), numtoread));
            publish(i);
            i += numtoread;
        }
        return sensorvalues;
    }

    /**
     * Returns the model given to the constructor, and throws with "No def generated" when that was
     * null.
     */
    public SSSICK getSssmck() throws NullPointerException {
        if (sssick != null) {
            return sssick;
        } else {
            throw new NullPointerException("No def generated");
        }
    }
}
