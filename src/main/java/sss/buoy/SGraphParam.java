/*
 * Holds one plotted series: a sensor, a rolling list of converted samples capped at maxDataLength,
 * a color, and a button that shows the sensor's label in that color. addData runs each raw value
 * through the sensor's equation via Utils.eval and drops the oldest samples when the list is over
 * the cap. getMin and getMax scan from a start index, and clicking the button opens a color
 * chooser that feeds setColor.
 */
package sss.buoy;

import com.sss.Sensor;

import java.awt.Color;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.UIManager;

class SGraphParam {
    int in_min = 0, in_max = 1023;
    int maxDataLength = 600;
    private Sensor sensor;
    private List<Float> data = new ArrayList<>();
    private Color color = Utils.generateRandomColor();
    /**
     * The anonymous button reads color and sensor from the enclosing object whenever it asks for
     * text or colors. setColor and setSensor therefore show up on the next repaint with no extra
     * wiring.
     */
    private JButton button = new JButton() {

        {
            addActionListener(e -> {
                // A null result means the dialog was cancelled, so the current color is kept.
                Color c = JColorChooser.showDialog(button, "Choose a color", color);

                if (c != null) {
                    setColor(c);
                }

            });
        }

        @Override
        public String getText() {
            if (sensor != null) {
                // MAP, MAF and TPS get fixed unit labels, IAT uses the sensor's description, and
                // any other type shows its enum name. With no sensor the label is "Value".
                switch (sensor.getType()) {
                    case MAP -> {
                        return "PSI Abs.";
                    }
                    case IAT -> {
                        return sensor.getDescription();
                    }
                    case MAF -> {
                        return "Kg/Hr";
                    }
                    case TPS -> {
                        return "TPS%";
                    }
                    default -> {
                        return sensor.getType().name();
                    }
                }
            }
            return "Value";
        }

        @Override
        public Dimension getPreferredSize() {
            return new Dimension(100, 30);
        }

        @Override
        public Dimension getMaximumSize() {
            return new Dimension(500, 50);
        }

        @Override
        public String getToolTipText() {
            return sensor != null ? sensor.getType().name() : getName();
        }

        @Override
        public Color getForeground() {
            // Foreground is recomputed from the current background through Utils.getColorContrast
            // each time it is asked for.
            return Utils.getColorContrast(getBackground());
        }

        @Override
        public Color getBackground() {
            // Any exception from getColor falls back to the look-and-feel button background.
            try {
                return getColor();
            } catch (Exception e) {
                return UIManager.getColor("Button.background");
            }
        }
    };

    SGraphParam(Sensor cs, Color color) {
        sensor = cs;
        setColor(color);
    }

    SGraphParam(Sensor cs) {
        this.sensor = cs;
        setColor(Utils.generateRandomColor());
    }

    SGraphParam() {
        this.sensor = new Sensor("temp", new int[0]);
        setColor(Utils.generateRandomColor());
    }

    SGraphParam(String name) {
        sensor = new Sensor(name);
        // Unlike the other constructors, this one assigns color directly and does not call
        // setColor, so no repaint is requested.
        this.color = Utils.generateRandomColor();
    }

    Float getMax(int start_index) {
        // A start index below size guarantees a non-empty sublist, which Collections.max needs.
        // With 5 samples and start 5 the method returns 0 instead of throwing.
        if (start_index >= getData().size()) {
            return 0f;
        }
        return Collections.max(getData().subList(start_index, getData().size()));
    }

    List<Float> getData() {
        return data;
    }

    void setData(List<Float> data) {
        this.data = data;
    }

    Float getMin(int start_index) {
        if (start_index >= getData().size()) {
            return 0f;
        }
        return Collections.min(data.subList(start_index, data.size()));
    }

    String getName() {
        // Returns the sensor's units, which SGraphSet.removeDataSet(String) matches against.
        return sensor.getUnits();
    }

    Float getLastData() {
        // Throws IndexOutOfBoundsException when no data has been added.
        return data.get(data.size() - 1);
    }

    void addData(int value) {
        addData((float) value);
    }

    void addData(Float value) {
        try {
            // If evaluating the equation throws, the raw value is stored as-is.
            data.add(Utils.eval(value, sensor.getEquation()));
        } catch (Exception e) {
            data.add(value);
        }
        // Trims from the front, so the oldest samples go first. With a cap of 600, the 601st add
        // drops one sample. After the cap is lowered, the next add trims all the excess at once.
        while (data.size() > maxDataLength) {
            data.remove(0);
        }
    }

    int size() {
        return data.size();
    }

    Color getColor() {
        return color;
    }

    void setColor(Color newColor) {
        // A null color keeps the current one but still repaints the button.
        if (newColor != null) {
            this.color = newColor;
        }
        button.repaint();
    }

    JButton getButton() {
        return button;
    }

    int getMaxDataLength() {
        return maxDataLength;
    }

    void setMaxDataLength(int maxDataLength) {
        this.maxDataLength = maxDataLength;
    }

    int getIn_min() {
        return in_min;
    }

    void setIn_min(int in_min) {
        this.in_min = in_min;
    }

    int getIn_max() {
        return in_max;
    }

    void setIn_max(int in_max) {
        this.in_max = in_max;
    }

    Sensor getSensor() {
        return sensor;
    }

    public void setSensor(Sensor sensor) {
        this.sensor = sensor;
    }
}
