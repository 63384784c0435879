#!/usr/bin/env python3
"""Stand-in for the kit, the tuning device Buoy talks to over a serial port.

This is not the kit: it is a plain stand-in that lets Buoy's own code run without one. It opens a
pseudo-terminal, links it at the device name given (for example /dev/ttyUSB7, which jssc's port
list shows; making the link needs root), and answers Buoy's text commands, one per line:

  p                ping, answers Y
  o                the firmware version, in digits
  eR AAAA CCCC     reads C bytes from address A, as two-digit hex separated by spaces
  eW AAAA CCCC D.. writes C bytes of hex data D, answers Y
  eC AAAA CCCC     reads C bytes as characters
  eS AAAA CCCC     then the text on the next line: stores it, answers Y
  T / C            the stored error byte in decimal / clears it
  z                zeroes the EEPROM, sending 16 dots; u applies the settings (no answer)
  r / i / L        stream the input reading / add the intake air temperature / the throttle
  g / q            starts or stops streaming / stops it

Usage: kit.py DEVICE [--fw VERSION] [--errors N] [--eeprom FILE]
"""
import argparse
import math
import os
import select
import signal
import sys
import time
import tty

EEPROM_SIZE = 2048
LINES_PER_SECOND = 20


class Kit:
    def __init__(self, fw, errors, eeprom_file):
        self.fw = fw
        self.errors = errors
        self.eeprom_file = eeprom_file
        self.eeprom = bytearray(EEPROM_SIZE)
        if eeprom_file and os.path.exists(eeprom_file):
            with open(eeprom_file, "rb") as f:
                data = f.read(EEPROM_SIZE)
            self.eeprom[:len(data)] = data
        self.streaming = False
        self.stream = "input"
        self.iat = False
        self.pending_string = None
        self.started = time.time()

    def save(self):
        if self.eeprom_file:
            with open(self.eeprom_file, "wb") as f:
                f.write(self.eeprom)

    def reading(self):
        """One streamed line: the values change over time."""
        t = time.time() - self.started
        if self.stream == "throttle":
            values = [int(500 + 400 * math.sin(t / 2))]
        else:
            values = [int(512 + 300 * math.sin(t))]
        if self.iat:
            values.append(int(250 + 50 * math.sin(t / 5)))
        return ",".join(str(v) for v in values) + "\n"

    def handle(self, line, send):
        """Answers one command line through send(text)."""
        if self.pending_string is not None:
            address, count = self.pending_string
            self.pending_string = None
            data = line.encode("latin-1")[:count]
            self.eeprom[address:address + len(data)] = data
            self.save()
            send("Y")
            return "stored text %r at %04X" % (data.decode("latin-1"), address)
        if line == "p":
            send("Y")
        elif line == "o":
            send("%d\n" % self.fw)
        elif line.startswith("e") and len(line) >= 10:
            mode, address, count = line[1], int(line[2:6], 16), int(line[6:10], 16)
            if address + count > EEPROM_SIZE:
                return "ignored %s: past the end of the EEPROM" % line
            if mode == "R":
                send(" ".join("%02X" % b for b in self.eeprom[address:address + count]) + "\n")
            elif mode == "W":
                self.eeprom[address:address + count] = bytes.fromhex(line[10:10 + 2 * count])
                self.save()
                send("Y")
            elif mode == "C":
                send(self.eeprom[address:address + count].decode("latin-1") + "\n")
            elif mode == "S":
                self.pending_string = (address, count)
                return "waiting for %d characters for %04X" % (count, address)
            else:
                return "ignored %s" % line
        elif line == "T":
            send("%d\n" % self.errors)
        elif line == "C":
            self.errors = 0
        elif line == "z":
            self.eeprom[:] = bytes(EEPROM_SIZE)
            self.save()
            for _ in range(16):
                send(".")
                time.sleep(0.1)
        elif line == "u":
            pass
        elif line == "r":
            self.stream, self.iat = "input", False
        elif line == "i":
            self.iat = True
        elif line == "L":
            self.stream, self.iat = "throttle", False
        elif line == "g":
            self.streaming = not self.streaming
            if self.streaming:
                send(self.reading())
        elif line == "q":
            self.streaming = False
        else:
            return "ignored %r" % line
        return "answered %s" % line


def main():
    parser = argparse.ArgumentParser(description="Stand-in for the kit on a pseudo-terminal.")
    parser.add_argument("device", help="device name to link the terminal at, e.g. /dev/ttyUSB7")
    parser.add_argument("--fw", type=int, default=192100, help="firmware version (default 192100)")
    parser.add_argument("--errors", type=int, default=0, help="stored error byte (default 0)")
    parser.add_argument("--eeprom", help="file the EEPROM is loaded from and saved to")
    args = parser.parse_args()

    kit = Kit(args.fw, args.errors, args.eeprom)
    master, slave = os.openpty()
    # Our own handle on the slave end keeps the terminal alive while Buoy closes and reopens it.
    tty.setraw(slave)
    os.set_blocking(master, False)
    if os.path.lexists(args.device):
        os.remove(args.device)
    os.symlink(os.ttyname(slave), args.device)

    def stop(*_):
        if os.path.islink(args.device):
            os.remove(args.device)
        sys.exit(0)

    signal.signal(signal.SIGTERM, stop)
    signal.signal(signal.SIGINT, stop)

    def send(text):
        try:
            os.write(master, text.encode("latin-1"))
        except BlockingIOError:
            pass  # nobody is reading: the line is dropped

    log = lambda message: print("kit: " + message, file=sys.stderr, flush=True)
    log("fw %d on %s (%s)" % (args.fw, args.device, os.ttyname(slave)))
    buffer = b""
    next_line = 0.0
    try:
        while True:
            readable, _, _ = select.select([master], [], [], 1.0 / LINES_PER_SECOND / 2)
            if readable:
                try:
                    buffer += os.read(master, 4096)
                except (BlockingIOError, OSError):
                    pass
                while b"\n" in buffer:
                    raw, buffer = buffer.split(b"\n", 1)
                    line = raw.decode("latin-1").strip("\r")
                    if line or kit.pending_string is not None:
                        log(kit.handle(line, send))
                        next_line = time.time() + 1.0 / LINES_PER_SECOND
            if kit.streaming and time.time() >= next_line:
                send(kit.reading())
                next_line = time.time() + 1.0 / LINES_PER_SECOND
    finally:
        stop()


if __name__ == "__main__":
    main()
