/*
 * Byte-oriented block cipher on a three-byte block with a key of 6*width bytes (width 2 to 25) and
 * 10*width rounds. The static block unpacks a substitution table and builds doubling and mixing
 * tables over GF(2^8) modulo 0x14d. makeKey must run first: it loads the key into a 3 by 2*width
 * matrix and reads one three-byte round key per column, with row shifts and column mixing between
 * passes. encryptBlock then alternates substitution, diffusion and round-key XOR on the block in
 * place.
 */
package app.crypto;

public class SquareEngine 
{
  private int rounds;
  private byte[][] roundKeys;
  /**
   * Two table bytes per int: even indices take the high byte, odd indices the low byte.
   */
  private static final int[] packedSBox = {
    0x0001, 0xa6c4, 0x5387, 0x6274, 0x8f2c, 0xe524, 0x315e, 0x3a7d,
    0xe12b, 0x16f0, 0xd48d, 0x12f1, 0xbe33, 0x2fdf, 0x1d1c, 0x98ec,
    0xd69f, 0xb383, 0x0be4, 0x78cf, 0x6a41, 0xe011, 0x098e, 0xde1a,
    0x5f0c, 0xbf19, 0xb150, 0xc9db, 0xa894, 0x0e7c, 0x4cee, 0x767b,
    0x6b29, 0xe9a4, 0xff69, 0xe75a, 0xa359, 0x72b7, 0x3cef, 0xc1e3,
    0x35b0, 0x8604, 0x70cc, 0xaeac, 0xa249, 0x47e6, 0x6fca, 0x0d30,
    0x89d8, 0x0675, 0xf9ba, 0xaaf2, 0xfe45, 0x2840, 0xc2dd, 0xcb5c,
    0x54cd, 0x4ab6, 0x0763, 0x3e7a, 0x26ce, 0x773f, 0x3b0f, 0x9bd0,
    0x938b, 0xb223, 0xd2b4, 0x5205, 0xd960, 0x9281, 0xd515, 0x2d08,
    0xf7b8, 0x8a80, 0x39a9, 0xfdea, 0x1eed, 0xd17e, 0xc6f4, 0xd721,
    0xbcfa, 0x5848, 0x43e8, 0x02c5, 0x3895, 0x66f3, 0x57af, 0x56ad,
    0x5134, 0x8222, 0x85d3, 0x734b, 0x91f6, 0x65f8, 0xa0fb, 0x1832,
    0xe24e, 0x6cdc, 0x03a7, 0x9cf5, 0xda36, 0x5d6e, 0x5571, 0x7927,
    0x7f9a, 0x84b5, 0x148c, 0x209e, 0x6188, 0xc837, 0xc36d, 0x2e1b,
    0x2a10, 0xc04f, 0x250a, 0x5b46, 0xa542, 0x97fc, 0x1f99, 0x3d4d,
    0x1317, 0x67ab, 0x9dc7, 0xb990, 0xbb64, 0xa1bd, 0xeb96, 0x6844
  };
  private static byte[] sBox = new byte[256];
  /**
   * doubleTable[i] is 2i modulo 0x14d, e.g. 0x80 gives 0x100 ^ 0x14d = 0x4d.
   */
  private static byte[] doubleTable = new byte[256];
  /**
   * mixTable[i] is i times 0x1c: the chain builds 3i, 6i, 7i, 14i, 28i, which for i = 1 is 3, 6,
   * 7, 14, 28.
   */
  private static byte[] mixTable = new byte[256];
  static {
    int x;
    for (int i=0; i<256; i++) {
      x = i/2; 
      x = packedSBox[x];
      if (i%2==0) x >>>= 8; x &= 0xffff;
      sBox[i] = (byte)x;
      x = (i << 1); 
      if (x >= 256) x ^= 0x14d; 
      doubleTable[i] = (byte)x;
    }
    for (int i=0; i<256; i++) {
      x = doubleTable[i] ^ i;
      x = doubleTable[x&0xff];
      x = x ^ i;
      x = doubleTable[x&0xff];
      x = doubleTable[x&0xff];
      mixTable[i] = (byte)x;
    }
  }
  /**
   * XORs a three-byte round key into the block in place.
   */
  private static final void xorBlock(byte[] block, byte[] subKey) {
    block[0] ^= subKey[0];
    block[1] ^= subKey[1];
    block[2] ^= subKey[2];
  }
  /**
   * Rotates rows 1 and 2 of the key matrix along its 2*width columns by a cycle walk: the row-1
   * walk steps width-1 columns forward, the row-2 walk one column back, and the saved first bytes
   * v and w go where each walk stops. Row 0 is untouched.
   */
  private static final void shiftRows(byte[][] roundKey, int width) {
    int p, q, np, nq;
    byte v, w;
    v = roundKey[1][0];
    w = roundKey[2][0];
    p = 0; q = 0;
    for (int i=0; i<width*2; i++) {
      np = (p+(width-1))%(width*2);
      roundKey[1][p] = roundKey[1][np];
      nq = (q+(width*2-1))%(width*2);
      roundKey[2][q] = roundKey[2][nq];
      p = np;
      q = nq;
    }
    roundKey[1][p] = v;
    roundKey[2][q] = w;
  }
  private static final void substituteBytes(byte[] block) {
    block[0] = sBox[block[0]&0xff];
    block[1] = sBox[block[1]&0xff];
    block[2] = sBox[block[2]&0xff];
  }
  /**
   * Per column, s is the XOR of its three bytes and each byte is XORed with 0x1c times s from
   * mixTable.
   */
  private static final void mixColumns(byte[][] roundKey, int width) {
    int m;
    for (int i=0; i<width*2; i++) {
      m = roundKey[0][i] ^ roundKey[1][i] ^ roundKey[2][i];
      m = mixTable[m&0xff];
      roundKey[0][i] ^= m;
      roundKey[1][i] ^= m;
      roundKey[2][i] ^= m;
    }
  }
  /**
   * With s = b0^b1^b2, XORs 2s, 4s and 6s into the three bytes.
   */
  private static final void diffuseBlock(byte[] block) {
    int m, m2;
    m = block[0] ^ block[1] ^ block[2];
    m = doubleTable[m&0xff] & 0xff;
    m2 = doubleTable[m];
    block[0] ^= m; 
    block[1] ^= m2;
    block[2] ^= (byte)(m2^m);
  }
  /**
   * Encrypts a three-byte block in place with the makeKey schedule: key 0, then rounds-1 rounds of
   * substitution, diffusion and key XOR, then a last round without diffusion.
   */
  public void encryptBlock(byte[] block) {
    int r=0;
    xorBlock(block, roundKeys[r]);
    for (r=1; r<rounds; r++) {
      substituteBytes(block);
      diffuseBlock(block);
      xorBlock(block, roundKeys[r]);
    }
    substituteBytes(block);
    xorBlock(block, roundKeys[rounds]);
  }
  public void makeKey(byte[] key, boolean isDecryptKey) 
  {
    // Key length must be 6*width with width 2..25, i.e. 12 to 150 bytes; e.g. 12 bytes gives width
    // 2, 20 rounds and 21 round keys.
    int width = key.length/6;
    if ((key.length!=(width*6))||(width<2)||(width>25)) {
      throw new RuntimeException("Invalid key size: "+key.length);
    }
    rounds = 10 * width;
    // Zeroes the old round keys before replacing them.
    if (roundKeys != null) {
      for (int i=0;i<roundKeys.length;i++) {
        roundKeys[i][0] = roundKeys[i][1] = roundKeys[i][2] = 0;
      }
    }
    roundKeys = new byte[rounds+1][3];
    byte[][] tmpKey = new byte[3][2*width];
    int t = 0;
    // Loads the key column by column, three bytes each, using all 6*width bytes.
    for (int j=0; j<width*2; j++) {
      tmpKey[0][j] = key[t++];
      tmpKey[1][j] = key[t++];
      tmpKey[2][j] = key[t++];
    }
    int r=0;
    outer_make_key_loop:
    for (int i=0; i<6; i++) {
      for (int j=0; j<width*2; j++) {
        roundKeys[r][0] = tmpKey[0][j];
        roundKeys[r][1] = tmpKey[1][j];
        roundKeys[r][2] = tmpKey[2][j];
        substituteBytes(roundKeys[r]);
        // Perturbing row 0 by sBox[r] after each use makes the next pass over that column yield a
        // different key.
        tmpKey[0][j] ^= sBox[r];
        if (++r == rounds + 1) break outer_make_key_loop;
      }
      shiftRows(tmpKey, width);
      mixColumns(tmpKey, width);
    }
    // Wipes the temporary key matrix.
    for (int i=0;i<2 * width;i++) {
      tmpKey[2][i] = tmpKey[1][i] = 
      tmpKey[0][i] = 0; 
    }
    // Swaps key i with key rounds-i for i below 5*width, reversing the order with the middle key
    // fixed, then applies diffuseBlock to every key but the first and last.
    if (isDecryptKey) {
      for (int i=0;i<width*5;i++) {
        byte z;
        z = roundKeys[i][0]; 
        roundKeys[i][0]=roundKeys[rounds-i][0];
        roundKeys[rounds-i][0] = z;
        z = roundKeys[i][1]; 
        roundKeys[i][1]=roundKeys[rounds-i][1];
        roundKeys[rounds-i][1] = z;
        z = roundKeys[i][2]; 
        roundKeys[i][2]=roundKeys[rounds-i][2];
        roundKeys[rounds-i][2] = z;
      }
      for (int i=1;i<rounds;i++) {
        diffuseBlock(roundKeys[i]);
      }
    }
  }

}
