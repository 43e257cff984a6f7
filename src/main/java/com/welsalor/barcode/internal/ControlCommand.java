/*
 * Builds the text commands sent to the reader, including a pair that installs a framing script.
 */
package com.welsalor.barcode.internal;

import java.util.Arrays;
import java.util.List;

public class ControlCommand {

    /**
     * Reader-side script that wraps the first decode result between bytes 0x02 and 0x03, the start
     * and stop bytes FrameParser looks for.
     */
    public static String bracketDelimitedScript = "" +
        "function onResult (decodeResults, readerProperties, output) {" +
        " output.content = \"\\x02\" + decodeResults[0] + \"\\x03\"; }";

    public static String dmccFormat(List<String> commands) {
        // Joins the words with spaces between ||> and CR LF; SET, FORMAT.MODE, 1 becomes ||>SET
        // FORMAT.MODE 1 followed by CR LF.
        return "||>" + String.join(" ", commands) + "\r\n";
    }

    public static String scriptFormat(String script) {
        return String.join("",
            Arrays.asList(
                dmccFormat(Arrays.asList("SET", "FORMAT.MODE", "1")),
                dmccFormat(Arrays.asList("SCRIPT.SEND", 
                                         Integer.toString(script.length()), 
                                         script))));
    }
}
