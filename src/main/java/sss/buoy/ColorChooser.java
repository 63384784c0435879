package sss.buoy;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.JColorChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A panel wrapping a JColorChooser that listens to the chooser's selection.
 */
class ColorChooser extends JPanel
        implements ChangeListener {
    protected final JColorChooser Jcc;
    protected JLabel label;


    //Initializes the ColorChooser.
    ColorChooser(String title) {
        super(new BorderLayout());

        //Sets up the color chooser.
        Jcc = new JColorChooser();

        // Registering on the selection model makes stateChanged run on every colour change.
        Jcc.getSelectionModel().addChangeListener(this);

        //Sets up the label that shows the selected color above the chooser.
        label = new JLabel(title, JLabel.CENTER);
        add(label, BorderLayout.CENTER);

        //Sets up a border and adds it to the panel.
        Jcc.setBorder(BorderFactory.createTitledBorder(title));
        // The chooser sits at the bottom edge of the panel.
        add(Jcc, BorderLayout.PAGE_END);
    }

    //Main method for simple testing.
    static void main(String[] args) {
        //Schedule a job for the event dispatch thread:
        //creating and showing this application's GUI.
        SwingUtilities.invokeLater(ColorChooser::createAndShowGUI);
    }

    /**
     * Creates the GUI and shows it.  For thread safety,
     * this method should be invoked from the
     * event dispatch thread.
     */
    private static void createAndShowGUI() {
        //Create and set up the window.
        JFrame frame = new JFrame("Color Chooser");
        // Closing frees only this frame and does not exit the VM.
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        frame.add(new ColorChooser("Choose a color"));

        //Display the window.
        frame.pack();
        frame.setVisible(true);
    }

    //This method is implemented for the ChangeListener interface.
    @Override
    public void stateChanged(ChangeEvent e) {
        //Handles a change of the selected color.
        Color newColor = Jcc.getColor();
        //Sets the label color to the selected color.
        label.setForeground(newColor);
    }

}
