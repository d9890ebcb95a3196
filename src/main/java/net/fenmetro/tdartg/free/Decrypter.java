package net.fenmetro.tdartg.free;

import java.io.UnsupportedEncodingException;

// Decrypts byte data into a UTF-8 string.
public class Decrypter {
	
	// Key data required for decryption; left as zero-filled placeholders.
    byte[] key1 = new byte[1024];

      int[] key2 = new int[1024];

       byte[] key4 = new byte[1024];

    
    // Decrypts the given bytes in place and returns the result as a string.
    public String decrypt(byte[] txtbyte) {
    	  byte[] array = txtbyte;
    	  int length = array.length;
          int[] new_key = new int[ 1024 ];
          int index = 0;
          for (int i1 = 1; i1 <= length; i1++) {
              index = i1;
              while (index >= 1024) {
                  index = index - 1024;
              }
              array[i1 - 1] = (byte) ((key4[index] ^ array[i1 - 1]) & 0xff);
          }
          int i1;
          for ( i1 = 0; i1 < length; i1 = i1 + 1024) {
              int temp2;
              if (length - i1 > 1024) {
                  temp2 = 1024;
              }
              else {
                  temp2 = length - i1;
              }
              int index2 = 0;
              byte temp11;
              // Keep only the permutation entries that fit into this block.
              for (int j1 = 0; j1 <= key2.length - 1 ; j1++) {
                  if (key2[j1] < temp2) {
                      new_key[index2] = key2[j1];
                      index2 = index2 + 1;
                  }
              }
              for (int i1m = temp2 - 1; i1m >= 0 ; i1m--) {
                  temp11 = array[i1m + i1];
                  array[i1m + i1] = array[new_key[i1m] + i1];
                  array[new_key[i1m] + i1] = temp11;
              }
          }
          for (int i1i = 1; i1i <= length ; i1i++) {
              index = i1i;
              while (index >= 1024) {
                  index = index -1024;
              }
              array[i1i - 1] = (byte) ((key1[index] ^ array[i1i - 1]) & 0xff);
          }
          // Every block of up to 1024 bytes ends with 24 padding bytes.
          int real_length = (int) Math.floor((length - 1) / 1024) * 24 + 24;

          byte[] a1 = new byte[ length - real_length ];

          int i2 = 0;
          for (int i1i2 = 0; i1i2 < length ; i1i2++) {
              int block_begin = (int) Math.floor(i1i2 / 1024.0) * 1024;
              int block_length;
              if (length - block_begin > 1024) {
                  block_length = 1024;
              }
              else {
                  block_length = length - block_begin;
              }
              if (i1i2 < block_begin + block_length - 24) {
                  a1[i2] = array[i1i2];
                  i2 = i2 + 1;
              }
          }

          String result = "error while decoding";
          try
          {
              result = new String( a1, "UTF-8" );
          }
          catch (UnsupportedEncodingException e )
          {
          }
          return result;
    }
}
