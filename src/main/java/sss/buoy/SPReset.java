/*
 * Resets the unit over the connection while a "Reset" progress card is shown. The background
 * method pauses the connection timer, sends "q" and then "z", and counts '.' characters from the
 * unit up to 16. It gives up after 10 seconds without a dot. It then calls resetDTR, waits 2
 * seconds and rebuilds the parameters and tuning panel on the event thread. done() removes the
 * card and restarts the timer if it had been running.
 */
package sss.buoy;

import java.awt.HeadlessException;

import javax.swing.SwingUtilities;

public class SPReset extends SW {

    /**
     * Number of '.' characters received so far, also used as the bar value.
     */
    int temprog = 0;
    boolean timerWasRunning;
    SConnection sConnection;

    SPReset(SConnection sConnection) throws HeadlessException {
        super(Buoy.string.getString("Reset"));
        this.sConnection = sConnection;
    }

    @Override
    protected Boolean doInBackground() throws Exception {

        timerWasRunning = sConnection.conTimer.isRunning();
        if (timerWasRunning) {
            sConnection.conTimer.stop();
        }

        jpb.setString(Buoy.string.getString("Resetting"));
        // The window's components are changed on the event thread.
        SwingUtilities.invokeAndWait(() -> {
            Buoy.window.cardContainer.add(this.pane, "Reset");
            Buoy.window.cardLayout.show(Buoy.window.cardContainer, "Reset");
        });

        // Returns false before sending any command when disconnected; done() still removes the
        // card and restarts the timer.
        if (!sConnection.isConnected()) {
            return false;
        }
        jpb.setValue(0);
        // The maximum of 20 sits above the 16 dots awaited, so a full reset ends at 16 of 20.
        jpb.setMaximum(20);

        sConnection.writeStringln("q");
        sConnection.flushIOBuffers();

        // Only the "z" write's result is checked; false stops the reset.
        if (!	sConnection.writeStringln("z")) {
            return false;
        }

        // wait for progress dots, restarting the timeout on each one
        long timeadder=10 * 1000;
        long end = System.currentTimeMillis() +  timeadder;
        // Characters other than '.' are consumed without restarting the deadline. A timeout only
        // ends this wait: the method still goes on and returns true.
        while (temprog < 16) {
            if(Buoy.sConnection.dataAvailable()){
                if (sConnection.readChar() == '.') {
                    temprog++;
                    jpb.setValue(temprog);
                    end = System.currentTimeMillis() +  timeadder;
                }
            }
            if (System.currentTimeMillis() > end) {
                jpb.setString(Buoy.string.getString("Reset timeout"));
                break;
            }
            Thread.sleep(50); //speed limit the reset detection
        }
        sConnection.resetDTR();
        Thread.sleep(2000);

        publish(temprog);

        SwingUtilities.invokeAndWait(() -> {
            // Reloads the parameters and refreshes the tuning panel and selected sensors on the
            // event thread.
            Buoy.sssick.populateSparams();
            Buoy.window.btb_tune.populate();
            Buoy.window.btb_tune.setSelectedSensors();
        });
        return true;
    }

    @Override
    protected void done() {
        Buoy.window.cardContainer.remove(this.pane);
        if(timerWasRunning){
            sConnection.conTimer.start();
        }
        super.done();
    }
}
