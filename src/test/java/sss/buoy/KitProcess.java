package sss.buoy;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Test helper: runs stubs/kit.py (or, for error paths, a pseudo-terminal that answers every line
 * with one fixed reply, or not at all, or streams readings whatever it is sent) at a device name,
 * and stops it. What it writes goes to target/kit.log.
 */
class KitProcess implements AutoCloseable {

    static final String DEVICE = "/dev/ttyUSB97";

    private static final String FIXED_REPLY = String.join("\n",
            "import os, signal, sys, time, tty",
            "signal.signal(signal.SIGTERM, lambda *a: sys.exit(0))",
            "m, s = os.openpty(); tty.setraw(s); dev = sys.argv[1]; reply = sys.argv[2].encode()",
            "os.path.lexists(dev) and os.remove(dev); os.symlink(os.ttyname(s), dev)",
            "buf = b''",
            "try:",
            "    reply == b'stream' and os.set_blocking(m, False)",
            "    while reply == b'stream':",
            "        try: os.write(m, b'512\\n')",
            "        except BlockingIOError: pass",
            "        time.sleep(0.02)",
            "    while True:",
            "        buf += os.read(m, 1024)",
            "        while b'\\n' in buf:",
            "            buf = buf.split(b'\\n', 1)[1]",
            "            reply and os.write(m, reply)",
            "finally:",
            "    os.remove(dev)");

    private final Process process;

    private KitProcess(List<String> command) throws Exception {
        process = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(new File("../target/kit.log"))).start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        waitFor(() -> new File(DEVICE).exists(), 5000);
    }

    /**
     * stubs/kit.py with the options given, e.g. "--fw", "100".
     */
    static KitProcess kit(String... options) throws Exception {
        List<String> command = new ArrayList<>(List.of("python3", "kit.py", DEVICE));
        command.addAll(List.of(options));
        return new KitProcess(command);
    }

    /**
     * A terminal that answers every line with reply; "" answers nothing, and "stream" sends a
     * reading every 20 ms, whatever it is sent.
     */
    static KitProcess fixedReply(String reply) throws Exception {
        return new KitProcess(List.of("python3", "-c", FIXED_REPLY, DEVICE, reply));
    }

    @Override
    public void close() throws Exception {
        process.destroy();
        process.waitFor();
    }

    /**
     * Fails if the kit still sends anything once what was on its way has been dropped.
     */
    static void assertQuiet() {
        Utils.delay(300);
        Buoy.sConnection.flushIOBuffers();
        Utils.delay(300);
        if (Buoy.sConnection.dataAvailable()) throw new AssertionError("The kit is still streaming");
    }

    static void waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("Timed out waiting");
            Utils.delay(50);
        }
    }
}
