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
     * again. Leftover text from the last call is put in front of s.
     */
    final Vector extractChunks(String s) {
        String s2 = "</Data>";
        String s1 = Charsets.crlf;
        String s4 = Charsets.ubxCmd;
        String s3 = "<Data>";
        chunks.removeAllElements();
        String s5 = buffer.toString();
        if (s5 != null) {
            s5 = new StringBuffer(s5).append(s).toString();
            s = s5;
            buffer.delete(0, buffer.length());
        }
        // s1 is the current end marker: Charsets.crlf normally, and "</Data>" while inside a
        // data block.
        for (int j = s.indexOf(s1); j != -1; j = s.indexOf(s1)) {
            String s6 = s.substring(0, j+ s1.length());

            s = s.substring(j + s1.length(), s.length());

            if (s6.startsWith(s4)) {
                if (s6.endsWith(s2)) {
                    chunks.addElement(s6);
                    s1 = Charsets.crlf;
                    continue;
                }
                // A data block follows: read on up to its closing tag.
                if (s.startsWith(s3)) {
                    s1 = s2;
                    s = new StringBuffer(s6).append(s).toString();

                    continue;
                }
                if (s.startsWith(s4)) {
                    chunks.addElement(s6);
                    s1 = Charsets.crlf;
                    continue;
                }
                int k = s.indexOf(Charsets.crlf);
                if (k != -1) {
                    chunks.addElement(s6);
                    s1 = Charsets.crlf;
                    continue;
                }
                // No line end follows, so the opening line is put back and everything waits for
                // the next call.
                s = new StringBuffer(s6).append(s).toString();
                break;
            }
            // Lines of 3 characters or fewer, counting the line end, are dropped.
            if (s6.length() > 3) {
                chunks.addElement(s6);
                s1 = Charsets.crlf;
            }
        }

        buffer.append(s);

        return chunks;
    }
}
