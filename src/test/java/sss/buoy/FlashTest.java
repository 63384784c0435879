/*
 * Flashes encrypted firmware archives against a kit process and reads each outcome from the
 * messages the Dialogs helper collects as it closes dialogs. Archives are built in one temporary
 * folder, and each test starts connected with no old messages.
 */
package sss.buoy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static sss.buoy.KitProcess.waitFor;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.EncryptionMethod;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Flashing through stubs/bin/DR and the update check through stubs/bin/java.
 */
class FlashTest {

    /**
     * The bad-hex test turns the "40" ending the first line into "41", which the tool's log is
     * expected to report as a bad checksum.
     */
    static final String HEX = ":10010000214601360121470136007EFE09D2190140\n:00000001FF\n";
    static KitProcess kit;
    static Path dir;

    @BeforeAll
    static void startProgram() throws Exception {
        Dialogs.start();
        Buoy.main(new String[0]);
        kit = KitProcess.kit();
        dir = Files.createTempDirectory("fw");
    }

    @BeforeEach
    void connect() throws Exception {
        // A flash can leave the kit disconnected, so the connection is made again only when
        // needed.
        if (!Buoy.sConnection.isConnected()) KitConnectionTest.connect();
        TuneTest.stopConnectionTimer();
        // Cleared so shown() and messages.get(0) see only this test's dialogs.
        Dialogs.messages.clear();
    }

    @AfterAll
    static void stopKit() throws Exception {
        kit.close();
        new File("firmware.FW").delete();
    }

    /**
     * A firmware archive as SFlasher opens it: encrypted with its password, holding entry.
     */
    static String archive(String name, String entry, String content) throws Exception {
        // The source file takes the entry's name, so the archive holds it under that name.
        Path source = dir.resolve(entry);
        Files.writeString(source, content);
        ZipParameters parameters = new ZipParameters();
        parameters.setEncryptFiles(true);
        parameters.setEncryptionMethod(EncryptionMethod.ZIP_STANDARD);
        File archive = dir.resolve(name).toFile();
        try (ZipFile zip = new ZipFile(archive, "FIRMWARE_ARCHIVE_PASSWORD".toCharArray())) {
            zip.addFile(source.toFile(), parameters);
        }
        return archive.getAbsolutePath();
    }

    static SFlasher flash(String file) {
        SFlasher flasher = new SFlasher(file, Buoy.sConnection);
        // execute runs the flash in the background; callers take its Boolean result with get.
        flasher.execute();
        return flasher;
    }

    @Test
    void aFirmwareArchiveIsFlashedAndTheKitReconnected() throws Exception {
        String file = archive("kit.ICKF", "firmware.FW", HEX);
        FlashPanel panel = Dialogs.find(Buoy.window.btb_setup, FlashPanel.class, p -> true);
        panel.flashFirmware(file, false);
        // Success shows the completion message, then reconnecting shows the settings message; each
        // is awaited up to 30 seconds.
        waitFor(() -> Dialogs.shown("Firmware flash complete."), 30000);
        waitFor(() -> Dialogs.shown("Could not read all settings."), 30000);
        assertTrue(Buoy.sConnection.isConnected());
        assertFalse(Dialogs.shown("Error flashing"));
    }

    @Test
    void badHexEndsInTheErrorWithTheToolsLog() throws Exception {
        SFlasher flasher = flash(archive("bad.ICKF", "firmware.FW", HEX.replace("40\n", "41\n")));
        // A failed tool run gives false rather than an exception.
        assertFalse(flasher.get());
        assertTrue(Dialogs.shown("Error flashing, see log at "));
        // The log path is cut from the first message, e.g. "Error flashing, see log at /tmp/f.log
        // for details." gives "/tmp/f.log".
        File log = new File(Dialogs.messages.get(0).replaceAll(".* at (.*) for details.", "$1"));
        assertTrue(Files.readString(log.toPath()).contains("bad checksum"));
        log.delete();
        // The card container is expected to go back to one component once the flash ends.
        waitFor(() -> Buoy.window.cardContainer.getComponentCount() == 1, 5000);
    }

    @Test
    void aFileThatIsNoArchiveOrHasNoFirmwareFails() throws Exception {
        Path junk = dir.resolve("junk.ICKF");
        Files.writeString(junk, "not an archive");
        // A file that is not a zip makes the worker fail, so get throws, while a valid archive
        // without firmware.FW just returns false.
        assertThrows(ExecutionException.class, () -> flash(junk.toString()).get());
        assertFalse(flash(archive("none.ICKF", "readme.txt", "no firmware")).get());
        waitFor(() -> Buoy.window.cardContainer.getComponentCount() == 1, 5000);
    }

    @Test
    void checkForUpdateStartsTheUpdater() throws Exception {
        SUpdater updater = new SUpdater();
        // The update check must finish with null within ten seconds, or get throws a
        // TimeoutException.
        assertNull(updater.sup.get(10, TimeUnit.SECONDS));
        updater.button.doClick();
        assertEquals("Check for update", updater.button.getText());
    }
}
