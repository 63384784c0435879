/*
 * Layered Swing pane subclass that adds no members of its own.
 */
package sss.buoy;

import javax.swing.JLayeredPane;

@SuppressWarnings("serial")
class JNotice extends JLayeredPane {
}
