/*
 * Writes the SSSICK model to the unit's EEPROM under a card with two bars: one for the current
 * stage and one for the overall stage out of 3. The background method pauses the connection timer
 * and writes 0 to location 511. It then writes each sub-parameter, the LEDs, the sensor tables
 * with their "~"-padded part numbers, and the LED settings again. Only failed table chunks and
 * failed part-number writes are counted. With none, it sends "u" and then "C" and returns true.
 * done() waits, calls resetDTR and restarts the timer if it had been running.
 */
package sss.buoy;

import com.sss.Sensor;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.List;

import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 * Worker class for writing Buoy data to the unit's EEPROM (includes LEDs, sensors, and
 * all other params)
 */
class SPWriter extends SW {

    private final SSSICK sssick;
    /**
     * The overall bar always paints its text as "Progress value/max", for example "Progress 1/3"
     * after the parameters and LEDs.
     */
    private final JProgressBar overallBar = new JProgressBar(){


        @Override
        public boolean isStringPainted() {
            return true;
        }

        @Override
        public String getString() {
            return String.format("Progress %s/%s",getValue(),getMaximum());
        }

    };
    private final SConnection sConnection;
    /**
     * Recorded before the timer is stopped, so done() restarts it only if it was running before
     * this write.
     */
    boolean timerWasRunning;

    SPWriter(SSSICK sssick,SConnection sConnection) {
        super("Writing Settings");
        this.sssick = sssick;
        this.sConnection = sConnection;

        overallBar.setMaximum(3);
        jpb.setMinimum(0);
        jpb.setMaximum(150);
        jpb.setValue(0);

        panel.add(overallBar, BorderLayout.NORTH);
        panel.setPreferredSize(new Dimension(500, 200));
    }

    @Override
    protected Boolean doInBackground() throws Exception {

        timerWasRunning = sConnection.conTimer.isRunning();

        if (timerWasRunning) {
            sConnection.conTimer.stop();
        }

        SwingUtilities.invokeAndWait(() -> Buoy.window.addAndShowCard(this.pane, "Write"));
        sConnection.flushIOBuffers();
        waitFor(500);
        publish(0);

        int i = 0;

        // The model's data size plus 4; writeAFs later replaces this maximum with the sensor
        // table's length.
        jpb.setMaximum(sssick.dataSize() + 4);
        message = "Writing settings...";
        publish(0);

        try {
            sConnection.writeIntToEep(0,511);

        } catch (Exception e) {
            Utils.consolePrintln("Error W-56",4);
            // Unlike every later failure, a failure of this first write aborts the whole run.
            throw new RuntimeException(e);
        }
        waitFor(500);
        overallBar.setValue(0);
            for (SParam sp : sssick.getSparams()) {
            for (SParam.ParamBase pb : sp.getSubParams()) {
                waitFor(20);
                Utils.consolePrintln(String.format("Writing: %s - %s", sp.getName(), pb.getName()));
                try {
                    pb.writeData(sConnection);
                } catch (Exception e){
                    // Sub-parameter failures are only logged and do not count toward the error
                    // total that decides the result.
                    Utils.consolePrintln(String.format("Could not write data for %s - %s", sp.getName(), pb.getName()), 99);

                }
                // Advances the bar by the sub-parameter's length.
                publish(jpb.getValue()+pb.length);
            }

            waitFor(250);
        }

        for (LEDColor L : sssick.getLeds()) {
            try {
                L.writeLED(sConnection);
            } catch (Exception e) {
                Utils.consolePrintln("Could not write LED settings. W-101",4);
            }
        }

        overallBar.setValue(1);

        //Write sensors to eeprom
	    StringBuilder tmpst;
        // With a TPS input sensor, the input table is skipped. The output sensor's table is
        // written here, and again at the next stage.
        if(sssick.inputSensor.getSensor().getType().equals(Sensor.Type.TPS)){
            i += writeAFs(sssick.outputSensor);
        } else {
            i += writeAFs(sssick.inputSensor);
        }

	    publish(jpb.getValue()+1);

	    //send the part number to eeprom
	    tmpst = new StringBuilder();
        tmpst.append(sssick.inputSensor.getSensor().getPartNumber());
        // Pads the part number with "~" to 16 characters; for example "MAP 30" gets 10. Names of
        // 16 or more characters are written unchanged.
        tmpst.append("~".repeat(Math.max(0, 16 - tmpst.length())));
        try {
            sConnection.writeStringToEep(tmpst.toString(), sssick.inputSensor.getPnWriteLocation());
        } catch (Exception e) {
            Utils.consolePrintln("Error W-116",4);
            // A part-number failure adds one to the error total, as a failed table chunk does.
            i++;
        }

	    overallBar.setValue(2);

        i += writeAFs(sssick.outputSensor);

	    publish(jpb.getValue()+1);

	    //send the part number to eeprom
        tmpst = new StringBuilder();

        tmpst.append(sssick.outputSensor.getSensor().getPartNumber());
        tmpst.append("~".repeat(Math.max(0, 16 - tmpst.length())));

        try {
            sConnection.writeStringToEep(tmpst.toString(), sssick.outputSensor.getPnWriteLocation());
        } catch (Exception e) {
            Utils.consolePrintln("Error W-132",4);
            i++;
        }

	    waitFor(200);

        // Each LED's settings array is written again at its own location; failures here are only
        // logged.
        for (LEDColor l : sssick.getLeds()) {
            try {
                sConnection.writeIntToEep(l.getSettingArr(), l.getLocation());
            } catch (Exception e) {
                Utils.consolePrintln("Error W-147",4);
            }
        }

	    waitFor(50);

        Utils.consolePrintln("Flashing error count: "+i);
        // Any counted error skips the "u" and "C" commands and publishes 0 with the error message.
        if(i>0){
            message = "Writing error";
            Utils.consolePrintln(message);
            publish(0);
            waitFor(3000);
        } else {
            message = "Updating";
            publish(jpb.getMaximum()-1);
	        // A failure of either command is only logged; the result still depends on the error
	        // count alone.
	        try {
                sConnection.writeStringln("u");
                waitFor(50);
            overallBar.setValue(overallBar.getMaximum());
            message = "Write successful";
            Utils.consolePrintln(message);
                publish(jpb.getMaximum());
            waitFor(1000);
                sConnection.writeStringln("C");
            } catch (Exception e) {
                Utils.consolePrintln("Error W-176",4);
            }
        }
        return i == 0;
    }

    private void waitFor(int time) {
        try {
            Thread.sleep(time);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

	/**
	 * Writes the sensor table in chunks of length/64 16-bit values, at least one, at byte offsets
	 * of index × 2; the last chunk stops at the table's end. Returns the number of failed chunks;
	 * for example, 256 values give 64 chunks of 4.
	 */
	int writeAFs(SSSICK.ExtendedSensor exsensor){
        int location = exsensor.getWriteLocation();
		int sensorlength = exsensor.getSensor().getValues().length;
		message = exsensor.getSensor().getPartNumber();
		int i = 0; // index
		jpb.setMaximum(sensorlength);
		int error_count = 0;
		int numtowrite = Math.max(1, sensorlength / 64);

		jpb.setMaximum(sensorlength);
		while (i < sensorlength)
        {
            waitFor(15);
            short[] ts = new short[Math.min(numtowrite, sensorlength - i)];
            for (int b = 0; b < ts.length;b++){
                // Keeps the low 16 bits of each value; for example 40000 becomes the short -25536
                // with the same bit pattern.
                ts[b] = (short) (exsensor.getSensor().getValueAt(i+b)&0xFFFF);
            }
            try {
                sConnection.writeShortToEep(ts, location + (i * 2));
            } catch (Exception e) {
                Utils.consolePrintln("Error W-210",4);
                error_count++;
            }
            // The percentage before this chunk; for example index 128 of 256 gives 50.
            message = Utils.formatter_2dp.format(i/(float)sensorlength*100);
			publish(i);
			i += numtowrite;
		}

		return error_count;
	}

    @Override
    protected void process(List<Integer> chunks) {
        // Also logs the current message each time published values are handled.
        super.process(chunks);
        Utils.consolePrintln("process: "+message);
    }

    @Override
    protected void done() {
        // Waits a second, then calls resetDTR before restarting the timer, whatever the run's
        // result.
        waitFor(1000);
        sConnection.resetDTR();
        if (timerWasRunning) {
            sConnection.conTimer.start();
        }
        super.done();
    }
}
