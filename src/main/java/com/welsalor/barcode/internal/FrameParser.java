/*
 * Extracts messages framed by a start byte 0x02 and a stop byte 0x03 from a stream fed one byte at
 * a time, returning each message's text when its stop byte arrives and an empty Optional for every
 * other byte.
 */
package com.welsalor.barcode.internal;

import java.io.ByteArrayOutputStream;
import java.util.Optional;

public class FrameParser {

    private static byte startByte = 0x02;
    private static byte stopByte = 0x03;

    private enum State {
        WAIT_ON_START,
        READING
    }

    private State state = State.WAIT_ON_START;
    private ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    public FrameParser() {
        buffer.reset();
    }

    public Optional<String> updateByte (byte input) {
        switch (state) {
            case WAIT_ON_START:
            {
                // Bytes before a start byte are dropped; for x, 0x02, A, B, 0x03 the call on 0x03
                // returns AB.
                if (input == startByte)
                {
                    state = State.READING;
                }
                return Optional.empty();
            }
            case READING:
            {
                if (input == stopByte)
                {
                    state = State.WAIT_ON_START;
                    // Decoded with the platform default charset.
                    String messageContent = buffer.toString();
                    buffer.reset();
                    return Optional.of(messageContent);
                }
                else
                {
                    // A second start byte inside a frame is kept as data.
                    buffer.write(input);
                }

                return Optional.empty();
            }
        }
        throw new RuntimeException();
    }
}
