/*
 * Streams numeric readings from the serial connection into a live multi-series graph, shows the
 * newest first-series value in a large gauge, and can append every sample to a CSV log. A start
 * request sends mode commands and then "g", and on seeing data registers a serial listener. Each
 * received line is parsed into floats off the event thread and handed to addData on the Swing
 * thread, which feeds the graph, the log and the gauge. Graphing state lives in
 * main_graph.GRAPHING and logging state in LOGGING, and the side-panel controls read both to
 * choose their text, colour and enabled state. Leaving the tab records whether graphing was
 * running so that activate can restart it.
 */
package sss.buoy;

import com.sss.BIS;
import com.sss.Sensor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Random;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

import jssc.SerialPortException;

/**
 * A graph tab whose side panel holds the start/stop, logging, key and display settings around a
 * central SGraphMulti.
 */
class BuoyGrapher extends BuoyTab {

	/**
	 * Shows the last value of data set 0; addData sets it after each sample.
	 */
	final GaugeDisplay main_param_val = new GaugeDisplay();
	
	private final SGraphMulti main_graph = new SGraphMulti();
	/**
	 * Mode command written before "g" when the input sensor is not a TPS.
	 */
	private final String rglg = "r";
	/**
	 * Extra mode command, written only while iatlog is on.
	 */
	private final String itlg = "i";
	
	/**
	 * Declared before sidePanel on purpose: SidePanel's field initializers use buttonContainer,
	 * main_graph and main_param_val, and Java runs field initializers in declaration order, so
	 * these are already non-null when sidePanel is built.
	 */
	private final SButtonContainer buttonContainer = new SButtonContainer();
	private final SidePanel sidePanel = new SidePanel();
	
	/**
	 * Toggled by the Intake Air Temp button; read by startGraphing, so a change takes effect only
	 * on the next start.
	 */
	private boolean iatlog = false;

	// Logging
	private boolean LOGGING = false;
	/**
	 * Open only between a successful startLogging(File) and stopLogging; addData writes to it only
	 * while LOGGING is true.
	 */
	private FileWriter LOG_FILE_WRITER;
	/**
	 * Set just before the file opens, so the first logged line carries the seconds elapsed since
	 * logging began.
	 */
	private long LOG_START_TIME;

	/**
	 * Shared by deactivate/activate and the Intake Air Temp toggle, and each of them overwrites
	 * it.
	 */
	private boolean wasGraphing = false;

	/**
	 * Falls back to 50 whenever the theme lookup throws, for instance while the window is not yet
	 * available.
	 */
	private int buttonHeight() {
		try {
			return Buoy.window.themes.isTouch() ? 85 : 50;
		} catch (Exception e) {
			return 50;
		}
	}

	BuoyGrapher() {
		setTitle("Graph");
		setTooltip("Graph and log data.");
		setLayout(new BorderLayout());
		setIconPath("images/graph_icon.png");

		add(sidePanel, BorderLayout.EAST);
		add(main_graph, BorderLayout.CENTER);

		// A click on the tab forces a new layout pass so that size overrides, which depend on
		// touch mode, are applied again.
		addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				super.mouseClicked(e);
				revalidate();
			}
		});
	}

	public SGraphMulti getGraph() {
		return main_graph;
	}

	@Override
	void activate() {
		// Restarts only if graphing was running when the tab was last left; any failure is only
		// printed and the tab still activates.
		if (wasGraphing) {
			try {
				startGraphing();
			} catch (Exception e) {
				Utils.consolePrintln("Could not restart graphing", 99);
			}
		} else {
			sidePanel.cb_iatUnits.setVisible(Buoy.sssick.hasIatLogging());
		}
		super.activate();
	}

	@Override
	void deactivate() {
		// Captured before stopping, because stopGraphing clears GRAPHING.
		wasGraphing = main_graph.GRAPHING;
		
		if (LOGGING)
			stopLogging();
		
		if (main_graph.GRAPHING)
			stopGraphing();
		
		super.deactivate();
	}

	// The tab is enabled in testing mode or when a connection is established.
	@Override
	boolean isTabEnabled() {
		return Buoy.testingMode || Buoy.sConnection.isConnected();
	}
	
	@Override
	String getTooltip() {
		return Buoy.string.getString("Graph and log data");
	}

	// Stops graphing
	private void stopGraphing() {
		// If we're logging, stop
		if (LOGGING)
			LOGGING = !stopLogging();

		// If we're graphing, stop it.
		if (main_graph.GRAPHING) {
			try {
				Buoy.sConnection.port.removeEventListener();
			} catch (SerialPortException e) {
				Utils.consolePrintln(e.getMessage(), 99);
			}

			// Tries the stop command up to 10 times; each pass waits 50 ms, flushes, waits again,
			// and retries only while bytes are still arriving. A pass that throws also ends the
			// loop.
			int tries = 10;
			final long fwv = Buoy.sssick.getFirmwareVersion();
			int i = 0;
			while (i < tries) {
				try {
					// Firmware below 192000 expects "g" as the stop command, and newer firmware
					// expects "q".
					Buoy.sConnection.writeStringln(fwv < 192000 ? "g" : "q");
					Utils.delay(50);
					Buoy.sConnection.flushIOBuffers();
					Utils.delay(50);
					// Data still arriving, so send the stop command again.
					if (Buoy.sConnection.dataAvailable()) {
						Utils.delay(50);
						i++;
						continue;
					}
				} catch (Exception e) {
					Utils.consolePrintln("Error G-138", 4);
				}
				break;
			}
			// GRAPHING stays true only when all 10 passes still saw data. For example, data on
			// passes 0–2 and silence on the next pass gives i = 3, so GRAPHING becomes false.
			main_graph.GRAPHING = !(i < tries);
		}
		sidePanel.repaint();
	}

	private void startGraphing() throws Exception {
		// Set the temperature units.
		setIatUnitsByIndex(sidePanel.cb_iatUnits.getComboBox().getSelectedIndex());

		boolean tpsmode = false;
		// Handle the tps sensor if we have one.
		if (Buoy.sssick.inputSensor.getSensor().getType().equals(Sensor.Type.TPS)) {
			tpsmode = true;
			Sensor ts = Buoy.sssick.inputSensor.getSensor();
			int closed = Buoy.sssick.getNamedParam("TPS").getNamedSubParam("Closed").getValues().get(0);
			int open = Buoy.sssick.getNamedParam("TPS").getNamedSubParam("Open").getValues().get(0);
			Utils.consolePrintln(String.format("Closed %s, Open %s", closed, open), 99);
			// Maps the raw reading linearly to percent: with closed = 100 and open = 900, x = 500
			// gives (500 − 100) / (900 − 100) × 100 = 50.
			ts.setEquation("(x - " + closed + ")/ (" + open + "-" + closed + ")* 100.00");
		}

		// Up to 4 attempts; if none sees data after the 50 ms wait, GRAPHING stays false and no
		// exception is thrown.
		if (!main_graph.GRAPHING) {
			Buoy.sConnection.flushIOBuffers();
			int tries = 4;
			for (int i = 0; i < tries; i++) {
				// TPS mode sends "L" in place of rglg, then the optional itlg, then "g".
				Buoy.sConnection.writeStringln(tpsmode ? "L" : rglg);
				if (iatlog)
					Buoy.sConnection.writeStringln(itlg);
				Buoy.sConnection.writeStringln("g");
				Utils.delay(50);
				// Data arriving is taken as proof that streaming has started; only then is the
				// listener attached and GRAPHING set.
				if (Buoy.sConnection.dataAvailable()) {
					try {
						Buoy.sConnection.port.addEventListener(serialPortEvent -> {
							graphingDataListener();
						});
						main_graph.GRAPHING = true;
						break;
					} catch (SerialPortException e) {
						Utils.consolePrintln(e.getMessage(), 99);
						throw new Exception("Could not add event listener");
					}
				}
			}
		}
		sidePanel.repaint();
	}

	// When data is received from a call to addeventlistener(), this activates
	// and handles that data.
	private void graphingDataListener() {
		try {
			// Reads one line per serial event, and blank lines are ignored.
			String str = Buoy.sConnection.readStringLine();
			if (str.length() > 0) {
				// A line such as "12.5,80" becomes [12.5, 80.0]; one non-numeric field makes the
				// catch drop the whole line.
				String[] st = str.trim().split(",");
				Utils.consolePrintln("st  = " + Arrays.toString(st),
						99);
				List<Float> db = new ArrayList<>();
				for (String s : st)
					db.add(Float.parseFloat(s));
				// Graph, key and log are changed on the event thread, where logging also stops.
				SwingUtilities.invokeLater(() -> addData(db));
			}
		} catch (Exception e) {
			Utils.consolePrintln("Error parsing data. G-213", 4);
		}
	}

	// Adds the data to the graph object and updates the logfile.
	void addData(List<Float> db) {
		// A change in the number of values per sample rebuilds the graph-key buttons through
		// SButtonContainer.revalidate.
		if (buttonContainer.getComponentCount() != db.size())
			buttonContainer.revalidate();

		// Add the data to the graph object.
		main_graph.addData(db);
		if (LOGGING) {
			// Construct the line we're going to log.
			StringBuilder stb = new StringBuilder();
			// Each log line is elapsed seconds to three decimals, a comma, then the graph set's
			// last-data text, matching the header written by startLogging(File).
			stb.append(Utils.numberFormat(3)
					.format((System.currentTimeMillis() - LOG_START_TIME) / 1000.0)).append(",");
			stb.append(main_graph.getGraphSet().getLastData()).append("\n");

			// Try to write the line. If we can't, stop logging.
			try {
				LOG_FILE_WRITER.write(stb.toString());
			} catch (IOException e) {
				e.printStackTrace();
				Utils.showErrorMessage(Buoy.string.getString("Error logging to file."));
				LOGGING = !stopLogging();
			}
		}
		
		// The gauge always shows series 0, whatever the number of series.
		main_param_val.setValue(main_graph.getGraphSet().getDataSet(0).getLastData());
	}

	// Stops logging
	boolean stopLogging() {
		// Returns true when there is nothing to close. It never clears LOGGING itself, so callers
		// do that based on the result.
		if (!LOGGING)
			return true;
		try {
			LOG_FILE_WRITER.close();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	// Starts logging to the directory set by the button.
	private boolean startLogging() {
		StringBuilder str = new StringBuilder();
		// Determine the location and filename of the log
		str.append(sidePanel.logPath);

		try {
			new File(str.toString()).mkdirs();
		} catch (Exception e) {
			Utils.showErrorMessage(Buoy.string.getString("Could not write to log directory."));
			return false;
		}

		str.append(SConstants.pathSlash());

		// The file name is "BL_" plus the current date formatted by Utils.DATE_FORMAT plus ".csv",
		// inside the chosen log directory.
		for (String s : Arrays.asList("BL_", Utils.DATE_FORMAT.format(new Date()), ".csv"))
			str.append(s);

		return startLogging(new File(str.toString()));
	}

	// Sets up the file and FileWriter for the specified file. Returns a boolean
	// to signify success or failure
	private boolean startLogging(File file) {
		// Also records the start time for the elapsed-seconds column, even if the file then fails
		// to open.
		LOG_START_TIME = System.currentTimeMillis();

		Utils.consolePrintln("Logging to: " + file.getAbsolutePath(), 0);

		try {
			LOG_FILE_WRITER = new FileWriter(file.getAbsoluteFile());
			StringBuilder stb = new StringBuilder();
			stb.append("Time (Seconds)");
			// Header columns follow the graph set's data sets in order, so the set of series must
			// not change while a log is open.
			for (SGraphParam sgp : main_graph.getGraphSet().getData_sets()) {
				stb.append(",").append(sgp.getName());
			}
			stb.append("\n");
			LOG_FILE_WRITER.write(stb.toString());
			LOGGING = true;
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	int buttonWidth() {
		// 90% of the side panel: 180 px normally, 270 px in touch mode.
		return (int)(sidePanelWidth() * 0.9);
	}

	private int sidePanelWidth() {
		try {
			return Buoy.window.touchMode() ? 300 : 200;
		} catch (Exception e) {
			return 200;
		}
	}

	public void reset() {
		main_graph.clearAll();
		buttonContainer.revalidate();
		buttonContainer.repaint();
	}
	
	class GaugeDisplay extends JPanel {
		
		JLabel mainLabel;

		GaugeDisplay() {
			setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
			// Fixed at side-panel width by 100 px; the min and max sizes return the preferred size
			// so BoxLayout cannot stretch or shrink it.
			mainLabel = new JLabel("000.0") {
				@Override
				public int getVerticalAlignment() {
					return SwingConstants.SOUTH;
				}
				@Override
				public Dimension getMinimumSize() { return getPreferredSize(); }
				@Override
				public Dimension getPreferredSize() {
					return new Dimension(sidePanelWidth(), 100);
				}
				@Override
				public Dimension getMaximumSize() {
					return getPreferredSize();
				}
				@Override
				public float getAlignmentX() {
					return 0.5f;
				}
			};

			mainLabel.setHorizontalAlignment(SwingConstants.CENTER);
			mainLabel.setFont(getFont().deriveFont(52f));

			JLabel unitLabel = new JLabel("Kg/Hr") {
				@Override
				public float getAlignmentY() {
					return 0f;
				}
				@Override
				public float getAlignmentX() {
					return 0.5f;
				}
				// Text is recomputed on every read from the current input sensor's units, so the
				// initial "Kg/Hr" is never what is shown while a sensor is present.
				@Override
				public String getText() {
					if (Buoy.sssick.inputSensor.getSensor() != null) {
						return Buoy.sssick.inputSensor.getSensor().getUnits();
					} else {
						return "Value";
					}
				}
				@Override
				public int getVerticalAlignment() {
					return SwingConstants.TOP;
				}
			};

			unitLabel.setHorizontalAlignment(SwingConstants.CENTER);
			JPanel unitpanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
			unitpanel.add(unitLabel);
			unitLabel.setPreferredSize(new Dimension(200, 25));
			add(mainLabel);
			add(unitpanel);
		}
		void setValue(double d) {
			mainLabel.setText(Utils.numberFormat(1).format(d));
		}

		/**
		 * Accepts textual values; anything unparsable leaves the gauge unchanged and only prints a
		 * stack trace.
		 */
		void setValue(String s) {
			try {
				double d = Double.parseDouble(s);
				setValue(d);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}

		@Override
		public float getAlignmentX() {
			return 0.5f;
		}
	}

	class SidePanel extends JPanel {
		@Override
		public Dimension getSize() {
			return new Dimension(sidePanelWidth(), super.getSize().height);
		}

		@Override
		public Dimension getPreferredSize() {
			return new Dimension(sidePanelWidth(), Buoy.window.getSize().height);
		}

		/**
		 * The index of Line, Point, Fill or Circle is passed straight to setGraphType, so the item
		 * order is what counts.
		 */
		private final SidePanelComboBox dd_graphType = new SidePanelComboBox(
				Buoy.string.getString("Graph Style"), new String[] { "Line", "Point", "Fill", "Circle" }) {
			{
			addActionListener(e -> {
					main_graph.setGraphType(getComboBox().getSelectedIndex());
				});
			}
		};
		
		/**
		 * Item order must match the cases in setIatUnitsByIndex: 0 Celsius, 1 Fahrenheit, 2
		 * Kelvin, 3 Rankine.
		 */
		SidePanelComboBox cb_iatUnits = new SidePanelComboBox(
				Buoy.string.getString("Temperature Unit"), new String[] { "Celsius", "Fahrenheit", "Kelvin", "Rankine" }) {
					{
						// A unit change clears the graph, because values already plotted are in
						// the old unit, then stores the index under graph/temperature_unit.
						addActionListener(e -> {
							setIatUnitsByIndex(getComboBox().getSelectedIndex());
							reset();
							Buoy.settings.put("graph", "temperature_unit", getComboBox().getSelectedIndex());
							try {
								Buoy.settings.store();
							} catch (IOException ex) {
								Utils.consolePrintln(ex.getMessage(), 99);
							}
						});
						// Restores the stored index; a missing, non-numeric or otherwise rejected
						// value falls back to index 0.
						try {
							int i = Integer.parseInt(Buoy.settings.get("graph", "temperature_unit"));
							Utils.consolePrintln("temp units = " + i, 99);
							getComboBox().setSelectedIndex(i);
							setIatUnitsByIndex(i);
						} catch (Exception e) {
							getComboBox().setSelectedIndex(0);
						}
					}

				@Override
				public boolean isEnabled() {
					return Buoy.sssick.hasIatLogging();
				}
			};

		/**
		 * Each click flips powersave mode and passes a repaint threshold of 4 when on and 1 when
		 * off.
		 */
		private final PanelButton bt_powersave = new PanelButton(Buoy.string.getString("Powersave")) {
				{
					addActionListener(e -> {
						main_graph.powersaveMode = !main_graph.powersaveMode;
						main_graph.setRepaintThreshold(main_graph.powersaveMode ? 4 : 1);
					});
				}
				@Override
				public Border getBorder() {
					return new TitledBorder(new EmptyBorder(0, 0, 0, 0), Buoy.string.getString("Powersave"));
				}
				@Override
				public String getText() {
					return Buoy.string.getString(main_graph.powersaveMode ? "Disable" : "Enable");
				}
		};

		/**
		 * A single button that stops or starts graphing depending on GRAPHING and the connection;
		 * it is disabled and reads "Not Connected" while there is no connection.
		 */
		private final JButton bt_graphing_stst = new PanelButton() {
			{
				addActionListener(e -> {
					if (main_graph.GRAPHING && Buoy.sConnection.isConnected()) {
						stopGraphing();
						// Tries once more if data was still arriving; if it still is, the button
						// stays on Stop Graphing for another click.
						if (main_graph.GRAPHING) {
							stopGraphing();
						}
					} else if (!main_graph.GRAPHING && Buoy.sConnection.isConnected()) {
						Buoy.sConnection.flushIOBuffers();
						try {
							startGraphing();
						} catch (Exception ex) {
							// A start failure is rethrown unchecked from inside the Swing action
							// listener.
							throw new RuntimeException(ex);
						}
					} else {
						// Not connected: still runs stopGraphing, which also closes an open log.
						stopGraphing();
					}
					BuoyGrapher.this.revalidate();
				});
			}

			@Override
			public String getText() {
				if (!Buoy.sConnection.isConnected()) {
					return "Not Connected";
				} else {
					return Buoy.string.getString(main_graph.GRAPHING ? "Stop Graphing" : "Start Graphing");
				}
			}
			@Override
			public boolean isEnabled() {
				return Buoy.sConnection.isConnected();
			}
		};

		JPanel jp_displayTime = new JPanel() {
			{
				setLayout(new FlowLayout());
				JSpinner spinner = new JSpinner() {
					{
						// Display window in seconds: starts at 30, range 5–360, step 1; applied
						// only when Set is pressed.
						setModel(new SpinnerNumberModel(30, 5, 360, 1));
					}
				};
				setBorder(new TitledBorder(Buoy.string.getString("Display Time")));
				add(spinner);
				add(new JButton(Buoy.string.getString("Set")) {
					{
						addActionListener(e -> {
							main_graph.setMaxSeconds((int) spinner.getValue());
						});
					}
				});
			}
		};

		JPanel additionalSettings = new JPanel() {
			{
				setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
				add(new PanelButton(Buoy.string.getString("Intake Air Temp")) {
						{
							addActionListener(e -> {
								// Graphing is stopped, the graph is cleared and graphing is
								// restarted so that the new iatlog value is sent with the next
								// mode commands.
								iatlog = !iatlog;
								if (main_graph.GRAPHING) {
									wasGraphing = true;
									stopGraphing();
								} else {
									wasGraphing = false;
								}
								reset();
								if (wasGraphing) {
									try {
										startGraphing();
									} catch (Exception ex) {
										throw new RuntimeException(ex);
									}
								}
							});
						}

						@Override
						public boolean isVisible() {
							return Buoy.sssick.hasIatLogging();
						}

						@Override
						public String getText() {
							return Buoy.string.getString(
									iatlog ? "Disable" : "Enable");
						}
				});
				add(cb_iatUnits);
				add(dd_graphType);
				add(bt_powersave);
				add(buttonContainer);
				if (Buoy.testingMode)
					add(testingPanel());
				setBorder(new TitledBorder(Buoy.string.getString("Graph Settings")));
			}

		};

		class LogPanel extends JPanel {

			/**
			 * getText reports the side panel's logPath rather than typed text, and the field
			 * cannot be edited; setLogPath keeps its displayed text in step.
			 */
			final JTextField jtf_logPath = new JTextField() {
				@Override
				public Dimension getPreferredSize() {
					return new Dimension(buttonWidth(), (int)(buttonHeight() * 0.65f));
				}

				@Override
				public String getText() {
					try {
						return getLogPath().toString();
					} catch (Exception e) {
						return "";
					}
				}

				@Override
				public boolean isEditable() {
					return false;
				}

				@Override
				public Dimension getMaximumSize() {
					return new Dimension(buttonWidth(), 75);
				}
			};

			/**
			 * Green "Start" when idle and red "Stop" while logging; clickable only while graphing.
			 * A failed stop leaves LOGGING true so the writer can be closed later.
			 */
			private final PanelButton bt_log_stst = new PanelButton(Buoy.string.getString("Data Logging")) {
				{
					addActionListener(e -> {
						if (LOGGING) {
							if (stopLogging()) {
								LOGGING = false;
							} else {
								Utils.showErrorMessage(Buoy.string.getString("Could not stop logging"));
								LOGGING = true;
							}
						} else {
							if (startLogging()) {
								LOGGING = true;
							} else {
								LOGGING = false;
								Utils.showErrorMessage(Buoy.string.getString("Invalid log file path."));
							}
						}
					});
				}

				@Override
				public Color getBackground() {
					return LOGGING ? Color.RED : Color.GREEN;
				}

				@Override
				public Color getForeground() {
					return Color.BLACK;
				}

				@Override
				public String getText() {
					return Buoy.string.getString(LOGGING ? "Stop" : "Start");
				}

				@Override
				public boolean isEnabled() {
					return main_graph.GRAPHING;
				}

				@Override
				public Border getBorder() {
					return new TitledBorder(Buoy.string.getString("Data Logging")) {
						@Override
						public String getTitle() {
							return Buoy.string.getString("Data Logging");
						}

						@Override
						public Color getTitleColor() {
							return bt_log_stst.getForeground();
						}
					};
				}
			};

			LogPanel() {
				setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
				// Disabled while logging, so the directory cannot change under an open file.
				PanelButton bt_logloc = new PanelButton() {
					@Override
					public boolean isEnabled() {
						return !LOGGING;
					}

					@Override
					public String getText() {
						return LOGGING ? Buoy.string.getString("Logging") : Buoy.string.getString("Set Save Path");
					}
				};
				bt_logloc.addActionListener(e -> {
					if (!LOGGING) {
						JFileChooser jfc = new JFileChooser(logPath.toString());
						jfc.setDialogTitle("Log save location");
						jfc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
						// Only an approved selection changes the path; a cancel is just printed.
						jfc.addActionListener(g -> {
							if (g.getActionCommand().equals(JFileChooser.APPROVE_SELECTION)) {
								setLogPath(jfc.getSelectedFile().toPath());
								Utils.consolePrintln("Set log path to: " + logPath, 0);
							} else if (g.getActionCommand().equals(JFileChooser.CANCEL_SELECTION)) {
								Utils.consolePrintln("Cancelled selection", 2);
							}
						});

						jfc.showOpenDialog(this);
					}
					// Runs after the modal chooser returns, refreshing the field whether or not
					// the path changed.
					jtf_logPath.setText(getLogPath().toString());
					updateUI();
				});

				setBorder(new TitledBorder(Buoy.string.getString("Data Logging")));
				add(jtf_logPath);
				add(bt_logloc);
				add(bt_log_stst);
			}
		}

		LogPanel logPanel = new LogPanel();

		private PanelButton testingPanel() {
			PanelButton addRandom = new PanelButton("Random", "Add");
			addRandom.addActionListener(e -> {
				// Test input: adds 10 samples of two values each through addData, just as serial
				// data would arrive.
				for (int i = 0; i < 10; i++) {
					List<Float> db = new ArrayList<>();
					for (int b = 0; b < 2; b++) {
						if (b == 0 && main_graph.getGraphSet().size() > 0) {
							float lastdata;
							if (main_graph.getGraphSet().getDataSet(0).size() > 0) {
								lastdata = main_graph.getGraphSet().getDataSet(0).getLastData();
							} else {
								lastdata = 800;
							}
							// Random walk within ±3% of the series' last value, or of 800 when it
							// is empty: a last value of 1000 gives a value between 970 and 1030.
							db.add(new Random().nextFloat(-0.03f, 0.03f) * lastdata + lastdata);
						} else if (b == 1 && main_graph.getGraphSet().size() > 1) {
							float lastdata;
							if (main_graph.getGraphSet().getDataSet(1).size() > 0) {
								lastdata = main_graph.getGraphSet().getDataSet(1).getLastData();
							} else {
								lastdata = 800;
							}
							db.add(new Random().nextFloat(-0.03f, 0.03f) * lastdata + lastdata);
						} else {
							// A series not yet in the graph set gets a value within ±1% of 800,
							// that is 792 to 808.
							float lastdata = 800;
							db.add(new Random().nextFloat(-0.01f, 0.01f) * lastdata + lastdata);
						}
					}
					addData(db);
					Utils.consolePrintln("Added: " + db, 99);
				}
			});
			return addRandom;
		}

		private Path logPath;

		private Path getLogPath() {
			return logPath;
		}

		void setLogPath(Path logPath) {
			this.logPath = logPath;
			// The absolute path is stored under graph/log_path, so a relative default such as
			// "Logs/" is saved resolved against the working directory.
			Buoy.putSetting("graph", "log_path", logPath.toAbsolutePath().toString());

			logPanel.jtf_logPath.setText(logPath.toAbsolutePath().toString());
			logPanel.jtf_logPath.setToolTipText(logPath.toAbsolutePath().toString());
		}

		void setLogPath(String logPathString) {
			setLogPath(Paths.get(logPathString));
		}

		SidePanel() {
			// logPanel is already built here because field initializers run before the constructor
			// body, so setLogPath can update its text field.
			setLogPath(Paths.get(Buoy.getSetting("graph", "log_path", "Logs/")));
			setLayout(new BorderLayout());
			add(main_param_val, BorderLayout.NORTH);
			add(new JScrollPane(controls) {
				@Override
				public int getHorizontalScrollBarPolicy() { return ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER; }
				
				@Override
				public Border getBorder() { return new EmptyBorder(5,0,0,0); }
				
			}, BorderLayout.CENTER);
		}

		/**
		 * Stacks start/stop, logging, graph settings and display time in that order; it is
		 * initialized before the constructor body, which wraps it in a scroll pane.
		 */
		JPanel controls = new JPanel() {
			{
				setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
				add(bt_graphing_stst);
				add(logPanel);
				add(additionalSettings);
				add(jp_displayTime);
			}
		};

		@Override
		public Dimension getMinimumSize() {
			return new Dimension(sidePanelWidth(), 0);
		}

		@Override
		public float getAlignmentX() {
			return 0.5f;
		}
	}

	class PanelButton extends JButton {

		String buttonTitle = "";

		PanelButton() {
			super();
		}

		PanelButton(String buttonTitle, String buttonText) {
			super(buttonText);
			this.buttonTitle = buttonTitle;
		}

		public PanelButton(String buttonTitle) {
			this.buttonTitle = buttonTitle;
			setBorder(new TitledBorder(new EmptyBorder(0, 0, 0, 0), buttonTitle));
		}

		@Override
		public Dimension getPreferredSize() {
			return new Dimension(buttonWidth(), buttonHeight());
		}
		@Override
		public Dimension getMaximumSize() {
			return new Dimension(buttonWidth(), 120);
		}
		@Override
		public Dimension getMinimumSize() {
			return new Dimension(buttonWidth(), 50);
		}
		@Override
		public float getAlignmentX() {
			return 0.5f;
		}
		@Override
		public int getHorizontalAlignment() {
			return SwingConstants.CENTER;
		}
	}

	class SButtonContainer extends JPanel {

		SButtonContainer() {
			setBorder(new TitledBorder(Buoy.string.getString("Graph Key")));
		}

		@Override
		public void revalidate() {
			// Every revalidate rebuilds the key from the graph set's current buttons, so it always
			// matches the series in the graph.
			removeAll();
			for (JButton b : main_graph.graphSet.getButtons()) {
				add(b);
			}
			// One row per button; with no buttons this is GridLayout(0, 1).
			setLayout(new GridLayout(getComponentCount(), 1));
			super.revalidate();
		}

		@Override
		public Dimension getMinimumSize() {
			return new Dimension(buttonWidth(), 0);
		}
		@Override
		public Dimension getMaximumSize() {
			// Allows 50 px of height per data set.
			return new Dimension(buttonWidth(), main_graph.graphSet.size() * 50);
		}
	}

	private void setIatUnitsByIndex(int i) {
		// Indexes outside 0–3 leave the current IAT sensor unchanged.
		switch (i) {
			case 0:
				Buoy.sssick.setIatSensor(BIS.iatC);
				break;
			case 1:
				Buoy.sssick.setIatSensor(BIS.iatF);			
				break;
			case 2:
				Buoy.sssick.setIatSensor(BIS.iatK);			
				break;
			case 3:
				Buoy.sssick.setIatSensor(BIS.iatR);			
				break;
		}
		
	}

	class SidePanelComboBox extends SComboBox {

		public SidePanelComboBox(String title, String[] items) {
			super(title, items);
		}
		@Override
		public Dimension getMaximumSize() {
			return new Dimension(buttonWidth(), buttonHeight());
		}
		@Override
		public Dimension getPreferredSize() {
			// The preferred size is 20 px taller than the button height, leaving room for the
			// title.
			return new Dimension(buttonWidth(), buttonHeight() + 20);
		}
		@Override
		public Dimension getSize() {
			return new Dimension(buttonWidth(), buttonHeight() + 20);
		}
	}
}
