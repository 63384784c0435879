/*
 * Checks connection handling against a kit stub that runs as a separate process at the DEVICE
 * path, through the program's single static Buoy.sConnection, window and sssick. The program is
 * started once for the class, so every test shares that state. The after-each step clears the
 * force flag, disconnects if connected and empties the recorded dialog messages, so the next test
 * starts unconnected. Tests either go through connect(), which runs the normal connect worker, or
 * open the serial port directly, which skips the worker so replies and timeouts can be tested
 * alone. Each KitProcess is closed by try-with-resources, which stops the stub at the end of its
 * block.
 */
package sss.buoy;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static sss.buoy.KitProcess.DEVICE;
import static sss.buoy.KitProcess.waitFor;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.stream.Stream;

import javax.swing.JButton;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import jssc.SerialPort;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The Setup tab's jobs against stubs/kit.py: ports, connecting, error codes, the Terminal panel.
 */
class KitConnectionTest {

    @BeforeAll
    static void startProgram() throws Exception {
        Dialogs.start();
        Buoy.main(new String[0]);
    }

    @AfterEach
    void disconnect() throws Exception {
        // The force flag is reset first, so a test that set it cannot make the next test's connect
        // skip the ping.
        Buoy.sConnection.setForceConnection(false);
        // Disconnecting runs on the event thread, and invokeAndWait blocks until it has finished,
        // so the port is closed before the next test starts its kit.
        if (Buoy.sConnection.isConnected()) SwingUtilities.invokeAndWait(Buoy.sConnection::disconnect);
        Dialogs.messages.clear();
    }

    /**
     * Connects and, where the definition has settings, waits for the read that follows: a new
     * kit's EEPROM is zeroed, so it ends in its error message.
     */
    static void connect() throws Exception {
        // Cleared first, so the 30-second wait below can only be met by this connect's own message
        // and not by one left from earlier.
        Dialogs.messages.clear();
        Buoy.sConnection.attemptConnection(DEVICE);
        // The worker's result tells whether the connection succeeded. Only a connected kit whose
        // definition enables tuning goes on to read settings, so only then is the read's failure
        // message awaited.
        if (Buoy.sConnection.connectWorker.get() && Buoy.sssick.tuningEnabled())
            waitFor(() -> Dialogs.shown("Could not read all settings."), 30000);
    }

    @Test
    void theKitsPortIsListedAndConnectingLoadsItsDefinition() throws Exception {
        try (KitProcess kit = KitProcess.kit()) {
            // The stub must already be listed among the system's serial ports before any
            // connection is tried.
            assertTrue(Arrays.asList(SConnection.portsAvailable()).contains(DEVICE));
            connect();
            assertTrue(Buoy.sConnection.isConnected());
            assertEquals(192100L, Buoy.sssick.getFirmwareVersion());
            assertEquals("Firmware version: 192100  ", Buoy.window.current_firmware_version.getText());
            // A found definition enables the Tune tab and fills its tuning panel with parameter
            // components.
            assertTrue(Buoy.window.btb_tune.isTabEnabled());
            assertTrue(Buoy.window.btb_tune.jsp_params.jp_tuning.getComponentCount() > 0);
            SwingUtilities.invokeAndWait(Buoy.sConnection::disconnect);
            assertFalse(Buoy.sConnection.isConnected());
        }
    }

    @Test
    void errorCodesAreListedWithTheirNamesAndCleared() throws Exception {
        // The stub is started with --errors 5. Reading lists each stored code as two digits, a
        // colon and its text, one per line.
        try (KitProcess kit = KitProcess.kit("--errors", "5")) {
            connect();
            JTextArea codes = Dialogs.find(Buoy.window.btb_setup.jp_errorCodes, JTextArea.class, t -> true);
            JButton read = Dialogs.find(Buoy.window.btb_setup, JButton.class, b -> b.getText().equals("Read Codes"));
            JButton reset = Dialogs.find(Buoy.window.btb_setup, JButton.class, b -> b.getText().equals("Reset Codes"));
            // Clicks run on the event thread through Dialogs.edt, and the text is checked after
            // each click returns.
            Dialogs.edt(() -> read.doClick());
            assertEquals("01:Input Error\n04:436f6d706f6e656e743a20444143\n", codes.getText());
            // After Reset Codes, a fresh read must find nothing stored.
            Dialogs.edt(() -> reset.doClick());
            Dialogs.edt(() -> read.doClick());
            assertEquals("No error codes stored", codes.getText());
        }
    }

    @Test
    void theKitVanishingDisconnects() throws Exception {
        try (KitProcess kit = KitProcess.kit()) {
            connect();
        }
        // Leaving the try block stops the stub, so the device goes away while the program is
        // connected. Within 5 seconds the program must report the loss and drop the connection.
        waitFor(() -> Dialogs.shown("Kit disconnected unexpectedly."), 5000);
        assertFalse(Buoy.sConnection.isConnected());
    }

    @Test
    void theTerminalShowsLinesAtTheChosenVerbosityAndClears() throws Exception {
        // At level 1, a line printed at level 1 shows and a line printed at level 2 does not.
        Buoy.setVerbosityLevel(1);
        Utils.consolePrintln("shown at 1", 1);
        Utils.consolePrintln("hidden at 2", 2);
        String text = Buoy.monitor.textPane.getText();
        assertTrue(text.contains("shown at 1"));
        assertFalse(text.contains("hidden at 2"));
        Dialogs.edt(() -> Dialogs.find(Buoy.monitor, JButton.class, b -> b.getText().equals("Clear")).doClick());
        assertEquals("", Buoy.monitor.textPane.getText());
        // Verbosity is program-wide state, so it is put back to 0 for later tests.
        Buoy.setVerbosityLevel(0);
    }

    @Test
    void firmwareWithoutADefinitionIsNotConnected() throws Exception {
        // --fw 100 makes the stub report a firmware version that no definition matches.
        try (KitProcess kit = KitProcess.kit("--fw", "100")) {
            connect();
            assertTrue(Dialogs.shown("Definition not found for device FW version."));
            // The connect failure is awaited for up to 5 seconds after the definition error.
            waitFor(() -> Dialogs.shown("Could not connect."), 5000);
            assertFalse(Buoy.sConnection.isConnected());
            // toRealPath resolves the device name to the file it links to, because that target is
            // what the /proc/self/fd links point at. Any match would be a port that the failed
            // tries opened and left open.
            assertEquals(0, openHandles(Path.of(DEVICE).toRealPath()), "ports left open by the tries");
        }
    }

    /**
     * This process's open file handles on the device.
     */
    static long openHandles(Path device) throws Exception {
        // On Linux, each entry in /proc/self/fd is a symbolic link to whatever that descriptor has
        // open.
        try (Stream<Path> handles = Files.list(Path.of("/proc/self/fd"))) {
            return handles.filter(fd -> {
                try {
                    return Files.readSymbolicLink(fd).equals(device);
                } catch (Exception e) {
                    return false;
                }
            }).count();
        }
    }

    /**
     * A connection of its own on the device, opened without the connect worker's checks.
     */
    static SConnection openedConnection() throws Exception {
        // The port field is set and opened directly, skipping the worker's ping and definition
        // lookup, so the methods under test meet the raw stub.
        SConnection connection = new SConnection();
        connection.port = new SerialPort(DEVICE);
        connection.port.openPort();
        return connection;
    }

    @Test
    void aPortThatDoesNotAnswerFailsThePingReadsAndWrites() throws Exception {
        // With an empty reply, the fixed-reply terminal reads every line and answers nothing.
        try (KitProcess silent = KitProcess.fixedReply("")) {
            SConnection connection = openedConnection();
            assertFalse(connection.testConnection());
            // The read must give up and return null within 5 seconds rather than wait forever for
            // a newline.
            assertNull(assertTimeoutPreemptively(Duration.ofSeconds(5), () -> connection.readStringUntil(new char[]{'\n'})));
            // With no answer, the EEPROM write reports failure.
            assertFalse(connection.writeIntToEep(5, 0));
            connection.disconnect();
        }
    }

    @Test
    void repliesAreParsedAsBytesAndSignedValuesAndOneOfTheWrongLengthIsRejected() throws Exception {
        // Every line sent is answered with the same four bytes written in hex.
        try (KitProcess reply = KitProcess.fixedReply("80 00 FF FF\n")) {
            SConnection connection = openedConnection();
            // 0x80 read into a signed byte is -128, written here as (byte) 0x80, and FF is -1.
            assertArrayEquals(new byte[]{(byte) 0x80, 0, -1, -1}, assertTimeoutPreemptively(Duration.ofSeconds(5), () -> connection.readEepBytes(0, 4)));
            // The same reply read as 16-bit values pairs the bytes high first: 80 00 is 0x8000 =
            // -32768, and FF FF is -1.
            assertArrayEquals(new short[]{-32768, -1}, connection.readEepShorts16(0, 2));
            // A request for three ints cannot be filled from this four-byte reply, and the
            // mismatch throws.
            assertThrows(RuntimeException.class, () -> connection.readEepInts(0, 3));
            connection.disconnect();
        }
        try (KitProcess retro = KitProcess.fixedReply("eRE5 01Y\n")) {
            SConnection connection = openedConnection();
            // From the reply eRE5 01Y, the leading eR and the trailing Y are not part of the
            // returned response.
            assertEquals("E5 01", connection.retroGetResponse("eR00000002", true));
            connection.disconnect();
        }
    }

    @Test
    void stoppingGraphingGivesUpOnAKitThatKeepsStreaming() throws Exception {
        // The stream terminal writes a reading every 20 ms whatever it receives, so a stop command
        // has no effect on it.
        try (KitProcess streaming = KitProcess.fixedReply("stream")) {
            Buoy.sConnection.port = new SerialPort(DEVICE);
            Buoy.sConnection.port.openPort();
            BuoyGrapher grapher = Buoy.window.btb_grapher;
            // GRAPHING is set by hand so the Stop button acts as if graphing were running.
            grapher.getGraph().GRAPHING = true;
            JButton stop = Dialogs.find(grapher, JButton.class, b -> b.getText().equals("Stop Graphing"));
            // The click must return within 20 seconds. GRAPHING still being true afterwards shows
            // the stop gave up instead of waiting for a quiet kit.
            assertTimeoutPreemptively(Duration.ofSeconds(20), () -> Dialogs.edt(stop::doClick));
            assertTrue(grapher.getGraph().GRAPHING);
            // Put back so the flag does not carry into later tests.
            grapher.getGraph().GRAPHING = false;
        }
    }

    @Test
    void aForcedConnectionSkipsThePingAndTheTimerDropsAKitThatNeverAnswers() throws Exception {
        try (KitProcess silent = KitProcess.fixedReply("")) {
            // With force set, connecting skips the ping, so the silent terminal is still accepted.
            Buoy.sConnection.setForceConnection(true);
            connect();
            assertTrue(Dialogs.shown(Buoy.string.getString("notification_forcedConnection")));
            assertTrue(Buoy.sConnection.isConnected());
            // Nothing answered, so no firmware version was read and it stays 0.
            assertEquals(0L, Buoy.sssick.getFirmwareVersion());
            // The connection timer, getting nothing from the kit, must drop it within 15 seconds.
            waitFor(() -> Dialogs.shown("Kit disconnected unexpectedly."), 15000);
            assertFalse(Buoy.sConnection.isConnected());
        }
    }

    @Test
    void aFlashAbandonedForAKitThatDoesNotAnswerLeavesTheKitToTheTimer() throws Exception {
        try (KitProcess silent = KitProcess.fixedReply("")) {
            Buoy.sConnection.port = new SerialPort(DEVICE);
            Buoy.sConnection.port.openPort();
            // The port is opened directly and a flash is started against the silent terminal. The
            // flash is abandoned, and the connection timer, not the flash, reports the loss.
            Dialogs.find(Buoy.window.btb_setup, FlashPanel.class, p -> true).flashFirmware("kit.ICKF", false);
            waitFor(() -> Dialogs.shown("Kit disconnected unexpectedly."), 15000);
            assertFalse(Buoy.sConnection.isConnected());
        }
    }
}
