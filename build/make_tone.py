#!/usr/bin/env python3
"""Placeholder audio: writes a short plain sine tone as a WAV file (8 kHz, 16-bit mono).

Usage: make_tone.py OUT.wav [HERTZ] [SECONDS]
"""
import math
import struct
import sys
import wave

out = sys.argv[1]
hertz = float(sys.argv[2]) if len(sys.argv) > 2 else 440.0
seconds = float(sys.argv[3]) if len(sys.argv) > 3 else 1.0
rate = 8000
with wave.open(out, "wb") as tone:
    tone.setnchannels(1)
    tone.setsampwidth(2)
    tone.setframerate(rate)
    tone.writeframes(b"".join(struct.pack("<h", int(8000 * math.sin(2 * math.pi * hertz * i / rate)))
                              for i in range(int(rate * seconds))))
