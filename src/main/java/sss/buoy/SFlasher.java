/*
 * Flashes device firmware by running an external tool. doInBackground adds and shows a flash card,
 * extracts the first archive entry whose name ends in "FW" into the working directory, disconnects
 * the serial link, and runs the DR tool with a log file. It counts '#' characters in that log as
 * progress out of 150. Progress values go through publish to process, which writes them into jpb.
 * done returns to the main card and removes the flash pane. On success the link reconnects to the
 * same port and the log is deleted.
 */
package sss.buoy;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;

import javax.swing.SwingUtilities;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

class SFlasher extends SW {
    final String filename;
    private final SConnection sConnection;
    int prog = 0;
    private File ff;
    private File fwf;
    private String fwfn = null;
    private File logfile;

    SFlasher(String filename, SConnection sConnection) {
        super("Flashing");
        this.filename = filename;
        this.sConnection = sConnection;
        Utils.consolePrintln(String.format("Attempting to load firmware file: %s", filename));

        jpb.setMinimum(0);
        // Setup stages publish 0 to 140 on this bar. After that, prog restarts at 0 and counts '#'
        // marks, and success needs exactly 150 of them.
        jpb.setMaximum(150);
    }

    @Override
    protected void done() {
        // Switches the card layout away from the flash pane before removing that pane from the
        // container.
        Buoy.window.cardLayout.show(Buoy.window.cardContainer, "Main");
        Buoy.window.cardLayout.first(Buoy.window.cardContainer);
        Buoy.window.cardContainer.remove(pane);
        super.done();
    }

    @Override
    protected Boolean doInBackground() throws Exception {
        Utils.consolePrintln("Starting firmware flashing", 0);
        // invokeAndWait blocks this thread until the pane has been added and shown on the event
        // thread, so later progress updates go to a pane already on screen.
        SwingUtilities.invokeAndWait(() -> {
            Buoy.window.cardContainer.add(pane, "Flash");
            Buoy.window.cardLayout.show(Buoy.window.cardContainer, "Flash");
        });
        String BINDIR = "bin";
        String EXEC = SConstants.isWindows() ? "DR.exe" : "DR";
        String CONFIGFILE = "DR.dll";
        Utils.consolePrintln(String.format("Flashing %s to %s", filename, sConnection.portName()));
        publish(0);
        Thread.sleep(500);
        Utils.consolePrintln("getting file", 99);
        ZipFile zipFile;
        try {
            // Any exception while opening the archive ends the flash with false before anything is
            // extracted.
            zipFile = new ZipFile(filename, "FIRMWARE_ARCHIVE_PASSWORD".toCharArray());
        } catch (Exception e) {
            Utils.consolePrintln("Could not open fw file", 0);
            return false;
        }
        Utils.consolePrintln("zf " + zipFile.getFile().getAbsolutePath(), 99);
        for (FileHeader fh : zipFile.getFileHeaders()) {
            Utils.consolePrintln("fh " + fh.getFileName(), 99);
            // Only the first entry whose name ends in "FW" is used. The break stops after it, and
            // an extraction error aborts the task with a RuntimeException.
            if (!fh.getFileName().endsWith("FW")) {
                continue;
            }
            fwfn = fh.getFileName();
            Utils.consolePrintln("fwfn " + fwfn, 99);
            try {
                zipFile.extractFile(fwfn, new File(".").getAbsolutePath());
                Utils.consolePrintln("Extracted", 99);
            } catch (ZipException e) {
                Utils.consolePrintln(e.getMessage(), 99);
                throw new RuntimeException(e);
            }
            break;
        }
        Thread.sleep(1000);
        // If no entry matched, fwfn stays null and the empty path never exists. A missing entry
        // and a failed extraction therefore both return false here.
        fwf = new File(fwfn == null ? "" : fwfn);
        if (!fwf.exists()) {
            Utils.consolePrintln("Invalid or corrupt FW file", 0);
            Utils.consolePrintln(String.format("fwfn %s\nfwf %s", fwfn, fwf.getAbsolutePath()));
            return false;
        }
        Utils.consolePrintln("fwf " + fwf.getAbsolutePath(), 99);
        publish(25);
        // One argument each, so a path with spaces stays whole.
        List<String> commandString = new ArrayList<>();
        ProcessBuilder pb = new ProcessBuilder();
        String PORT = Buoy.sConnection.portName();
        // The tool and its config file are resolved against the "bin" folder under the working
        // directory.
        commandString.addAll(List.of(new File(BINDIR + "/" + EXEC).getAbsolutePath(), "-C", new File(BINDIR + "/" + CONFIGFILE).getAbsolutePath(), "-p", "sssick", "-c", "ad", "-P", PORT));
        publish(75);
        commandString.addAll(List.of("-b", "115200", "-D", "-U", "flash:w:" + fwf.getAbsolutePath() + ":i"));
        Utils.consolePrintln("CSx " + commandString, 99);
        // The serial port is released before the tool starts, because the tool is given the same
        // port name. It is reopened only on success.
        Buoy.sConnection.disconnect();
        // The log name carries a timestamp from Utils.DATE_FORMAT. The file is created empty
        // first, so the reader below can open it before the tool has written anything.
        logfile = new File("flashing" + Utils.DATE_FORMAT.format(new Date()) + ".log");
        logfile.createNewFile();
        commandString.addAll(List.of("-l", logfile.getAbsolutePath()));
        // The tool's standard output and error go to this program's console. Progress is taken
        // from the log file instead.
        pb.inheritIO();
        pb.command(commandString);
        Utils.consolePrintln("pbc: " + Arrays.toString(pb.command().toArray()), 99);
        Utils.consolePrintln("p1", 99);
        publish(100);
        try {
            Process p = pb.start();
            Utils.consolePrintln("p.st", 99);
            publish(125);
            BufferedReader bfrd = new BufferedReader(new FileReader(logfile));
            Utils.consolePrintln("bfrd", 99);
            Utils.consolePrintln("Firmware check passed, starting flash");
            publish(140);
            Thread.sleep(500);
            prog = 0;
            // The polling loop reads on until the tool has ended and its log is read to the end,
            // and gives up after 120000 ms (2 minutes), ending a tool that still runs.
            long endtime = System.currentTimeMillis() + 120000;
            // The loop polls ready() with no sleep between checks. Each '#' read adds one to prog
            // and publishes it, and all other characters are skipped.
            while ((p.isAlive() || bfrd.ready()) && endtime > System.currentTimeMillis()) {
                if (bfrd.ready()) {
                    char c = (char) bfrd.read();
                    if (c == '#') {
                        prog++;
                        publish(prog);
                    }
                }
            }
            p.destroy();
            bfrd.close();
        } catch (Exception e) {
            Utils.consolePrintln(e.getMessage(), 99);
            return false;
        }
        // Success needs exactly 150 marks. A run that ends early or times out leaves fewer, and
        // then the log is kept and its path is shown in the error dialog.
        if (prog == 150) {
            jpb.setValue(jpb.getMaximum());
            jpb.setString("Flashing Complete");
            Buoy.sConnection.attemptConnection(PORT);
            Thread.sleep(500);
            logfile.delete();
            return true;
        } else {
            jpb.setString("Flashing Failed....");
            Utils.showErrorMessage(String.format("Error flashing, see log at %s for details.", logfile.getAbsolutePath()));
        }
        return false;
    }

    @Override
    protected void process(List<Integer> chunks) {
        for (Integer integer : chunks) {
            jpb.setValue(integer);
        }
        // The percentage uses integer division on the last value set. For example, 75 of 150 gives
        // 7500 / 150 = 50%.
        jpb.setString(String.format("%s%%", jpb.getValue() * 100 / jpb.getMaximum()));
    }

    /**
     * Resolves a zip entry name under destinationDir and rejects any name whose canonical path
     * leaves it, such as "../x". Appending File.separator stops a sibling such as "/out2" from
     * passing a check for "/out".
     */
    public static File newFile(File destinationDir, ZipEntry zipEntry) throws IOException {
        // Create the destination file object
        File destFile = new File(destinationDir, zipEntry.getName());

        // Get the canonical path of both the destination directory and the destination file
        String destDirPath = destinationDir.getCanonicalPath();
        String destFilePath = destFile.getCanonicalPath();

        // Check if the destination file path is within the destination directory
        if (!destFilePath.startsWith(destDirPath + File.separator)) {
            throw new IOException("Entry is outside of the target dir: " + zipEntry.getName());
        }

        return destFile;
    }

    int getProg() {
        return prog;
    }
}
