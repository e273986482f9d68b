/*
 * Holds a 4096-byte buffer with a fill length and a read position. toString returns null when the
 * buffer is empty.
 */
package com.velronex.amjni;

public final class TextBuffer {
   public byte[] data = new byte[4096];
   public int length = 0;
   public int readPos = 0;

   @Override
   public final String toString() {
      if(this.length != 0 && this.data != null) {
         byte[] bytes = new byte[this.length];
         System.arraycopy(this.data, 0, bytes, 0, this.length);
         // Decodes only the first length bytes, using the platform default charset.
         return new String(bytes);
      } else {
         return null;
      }
   }
}
