/*
 * Panel that keeps its background colour in its own field, dark grey by default or taken from the
 * constructor, and returns that field from getBackground. The name passed in becomes the component
 * name and is what toString returns.
 */
package sss.buoy;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.LayoutManager;

import javax.swing.JPanel;

/**
 *
 * GlassPane class ensures the programmer has access to the field "background".
 *
 */
@SuppressWarnings("serial")
public class GlassPane extends JPanel {
    private Color background = new Color(44, 44, 44, 255);

    public GlassPane(String name) {
        super.setName(name);
        setLayout(new GridBagLayout());
    }

    @SuppressWarnings("SameParameterValue")
    public GlassPane(String name, Color glassColor) {
        super.setName(name);
        setLayout(new GridBagLayout());
        background = glassColor;
    }

    public GlassPane(String glassName, LayoutManager layout) {
        super.setName(glassName);
        setLayout(layout);
    }

    @Override
    public Color getBackground() {
        return background;
    }

    @Override
    public String toString() {
        return super.getName();
    }

    @Override
    public void setBackground(Color bg) {
        // A null colour is ignored, and the current one is kept.
        if (bg != null) background = bg;
    }

    /**
     * Convenience overload that wraps the two sizes in a Dimension.
     */
    public void setPreferredSize(@SuppressWarnings("SameParameterValue") int width, @SuppressWarnings("SameParameterValue") int height) {
        setPreferredSize(new Dimension(width, height));
    }
}
