package com.welsalor.barcode.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import org.junit.Test;

public class ParserTest {

    private static List<String> parse(String input, Function<Byte, Optional<String>> parser) {
        List<String> results = new ArrayList<>();
        for (byte b : input.getBytes(StandardCharsets.US_ASCII)) {
            parser.apply(b).ifPresent(results::add);
        }
        return results;
    }

    @Test
    public void frameParserTakesTextBetweenMarkers() {
        assertEquals(Arrays.asList("ABC", "DE"), parse("junk\u0002ABC\u0003\r\n\u0002DE\u0003\u0002F", new FrameParser()::updateByte));
    }

    @Test
    public void lineParserSplitsCrLfLines() {
        // After a CR, bytes up to the LF are dropped.
        assertEquals(Arrays.asList("12", "", "a"), parse("12\r\n\r\na\rb\nc", new LineParser()::updateByte));
    }

    @Test
    public void controlCommandsBuildReaderLines() {
        assertEquals("||>SET FORMAT.MODE 1\r\n", ControlCommand.dmccFormat(Arrays.asList("SET", "FORMAT.MODE", "1")));

        String script = ControlCommand.bracketDelimitedScript;
        assertEquals("||>SET FORMAT.MODE 1\r\n||>SCRIPT.SEND " + script.length() + " " + script + "\r\n",
            ControlCommand.scriptFormat(script));
        assertTrue(script.contains("output.content = \"\\x02\" + decodeResults[0] + \"\\x03\""));
    }
}
