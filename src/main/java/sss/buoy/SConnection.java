/*
 * Talks to a serial device through jssc: it opens a port at 9600 baud 8N1, sends
 * newline-terminated text commands, and reads replies as digit runs, lines or raw bytes, mostly
 * within a 1500 ms deadline. EEPROM reads and writes start with a command built from mode prefixes
 * plus the 16-bit-formatted location and byte count. Reads then parse space-separated hex tokens,
 * and writes wait for an ACK byte. Several paths change their framing when the connected firmware
 * version is 191421. ConnectWorker tries ports in the background, checks the firmware and builds
 * Buoy.sssick; on success its done() starts ConnectionTimer, which watches the shared port and the
 * lastDataMillis stamp that readBytes updates.
 */
package sss.buoy;

import jakarta.xml.bind.DatatypeConverter;

import java.awt.Dimension;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingUtilities;
import javax.swing.Timer;

import jssc.SerialPort;
import jssc.SerialPortException;
import jssc.SerialPortList;

class SConnection {
    private final int BAUD_RATE = 9600;
    /**
     * Base deadline in ms for most reads and ACK waits. checkFwVer waits 1500 * 5 / 3 = 2500 ms
     * and testConnection waits 1500 * 3 = 4500 ms.
     */
    private final int READ_TIMEOUT = 1500;
    /**
     * Set by connect from substrings of the opened port's name.
     */
    boolean isBluetooth = false;
    /**
     * Null until connect creates it and again after a successful disconnect; every read and write
     * goes through it.
     */
    SerialPort port = null;
    ConnectWorker connectWorker;
    /**
     * When true, ConnectWorker skips the ping test and accepts the port even if the firmware query
     * fails.
     */
    boolean forceConnection = false;
    /**
     * Started only by a successful ConnectWorker; disconnect stops it, and so does a new
     * connection attempt when a window exists.
     */
    ConnectionTimer conTimer = new ConnectionTimer();
    private String command_buffer;
    /**
     * Time of the last read through readBytes; ConnectionTimer compares it with CONNECTION_TIMEOUT
     * to decide whether to ping.
     */
    private long lastDataMillis;

    SConnection() {
        port = null;
    }

    /**
     * Flushes twice with pauses so bytes left from earlier traffic are dropped, sends "o", then
     * takes the first digit run within 2500 ms as the version. No digits gives a logged and
     * rethrown IOException; a digit run too long for a long throws NumberFormatException instead.
     */
    long checkFwVer(boolean forcedConnection) throws Exception {
        Utils.consolePrintln("Checking firmware version...", 0);
        flushIOBuffers();
        Utils.delay(100);
        flushIOBuffers();
        Utils.delay(200);
        writeStringln("o");
        Utils.delay(100);
        try {
            return Long.parseLong(readNumber(READ_TIMEOUT * 5 / 3));
        } catch (IOException e) {
            Utils.consolePrintln(e.getMessage(), 99);
            throw e;
        }
    }

    /**
     * Clears both jssc buffers; a failure is only logged, so callers carry on as if the flush
     * worked.
     */
    void flushIOBuffers() {
        try {
            port.purgePort(SerialPort.PURGE_RXCLEAR|SerialPort.PURGE_TXCLEAR);
        } catch (SerialPortException e) {
            Utils.consolePrintln(e.getMessage(), 99);
        }
    }

    /**
     * Adds a newline only when it is missing, so "q" goes out as "q\n" and "q\n" is not doubled.
     */
    boolean writeStringln(String str) {
        if (!str.endsWith("\n")) {
            str = str + "\n";
        }
        return writeString(str);
    }

    /**
     * Reads one byte at a time and keeps only ASCII digits 48 to 57; other bytes are dropped. A
     * newline, carriage return or space ends the number once at least one digit is held. For
     * example " 191421\r\n" gives "191421" and "1a2\n" gives "12". These reads call port.readBytes
     * directly, so lastDataMillis is not updated.
     */
    String readNumber(long readTimeout) throws IOException {
        ByteArrayOutputStream ba = new ByteArrayOutputStream();
        byte b;
        long end = System.currentTimeMillis() + readTimeout;
        while (System.currentTimeMillis() < end) {
            // Polls without sleeping until the deadline.
            if (!dataAvailable()) continue;
            try {
                b = port.readBytes(1)[0];
                if ((b >= 48 && b <= 57)) { //includes 0-9
                    ba.write(b);
                } else if ((b == 10 || b == 13 || b == 32)) {  //newline or carriage return or ' '
                    if (ba.size() > 0) {
                        break;
                    }
                }
            } catch (SerialPortException e) {
                Utils.consolePrintln("Cannot communicate with port", 0);
                Utils.consolePrintln(e.getMessage(), 99);
                throw new IOException(e);
            }
        }
        // If the deadline passes in the middle of a number, the digits read so far are returned.
        if (ba.size() > 0) {
            Utils.consolePrintln("Read number: " + ba.toString(StandardCharsets.UTF_8), 99);
            return ba.toString(StandardCharsets.UTF_8);
        }
        else throw new IOException("No data read from port");
    }

    /**
     * A jssc failure prints the stack trace and gives false instead of throwing.
     */
    boolean writeString(String str) {
        byte[] bytes = str.getBytes(StandardCharsets.UTF_8);
        Utils.consolePrintln("Writing to s: " + Arrays.toString(bytes) + " -- " + str);
        try {
            port.writeBytes(bytes);
            return true;
        } catch (SerialPortException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * A SerialPortException becomes a RuntimeException, which ends any polling loop that calls
     * this.
     */
    boolean dataAvailable() {
        try {
            return port.getInputBufferBytesCount() > 0;
        } catch (SerialPortException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Strips any run of leading e, E, W or R until the data's first hex byte, and trailing Y, but
     * always keeps at least one character. E.g. "eR01 02Y" becomes "01 02" and "eRE5 01Y" becomes
     * "E5 01". Nothing read gives "".
     */
    String retroReadString(boolean readAll) {
        // With readAll set, this takes whatever bytes arrive first, or an empty array when nothing
        // comes within the timeout; otherwise it reads a single line.
        String st = (readAll ? String.valueOf(bytesToChars(Objects.requireNonNullElse(readAvailableBytes(), new byte[0]))) : readStringLine()).trim();

        // The (?s) flag lets the rest of the reply span several lines, which readAll can return.
        while (st.length() > 1 && !st.matches("(?s)[0-9A-Fa-f]{2}([\\sY].*)?") && (st.startsWith("e") || st.startsWith("E") || st.startsWith("W") || st.startsWith("R")))
            st = st.substring(1); //remove 'e', 'E', 'W' or 'R' from the front of the response

        while (st.length() > 1 && st.endsWith("Y")) //remove Y from end of string
            st = st.substring(0, st.length() - 1);

        return st.trim();
    }

    char[] bytesToChars(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8).toCharArray();
    }

    /**
     * Returns every byte in the input buffer as soon as any are present; it does not wait for
     * more, so a reply still arriving is split. After 1500 ms with nothing read, it returns null.
     */
    byte[] readAvailableBytes() {
        try {
            long end = System.currentTimeMillis() + READ_TIMEOUT;
            while (System.currentTimeMillis() < end) {
                int available = port.getInputBufferBytesCount();
                if (available > 0) {
                    return readBytes(available);
                }
                Utils.consolePrintln("No bytes read.");
            }
        } catch (SerialPortException e) {
            throw new RuntimeException(e);
        }
        return null;
    }

    /**
     * Counted reads go through this method, which stamps lastDataMillis for ConnectionTimer. jssc
     * failures come out as RuntimeException, not as the declared SerialPortException.
     */
    byte[] readBytes(int bytes_to_read) throws SerialPortException {
        try {
            byte[] b = port.readBytes(bytes_to_read);
            setLastDataMillis(System.currentTimeMillis());
            Utils.consolePrintln("read bytes: " + Arrays.toString(b) + " : " + Arrays.toString(bytesToChars(b)));
            return b;
        } catch (SerialPortException e) {
            throw new RuntimeException(e);
        }
    }

    public boolean isConnected() {
        return port != null && port.isOpened();
    }

    /**
     * Gives "" for a null or empty buffer, so callers never see the null that disconnect leaves.
     */
    String getCommandBuffer() {
        if (command_buffer != null && command_buffer.length() > 0) return command_buffer;
        return "";
    }

    void setCommandBuffer(String str) {
        command_buffer = str;
    }

    void clearCommandBuffer() {
        command_buffer = "";
    }

    /**
     * Sends a read command for length bytes at location and parses one reply line of
     * space-separated hex tokens. For example, "0A FF" with length 2 gives {10, -1}. If there are
     * fewer tokens than length, indexing read throws ArrayIndexOutOfBoundsException.
     */
    byte[] readEepBytes(int location, int length) {
        StringBuilder sb = new StringBuilder();
        sb.append(SConstants.EEP_MODE)
                .append(SConstants.READ_MODE)
                .append(Utils.format16bit(location))
                .append(Utils.format16bit(length));

        writeStringln(sb.toString());
        byte[] b = new byte[length];
        long end = System.currentTimeMillis() + READ_TIMEOUT;
        while (end > System.currentTimeMillis()) {
            String[] read = readStringLine().split(" ");
            Utils.consolePrintln("read array " + Arrays.toString(read));
            for (int i = 0; i < length; i++) {
                b[i] = toByteArray(read[i])[0];
            }
            break;
        }

        // A length of 0 gives null instead of an empty array.
        return b.length > 0 ? b : null;
    }

    /**
     * Stops at CR or LF. The trim removes a line end that was kept at the front, as
     * readStringUntil explains.
     */
    String readStringLine() {
        return readStringUntil(new char[]{'\n', '\r'}).trim();
    }

    /**
     * Turns hex pairs into bytes, e.g. "0A" gives {10}; a string of odd length throws
     * IllegalArgumentException.
     */
    byte[] toByteArray(String s) {
        return DatatypeConverter.parseHexBinary(s);
    }

    /**
     * A stop byte ends the read only once something is buffered. A stop byte that comes first is
     * written into the buffer, so "\nAB\n" returns "\nAB". If the deadline passes, the text
     * collected so far is returned; if nothing was read, null is returned.
     */
    String readStringUntil(char[] ch) {
        ByteArrayOutputStream ba = new ByteArrayOutputStream();
        long end = System.currentTimeMillis() + READ_TIMEOUT;
        while (System.currentTimeMillis() < end) {
            // Reads only what has arrived, so the deadline is checked while nothing comes.
            if (!dataAvailable()) continue;
            try {
                byte b = readByte();

                //stop at input char
                for (char c : ch) {
                    if (b == (byte) c) {
                        if (ba.size() > 0) return ba.toString();
                    }
                }
                ba.write(b);
            } catch (SerialPortException e) {
                Utils.consolePrintln(e.getMessage(), 99);
                Utils.consolePrintln("Response error", 1);
            }
        }

        return ba.size() > 0 ? ba.toString(StandardCharsets.UTF_8) : null;
    }

    /**
     * Goes through readBytes, so every single-byte read refreshes lastDataMillis.
     */
    byte readByte() throws SerialPortException {
        return readBytes(1)[0];
    }

    ArrayList<Integer> readEepIntsArrayList(int location, int length) {
        ArrayList<Integer> arrayList = new ArrayList<>();
        for (int i : readEepInts(location, length)) {
            arrayList.add(i);
        }
        return arrayList;
    }

    /**
     * Parses each reply token as one hex byte, giving values 0 to 255; for example "0A FF" gives
     * {10, 255}. For firmware 191421, retroGetResponse flushes, sends the same command again and
     * reads all available bytes. If the token count differs from length, a RuntimeException is
     * thrown.
     */
    int[] readEepInts(int location, int length) {
        StringBuilder sb = new StringBuilder();
        sb.append(SConstants.EEP_MODE)
                .append(SConstants.READ_MODE)
                .append(Utils.format16bit(location))
                .append(Utils.format16bit(length));
        String str = sb.toString();

        writeStringln(str);
        delay(250);
        String ts;
        if (Buoy.sssick.getFirmwareVersion() == 191421L) ts = retroGetResponse(str, true); //retro firmware
        else ts = readStringLine().trim();

        // The split is on single whitespace characters, so a double space leaves an empty token
        // that counts toward the length and fails parseInt.
        String[] tsa = ts.split("\\s");
        if (tsa.length == length) {
            Utils.consolePrintln("ts : " + ts);
            Utils.consolePrintln("tsa : " + Arrays.toString(tsa));
            int[] tia = new int[tsa.length];
            for (int i = 0; i < tsa.length; i++) {
                tia[i] = Integer.parseInt(tsa[i], 16);
            }
            return tia;
        }
        else throw new RuntimeException("Data read does not match size requested");
    }

    /**
     * The boxing keeps each short's sign, so a stored 8000 (hex) stays -32768.
     */
    ArrayList<Integer> readEepInts16ArrayList(int location, int length) {
        ArrayList<Integer> arrayList = new ArrayList<>();
        for (int i : readEepShorts16(location, length)) {
            arrayList.add(i);
        }
        return arrayList;
    }

    /**
     * Requests 2 * length bytes and joins each pair high byte first, e.g. "01 2C" gives "012C" =
     * 300. Pairs above 7FFF are read as the 16-bit writer stores them, e.g. "80 00" gives -32768.
     */
    short[] readEepShorts16(int location, int length) {
        StringBuilder sb = new StringBuilder();
        sb.append(SConstants.EEP_MODE)
                .append(SConstants.READ_MODE)
                .append(Utils.format16bit(location))
                .append(Utils.format16bit(length * 2)); //multiply by 2 because you are reading two 8 bit numbers per 16 bit integer

        String str = sb.toString();

        writeStringln(str);
        delay(15);
        String ts;
        if (Buoy.sssick.getFirmwareVersion() == 191421L) ts = retroGetResponse(str, true); //retro firmware
        else ts = readStringLine().trim();

        String[] tsa = ts.split("\\s");
        if (tsa.length == length * 2) {
            String s;
            short[] ints = new short[length];
            // Runs length times, each pass joining tokens 2a and 2a+1.
            for (int a = 0; a < tsa.length / 2; a++) {
                s = tsa[a * 2] + tsa[(a * 2) + 1];
                ints[a] = (short) Integer.parseInt(s, 16);
                Utils.consolePrintln("s: " + s + " ints[a]: " + ints[a]);
            }
            Utils.consolePrintln("ints: " + Arrays.toString(ints));
            return ints;
        }
        else throw new RuntimeException("Data read does not match size requested");
    }

    /**
     * Works like readEepShorts16 but keeps the int, so "80 00" gives 32768 and the range is 0 to
     * 65535.
     */
    int[] readEepInts16(int location, int length) {
        StringBuilder sb = new StringBuilder();
        sb.append(SConstants.EEP_MODE)
                .append(SConstants.READ_MODE)
                .append(Utils.format16bit(location))
                .append(Utils.format16bit(length * 2)); //multiply by 2 because you are reading two 8 bit numbers per 16 bit integer

        String str = sb.toString();

        writeStringln(str);
        delay(15);
        String ts;
        if (Buoy.sssick.getFirmwareVersion() == 191421L) ts = retroGetResponse(str, true); //retro firmware
        else ts = readStringLine().trim();

        // A trimmed reply under 4 characters, such as a lone "0A", is rejected before the token
        // count is checked.
        if (ts.length() < 4) throw new RuntimeException("Did not read enough data");

        String[] tsa = ts.split("\\s");
        if (tsa.length == length * 2) {
            String s;
            int[] ints = new int[length];
            for (int a = 0; a < tsa.length / 2; a++) {
                s = tsa[a * 2] + tsa[(a * 2) + 1];
                ints[a] = Integer.parseInt(s, 16);
                Utils.consolePrintln("s: " + s + " ints[a]: " + ints[a]);
            }
            Utils.consolePrintln("ints: " + Arrays.toString(ints));
            return ints;
        }
        else throw new RuntimeException("Data read does not match size requested");
    }

    /**
     * Sleeps; an interrupt only prints the stack trace, and the caller goes on.
     */
    private void delay(int i) {
        try {
            Thread.sleep(i);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    char[] readChars() {
        return bytesToChars(readAvailableBytes());
    }

    String readString() {
        String str = new String(readAvailableBytes(), StandardCharsets.UTF_8);
        Utils.consolePrintln("Read string: " + str);
        return str;
    }

    /**
     * Prints uppercase hex with no separators, e.g. {10, -1} gives "0AFF".
     */
    String toHexString(byte[] array) {
        return DatatypeConverter.printHexBinary(array);
    }

    /**
     * On failure disconnect closes the port and sets it to null before the exception is rethrown.
     */
    private void connect(String portName, int baudrate) throws SerialPortException {
        Utils.consolePrintln("Opening port " + portName, 0);

        try {
            // A port left open by an earlier try is closed before a new one is opened.
            if (isConnected()) port.closePort();
            port = new SerialPort(portName); //instantiate a serial port with a com port location

            port.openPort(); //open port, required for configure methods.
            // jssc only accepts these parameters after openPort, so the order here matters.
            port.setParams(baudrate, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);


            // isBluetooth is true when the port name contains any of the three substrings.
            isBluetooth = portName().contains("SSSMCK") || Buoy.sConnection.portName().contains("SSSICK") || Buoy.sConnection.portName().contains("rfcomm");
        } catch (SerialPortException e) {
            disconnect();
            // A permission failure also shows a dialog with a hint, on top of the log line.
            if (e.toString().contains("Permission denied"))
                Utils.showErrorMessage("Permission denied, could not open port. Try running as root/admin.");
            Utils.consolePrintln(e.getMessage(), 99);
            throw e;
        }
    }

    String portName() {
        if (port != null) return port.getPortName();
        else return null;
    }

    /**
     * The timer is stopped first so it does not check a port that is closing. The port and command
     * buffer are cleared only when closePort succeeds; if it fails, the port field stays set.
     */
    void disconnect() {
        conTimer.stop();
        if (port != null) {
            try {
                port.closePort();
                port = null;
                command_buffer = null;
            } catch (SerialPortException e) {
                Utils.consolePrintln(e.getMessage(), 99);
            }
        }
    }

    /**
     * Toggles DTR to reset the device.
     */
    void resetDTR() {
        // DTR stays high for one second before it drops; with no port, nothing happens.
        if (port != null) {
            try {
                port.setDTR(true);
                delay(1000);
                port.setDTR(false);
            } catch (SerialPortException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * This overload writes the whole string.
     */
    boolean writeStringToEep(String str, int location) {
        // The length is in UTF-8 bytes, as writeStringln sends the text.
        int l = str.getBytes(StandardCharsets.UTF_8).length;
        return writeStringToEep(str, location, l);
    }

    /**
     * Flushes, then sends a header with the location and length. For firmware 191421 the header
     * goes without a newline, so header and text arrive as one line; otherwise they are two lines.
     * The ACK byte gives true and 'N' gives false; other characters are skipped. Polling pauses 15
     * ms per pass, and false is returned after 1500 ms.
     */
    boolean writeStringToEep(String str, int location, int length) {
        flushIOBuffers();
        StringBuilder sbs = new StringBuilder();
        sbs.append(SConstants.EEP_MODE)
                .append(SConstants.WRITE_STRING)
                .append(Utils.format16bit(location))
                .append(Utils.format16bit(length));

        String s = sbs.toString();

        if (Buoy.sssick.getFirmwareVersion() == 191421L) {
            writeString(s);
        }
        else writeStringln(s);

        writeStringln(str);
        long end = System.currentTimeMillis() + READ_TIMEOUT;
        while (end > System.currentTimeMillis()) {
            if (dataAvailable()) {
                try {
                    char c = readChar();
                    if (c == SConstants.ACK) return true;
                    else if (c == 'N') return false;
                } catch (SerialPortException e) {
                    e.printStackTrace();
                    return false;
                }
            }
            delay(15);
        }
        return false;
    }

    /**
     * A byte is decoded on its own, so any value above 127 becomes the UTF-8 replacement
     * character.
     */
    char readChar() throws SerialPortException {
        char[] c = bytesToChars(new byte[]{readByte()});
        return c[0];
    }

    /**
     * copyOf cuts the result to the encoder's limit, since the backing array can be longer than
     * the encoded bytes.
     */
    byte[] charsToBytes(char[] chars) {
        Charset charset = StandardCharsets.UTF_8;
        ByteBuffer byteBuffer = charset.encode(CharBuffer.wrap(chars));
        return Arrays.copyOf(byteBuffer.array(), byteBuffer.limit());
    }

    /**
     * i is the value and l is the location; the value is written as a single byte.
     */
    boolean writeIntToEep(int i, int l) {
        int[] a = {i};
        return writeIntToEep(a, l);
    }

    /**
     * Each value is sent as the 8-bit hex of its low byte, so 300 goes out as 44 (0x2C). For
     * firmware 191421 the header is its own line, followed by a 1 ms pause. Otherwise the header
     * has no newline and joins the data line.
     */
    boolean writeIntToEep(int[] ints, int location) {
        StringBuilder sbs = new StringBuilder();
        sbs.append(SConstants.EEP_MODE)
                .append(SConstants.WRITE_MODE)
                .append(Utils.format16bit(location))
                .append(Utils.format16bit(ints.length));

        String s = sbs.toString();

        StringBuilder si = new StringBuilder();
        for (int i : ints) {
            si.append(Utils.format8bit((byte) i));
        }

        if (Buoy.sssick.getFirmwareVersion() == 191421L) {
            writeStringln(s);
            delay(1);
        }
        else {
            writeString(s);
        }

        boolean didwork = writeStringln(si.toString());

        delay(5);
        long end = System.currentTimeMillis() + READ_TIMEOUT;
        // Only the device's 'Y' counts as written; a failed send or no 'Y' before the timeout
        // gives false.
        while (didwork && end > System.currentTimeMillis()) { //timeout delay
            if (dataAvailable()) {
                try {
                    if (readByte() == SConstants.ACK) {
                        return true;
                    }
                } catch (SerialPortException e) {
                    e.printStackTrace();
                    return false;
                }
            }
        }

        // Flushing after a failure drops late replies so they are not read as the answer to the
        // next command.
        flushIOBuffers();
        return false;
    }

    /**
     * Unboxes into an int array; a null element throws NullPointerException.
     */
    boolean writeIntToEep(ArrayList<Integer> ints, int location) {
        int[] sv = new int[ints.size()];
        for (int i = 0; i < ints.size(); i++) {
            sv[i] = ints.get(i);
        }
        return writeIntToEep(sv, location);
    }

    /**
     * Keeps the low 16 bits: 70000 becomes 4464, and 65535 becomes the short -1.
     */
    boolean writeInt16ToEep(int[] ints, int location) {
        short[] sv = new short[ints.length];
        for (int i = 0; i < ints.length; i++) {
            sv[i] = (short) (ints[i] & 0xFFFF); //force this to be a 16-bit integer
        }
        return writeShortToEep(sv, location);
    }

    /**
     * Flushes so the ACK read afterward belongs to this command. The header and every value go out
     * as one line; the byte count is twice the number of values, and each value uses format16bit.
     */
    boolean writeShortToEep(short[] shorts, int location) {
        flushIOBuffers();
        StringBuilder sbs = new StringBuilder();
        sbs.append(SConstants.EEP_MODE)
                .append(SConstants.WRITE_MODE)
                .append(Utils.format16bit(location))
                .append(Utils.format16bit(shorts.length * 2)); //each 16 bit value is written as two bytes

        String s = sbs.toString();

        StringBuilder si = new StringBuilder();
        for (short i : shorts) {
            si.append(Utils.format16bit(i));
        }

        writeStringln(String.format("%s%s", s, si));
        return checkAck();
    }

    /**
     * Any byte other than ACK is read and thrown away; polling has no sleep and lasts up to 1500
     * ms.
     */
    boolean checkAck() {
        long end = System.currentTimeMillis() + READ_TIMEOUT;
        while (end > System.currentTimeMillis()) { //timeout delay
            if (dataAvailable()) {
                try {
                    if (readByte() == SConstants.ACK) {
                        Utils.consolePrintln("Y");
                        return true;
                    }
                } catch (SerialPortException e) {
                    e.printStackTrace();
                    return false;
                }
            }
        }
        return false;
    }

    boolean writeInt16ToEep(ArrayList<Integer> ints, int location) {
        short[] sv = new short[ints.size()];
        for (int i = 0; i < ints.size(); i++) {
            sv[i] = (short) (ints.get(i) & 0xFFFF); //force this to be a 16-bit integer
        }
        return writeShortToEep(sv, location);
    }

    /*
    Return true if device is available and properly connected
     */
    boolean testConnection() {
        // Sends "q" before checking that the port exists, then makes up to 10 ping attempts within
        // 4500 ms. Each attempt flushes, pings and checks one byte 25 ms later. An ACK that
        // arrives later than that is removed by the next attempt's flush.
        flushIOBuffers();
        delay(250);

        writeStringln("q");
        long end = System.currentTimeMillis() + (READ_TIMEOUT * 3); //make timeout longer
        if (!testPortExists()) return false;
        for (int i = 0; System.currentTimeMillis() < end && i < 10; i++) { //attempt to sync 10 times
            flushIOBuffers();
            delay(25);
            writeStringln(String.valueOf(SConstants.PING)); //send ping, wait for 'Y' as ACK
            delay(25);
            if (dataAvailable()) {
                try {
                    if (readByte() == SConstants.ACK) {
                        Utils.consolePrintln("ACK", 99);
                        // Drops any bytes after the ACK so the next command's reply starts clean.
                        flushIOBuffers();
                        return true;
                    }
                } catch (SerialPortException e) {
                    e.printStackTrace();
                    return false;
                }
            }
            delay(100);
        }

        return false;
    }

    /**
     * On Windows, the name must be in jssc's port list. Elsewhere the name is treated as a device
     * file path and must exist. Any exception, such as a null name reaching new File, gives false.
     */
    boolean testPortExists() {
        if (SConstants.isWindows()) { //windows version
            return Arrays.stream(portsAvailable()).toList().contains(portName());
        }
        else { //linux version
            try {
                File location = new File(portName());
                return location.exists();
            }
            catch (Exception e) {
                return false;
            }
        }
    }

    static String[] portsAvailable() {
        return SerialPortList.getPortNames();
    }

    /**
     * Uses a 5000 ms deadline.
     */
    String readNumber() throws IOException {
        return readNumber(5000L);
    }

    /**
     * Flushes and waits 50 ms so stale bytes are not taken as the reply, then sends t and reads
     * one line.
     */
    public String getResponse(String t) {
        flushIOBuffers();
        delay(50);
        writeStringln(t);
        return readStringLine();
    }

    /**
     * Uses the same flush, pause and send as getResponse, but strips the reply through
     * retroReadString.
     */
    public String retroGetResponse(String t, boolean readAll) {
        String response;
        Utils.consolePrintln("retro read", 99);
        flushIOBuffers();
        delay(50);

        writeStringln(t);
        response = retroReadString(readAll);
        return response;
    }

    /**
     * Each call creates a new worker and starts it with execute; the previous worker is not
     * cancelled here.
     */
    public void attemptConnection(String... ports) {
        connectWorker = new ConnectWorker(ports);
        connectWorker.execute();
    }

    public boolean isForceConnection() {
        return forceConnection;
    }

    public void setForceConnection(boolean forceConnection) {
        this.forceConnection = forceConnection;
    }

    public long getLastDataMillis() {
        return lastDataMillis;
    }

    public void setLastDataMillis(long lastDataMillis) {
        this.lastDataMillis = lastDataMillis;
    }

    /**
     * Tries the given ports in order and yields true once one is connected and identified. done()
     * then starts the timer or disconnects.
     */
    class ConnectWorker extends SW {
        final String[] comports;

        ConnectWorker(String... comports) {
            super(Buoy.string.getString("Connecting"));

            this.comports = comports;

            // The progress values published below run from 0 to 100.
            jpb.setMaximum(100);
            container.setPreferredSize(new Dimension(500, 200));
        }

        @Override
        protected Boolean doInBackground() throws Exception {
            // invokeAndWait makes sure the connect card is showing before work starts. Stopping
            // the timer keeps its checks off the port during the attempt.
            if (Buoy.window != null) {
                SwingUtilities.invokeAndWait(() -> {
                    Buoy.window.cardContainer.add(pane, "Connect");
                    Buoy.window.cardLayout.show(Buoy.window.cardContainer, "Connect");
                });

                conTimer.stop();
            }

            // Each port gets a 10-second window. A failed ping or any exception retries the same
            // port, reopening it through connect. The next port is tried only after the window
            // ends.
            for (String port : comports) {
                long endTime = System.currentTimeMillis() + 10000L;
                while (System.currentTimeMillis() < endTime) {
                    setMessage(Buoy.string.getString("Connecting"), true);

                    publish(0);
                    Thread.sleep(50);
                    publish(10);
                    Thread.sleep(500);

                    setMessage(String.format("Opening %s", port), true);
                    try {
                        connect(port, BAUD_RATE);

                        publish(25);
                        Thread.sleep(500);

                        if (!Buoy.sConnection.testPortExists()) {
                            Utils.showErrorMessage("Port not available");
                            throw new Exception(String.format("Port %s does not exist", port));
                        }
                        publish(50);
                        Thread.sleep(500);
                        publish(75);
                        // A forced connection returns without the ping test.
                        if (forceConnection) return attemptForced();

                        else {
                            if (!Buoy.sConnection.testConnection()) continue;
                            return connectAndCheck();
                        }
                    } catch (Exception e) {
                        setMessage("Port busy....", true);
                        Utils.consolePrintln("Error when connecting. Port is busy. Try closing other programs that may be using it, or disconnect and reconnect, or turn it off and on again.", 0);
                        e.printStackTrace();
                        publish(0);
                        Thread.sleep(500);
                    }
                }
            }

            return false;
        }

        /**
         * Any firmware query failure, including a missing definition, falls back to SSSICK(0L).
         * The method always returns true after showing the alert.
         */
        private boolean attemptForced() throws InterruptedException {
            setMessage(Buoy.string.getString("Forcing connection..."), true);
            publish(95);
            Thread.sleep(250);
            try {
                long fwv = checkFwVer(true);
                Buoy.sssick = new SSSICK(SDef.findDef(fwv, Buoy.definitions()), fwv);
            } catch (Exception e) {
                Buoy.sssick = new SSSICK(0L);
            }
            Utils.showAlert(Buoy.string.getString("notification_forcedConnection"));
            return true;
        }

        /**
         * Makes up to five firmware reads. A NullPointerException ends at once as "Definition not
         * found", while other failures are retried. After five failures it shows an error and
         * throws, and doInBackground then retries the port.
         */
        private boolean connectAndCheck() throws Exception {
            publish(90);
            setMessage(Buoy.string.getString("Port opened"), true);
            publish(91);
            Thread.sleep(50);
            setMessage(Buoy.string.getString("Attempting connection..."), true);

            long fwv;
            int runct = 0; //run count
            while (runct < 5) { //attempts to connect
                try {
                    setMessage(Buoy.string.getString("Checking firmware version..."), true);
                    fwv = checkFwVer(false);
                    SDef sd = SDef.findDef(fwv, Buoy.definitions());
                    Buoy.sssick = new SSSICK(sd, fwv);
                    break;
                } catch (NullPointerException e) { //occurs when no def is found
                    throw new Exception("Definition not found");
                } catch (Exception e) {
                    Utils.consolePrintln(String.format("Attempt #%s: Could not establish connection.", runct), 1);
                }
                runct++;
            }

            // runct is below 5 only when a read reached the break.
            if (runct < 5) {
                setMessage(String.format("%s %s", Buoy.string.getString("Firmware version"), Buoy.sssick.getFirmwareVersion()), true);

                publish(95);
                Thread.sleep(100);
                publish(100);
                Thread.sleep(100);

                return true;
            }
            else {
                Utils.showErrorMessage("Could not connect.", Buoy.window);
                throw new Exception("Could not connect");
            }
        }

        @Override
        protected void done() {
            super.done();

            if (isCancelled()) disconnect();
            else {
                try {
                    if (get()) {
                        if (Buoy.sssick.tuningEnabled() && Buoy.window != null) {
                            Buoy.window.btb_tune.populate();
                            Buoy.window.readSettingsFunction();
                            Buoy.window.btb_grapher.getGraph().setColors();
                        }

                        conTimer.start();
                    }
                    else disconnect();
                } catch (InterruptedException | ExecutionException e) {
                    e.printStackTrace();
                    disconnect();
                }
            }

            try {
                Buoy.window.cardLayout.show(Buoy.window.cardContainer, "Main");
                Buoy.window.cardLayout.first(Buoy.window.cardContainer);
                Buoy.window.cardContainer.remove(pane);
            } catch (Exception e) {
            }
            if (!isConnected()) Utils.showErrorMessage("Could not connect.");

            if (Buoy.window != null) Buoy.window.revalidate();
        }
    }

    /**
     * A javax.swing.Timer calls connectionCheck every 500 ms on the event thread. It disconnects
     * when the port has vanished, or when no data has been read for CONNECTION_TIMEOUT ms and the
     * ping test fails.
     */
    class ConnectionTimer {
        /**
         * Defaults to 2500 ms; setTimeout changes it.
         */
        long CONNECTION_TIMEOUT = 2500;

        /**
         * Calls are idempotent; start and stop only act when the running state differs.
         */
        void start() {
            if (!timer.isRunning()) timer.start();
        }

        void stop() {
            if (timer.isRunning()) timer.stop();
        }

        private void connectionCheck() {
            boolean dc = false;
            if (isConnected()) {
                if (!testPortExists()) dc = true;
                else if ((System.currentTimeMillis() - getLastDataMillis()) > CONNECTION_TIMEOUT) {
                    if (!testConnection()) dc = true;
                }
            }

            if (dc) {
                disconnect();
                Utils.showErrorMessage("Kit disconnected unexpectedly.");
            }
        }

        void setTimeout(long timeout) {
            CONNECTION_TIMEOUT = timeout;
        }

        public boolean isRunning() {
            return timer.isRunning();
        }

        /**
         * Created when the field is initialized, but it does not run until start is called.
         */
        Timer timer = new Timer(500, e -> {
            connectionCheck();
        });

    }
}
