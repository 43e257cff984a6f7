/*
 * Splits a byte stream fed one byte at a time into lines ended by CR LF, returning each line's
 * text, without the ending, on its LF and an empty Optional for every other byte.
 */
package com.welsalor.barcode.internal;

import java.io.ByteArrayOutputStream;
import java.util.Optional;

public class LineParser {

    private enum State {
        READ_UNTIL_R,
        UNTIL_N
    }

    private State state = State.READ_UNTIL_R;
    private ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    public LineParser () {
        buffer.reset();
    }

    public Optional<String> updateByte (byte input) {
        switch (state) {
            case READ_UNTIL_R:
            {
                if (input == 0x0D)
                {
                    state = State.UNTIL_N;
                }
                else
                {
                    // A lone LF here is stored as data, not treated as an end of line.
                    buffer.write(input);
                }
                return Optional.empty();
            }
            case UNTIL_N:
            {
                if (input == 0x0A)
                {
                    state = State.READ_UNTIL_R;
                    String messageContent = buffer.toString();
                    buffer.reset();
                    return Optional.of(messageContent);
                }
                // Any byte other than LF after CR is discarded and the parser keeps waiting, so A,
                // B, CR, X, LF yields AB.
                break;
            }
        }
        return Optional.empty();
    }
}
