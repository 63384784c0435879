/*
 * Swing worker that shows a titled progress bar and a Cancel button on a GlassPane and updates the
 * bar from published values. doInBackground here returns null without publishing anything. process
 * shows the newest value with the current message, and done switches the window back to its "Main"
 * card and drops the pane. Cancel removes the pane and cancels the worker.
 */
package sss.buoy;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.HeadlessException;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingWorker;
import javax.swing.UIManager;

/**
 * Progress bar worker
 */
class SW extends SwingWorker<Boolean, Integer> {

	final GlassPane pane;
	final JProgressBar jpb = new JProgressBar() {
		// String painting is forced on so the message text always shows on the bar.
		@Override
		public boolean isStringPainted() {return true;}
	};
	final JPanel panel = new JPanel(new BorderLayout());
	final JPanel container = new JPanel(new BorderLayout());
	String title;
	String message = "";
	JButton buttonCancel = new JButton(Buoy.string.getString("Cancel"));
	/**
	 * The label reads the title field each time it is painted, so setTitle changes the label
	 * without setText, and a null title shows as blank.
	 */
	JLabel titleLabel = new JLabel() {
		@Override
		public String getText() {
			if(title!=null) {
				return title;
			}
			return "";
		}
	};

	SW(String title) throws HeadlessException {
		super();
		pane = new GlassPane(title);
		this.title = title;
		jpb.setFont(Utils.scaleFontBy(UIManager.getFont("Label.font"), 2.5f));
		jpb.setMinimumSize(new Dimension(-1, 80));
		container.add(titleLabel, BorderLayout.NORTH);
		panel.add(buttonCancel, BorderLayout.SOUTH);
		panel.add(jpb, BorderLayout.CENTER);
		container.setPreferredSize(new Dimension(500, 150));
		container.add(panel, BorderLayout.CENTER);
		pane.add(container);
		buttonCancel.addActionListener(event -> {
			try {
				// A failed removal is ignored so that cancel(true) still runs.
				Buoy.window.cardContainer.remove(pane);
			} catch (Exception ignored) {

			}
			cancel(true);
		});
	}

	@Override
	protected Boolean doInBackground() throws Exception {
		return null;
	}

	@Override
	protected void process(List<Integer> chunks) {
		super.process(chunks);
		Utils.consolePrintln(message, 4);
		// Published values arrive in batches, and only the newest is shown; for example, chunks
		// [10, 20, 35] set the bar to 35.
		jpb.setValue(chunks.get(chunks.size()-1));
		jpb.setString(message);
	}

	@Override
	protected void done() {
		// Runs after normal completion and after cancellation alike, so the "Main" card is shown
		// either way.
		Buoy.window.cardLayout.show(Buoy.window.cardContainer, "Main");
		Buoy.window.cardLayout.removeLayoutComponent(pane);
		super.done();
	}
	String getTitle() {
		return title;
	}

	void setTitle(String title) {
		this.title = title;
	}

	String getMessage() {
		return message;
	}

	void setMessage(String newMessage) {
		setMessage(newMessage, false);
	}

	/**
	 * Updates the bar's text at once, whereas process applies the message only when published
	 * values arrive; with log set, the text is also printed at level 0.
	 */
	void setMessage(String newMessage, boolean log) {
		message = newMessage;
		jpb.setString(newMessage);
		if(log) {
			Utils.consolePrintln(newMessage, 0);
		}
	}

	JButton getButtonCancel() {
		return buttonCancel;
	}

	void setButtonCancel(JButton buttonCancel) {
		this.buttonCancel = buttonCancel;
	}
}
