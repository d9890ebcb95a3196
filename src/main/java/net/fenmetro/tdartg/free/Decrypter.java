/*
 * Reverses a three-stage byte transform in place: XOR with key4, a swap permutation within each
 * 1024-byte block driven by key2, then XOR with key1. It then drops the last 24 bytes of each
 * block and decodes the remainder as UTF-8. The three key arrays are fields shared by every call,
 * and the caller's input array is overwritten.
 */
package net.fenmetro.tdartg.free;

import java.io.UnsupportedEncodingException;

// Decrypts byte data into a UTF-8 string.
public class Decrypter {
	
	// Key data required for decryption; left as zero-filled placeholders.
    byte[] key1 = new byte[1024];

      int[] key2 = new int[1024];

       byte[] key4 = new byte[1024];

    
    // Decrypts the given bytes in place and returns the result as a string.
    public String decrypt(byte[] array) {
    	  int length = array.length;
          int[] blockKey = new int[ 1024 ];
          int keyIndex = 0;
          for (int pos = 1; pos <= length; pos++) {
              // Counting from 1 shifts the key by one place, so byte p uses key index (p + 1) mod
              // 1024; byte 1023 wraps to key index 0.
              keyIndex = pos;
              while (keyIndex >= 1024) {
                  keyIndex = keyIndex - 1024;
              }
              array[pos - 1] = (byte) ((key4[keyIndex] ^ array[pos - 1]) & 0xff);
          }
          int blockStart;
          // Blocks hold 1024 bytes and the last takes what remains, so 1500 bytes give blocks of
          // 1024 and 476.
          for ( blockStart = 0; blockStart < length; blockStart = blockStart + 1024) {
              int blockLength;
              if (length - blockStart > 1024) {
                  blockLength = 1024;
              }
              else {
                  blockLength = length - blockStart;
              }
              int keyCount = 0;
              byte swap;
              // Keep only the permutation entries that fit into this block.
              for (int j = 0; j <= key2.length - 1 ; j++) {
                  if (key2[j] < blockLength) {
                      blockKey[keyCount] = key2[j];
                      keyCount = keyCount + 1;
                  }
              }
              // Swapping from the highest index down to 0 pairs position i with blockKey[i]; the
              // order matters because later swaps move bytes that earlier swaps placed.
              for (int i = blockLength - 1; i >= 0 ; i--) {
                  swap = array[i + blockStart];
                  array[i + blockStart] = array[blockKey[i] + blockStart];
                  array[blockKey[i] + blockStart] = swap;
              }
          }
          // The second XOR pass uses key1 with the same shifted index as the key4 pass.
          for (int pos = 1; pos <= length ; pos++) {
              keyIndex = pos;
              while (keyIndex >= 1024) {
                  keyIndex = keyIndex -1024;
              }
              array[pos - 1] = (byte) ((key1[keyIndex] ^ array[pos - 1]) & 0xff);
          }
          // Every block of up to 1024 bytes ends with 24 padding bytes.
          int paddingLength = (length - 1) / 1024 * 24 + 24;

          byte[] plain = new byte[ length - paddingLength ];

          int plainIndex = 0;
          for (int pos = 0; pos < length ; pos++) {
              // The block start is recomputed for each byte, so pos 1500 falls in the block
              // starting at 1024.
              int block_begin = (int) Math.floor(pos / 1024.0) * 1024;
              int block_length;
              if (length - block_begin > 1024) {
                  block_length = 1024;
              }
              else {
                  block_length = length - block_begin;
              }
              // A byte is kept only if it lies before the final 24 bytes of its block.
              if (pos < block_begin + block_length - 24) {
                  plain[plainIndex] = array[pos];
                  plainIndex = plainIndex + 1;
              }
          }

          // This text is returned only if the charset lookup throws, which a standard Java runtime
          // does not do because UTF-8 is a required charset.
          String result = "error while decoding";
          try
          {
              result = new String( plain, "UTF-8" );
          }
          catch (UnsupportedEncodingException e )
          {
          }
          return result;
    }
}
