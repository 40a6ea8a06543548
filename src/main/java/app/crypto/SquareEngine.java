package app.crypto;

public class SquareEngine 
{
  private int rounds;
  private byte[][] roundKeys;
  private static final int[] emptyInts = {};
  private static byte[] sBox = new byte[256];
  private static byte[] doubleTable = new byte[256];
  private static byte[] mixTable = new byte[256];
  static {
    int x;
    for (int i=0; i<256; i++) {
      x = i/2; 
      x = emptyInts[x];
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
  private static final void xorBlock(byte[] block, byte[] subKey) {
    block[0] ^= subKey[0];
    block[1] ^= subKey[1];
    block[2] ^= subKey[2];
  }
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
  private static final void diffuseBlock(byte[] block) {
    int m, m2;
    m = block[0] ^ block[1] ^ block[2];
    m = doubleTable[m&0xff] & 0xff;
    m2 = doubleTable[m];
    block[0] ^= m; 
    block[1] ^= m2;
    block[2] ^= (byte)(m2^m);
  }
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
    int width = key.length/6;
    if ((key.length!=(width*6))||(width<2)||(width>25)) {
      throw new RuntimeException("Invalid key size: "+key.length);
    }
    rounds = 10 * width;
    if (roundKeys != null) {
      for (int i=0;i<roundKeys.length;i++) {
        roundKeys[i][0] = roundKeys[i][1] = roundKeys[i][2] = 0;
      }
    }
    roundKeys = new byte[rounds+1][3];
    byte[][] s_k = new byte[3][2*width];
    byte[][] tmpKey = s_k;
    int t = 0;
    for (int j=0; j<width*2; j++) {
      s_k[0][j] = key[t++];
      s_k[1][j] = key[t++];
      s_k[2][j] = key[t++];
    }
    int r=0;
    outer_make_key_loop:
    for (int i=0; i<6; i++) {
      for (int j=0; j<width*2; j++) {
        roundKeys[r][0] = tmpKey[0][j];
        roundKeys[r][1] = tmpKey[1][j];
        roundKeys[r][2] = tmpKey[2][j];
        substituteBytes(roundKeys[r]);
        tmpKey[0][j] ^= sBox[r];
        if (++r == rounds + 1) break outer_make_key_loop;
      }
      shiftRows(tmpKey, width);
      mixColumns(tmpKey, width);
    }
    for (int i=0;i<2 * width;i++) {
      tmpKey[2][i] = tmpKey[1][i] = 
      tmpKey[0][i] = 0; 
    }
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
