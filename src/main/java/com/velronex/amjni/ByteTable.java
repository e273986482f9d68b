/*
 * Builds a 1024-byte table on construction and returns it, with every entry forced to be nonzero.
 */
package com.velronex.amjni;

public final class ByteTable {
   private byte[] table = new byte[1024];

   public ByteTable() {
      for(int i = 0; i < 1024; ++i) {
         this.table[i] = (byte)(i + 1);
         // The byte cast wraps, so i = 255 gives 0, which becomes 1.
         if(this.table[i] == 0) {
            this.table[i] = 1;
         }
      }

   }

   final byte[] getTable() {
      return this.table;
   }
}
