/*
 * Holds one LED's on/off flag and RGB colour, along with two EEPROM addresses: one for the flag
 * byte and one for a three-byte colour block. An instance is filled from an XML node, read from or
 * written to a device through SConnection, and shown as a titled panel with a clickable swatch
 * that opens a colour chooser. The swatch is a single field reused by every panel that getPanel
 * builds. setColor keeps the swatch background in step with the stored colour.
 */
package sss.buoy;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JColorChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class LEDColor {
    final JPanel buttonpanel = new JPanel();
    Color color;
    /**
     * The defaults put the colour block one byte past the flag. The constructor that takes a
     * location changes only the flag address, not the colour address.
     */
    int enabled_location = 0x60;
    int color_location = 0x61;
    boolean enabled = false;
    private String ledname = "";

    LEDColor(int red, int green, int blue, int location, boolean enabled) {
        color = new Color(red,green,blue);
        this.enabled_location = location;
        this.enabled = enabled;
    }

    LEDColor(int red, int green, int blue) {
        color = new Color(red,green,blue);

    }

    LEDColor() {

    }

    /**
     * Reads the optional name attribute, which becomes empty when absent, and each bool and color
     * child. Names are matched case-insensitively, and a later child overwrites an earlier one. A
     * missing location or channel attribute throws, and so does a channel outside 0–255, because
     * Color rejects it. The colour is assigned directly rather than through setColor, so the
     * swatch shows it only once getPanel runs.
     */
    LEDColor(Node data) {
        ledname = data.getAttributes().getNamedItem("name") != null ? data.getAttributes().getNamedItem("name").getTextContent() : "";
        NodeList items = data.getChildNodes();
        for (int j = 0; j < items.getLength(); j++) {
            Node item = items.item(j);
            if (item.getNodeName().equalsIgnoreCase("bool")) {
                // Only the trimmed text "1" counts as enabled; "true" or "2" gives false.
                this.enabled = item.getTextContent().trim().equals("1");
                this.enabled_location = Utils.parseInt(item.getAttributes().getNamedItem("location").getTextContent());
            }
            else if (item.getNodeName().equalsIgnoreCase("color")) {
                this.color_location = Utils.parseInt(item.getAttributes().getNamedItem("location").getTextContent());
                int red = Integer.parseInt(item.getAttributes().getNamedItem("red").getTextContent());
                int green = Integer.parseInt(item.getAttributes().getNamedItem("green").getTextContent());
                int blue = Integer.parseInt(item.getAttributes().getNamedItem("blue").getTextContent());
                this.color = new Color(red, green, blue);
            }
        }
    }

    Color getColor() {
        return color;
    }

    void setColor(Color color) {
        this.color = color;
        buttonpanel.setBackground(color);
    }

    /**
     * Uses the first three entries as red, green and blue; a shorter array throws
     * ArrayIndexOutOfBoundsException.
     */
    void setColor(int[] colorarr) {
        setColor(new Color(colorarr[0],colorarr[1],colorarr[2]));
    }

    /**
     * The LED is enabled only when the flag byte reads exactly 1. The three colour bytes go
     * through setColor so that the swatch follows.
     */
    void readLED(SConnection connection) throws Exception {
            this.enabled = connection.readEepInts(enabled_location,1)[0] == 1;
            setColor(connection.readEepInts(color_location, 3));

    }

    /**
     * Writes the four values from getSettingArr starting at the flag address. The colour bytes
     * therefore land at color_location only when it is enabled_location + 1, as with the defaults.
     */
    void writeLED(SConnection connection) throws Exception {
        connection.writeIntToEep(getSettingArr(),enabled_location);
    }

    int[] getSettingArr() {
        // Layout is flag, red, green, blue; an enabled pure red gives {1, 255, 0, 0}.
        return new int[]{this.enabled ? 1 : 0, getRed(), getGreen(), getBlue()};
    }

    int getRed() {
        return color.getRed();
    }

    int getGreen() {
        return color.getGreen();
    }

    int getBlue() {
        return color.getBlue();
    }

    /**
     * Each channel setter rebuilds the Color from the two current channels plus the new one and
     * routes it through setColor.
     */
    void setBlue(int blue) {
        setColor(new Color(color.getRed(), color.getGreen(), blue));
    }

    void setGreen(int green) {
        setColor(new Color(color.getRed(), green, color.getBlue()));
    }
    void setRed(int red) {
        setColor(new Color(red, color.getGreen(), color.getBlue()));
    }
    /**
     * The location accessors touch only the flag address; color_location is unaffected.
     */
    int getLocation() {
        return enabled_location;
    }
    void setLocation(int location) {
        this.enabled_location = location;
    }

    public String toString() {
        // Each channel is narrowed to a byte before formatting, so 200 becomes -56 when it reaches
        // Utils.format8bit.
        return (isEnabled() ? "01" : "00") + Utils.format8bit((byte) getRed()) + Utils.format8bit((byte) getGreen()) + Utils.format8bit((byte) getBlue());
    }


    boolean isEnabled() {
        return this.enabled;
    }

    void setEnabled(boolean b) {
        this.enabled = b;
    }

    /**
     * Each call makes a new outer panel but adds the same swatch. In Swing a component has one
     * parent, so this moves the swatch out of any panel built earlier.
     */
    JPanel getPanel() {
        JPanel p = new JPanel();

        p.setBorder(new TitledBorder("LED: "+this.ledname));

        p.setLayout(new FlowLayout(FlowLayout.LEFT));
        buttonpanel.setPreferredSize(new Dimension(150, 50));
        buttonpanel.setBackground(color);
        // The swatch is shared by every panel built here, so the listener of an earlier panel goes.
        for (MouseListener l : buttonpanel.getMouseListeners()) buttonpanel.removeMouseListener(l);
        buttonpanel.addMouseListener(new MouseAdapter() {
            /**
             * Invoked when the mouse button has been released on a component.
             *
             * @param e the event to be processed
             */
            @Override
            public void mouseReleased(MouseEvent e) {
                super.mouseReleased(e);
                // The chooser starts from the swatch's current colour. A null result means the
                // dialog was cancelled, and the colour is kept.
                Color color = JColorChooser.showDialog(p, "Choose background color", buttonpanel.getBackground());
                if (color != null) {
                    buttonpanel.setBackground(color);
                    setColor(color);
                }
            }
            /**
             * Invoked when the mouse enters a component.
             *
             * @param e the event to be processed
             */
            @Override
            public void mouseEntered(MouseEvent e) {
                super.mouseEntered(e);
                // The hand cursor is set on the surrounding panel and restored on exit.
                p.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            }

            /**
             * Invoked when the mouse exits a component.
             *
             * @param e the event to be processed
             */
            @Override
            public void mouseExited(MouseEvent e) {
                super.mouseExited(e);
                p.setCursor(Cursor.getDefaultCursor());
            }
        });
        p.add(new JLabel("Color: "));
        p.add(buttonpanel);
        return p;
    }

}
