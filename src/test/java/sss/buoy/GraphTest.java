/*
 * Starts the program in testing mode against a kit process, connects, selects the SS-MAF-80 input
 * sensor and opens the Graph tab once for all tests. Tests press the tab's buttons, combo boxes
 * and spinner on the event thread, finding each by text or title, and read back the series, the
 * CSV log, painted images and SVG text. Settings a test changes, such as graph style, temperature
 * unit and display time, are set back before it ends. Two tests build SGraphSet and SGraphParam
 * objects directly to check sizes and unit conversions.
 */
package sss.buoy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static sss.buoy.KitProcess.waitFor;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Robot;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JSpinner;
import javax.swing.border.TitledBorder;

import com.sss.BIS;
import org.jfree.svg.SVGGraphics2D;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The Graph tab's jobs: the kit's stream graphed through the input sensor, the data log, and in
 * testing mode the random samples.
 */
class GraphTest {

    static KitProcess kit;
    static BuoyGrapher grapher;

    @BeforeAll
    static void connect() throws Exception {
        // Set before main so the Add button gives random samples, which the random-add test
        // counts.
        Buoy.testingMode = true;
        Dialogs.start();
        Buoy.main(new String[0]);
        kit = KitProcess.kit();
        KitConnectionTest.connect();
        TuneTest.stopConnectionTimer();
        TuneTest.select(Buoy.window.btb_tune.inputSP, "SS-MAF-80");
        grapher = Buoy.window.btb_grapher;
        // Index 1 is the Graph tab; graphing is expected to run only while it is shown.
        Dialogs.edt(() -> Buoy.window.getTabs().setSelectedIndex(1));
    }

    @AfterAll
    static void stopKit() throws Exception {
        kit.close();
    }

    static JButton button(String text) {
        return Dialogs.find(grapher, JButton.class, b -> b.getText().equals(text));
    }

    static BuoyGrapher.PanelButton titled(String title) {
        return Dialogs.find(grapher, BuoyGrapher.PanelButton.class, b -> b.buttonTitle.equals(title));
    }

    static SComboBox combo(String title) {
        return Dialogs.find(grapher, SComboBox.class, c -> c.getTitle().equals(title));
    }

    static List<Float> series(int index) {
        return grapher.getGraph().getGraphSet().getDataSet(index).getData();
    }

    static void startGraphing() throws Exception {
        // Reset first so the series start empty, then wait up to five seconds for at least ten
        // points in the first series.
        Dialogs.edt(grapher::reset);
        Dialogs.edt(() -> button("Start Graphing").doClick());
        waitFor(() -> grapher.getGraph().getGraphSet().size() > 0 && series(0).size() >= 10, 5000);
    }

    @Test
    void theStreamIsGraphedThroughTheInputSensorAndStops() throws Exception {
        startGraphing();
        // The series is passed as the failure message so out-of-range values show in the report.
        assertTrue(series(0).stream().allMatch(v -> v >= 21.1f && v <= 81.3f), series(0).toString());
        assertEquals("Kg/Hr", grapher.getGraph().getGraphSet().getDataSet(0).getName());
        String gauge = grapher.main_param_val.mainLabel.getText();
        // One decimal on the gauge, e.g. "42.3".
        assertTrue(gauge.matches("\\d+\\.\\d"), gauge);

        // Leaving the tab pauses graphing and coming back resumes it, without pressing Stop.
        Dialogs.edt(() -> Buoy.window.getTabs().setSelectedIndex(0));
        assertFalse(grapher.getGraph().GRAPHING);
        Dialogs.edt(() -> Buoy.window.getTabs().setSelectedIndex(1));
        assertTrue(grapher.getGraph().GRAPHING);

        Dialogs.edt(() -> button("Stop Graphing").doClick());
        assertFalse(grapher.getGraph().GRAPHING);
        KitProcess.assertQuiet();
    }

    @Test
    void theIntakeAirTemperatureIsASecondSeriesInTheUnitChosen() throws Exception {
        startGraphing();
        Dialogs.edt(() -> titled("Intake Air Temp").doClick());
        waitFor(() -> grapher.getGraph().getGraphSet().size() == 2 && series(1).size() >= 5, 5000);
        // Celsius first: 20 to 30 °C is the same band as the 68 to 86 °F checked after switching
        // to index 1.
        assertTrue(series(1).stream().allMatch(v -> v >= 20 && v <= 30), series(1).toString());
        Dialogs.edt(() -> combo("Temperature Unit").getComboBox().setSelectedIndex(1));
        assertEquals("1", Buoy.getSetting("graph", "temperature_unit"));
        // Waits again for both series before reading them in the new unit.
        waitFor(() -> grapher.getGraph().getGraphSet().size() == 2 && series(1).size() >= 5, 5000);
        assertTrue(series(1).stream().allMatch(v -> v >= 68 && v <= 86), series(1).toString());
        assertEquals("°F", grapher.getGraph().getGraphSet().getDataSet(1).getButton().getText());
        // Restores Celsius, removes the temperature series and stops graphing, leaving the tab as
        // the other tests expect.
        Dialogs.edt(() -> combo("Temperature Unit").getComboBox().setSelectedIndex(0));
        Dialogs.edt(() -> titled("Intake Air Temp").doClick());
        Dialogs.edt(() -> button("Stop Graphing").doClick());
    }

    @Test
    void theDataLogHasAHeaderAndARowForEachLine() throws Exception {
        startGraphing();
        // Taken before Start so this run's log can be told from older ones by modification time,
        // with a second of slack for coarse file timestamps.
        long started = System.currentTimeMillis();
        Dialogs.edt(() -> button("Start").doClick());
        Utils.delay(1000);
        Dialogs.edt(() -> button("Stop").doClick());
        Dialogs.edt(() -> button("Stop Graphing").doClick());
        File[] logs = new File("Logs").listFiles((dir, name) -> name.startsWith("BL_") && name.endsWith(".csv"));
        File log = null;
        // The last match in listing order wins; with none, log stays null and the read below
        // fails.
        for (File f : logs) if (f.lastModified() >= started - 1000) log = f;
        List<String> lines = Files.readAllLines(log.toPath());
        log.delete();
        assertEquals("Time (Seconds),Kg/Hr", lines.get(0));
        assertTrue(lines.size() > 10, lines.toString());
        // A row is the time with three decimals, then the value, e.g. "0.050,42.35".
        assertTrue(lines.get(1).matches("\\d+\\.\\d{3},\\d+\\.\\d+"), lines.get(1));
    }

    @Test
    void eachGraphStyleDrawsTheSeriesAndTheSettingsApply() throws Exception {
        startGraphing();
        Dialogs.edt(() -> button("Stop Graphing").doClick());
        SGraphMulti graph = grapher.getGraph();
        // Drawing the series in pure red lets each style be checked by searching the image for one
        // exact red pixel; index i must select GraphType.values()[i].
        graph.getGraphSet().getDataSet(0).setColor(Color.RED);
        graph.setSize(800, 650);
        for (int style = 0; style < 4; style++) {
            final int index = style;
            Dialogs.edt(() -> combo("Graph Style").getComboBox().setSelectedIndex(index));
            assertEquals(GraphType.values()[style], graph.getGraphType());
            BufferedImage image = new BufferedImage(800, 650, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            graph.paint(g);
            g.dispose();
            boolean red = false;
            for (int x = 0; x < 800 && !red; x++)
                for (int y = 0; y < 650 && !red; y++)
                    red = new Color(image.getRGB(x, y)).equals(Color.RED);
            assertTrue(red, "style " + style);
        }
        Dialogs.edt(() -> combo("Graph Style").getComboBox().setSelectedIndex(0));

        Dialogs.edt(() -> titled("Powersave").doClick());
        assertTrue(graph.powersaveMode);
        // While powersave is on, the repaint threshold is 4.
        assertEquals(4, graph.getRepaintThreshold());
        Dialogs.edt(() -> titled("Powersave").doClick());
        assertFalse(graph.powersaveMode);

        // Display time gives 20 points per second of window: 10 s gives 200 and 60 s gives 1200;
        // 30 s is restored at the end.
        displayTime(10);
        assertEquals(10, graph.getMaxSeconds());
        assertEquals(200, graph.getGraphSet().getDataSet(0).getMaxDataLength());

        displayTime(60);
        startGraphing();
        Dialogs.edt(() -> button("Stop Graphing").doClick());
        assertEquals(1200, graph.getGraphSet().getDataSet(0).getMaxDataLength());
        displayTime(30);
    }

    static void displayTime(int seconds) throws Exception {
        // The spinner has no text, so it is found by the titled border of its parent.
        JSpinner spinner = Dialogs.find(grapher, JSpinner.class, s -> ((JComponent) s.getParent()).getBorder() instanceof TitledBorder t && t.getTitle().equals("Display Time"));
        Dialogs.edt(() -> spinner.setValue(seconds));
        Dialogs.edt(() -> button("Set").doClick());
    }

    @Test
    void randomAddGivesTenSamplesInTestingMode() throws Exception {
        Dialogs.edt(grapher::reset);
        Dialogs.edt(() -> button("Add").doClick());
        // In testing mode one Add puts ten samples into each of two series.
        assertEquals(10, series(0).size());
        assertEquals(10, series(1).size());
    }

    @Test
    void seriesFollowTheCountOfValuesAndKeepAtMostOneWindowOfPoints() throws Exception {
        SGraphSet set = new SGraphSet();
        // The set keeps one series per value in the latest call: three values give three, and a
        // later single value drops back to one. The third value, raw 250, reads back as 25, the
        // kit's tenths of a degree.
        set.addData(List.of(1f));
        set.addData(List.of(1f, 250f, 250f));
        assertEquals(3, set.size());
        assertEquals(BIS.iatC.getUnits(), set.getDataSet(1).getName());
        assertEquals(25f, set.getDataSet(2).getLastData());
        set.addData(List.of(1f));
        assertEquals(1, set.size());

        SGraphParam param = new SGraphParam(BIS.iatC);
        param.setMaxDataLength(100);
        // Only the last 100 of 150 points stay, so the oldest kept is raw 50, which x / 10 shows
        // as 5.0.
        for (int i = 0; i < 150; i++) param.addData(i);
        assertEquals(100, param.size());
        assertEquals(5.0f, param.getData().get(0));

        SGraphMulti graph = grapher.getGraph();
        Dialogs.edt(grapher::reset);
        displayTime(60);
        // 120 points go in at a 60 s window, then the window shrinks to 5 s; with the mouse 82
        // pixels left of the right edge, the painted SVG must label the newest point with its
        // two-decimal value. Robot needs a real display.
        for (int i = 0; i < 120; i++) graph.addData(List.of((float) i));
        displayTime(5);
        Point corner = graph.getLocationOnScreen();
        new Robot().mouseMove(corner.x + graph.getWidth() - 82, corner.y + graph.getHeight() / 2);
        Utils.delay(500);
        SVGGraphics2D g = new SVGGraphics2D(graph.getWidth(), graph.getHeight());
        Dialogs.edt(() -> graph.paint(g));
        String newest = Utils.numberFormat(2).format(series(0).get(119));
        assertTrue(g.getSVGElement().contains("Kg/Hr: " + newest), newest);

        // A second, one-point series shorter than the first must still get its own label, "°C: 25"
        // for raw 250.
        graph.addData(List.of(120f, 250f));
        SVGGraphics2D withShorterSet = new SVGGraphics2D(graph.getWidth(), graph.getHeight());
        Dialogs.edt(() -> graph.paint(withShorterSet));
        assertTrue(withShorterSet.getSVGElement().contains(BIS.iatC.getUnits() + ": 25"), withShorterSet.getSVGElement());
        displayTime(30);
    }

    @Test
    void temperatureUnitsConvertTheKitsTenthsOfADegree() throws Exception {
        // Raw 250 is 25 °C; 25 × 9 / 5 + 32 = 77 °F; 25 + 273.15 = 298.15 K; 298.15 × 9 / 5 =
        // 536.67 °R.
        float[] expected = {25f, 77f, 298.15f, 536.67f};
        com.sss.Sensor[] units = {BIS.iatC, BIS.iatF, BIS.iatK, BIS.iatR};
        for (int i = 0; i < units.length; i++) {
            SGraphParam param = new SGraphParam(units[i]);
            param.addData(250);
            assertEquals(expected[i], param.getLastData(), 0.01, units[i].getUnits());
        }
    }
}
