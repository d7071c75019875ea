/*
 * Collects up to 1024 bytes bound for one address and hands them out in chunks, with headers that
 * carry the address and the length. addByte also advances readIndex, so added bytes become pending
 * only after reset rewinds it to 0. The sent flags let a caller emit each header once per pass.
 */
package app.firmware;

import java.util.ArrayList;

class PacketBuffer {
   private final ArrayList buffer = new ArrayList(1024);
   private final long address;
   private int readIndex;
   private boolean addressSent;
   private boolean lengthSent;

   PacketBuffer(long address) {
      this.readIndex = 0;
      this.address = address;
   }

   private int pendingSize() {
      return this.buffer.size() > 0?this.buffer.size() - this.readIndex:0;
   }

   private int freeSpace() {
      return 1024 - this.size();
   }

   boolean addByte(byte b) {
      boolean canAdd = this.hasSpace();
      if(canAdd) {
         this.buffer.add(Byte.valueOf(b));
         ++this.readIndex;
      }

      return canAdd;
   }

   /**
    * Copies at most maxBytes pending bytes into dest from destPos and returns the count; e.g. with
    * 10 pending and maxBytes 4 it copies 4. dest needs room for them.
    */
   int drainTo(int maxBytes, byte[] dest, int destPos) {
      int pendingSize = this.pendingSize();
      int drainSize = pendingSize > maxBytes?maxBytes:pendingSize;
      if(drainSize > 0) {
         for(int i = 0; i < drainSize; ++i) {
            dest[destPos + i] = ((Byte)this.buffer.get(this.readIndex++)).byteValue();
         }
      }

      return drainSize;
   }

   // opcode 6 followed by the buffer length, little endian
   int writeLengthHeader(byte[] dest) {
      // E.g. 300 bytes gives 06 2C 01; the 1024-byte limit fits in the two length bytes.
      int length = this.size();
      dest[0] = 6;
      dest[1] = (byte)length;
      dest[2] = (byte)(length >> 8);
      this.lengthSent = true;
      return 3;
   }

   // opcode 4 followed by the 32-bit address, little endian
   int writeAddressHeader(byte[] dest) {
      dest[0] = 4;
      // E.g. address 0x12345 gives 04 45 23 01 00; bits above 32 are dropped.
      dest[1] = (byte)((int)this.address);
      dest[2] = (byte)((int)(this.address >> 8));
      dest[3] = (byte)((int)(this.address >> 16));
      dest[4] = (byte)((int)(this.address >> 24));
      this.addressSent = true;
      return 5;
   }

   long getAddress() {
      return this.address;
   }

   boolean hasPending() {
      return this.pendingSize() > 0;
   }

   boolean hasSpace() {
      return this.freeSpace() > 0;
   }

   boolean isLengthSent() {
      return this.lengthSent;
   }

   boolean isAddressSent() {
      return this.addressSent;
   }

   int size() {
      return this.buffer.size();
   }

   void reset() {
      this.readIndex = 0;
      this.addressSent = false;
      this.lengthSent = false;
   }
}
