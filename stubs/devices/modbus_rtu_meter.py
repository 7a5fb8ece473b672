# Stand-in for the meters on the serial line: a Modbus RTU slave on a pty it makes (raw mode).
# Prints the pty's path, then answers functions 3, 4 and 6 from the register map given as arguments.
"""Usage: python3 modbus_rtu_meter.py [--bad-crc SLAVE] [--split SLAVE] SLAVE:ADDRESS=VALUE ...

ADDRESS is the register address on the wire (0-based), VALUE a 16-bit word. A silence ends a
frame. A frame whose CRC is wrong, or for a slave that has no register here, gets no answer; a
request of the wrong length gets exception 3, an address the map lacks exception 2. Replies of a
--bad-crc slave carry a wrong CRC; those of a --split slave come in two parts 50 ms apart, as
a slow line delivers them. Ends when its stdin closes.
"""
import os
import select
import sys
import time
import tty


def crc16(data):
    crc = 0xFFFF
    for b in data:
        crc ^= b
        for _ in range(8):
            crc = (crc >> 1) ^ 0xA001 if crc & 1 else crc >> 1
    return bytes([crc & 0xFF, crc >> 8])


def answer(frame, regs, bad_crc):
    if len(frame) < 4 or crc16(frame[:-2]) != frame[-2:]:
        return None
    slave, fc = frame[0], frame[1]
    if not any(s == slave for s, _ in regs):
        return None
    addr = frame[2] << 8 | frame[3]
    if fc in (3, 4, 6) and len(frame) != 8:
        body = bytes([slave, fc | 0x80, 3])
    elif fc in (3, 4):
        count = frame[4] << 8 | frame[5]
        words = [regs.get((slave, addr + i)) for i in range(count)]
        if None in words:
            body = bytes([slave, fc | 0x80, 2])
        else:
            body = bytes([slave, fc, 2 * count]) + b"".join(w.to_bytes(2, "big") for w in words)
    elif fc == 6:
        if (slave, addr) in regs:
            regs[(slave, addr)] = frame[4] << 8 | frame[5]
            body = frame[:6]
        else:
            body = bytes([slave, fc | 0x80, 2])
    else:
        body = bytes([slave, fc | 0x80, 1])
    crc = crc16(body)
    if slave in bad_crc:
        crc = bytes([crc[0] ^ 0xFF, crc[1]])
    return body + crc


def main(args):
    regs, bad_crc, split = {}, set(), set()
    while args:
        arg = args.pop(0)
        if arg == "--bad-crc":
            bad_crc.add(int(args.pop(0), 0))
            continue
        if arg == "--split":
            split.add(int(args.pop(0), 0))
            continue
        key, value = arg.split("=")
        slave, addr = key.split(":")
        regs[(int(slave, 0), int(addr, 0))] = int(value, 0) & 0xFFFF
    master, slave_fd = os.openpty()
    tty.setraw(slave_fd)
    print(os.ttyname(slave_fd), flush=True)
    frame = b""
    while True:
        ready, _, _ = select.select([master, sys.stdin], [], [], 0.02 if frame else None)
        if sys.stdin in ready and not sys.stdin.buffer.read1(1):
            return
        if master in ready:
            frame += os.read(master, 256)
        elif frame:
            reply = answer(frame, regs, bad_crc)
            if reply:
                if frame[0] in split:
                    os.write(master, reply[:3])
                    time.sleep(0.05)
                    reply = reply[3:]
                os.write(master, reply)
            frame = b""


if __name__ == "__main__":
    main(sys.argv[1:])
