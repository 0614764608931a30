/*
 * Owns one ByteBuffer, built from a buffer, raw bytes or a RecordEntry, and converts it back into
 * a RecordEntry.
 */
package unnamed;

public final class PacketBuffer {
   private ByteBuffer buffer;

   /**
    * Frees the buffer and drops it, so size afterwards throws.
    */
   public final void release() {
      if(this.buffer != null) {
         this.buffer.release();
      }

      this.buffer = null;
   }

   final int size() {
      return this.buffer.length();
   }

   /**
    * Wraps the current buffer in a new RecordEntry.
    */
   public final RecordEntry toBuffer() {
      return new RecordEntry(this.buffer);
   }

   public final ByteBuffer getBuffer() {
      return this.buffer;
   }

   public PacketBuffer(ByteBuffer buffer) {
      this.buffer = buffer;
   }

   public PacketBuffer(byte[] bytes) {
      this.buffer = new ByteBuffer(bytes);
   }

   public PacketBuffer(RecordEntry entry) {
      this.buffer = entry.toBuffer();
   }
}
