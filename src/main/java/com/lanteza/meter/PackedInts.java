/*
 * Packs two 16-bit words into one int and splits them back apart.
 */
package com.lanteza.meter;

abstract class PackedInts {
    static int lowWord(int value) {
        return value & 0xffff;
    }
    static int highWord(int value) {
        return value >> 16;
    }
    static int pack(int high, int low) {
        return (high << 16) | low;
    }
}
