/*
 * Tests the Tune tab and the definition model against one stub kit that keeps its EEPROM in a
 * temporary file shared by every test of the class. Jobs are started on the event thread and
 * followed through their progress card. What the jobs wrote is checked by reading bytes straight
 * from that file with eep. Parameters are reached through Buoy.sssick by parameter and
 * sub-parameter name, and sensor panels are driven by part number with select. Edits stay in the
 * shared model and on the kit from one test to the next. The connection timer is kept stopped
 * except where a test starts it itself.
 */
package sss.buoy;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static sss.buoy.KitProcess.waitFor;

import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.xml.parsers.DocumentBuilderFactory;

import com.sss.BIS;
import com.sss.Sensor;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.xml.sax.InputSource;

/**
 * The Tune tab's jobs, against stubs/kit.py with its EEPROM kept in a file.
 */
class TuneTest {

    /**
     * Path of the kit's EEPROM file. The stub is started with it, eep reads it directly, and it is
     * deleted after the class.
     */
    static Path eeprom;
    static KitProcess kit;

    /**
     * The temporary file is made and deleted at once, so only its unique name is passed to the
     * stub with --eeprom.
     */
    @BeforeAll
    static void connect() throws Exception {
        Dialogs.start();
        Buoy.main(new String[0]);
        eeprom = Files.createTempFile("kit", ".eep");
        Files.delete(eeprom);
        kit = KitProcess.kit("--eeprom", eeprom.toString());
        KitConnectionTest.connect();
        Utils.delay(500);
        stopConnectionTimer();
    }

    /**
     * The connection timer pings the kit on the event thread when no data has come for a while; a
     * ping that falls between a job's own commands and replies would take them, so the tests,
     * which run jobs back to back, keep it stopped.
     */
    static void stopConnectionTimer() throws Exception {
        Buoy.sConnection.conTimer.stop();
        // Posting an empty task and waiting for it lets any timer ping already queued on the event
        // thread finish before the test goes on.
        SwingUtilities.invokeAndWait(() -> { });
    }

    @AfterAll
    static void stopKit() throws Exception {
        kit.close();
        // The stub is stopped before its file is removed.
        Files.deleteIfExists(eeprom);
    }

    static byte[] eep(int address, int length) throws Exception {
        // The whole file is read on each call, so it reflects what the kit has written so far.
        // Arrays.copyOfRange pads with zeros past the file's end and throws if address lies beyond
        // it.
        return Arrays.copyOfRange(Files.readAllBytes(eeprom), address, address + length);
    }

    /**
     * Runs a job that shows its progress card, and waits until the card goes.
     */
    static void runCard(Runnable job) throws Exception {
        // The timer is stopped again, since some tests restart it.
        stopConnectionTimer();
        Dialogs.edt(job);
        // Waiting first for the card to appear, beyond the single component already there, keeps
        // the second wait from passing before the job has begun.
        waitFor(() -> Buoy.window.cardContainer.getComponentCount() > 1, 10000);
        // The job may take up to 90 seconds before its card goes.
        waitFor(() -> Buoy.window.cardContainer.getComponentCount() == 1, 90000);
        Utils.delay(2500);
    }

    static SParam.ParamBase sub(String param, String name) {
        return Buoy.sssick.getNamedParam(param).getNamedSubParam(name);
    }

    static void select(SensorPanel panel, String partNumber) throws Exception {
        Dialogs.edt(() -> {
            // Every item is compared. With no match the selection stays as it was, and with
            // several matches the last one wins. setSelectedIndex fires the combo box's selection
            // events as a user's choice would.
            for (int i = 0; i < panel.dd_sensors.getItemCount(); i++)
                if (panel.dd_sensors.getItemAt(i).getPartNumber().equals(partNumber)) panel.dd_sensors.setSelectedIndex(i);
        });
    }

    static List<String> shownPanels() {
        List<String> names = new ArrayList<>();
        // Only components that are SParam panels are listed, in the order they sit in the tuning
        // panel, so the list shows which parameter panels are visible.
        for (Component c : Buoy.window.btb_tune.jsp_params.jp_tuning.getComponents())
            if (c instanceof SParam p) names.add(p.getName());
        return names;
    }

    static void leave(Component field) {
        // Each focus listener is called directly with a focus-lost event, so editors that take
        // their value on leaving do so without real keyboard focus.
        for (FocusListener l : field.getFocusListeners())
            l.focusLost(new FocusEvent(field, FocusEvent.FOCUS_LOST));
    }

    @Test
    void theDefinitionIsParsedIntoParametersSensorsAndLeds() throws Exception {
        // The model is built fresh from definition 192100 rather than taken from Buoy.sssick, so
        // it holds the definition's own defaults whatever earlier tests changed.
        SDef def = SDef.findDef(192100L, Buoy.definitions());
        SSSICK sssick = new SSSICK(def, 192100L);
        List<String> params = new ArrayList<>();
        // Each parameter is summed up as name:type:sub-parameter count, giving one list of strings
        // that can be compared.
        for (SParam p : sssick.getSparams()) params.add(p.getName() + ":" + p.type + ":" + p.getSubParams().size());
        assertEquals(List.of("run mode:0:1", "Signal:0:10", "TPS:1:3", "MAP:2:0"), params);
        assertEquals(20, sssick.getNamedParam("Signal").getNamedSubParam("Delay").getValues().get(0));
        assertEquals("SS-MAF-80", sssick.inputSensor.getSensor().getPartNumber());
        assertEquals(0x200, sssick.inputSensor.getWriteLocation());
        assertEquals(0x610, sssick.outputSensor.getPnWriteLocation());
        assertEquals(2, sssick.getLeds().size());
        // The second LED starts with settings 0, 255, 0, 0.
        assertArrayEquals(new int[]{0, 255, 0, 0}, sssick.getLeds().get(1).getSettingArr());
        assertTrue(sssick.hasIatLogging());
    }

    @Test
    void writeSendsEverySettingAndReadBringsThemBack() throws Exception {
        // Every kind of setting is changed before the write: both sensors, single values, a combo,
        // a table cell, the gain through its spinner, and an LED's colour and enabled flag.
        select(Buoy.window.btb_tune.inputSP, "SS-MAP-3B");
        select(Buoy.window.btb_tune.outputSP, "SS-OUT-SQR");
        Dialogs.edt(() -> sub("Signal", "Delay").setValue(42));
        Dialogs.edt(() -> sub("Signal", "Filter").setValue(7));
        Dialogs.edt(() -> sub("Signal", "Output Mode").setValue(2));
        Dialogs.edt(() -> sub("Signal", "Enable Output").setValue(0));
        Dialogs.edt(() -> sub("Signal", "Trim").setValueAt(3, 45));
        JSpinner gain = Dialogs.find(sub("Signal", "Gain"), JSpinner.class, s -> true);
        JSlider gainSlider = Dialogs.find(sub("Signal", "Gain"), JSlider.class, s -> true);
        Dialogs.edt(() -> gain.setValue(150.0));
        // The spinner shows the gain scaled down by ten, so 150.0 is stored as 1500.
        assertEquals(List.of(1500), sub("Signal", "Gain").getValues());
        LEDColor warning = Buoy.sssick.getLeds().get(1);
        Dialogs.edt(() -> warning.setColor(new Color(1, 2, 3)));
        warning.setEnabled(true);
        runCard(Buoy.window.btb_tune::writeSettings);

        // Run mode 1, which SS-MAP-3B selects, is the first byte.
        assertArrayEquals(new byte[]{1}, eep(0x00, 1));
        assertEquals(42, eep(0x13, 1)[0]);
        assertEquals(7, eep(0x16, 1)[0]);
        // Output Mode 2 takes two bytes, high byte first.
        assertArrayEquals(new byte[]{0, 2}, eep(0x19, 2));
        assertEquals(45, eep(0x23, 1)[0]);
        // Gain 1500 is stored high byte first: 5 × 256 + 0xDC (220) = 1500.
        assertArrayEquals(new byte[]{5, (byte) 0xDC}, eep(0x11, 2));
        // The LED's four bytes are 1 for enabled, then red, green and blue: 1, 2 and 3.
        assertArrayEquals(new byte[]{1, 1, 2, 3}, eep(0x1E4, 4));
        assertArrayEquals(new byte[]{0, 17}, eep(0x202, 2));
        // Part numbers take 16 bytes each, padded with ~, the input sensor's first and then the
        // output sensor's.
        assertEquals("SS-MAP-3B~~~~~~~SS-OUT-SQR~~~~~~", new String(eep(0x600, 32), StandardCharsets.US_ASCII));

        // Every value is changed to something else before reading, so whatever the read restores
        // can only have come from the kit.
        select(Buoy.window.btb_tune.inputSP, "SS-MAF-70");
        select(Buoy.window.btb_tune.outputSP, "SS-OUT-LIN");
        Dialogs.edt(() -> sub("Signal", "Delay").setValue(1));
        Dialogs.edt(() -> sub("Signal", "Filter").setValue(1));
        Dialogs.edt(() -> sub("Signal", "Output Mode").setValue(0));
        Dialogs.edt(() -> sub("Signal", "Trim").setValueAt(3, 40));
        // Moving the slider to 43 shows 4.3 in the spinner, the same scale of ten.
        Dialogs.edt(() -> gainSlider.setValue(43));
        assertEquals(4.3, (double) gain.getValue(), 1e-9);
        assertEquals(List.of(43), sub("Signal", "Gain").getValues());
        Dialogs.edt(() -> warning.setColor(Color.BLACK));
        // Messages are cleared so the last check sees only this read's failures.
        Dialogs.messages.clear();
        runCard(Buoy.window::readSettingsFunction);

        assertEquals(List.of(42), sub("Signal", "Delay").getValues());
        assertEquals(7.0, Dialogs.find(sub("Signal", "Filter"), JSpinner.class, s -> true).getValue());
        assertEquals(2, Dialogs.find(sub("Signal", "Output Mode"), JComboBox.class, c -> true).getSelectedIndex());
        assertEquals(List.of(0), sub("Signal", "Enable Output").getValues());
        assertEquals(45, sub("Signal", "Trim").getValues().get(3));
        // The slider holds the raw 1500, not the 150.0 the spinner shows.
        assertEquals(1500, gainSlider.getValue());
        assertEquals(List.of(1500), sub("Signal", "Gain").getValues());
        assertEquals(new Color(1, 2, 3), warning.getColor());
        assertEquals("SS-MAP-3B", Buoy.window.btb_tune.inputSP.getSelectedSensor().getPartNumber());
        assertEquals("SS-OUT-SQR", Buoy.window.btb_tune.outputSP.getSelectedSensor().getPartNumber());
        // Run mode and the visible MAP panel follow from the input sensor that was read back.
        assertEquals(1, sub("run mode", "mode").getValues().get(0));
        assertTrue(shownPanels().contains("MAP"));
        assertFalse(Dialogs.shown("Could not read all settings."));
    }

    @Test
    void anUnknownPartNumberIsReadBackAsACustomSensor() throws Exception {
        // Settings are written first so the file holds a full set. Then only the input part number
        // is overwritten, with one that no sensor list has.
        runCard(Buoy.window.btb_tune::writeSettings);
        Buoy.sConnection.writeStringToEep("XYZ-1~~~~~~~~~~~", 0x600);
        runCard(Buoy.window::readSettingsFunction);
        Sensor custom = Buoy.sssick.inputSensor.getSensor();
        assertEquals("XYZ-1", custom.getPartNumber());
        // A part number that is not found becomes a custom sensor of 256 values, and the input
        // panel shows it as selected.
        assertEquals(Sensor.Type.CUS, custom.getType());
        assertEquals(custom, Buoy.window.btb_tune.inputSP.getSelectedSensor());
        assertEquals(256, custom.getValues().length);
    }

    @Test
    void resetZeroesTheKitAndWritesTheDefinitionsValues() throws Exception {
        // Delay is set to 99 and written, so its later return to 20 shows that the reset wrote the
        // definition's value.
        Dialogs.edt(() -> sub("Signal", "Delay").setValue(99));
        runCard(Buoy.window.btb_tune::writeSettings);
        assertEquals(99, eep(0x13, 1)[0]);
        runCard(() -> Dialogs.find(Buoy.window.btb_tune, JButton.class, b -> b.getText().equals("Reset")).doClick());
        waitFor(() -> Buoy.window.cardContainer.getComponentCount() == 1, 90000);
        Utils.delay(2500);
        assertEquals(List.of(20), sub("Signal", "Delay").getValues());
        assertEquals(20, eep(0x13, 1)[0]);
        // The input part number goes back to the definition's SS-MAF-80.
        assertEquals("SS-MAF-80~~~~~~~", new String(eep(0x600, 16), StandardCharsets.US_ASCII));
    }

    @Test
    void theInputSensorChoosesTheRunModeAndTheTpsAndMapPanels() throws Exception {
        // SS-TPS-1 selects run mode 2 and shows the TPS panel only. SS-MAP-3B selects 1 and shows
        // the MAP panel only. SS-MAF-80 shows neither.
        select(Buoy.window.btb_tune.inputSP, "SS-TPS-1");
        assertEquals(2, sub("run mode", "mode").getValues().get(0));
        assertTrue(shownPanels().contains("TPS"));
        assertFalse(shownPanels().contains("MAP"));
        select(Buoy.window.btb_tune.inputSP, "SS-MAP-3B");
        assertEquals(1, sub("run mode", "mode").getValues().get(0));
        assertTrue(shownPanels().contains("MAP"));
        assertFalse(shownPanels().contains("TPS"));
        select(Buoy.window.btb_tune.inputSP, "SS-MAF-80");
        assertEquals(List.of("run mode", "Signal"), shownPanels());
        select(Buoy.window.btb_tune.outputSP, "SS-OUT-SQR");
        // Choosing an output sensor puts the very sensor object from the BIS output list into the
        // model.
        assertEquals(BIS.getOutputSensors().get("SS-OUT-SQR"), Buoy.sssick.outputSensor.getSensor());
    }

    @Test
    void theMapCurveIsMadeFromDisplacementAndRatedPsi() throws Exception {
        select(Buoy.window.btb_tune.inputSP, "SS-MAP-3B");
        SParam map = Buoy.sssick.getNamedParam("MAP");
        // Setting the displacement spinner also saves it as a setting.
        Dialogs.edt(() -> Dialogs.find(map, JSpinner.class, s -> true).setValue(3000));
        assertEquals("3000", Buoy.getSetting("map", "displacement"));
        Dialogs.edt(() -> Dialogs.find(map, JButton.class, b -> b.getText().equals("Generate Sensor Curve")).doClick());
        Sensor curve = Buoy.sssick.inputSensor.getSensor();
        // The generated part number is MAP, then the rated PSI with two decimals, then the
        // displacement.
        assertTrue(curve.getPartNumber().matches("MAP \\d+\\.\\d\\d 3000"), curve.getPartNumber());
        assertEquals(256, curve.getValues().length);
        assertEquals(0, curve.getValueAt(0));
        // The curve starts at 0, and its last value is displacement × 0.000012018 × (rated PSI /
        // 14.7) × 150000, within 1. At 3000 and 14.7 PSI that is 3000 × 0.000012018 × 150000 =
        // 5408.1, so 5408.
        assertEquals((int) (3000 * 0.000012018 * (curve.getMapPSI() / 14.7) * 150000), curve.getValueAt(255), 1);
    }

    @Test
    void learnTpsTakesTheLiveThrottleReading() throws Exception {
        // The timer is stopped here and then started in the same event-thread task as the click,
        // so the test can see that opening the Learn TPS window stops it.
        stopConnectionTimer();
        select(Buoy.window.btb_tune.inputSP, "SS-TPS-1");
        SParam tps = Buoy.sssick.getNamedParam("TPS");
        Dialogs.edt(() -> {
            Buoy.sConnection.conTimer.start();
            Dialogs.find(tps, JButton.class, b -> b.getText().equals("Calibrate TPS")).doClick();
        });
        assertFalse(Buoy.sConnection.conTimer.isRunning());
        JFrame frame = (JFrame) Arrays.stream(Frame.getFrames()).filter(f -> f.getTitle().equals("Learn TPS") && f.isShowing()).findFirst().orElseThrow();
        // The live reading is the label whose font is larger than 30 points.
        JLabel reading = Dialogs.find(frame.getContentPane(), JLabel.class, l -> l.getFont().getSize() > 30);
        // The test waits until the reading shows a whole number.
        waitFor(() -> reading.getText().matches("\\d+"), 5000);
        // The reading changes on the event thread, so it is taken there with the click.
        int[] taken = new int[2];
        Dialogs.edt(() -> {
            taken[0] = Integer.parseInt(reading.getText());
            Dialogs.find(frame.getContentPane(), JButton.class, b -> b.getText().equals("Set Closed Value")).doClick();
        });
        int closed = taken[0];
        // The next value is taken only once the reading has moved, so Open is set from a later
        // reading than Closed.
        waitFor(() -> !reading.getText().equals(String.valueOf(closed)), 5000);
        Dialogs.edt(() -> {
            taken[1] = Integer.parseInt(reading.getText());
            Dialogs.find(frame.getContentPane(), JButton.class, b -> b.getText().equals("Set Open Value")).doClick();
        });
        int open = taken[1];
        Dialogs.edt(() -> Dialogs.find(frame.getContentPane(), JButton.class, b -> b.getText().equals("Save")).doClick());
        // Closing the window restarts the connection timer. The saved values must match the
        // readings taken with each click.
        Dialogs.edt(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
        assertTrue(Buoy.sConnection.conTimer.isRunning());
        stopConnectionTimer();
        assertEquals(List.of(closed), tps.getNamedSubParam("Closed").getValues());
        assertEquals(List.of(open), tps.getNamedSubParam("Open").getValues());
        // After the window closes, the kit must not still be sending readings.
        KitProcess.assertQuiet();
    }

    @Test
    void editorsKeepTheirValuesWithinMinAndMaxAndLinearTablesInOrder() throws Exception {
        SParam.ParamBase delay = sub("Signal", "Delay");
        JTextField field = Dialogs.find(delay, JTextField.class, f -> true);
        // 300 is above Delay's maximum, so leaving the field clamps it to 250, both in the value
        // and in the text.
        Dialogs.edt(() -> field.setText("300"));
        Dialogs.edt(() -> leave(field));
        assertEquals(List.of(250), delay.getValues());
        assertEquals("250", field.getText());

        JSpinner offset = Dialogs.find(sub("Signal", "Offset"), JSpinner.class, s -> true);
        // An offset of 900.0 entered in the spinner is stored as 500.
        Dialogs.edt(() -> offset.setValue(900.0));
        assertEquals(List.of(500), sub("Signal", "Offset").getValues());

        SParam.ParamBase trim = sub("Signal", "Trim");
        // In the ordered table 10 to 80, the third value may only range between its neighbours: 65
        // is held to the next value, 40, and 5 to the previous value, 20.
        Dialogs.edt(() -> trim.setValues(new ArrayList<>(List.of(10, 20, 30, 40, 50, 60, 70, 80))));
        JTextField third = Dialogs.find(trim, SParam.ParamBase.STF.class, f -> !f.isAxis() && f.getText().equals("30"));
        Dialogs.edt(() -> third.setText("65"));
        Dialogs.edt(() -> leave(third));
        assertEquals(40, trim.getValues().get(2));
        Dialogs.edt(() -> third.setText("5"));
        Dialogs.edt(() -> leave(third));
        assertEquals(20, trim.getValues().get(2));

        // Idle Airflow shows values at a scale of 0.1, so 0.7 is stored as 7. Releasing = with
        // Shift held (the + key) raises it one step to 8, shown as 0.8.
        SParam.ParamBase idle = sub("TPS", "Idle Airflow");
        JTextField idleField = Dialogs.find(idle, JTextField.class, f -> true);
        Dialogs.edt(() -> idleField.setText("0.7"));
        Dialogs.edt(() -> leave(idleField));
        assertEquals(List.of(7), idle.getValues());
        KeyEvent plus = new KeyEvent(idleField, KeyEvent.KEY_RELEASED, 0, KeyEvent.SHIFT_DOWN_MASK, KeyEvent.VK_EQUALS, '+');
        Dialogs.edt(() -> Arrays.stream(idleField.getKeyListeners()).forEach(l -> l.keyReleased(plus)));
        assertEquals(List.of(8), idle.getValues());
        assertEquals("0.8", idleField.getText());

        // With another tab selected, typing a letter into the Delay field does not stop 12 from
        // being taken when the field is left.
        Dialogs.edt(() -> Buoy.window.getTabs().setSelectedIndex(2));
        Dialogs.edt(() -> field.setText("12"));
        Dialogs.edt(() -> field.dispatchEvent(new KeyEvent(field, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, 'x')));
        Dialogs.edt(() -> leave(field));
        assertEquals(List.of(12), delay.getValues());
    }

    @Test
    void tablesAndCombosAreBuiltFromTheirElementsAndAddressTheirValues() throws Exception {
        // A hand-written parameter holding a one-dimensional table, a 3 by 2 table with conversion
        // 0.1, and a combo whose stored value is 5.
        String xml = "<param name='P'><table2d name='Row' location='0x60'>1\n2</table2d>"
                + "<table3d name='Map' location='0x70' x_length='3' y_length='2' conversion='0.1'>1\n2\n3\n4\n5\n6</table3d>"
                + "<combo name='Choice' location='0x80'>5<option val='0' description='zero'/><option val='5' description='five'/>"
                + "<option val='9' description='nine'/></combo></param>";
        SParam param = new SParam(DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(xml))).getDocumentElement());
        assertEquals(List.of(1, 2), param.getNamedSubParam("Row").getValues());
        JTable table = Dialogs.find(param.getNamedSubParam("Map"), JTable.class, t -> true);
        assertEquals(2, table.getRowCount());
        assertEquals(3, table.getColumnCount());
        // Values fill rows of three, so row 1, column 0 is the fourth value, 4, shown as 0.4.
        assertEquals(0.4, (double) table.getValueAt(1, 0), 1e-9);
        // Entering 0.7 at row 1, column 2 sets the sixth value to 7.
        Dialogs.edt(() -> table.setValueAt("0.7", 1, 2));
        assertEquals(List.of(1, 2, 3, 4, 5, 7), param.getNamedSubParam("Map").getValues());
        SParam.ParamBase choice = param.getNamedSubParam("Choice");
        JComboBox<?> combo = Dialogs.find(choice, JComboBox.class, c -> true);
        // The combo shows the option whose val matches the stored value, so 5 is index 1; setting
        // 9 moves it to index 2.
        assertEquals(1, combo.getSelectedIndex());
        Dialogs.edt(() -> choice.setValue(9));
        assertEquals(2, combo.getSelectedIndex());
        assertEquals(List.of(9), choice.getValues());
    }

    @Test
    void aSensorTableShorterThanSixtyFourValuesIsWritten() throws Exception {
        SSSICK.ExtendedSensor output = Buoy.sssick.outputSensor;
        Sensor sensor = output.getSensor();
        // The output sensor is swapped for one with only ten values and put back in finally, so
        // later tests keep the real one.
        output.setSensor(new Sensor("SHORT", "ten values", new int[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10}));
        try {
            SPWriter writer = new SPWriter(Buoy.sssick, Buoy.sConnection);
            // writeAFs must return 0 within 10 seconds.
            assertEquals(0, assertTimeoutPreemptively(Duration.ofSeconds(10), () -> writer.writeAFs(output)));
        } finally {
            output.setSensor(sensor);
        }
        // Each value is written as two bytes, high byte first, so the ten values take 20 bytes at
        // the sensor's write location.
        assertArrayEquals(new byte[]{0, 1, 0, 2, 0, 3, 0, 4, 0, 5, 0, 6, 0, 7, 0, 8, 0, 9, 0, 10}, eep(output.getWriteLocation(), 20));
    }

    @Test
    void testingModeOpensADefinitionWithoutAKit() throws Exception {
        BuoySetup.CustomFwPanel panel = Buoy.window.btb_setup.cusfwpanel;
        // The first firmware listed for testing mode is def_192.xml, which opens as firmware
        // 192000 without a kit.
        assertEquals("def_192.xml", panel.availablefws.getItemAt(0).getName());
        Dialogs.edt(panel.selectfw::doClick);
        assertEquals(192000L, Buoy.sssick.getFirmwareVersion());
        assertNotNull(Buoy.sssick.getNamedParam("Signal"));
        assertTrue(shownPanels().contains("Signal"));
        // The version is set back to 192100 for the tests that follow.
        Buoy.sssick.setFirmwareVersion(192100L);
    }
}
