/*
 * A log panel: addMessage appends a line to an in-memory buffer and redisplays the whole buffer in
 * a read-only text area, and the Clear button empties both. The area's behaviour is fixed through
 * getter overrides, not setters.
 */
package sss.buoy;

import com.daltalin.myutils.MyUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Insets;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

public class BuoyMonitor extends JPanel {

	/**
	 * Builds a fresh "Terminal" border on each call, and painting reads this override whatever
	 * setBorder stored.
	 */
	@Override
	public Border getBorder() {
		return new TitledBorder("Terminal");
	}

	StringBuilder log = new StringBuilder();
	class ScPane extends JScrollPane{
		@Override
		public boolean getAutoscrolls(){return true;}
		@Override
		public Border getBorder(){return null;}
	}
	JTextArea textPane = new JTextArea() {
		@SuppressWarnings("SuspiciousNameCombination")
		@Override
		public Color getBackground(){
			try{
				Color color = UIManager.getColor("Panel.background");
				// Light panels are darkened and dark ones lightened. For example, 240,240,240 sums
				// to 720, above 700, and gets factor .9; 60,63,65 gets 1.15. If there is no such
				// colour, the exception path returns null.
				if(color.getBlue() + color.getGreen() + color.getRed() > 700){
					return MyUtils.adjustColorBy(color, .9);
				}
				else return MyUtils.adjustColorBy(color, 1.15);
			}
			catch(Exception e){
				return null;
			}
		}
		@Override
		public Border getBorder(){return null;}
		@Override
		public Insets getInsets(){return new Insets(15, 10, 10, 10);}
		@Override
		public boolean isEditable(){return false;}
		@Override
		public boolean getLineWrap(){return true;}
		@Override
		public boolean getWrapStyleWord(){return true;}
	};
	JPanel buttonPanel = new JPanel(new FlowLayout()) {{
		// The label is read from Buoy.string when the panel is built, so a later language change
		// does not relabel it.
		JButton bt_clear = new JButton(Buoy.string.getString("Clear")) {{
			addActionListener(e -> {
				textPane.setText("");
				log = new StringBuilder();
			});
		}};
		add(bt_clear);
	}};

	public BuoyMonitor() {
		super();
		setLayout(new BorderLayout());
	 	ScPane sp = new ScPane();
		sp.setViewportView(textPane);
		add(sp, BorderLayout.CENTER);
		add(buttonPanel, BorderLayout.SOUTH);
		setBorder(new TitledBorder("Log Output"));
	}

	void addMessage(String string) {
		// Ensures one line per message, but resetting the full text makes each call cost grow with
		// the log's size.
		if (!string.endsWith("\n")) string += "\n";
		log.append(string);
		textPane.setText(log.toString());
	}

}
