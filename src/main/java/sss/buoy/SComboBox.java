/*
 * Panel with a title label above a combo box whose items are centred. Action listeners registered
 * on this panel are passed to the inner combo box.
 */
package sss.buoy;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionListener;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

public class SComboBox extends JPanel {
    String title;
    JComboBox<String> comboBox;

    public SComboBox(String title, String[] items) {
        this.setLayout(new BorderLayout());
        this.comboBox = new JComboBox<>(items){
            @Override
            public Dimension getMinimumSize() {
                return new Dimension(0,35);
            }
        };
        this.title = title;
        // A non-editable combo box uses this renderer for both the dropdown list and the closed
        // box, so both are centred.
        DefaultListCellRenderer listCellRenderer = new DefaultListCellRenderer() {
            @Override
            public int getHorizontalAlignment() {
                return SwingConstants.CENTER;
            }

            @Override
            public int getVerticalAlignment(){
                return SwingConstants.CENTER;
            }
        };

        comboBox.setRenderer(listCellRenderer);
        JLabel titleLabel = new JLabel(title) {
        };


        add(titleLabel, BorderLayout.NORTH);
        add(comboBox, BorderLayout.CENTER);
    }

    @Override
    public Insets getInsets() {
        return new Insets(5,0,3,0);
    }

    @Override
    public Color getBackground() {
        return UIManager.getColor("ComboBox.background");
    }

    public String getTitle() {
        return this.title;
    }

    public JComboBox<String> getComboBox() {
        return this.comboBox;
    }

    /**
     * Events come from the JComboBox, so their source is the combo box, not this panel.
     */
    public void addActionListener(ActionListener e) {
        this.comboBox.addActionListener(e);
    }
}
