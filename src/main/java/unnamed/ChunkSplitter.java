/*
 * Cuts bytes that arrive in arbitrary pieces into frames. It hex-encodes each piece and splits at
 * each Tokens.ymsgLower marker. Each frame but the last runs to the next marker. The last frame is
 * checked against the payload length in its header, and any incomplete or surplus hex waits in
 * pending for the next call. The returned Vector is the same object each time and is emptied at
 * the start of every call.
 */
package unnamed;

import java.util.Vector;

final class ChunkSplitter {

    private Vector frames = new Vector();
    private StringBuffer lengthDigits = new StringBuffer();
    /**
     * Hex left over from the previous call, put in front of the next call's data so that a frame
     * cut across reads is joined up.
     */
    private StringBuffer pending = new StringBuffer(300);

    public final Vector split(byte[] data) {
        try {
            this.frames.removeAllElements();
            String hex = HexHtmlCodec.bytesToHex(data);
            if (this.pending.length() != 0) {
                hex = this.pending.append(hex).toString();
                this.pending.delete(0, this.pending.length());
            }

            int start = hex.indexOf(Tokens.ymsgLower);

            while (start != -1) {
                int frameStart = start;
                // Resumes eight characters past the current marker so the same match is not found
                // again.
                start = hex.indexOf(Tokens.ymsgLower, start + 8);
                String tail;
                if (start != -1) {
                    this.frames.addElement(hex.substring(frameStart, start));
                } else {
                    tail = hex.substring(frameStart);
                    // Under 20 characters the length digits are not all present yet, so the tail
                    // waits for more data.
                    if (tail.length() < 20) {
                        this.pending.append(tail);
                        break;
                    }

                    // Characters 16-19 of the header hold the payload length; the header is 40 hex characters long.
                    this.lengthDigits.append(tail.charAt(16)).append(tail.charAt(17)).append(tail.charAt(18)).append(tail.charAt(19));
                    int payloadLength = HexHtmlCodec.hexToInt(this.lengthDigits.toString());
                    this.lengthDigits.delete(0, this.lengthDigits.length());
                    // A negative length leaves the tail neither emitted nor kept.
                    if (payloadLength >= 0) {
                        if (tail.length() < 40) {
                            this.pending.append(tail);
                            break;
                        }

                        // Two hex characters per byte, so this counts the payload bytes after the
                        // 40-character header.
                        int available = tail.substring(40).length() / 2;
                        if (available == payloadLength) {
                            this.frames.addElement(tail);
                        } else if (available < payloadLength) {
                            this.pending.append(hex.substring(frameStart));
                        } else if (available > payloadLength) {
                            // Example: a length of 5 gives a 50-character frame, so a 60-character
                            // tail emits 50 characters and keeps 10.
                            this.frames.addElement(hex.substring(frameStart, frameStart + 40 + (payloadLength << 1)));
                            this.pending.append(hex.substring(frameStart + 40 + (payloadLength << 1)));
                        }
                    }
                }
            }

            return this.frames;
        } catch (Exception e) {
            e.printStackTrace();
            return this.frames;
        }
    }


    /**
     * Empties and drops all three buffers, so split cannot produce frames after this.
     */
    final void release() {
        this.pending.delete(0, this.pending.length());
        this.pending = null;
        this.lengthDigits.delete(0, this.lengthDigits.length());
        this.lengthDigits = null;
        this.frames.removeAllElements();
        this.frames = null;
    }

}
