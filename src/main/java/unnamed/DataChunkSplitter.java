package unnamed;

import java.util.Vector;

/**
 * Cuts received text into complete chunks; an unfinished tail is kept for the next call.
 */
final class DataChunkSplitter {
    private StringBuffer buffer;
    private Vector chunks;

    public DataChunkSplitter() {
        buffer = new StringBuffer();
        chunks = new Vector();
    }

    /**
     * Returns the same Vector on every call, emptied first, so callers must copy it before calling
     * again. Leftover text from the last call is put in front of text.
     */
    final Vector extractChunks(String text) {
        String dataEnd = "</Data>";
        String endMarker = Charsets.crlf;
        String ubxCommand = Charsets.ubxCmd;
        String dataStart = "<Data>";
        chunks.removeAllElements();
        String leftover = buffer.toString();
        if (leftover != null) {
            leftover = new StringBuffer(leftover).append(text).toString();
            text = leftover;
            buffer.delete(0, buffer.length());
        }
        // endMarker is Charsets.crlf normally, and "</Data>" while inside a
        // data block.
        for (int j = text.indexOf(endMarker); j != -1; j = text.indexOf(endMarker)) {
            String line = text.substring(0, j+ endMarker.length());

            text = text.substring(j + endMarker.length(), text.length());

            if (line.startsWith(ubxCommand)) {
                if (line.endsWith(dataEnd)) {
                    chunks.addElement(line);
                    endMarker = Charsets.crlf;
                    continue;
                }
                // A data block follows: read on up to its closing tag.
                if (text.startsWith(dataStart)) {
                    endMarker = dataEnd;
                    text = new StringBuffer(line).append(text).toString();

                    continue;
                }
                if (text.startsWith(ubxCommand)) {
                    chunks.addElement(line);
                    endMarker = Charsets.crlf;
                    continue;
                }
                int k = text.indexOf(Charsets.crlf);
                if (k != -1) {
                    chunks.addElement(line);
                    endMarker = Charsets.crlf;
                    continue;
                }
                // No line end follows, so the opening line is put back and everything waits for
                // the next call.
                text = new StringBuffer(line).append(text).toString();
                break;
            }
            // Lines of 3 characters or fewer, counting the line end, are dropped.
            if (line.length() > 3) {
                chunks.addElement(line);
                endMarker = Charsets.crlf;
            }
        }

        buffer.append(text);

        return chunks;
    }
}
