package sss.buoy;

import java.awt.BorderLayout;
import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import javax.swing.JPanel;
import javax.swing.SwingWorker;
import javax.swing.UIManager;

/**
 * This barebones panel launches the bundled updater jar (bin/bup.jar) in a separate process.
 */
class SUpdater extends JPanel {
	final SButton button = new SButton("Check for update");
	/**
	 * Resolved against the working directory, as are the bin paths below.
	 */
	final File file_location = Paths.get("bin" + SConstants.pathSlash() + "bup.jar").toFile();
	boolean updateAvailable = false;
	/*
	 * Uses the menu bar background colour, falling back to the default one.
	 */
	@Override
	public Color getBackground() {
		try {
			// A missing key yields null rather than an exception, so it falls back too.
			return Objects.requireNonNullElse(UIManager.getColor("MenuBar.background"), super.getBackground());
		}
		catch(Exception e) {
			return super.getBackground();
		}
	}

	String command_base = "." + SConstants.pathSlash() + "bin" + SConstants.pathSlash() + (SConstants.isWindows() ? "java.exe" : "java") + " -jar ";
	String check_update = "--check ";
	String do_update = "--update";
	String message_text;
	Updater sup = new Updater();
	SUpdater() {
		super();
		sup.execute();
		setLayout(new BorderLayout());
		add(button, BorderLayout.CENTER);
		button.addActionListener(e->{
			// When not testing, the last argument is an empty string, which is still passed to the
			// process.
			String[] command = {
					"bin" + SConstants.pathSlash() + (SConstants.isWindows() ? "java.exe" : "java"),
					"-jar",
					file_location.toString(),
					"--check",
					String.valueOf(Utils.parseLong(Buoy.VERSION)),
					"-v",
					String.valueOf(Buoy.verbosityLevel),
					Buoy.testingMode ? "--test" : ""
				};
			Utils.consolePrintln(Arrays.toString(command));

			ProcessBuilder pb = new ProcessBuilder();
			pb.directory(Paths.get("").toAbsolutePath().toFile());
			pb.command(command);
			// The process is not awaited; its output goes to this program's console.
			pb.inheritIO();
			try {
				pb.start();
			} catch (IOException ex) {
				button.setText("error starting update process");
				// The button text is set first, because the rethrow ends this listener on the
				// event thread.
				throw new RuntimeException(ex);
			}
		});
	}

	/**
	 * Runs bup.jar with --check in a separate process and exits this program
	 * once the updater's output reads "start".
	 */
	class Updater extends SwingWorker<Boolean, Integer> {
		@Override
		protected Boolean doInBackground() throws Exception {
			StringBuilder sb = new StringBuilder();
			// A missing updater publishes 0 and cancels, so no process starts.
			if(!file_location.exists()) {
				message_text = "Updater not present";
				publish(0);
				cancel(true);
				return false;
			}
			String[] command = {
					"bin" + SConstants.pathSlash() + (SConstants.isWindows() ? "java.exe" : "java"),
					"-jar",
					SUpdater.this.file_location.toString(),
					"--check",
					String.valueOf(Utils.parseLong(Buoy.VERSION)),
				};
			Utils.consolePrintln(Arrays.toString(command));

			ProcessBuilder pb = new ProcessBuilder();
			pb.directory(Paths.get("").toAbsolutePath().toFile());
			pb.command(command);
			Process p = pb.start();
			InputStream pis = p.getInputStream();
			// Busy-polls stdout one byte at a time while the process runs and until its output is
			// read.
			while(p.isAlive() || pis.available()>0) {
				while(pis.available()>0) {
					byte[] c = {(byte)pis.read()};
					sb.append(new String(c, StandardCharsets.UTF_8));
					// Matches only when all output so far is exactly "start". Any earlier byte,
					// even a newline, prevents the exit.
					if(sb.toString().equals("start")) {
						System.exit(0);
					}
				}
			}
			pis.close();
			// Returns null, not false, when the updater exits without printing "start".
			return null;
		}

		@Override
		protected void process(List<Integer> chunks) {
			super.process(chunks);
		}
	}
}
