package sss.buoy;

import javax.swing.JButton;

/**
 * The button SUpdater shows.
 */
class SButton extends JButton {
    SButton(String text) {
        super(text);
    }
}
