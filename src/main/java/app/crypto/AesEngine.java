/*
 * Table-driven block cipher over four 32-bit words (16 bytes) with 128, 192 or 256-bit keys,
 * following the AES round layout: GF(2^8) arithmetic modulo 0x11b, keyWords+6 rounds and round
 * constants. The static block unpacks the substitution table and precomputes four rotated round
 * tables per direction, so each round costs four lookups and XORs per output word. init must run
 * first: it sizes and fills encKey through expandKey and, when asked, derives decKey through
 * invertKeySchedule. processBlock then encrypts and decryptBlock decrypts with those schedules,
 * and reset clears the key state that init rebuilds.
 */
package app.crypto;

public class AesEngine
  implements BlockCipher
{
  /**
   * Equals 4*(rounds+1): one four-word round key per round plus the initial whitening key, e.g. 44
   * for a 128-bit key.
   */
  private int keyLength; // total number of ints
  /**
   * 4, 6 or 8 after init; also the stride of the key expansion.
   */
  private int keyWords; // key size in words
  /**
   * 10, 12 or 14 after init, i.e. keyWords+6.
   */
  private int rounds; // #rounds excluding first key addition
  /**
   * Both hold keyLength words in four-word round-key groups; decKey lists the encryption round
   * keys in reverse order, the inner ones passed through invMixColumn.
   */
  private int[] encKey, decKey;
  /**
   * Two table bytes per char: even indices take the high byte, odd indices the low byte, giving
   * the 256 entries unpacked by the static block.
   */
  private static final char[] packedSBox = {
    '\u637c', '\u777b', '\uf26b', '\u6fc5', '\u3001', '\u672b', '\ufed7', '\uab76',
    '\uca82', '\uc97d', '\ufa59', '\u47f0', '\uadd4', '\ua2af', '\u9ca4', '\u72c0',
    '\ub7fd', '\u9326', '\u363f', '\uf7cc', '\u34a5', '\ue5f1', '\u71d8', '\u3115',
    '\u04c7', '\u23c3', '\u1896', '\u059a', '\u0712', '\u80e2', '\ueb27', '\ub275',
    '\u0983', '\u2c1a', '\u1b6e', '\u5aa0', '\u523b', '\ud6b3', '\u29e3', '\u2f84',
    '\u53d1', '\u00ed', '\u20fc', '\ub15b', '\u6acb', '\ube39', '\u4a4c', '\u58cf',
    '\ud0ef', '\uaafb', '\u434d', '\u3385', '\u45f9', '\u027f', '\u503c', '\u9fa8',
    '\u51a3', '\u408f', '\u929d', '\u38f5', '\ubcb6', '\uda21', '\u10ff', '\uf3d2',
    '\ucd0c', '\u13ec', '\u5f97', '\u4417', '\uc4a7', '\u7e3d', '\u645d', '\u1973',
    '\u6081', '\u4fdc', '\u222a', '\u9088', '\u46ee', '\ub814', '\ude5e', '\u0bdb',
    '\ue032', '\u3a0a', '\u4906', '\u245c', '\uc2d3', '\uac62', '\u9195', '\ue479',
    '\ue7c8', '\u376d', '\u8dd5', '\u4ea9', '\u6c56', '\uf4ea', '\u657a', '\uae08',
    '\uba78', '\u252e', '\u1ca6', '\ub4c6', '\ue8dd', '\u741f', '\u4bbd', '\u8b8a',
    '\u703e', '\ub566', '\u4803', '\uf60e', '\u6135', '\u57b9', '\u86c1', '\u1d9e',
    '\ue1f8', '\u9811', '\u69d9', '\u8e94', '\u9b1e', '\u87e9', '\uce55', '\u28df',
    '\u8ca1', '\u890d', '\ubfe6', '\u4268', '\u4199', '\u2d0f', '\ub054', '\ubb16'
  };
  /**
   * Each entry repeats the substituted byte in all four byte lanes, so callers mask or shift out
   * the lane they need.
   */
  private static final int[] sBox     = new int[256];
  /**
   * tEnc0 holds the column (2s, s, s, 3s) for s = sBox[i]; tEnc1..3 are that word rotated right by
   * 8, 16 and 24 bits so each input byte position has its own table.
   */
  private static final int[] tEnc0    = new int[256];
  private static final int[] tEnc1    = new int[256];
  private static final int[] tEnc2    = new int[256];
  private static final int[] tEnc3    = new int[256];
  /**
   * Indexed by a substituted byte, returning the original byte repeated in all four lanes.
   */
  private static final int[] inverseSBox = new int[256];
  /**
   * Indexed by s = sBox[i], these hold (14i, 9i, 13i, 11i), so one lookup undoes the substitution
   * and applies the inverse column mix; tDec1..3 are rotations as in the encryption tables.
   */
  private static final int[] tDec0    = new int[256];
  private static final int[] tDec1    = new int[256];
  private static final int[] tDec2    = new int[256];
  private static final int[] tDec3    = new int[256];
  /**
   * Round constants in the top byte, one per keyWords-word step of the expansion; a 128-bit key
   * uses all ten.
   */
  private static final int[] rcon     = new int[10];

  /**
   * Applies only the inverse column mix to one key word: looking each byte up in sBox first
   * cancels the inverse substitution built into tDec0..3.
   */
  private int invMixColumn(int v) {
    return 
        (tDec0[sBox[(v>>>24)    &0xff]&0xff]) ^ 
        (tDec1[sBox[(v>>>16)&0xff]&0xff]) ^
        (tDec2[sBox[(v>>>8)&0xff]&0xff]) ^
        (tDec3[sBox[ v     & 0xff]&0xff]);
  }
  /**
   * One output column of an encryption round: substitution, row shift and column mix through the
   * four tables, then the round-key word. c1>>>24 is already in 0..255 so needs no mask; the
   * caller rotates c1..c4 to pick the shifted bytes.
   */
  private int encRound(int c1, int c2, int c3, int c4, int key) {
    return 
    (tEnc0[(c1>>>24)]) ^
    (tEnc1[(c2>>>16)&0xff]) ^
    (tEnc2[(c3>>>8)&0xff]) ^
    (tEnc3[(c4)&0xff]) ^
    (key);
  }
  /**
   * Last round has no column mix: each lane takes the substituted byte for its own position,
   * masked to that lane, then XORs the key word.
   */
  private int finalEncRound(int c1, int c2, int c3, int c4, int key) {
    return 
      (((sBox[(c1>>>24)]    &0xff)<<24) & 0xff000000) ^ 
      (((sBox[(c2>>>16)&0xff] &0xff)<<16) & 0xff0000) ^ 
      (((sBox[(c3>>>8)&0xff]  &0xff)<<8) & 0xff00) ^ 
      (sBox[(c4)&0xff]&0xff) ^
      (key);
  }
  /**
   * Decryption counterpart of encRound; the caller passes the columns in the opposite rotation to
   * undo the row shift.
   */
  private int decRound(int c1, int c2, int c3, int c4, int key) {
    return 
      (tDec0[(c1>>>24)]) ^
      (tDec1[(c2>>>16)&0xff]) ^
      (tDec2[(c3>>>8)&0xff]) ^
      (tDec3[(c4)&0xff]) ^
      (key);
  }
  /**
   * Last decryption round: inverse substitution per lane, no column mix.
   */
  private int finalDecRound(int c1, int c2, int c3, int c4, int key) {
   return 
     (((inverseSBox[(c1>>>24)]    &0xff)<<24) & 0xff000000) ^ 
     (((inverseSBox[(c2>>>16)&0xff] &0xff)<<16) & 0xff0000) ^ 
     (((inverseSBox[(c3>>>8)&0xff]  &0xff)<<8) & 0xff00) ^ 
     (inverseSBox[(c4)&0xff]&0xff) ^
     (key);
  }
  /**
   * Fills encKey from big-endian key words, then extends it to keyLength words; key needs at least
   * 4*keyWords bytes.
   */
  private final void expandKey(byte[] key) {
    int i = 0;
    // ii advances by four per word (one here, three below), e.g. word 1 reads key[4..7].
    for (int ii=0; i<keyWords; ii++) {
      encKey[i++] = (key[ii]<<24) | 
                    ((key[ii+1]&0xff)<<16) | 
                    ((key[ii+2]&0xff)<<8) | 
                     (key[ii+3]&0xff); 
      ii += 3;
    }
    // t counts words left until the next full transform; starting at 0 makes the first generated
    // word take it.
    int t = 0;
    for (int rconIndex=0, i0=keyWords; i0<keyLength; i0++) {
      int l0 = encKey[i0-1];
      // Every keyWords-th word gets a one-byte rotation, substitution and the next round constant;
      // with a 128-bit key that is words 4, 8, ..., 40, using rcon[0..9].
      if (t==0) {
        t = keyWords;
        l0 = ((sBox[(l0>>>16)&0xff]&0xff)<<24) | 
             ((sBox[(l0>>>8)&0xff]&0xff)<<16) | 
             ((sBox[(l0)&0xff]&0xff)<<8) |
             (sBox[(l0>>>24)]&0xff); 
        l0 ^= rcon[rconIndex];
        rconIndex++;
      } else if (keyWords == 8 && t == 4) {
        // Reached only for 8-word keys halfway through each group: substitution without rotation
        // or constant. The unmasked top lane works because <<24 drops the other repeated bytes.
        l0 = (sBox[(l0>>>24)]<<24) | 
             ((sBox[(l0>>>16)&0xff]&0xff)<<16) | 
             ((sBox[(l0>>>8)&0xff]&0xff)<<8) |
             (sBox[(l0)&0xff]&0xff); 
      }
      // Each new word is the transformed previous word XOR the word keyWords positions back.
      encKey[i0] = l0 ^ encKey[i0-keyWords]; 
      t--;
    }
  }
  /**
   * Builds decKey from a filled encKey: the last encryption round key first, the inner round keys
   * in reverse order through invMixColumn so they can be added after the table-based inverse mix,
   * and the first encryption key last.
   */
  private final void invertKeySchedule() {
    int i=4, k = rounds*4;

    decKey[0]=encKey[k];
    decKey[1]=encKey[k+1];
    decKey[2]=encKey[k+2];
    decKey[3]=encKey[k+3];
    k-=4;

    for (int r=1;r<rounds;r++) {
      decKey[i]=invMixColumn(encKey[k]);
      decKey[i+1]=invMixColumn(encKey[k+1]);
      decKey[i+2]=invMixColumn(encKey[k+2]);
      decKey[i+3]=invMixColumn(encKey[k+3]);
      i+=4;
      k-=4;
    }

    decKey[i]=encKey[k];
    decKey[i+1]=encKey[k+1];
    decKey[i+2]=encKey[k+2];
    decKey[i+3]=encKey[k+3];
  }
  static {

    // builds the substitution and round tables for both directions
    int x, x2, x3;
    int m2, m4, m8, m9, m11, m13, m14;
    int enc, dec;
    // x is the substitution of i; x2 and x3 are 2x and 3x in GF(2^8), reduced by 0x11b when the
    // shift overflows a byte.
    for (int i=0; i<256; i++) {
      x = packedSBox[i>>>1];
      if ((i&1)==0)
        x >>>= 8;
      x &= 0xff;
      x2 = x<<1;
      if (x2>=256)
        x2 ^= 0x11b;
      x3 = x2 ^ x;

      // These multiples are of i itself, since the decryption tables are stored at index x and
      // must map back through the inverse substitution.
      m2 = i<<1;
      if (m2>=256)
        m2 ^= 0x11b;
      m4 = m2<<1;
      if (m4>=256)
        m4 ^= 0x11b;
      m8 = m4<<1;
      if (m8>=256)
        m8 ^= 0x11b;
      // Built from doublings and XORs: 9 = 8+1, 11 = 8+2+1, 13 = 8+4+1, 14 = 8+4+2.
      m9 = m8 ^ i;
      m11 = m9 ^ m2;
      m13 = m9 ^ m4;
      m14 = m2 ^ (m4 ^ m8);

      sBox[i] = (x<<24) | (x<<16) | (x<<8) | x;

      enc = (x2<<24) | (x<<16) | (x<<8) | x3;
      tEnc0[i] = enc;
      tEnc1[i] = (enc >>> 8) | (enc << 24);
      tEnc2[i] = (enc >>> 16) | (enc << 16);
      tEnc3[i] = (enc << 8) | (enc >>> 24);

      inverseSBox[x] = (i<<24) | (i<<16) | (i << 8) | i;

      dec = (m14 << 24) | (m9 << 16) | (m13 << 8) | m11;
      tDec0[x] = dec;
      tDec1[x] = (dec >>> 8) | (dec << 24);
      tDec2[x] = (dec >>> 16) | (dec << 16);
      tDec3[x] = (dec << 8) | (dec >>> 24);
    }

    // rcon[0] is 1 in the top byte (1<<24); each later constant doubles with reduction, so after
    // 0x80 comes 0x100 ^ 0x11b = 0x1b.
    rcon[0] = 16777216;
    x = 1;
    for (int i=1;i<10;i++) {
      x = x << 1;
      if (x>=256)
        x ^= 0x11b;
      rcon[i] = (x<<24);
    }
  }

  /**
   * Starts with no key state; init is required before any block call.
   */
  public AesEngine() {
    reset();
  }
  
  @Override
  public int getBlockBits() {
    return 128;
  }

  /**
   * Encrypts four words from in into out, reading all input before writing so the arrays may be
   * the same. Key words 0..3 whiten the input, rounds-1 table rounds follow, and the final round
   * skips the column mix.
   */
  @Override
  public void processBlock(int[] in, int[] out) {
    int c1 = in[0] ^ encKey[0];
    int c2 = in[1] ^ encKey[1];
    int c3 = in[2] ^ encKey[2];
    int c4 = in[3] ^ encKey[3];

    int t1=0;
    for (int r=1;r<rounds;r++) {
      t1+=4;
      // Rotating the column order by one per output word realises the row shift.
      int r1 = encRound(c1, c2, c3, c4, encKey[t1]);
      int r2 = encRound(c2, c3, c4, c1, encKey[t1+1]);
      int r3 = encRound(c3, c4, c1, c2, encKey[t1+2]);
      int r4 = encRound(c4, c1, c2, c3, encKey[t1+3]);
      c1 = r1;
      c2 = r2;
      c3 = r3;
      c4 = r4;
    }
    t1+=4;
    out[0] = finalEncRound(c1, c2, c3, c4, encKey[t1]);
    out[1] = finalEncRound(c2, c3, c4, c1, encKey[t1+1]);
    out[2] = finalEncRound(c3, c4, c1, c2, encKey[t1+2]);
    out[3] = finalEncRound(c4, c1, c2, c3, encKey[t1+3]);
  }
  @Override
  public int getBlockSize() {
    return 16;
  }
  @Override
  public void init(byte[] key, int bits, short encryptMode) {
    if (bits!=16 && bits != 24 && bits != 32) {
      if (bits!=128 && bits!=192 && bits!=256) {
        throw new RuntimeException("Invalid AES key size ("+(bits)+")");
      }
    } else {
      // size given in bytes
      bits <<= 3;
    }
    reset();
    // bits>>>5 gives 4, 6 or 8 key words; e.g. 256 bits gives keyWords 8, rounds 14, keyLength 60.
    this.rounds = (this.keyWords=bits>>>5)+6;
    this.keyLength=4*(rounds+1);
    this.encKey = new int[keyLength];
    this.decKey = new int[keyLength];
    if ((encryptMode & 3) != 0) {
      expandKey(key);
      if ((encryptMode & 2) != 0)
        invertKeySchedule();
    }
  }
  /**
   * Drops both schedules; block calls fail until init runs again.
   */
  public void reset() {
    this.encKey = null;
    this.decKey = null;
    this.rounds = 0;
    this.keyWords = 0;
    this.keyLength = 0;
  }


  /**
   * Decrypts in into out; note the (out, in) order, the reverse of processBlock. Needs decKey from
   * init with mode bit 1, and reads all input before writing.
   */
  public void decryptBlock(int[] out, int[] in) {
    int c1 = in[0] ^ decKey[0];
    int c2 = in[1] ^ decKey[1];
    int c3 = in[2] ^ decKey[2];
    int c4 = in[3] ^ decKey[3];

    int t1=0;
    for (int r=1;r<rounds;r++) {
      t1+=4;
      // Columns go in the opposite rotation to processBlock to undo the row shift.
      int r1 = decRound(c1, c4, c3, c2, decKey[t1]);
      int r2 = decRound(c2, c1, c4, c3, decKey[t1+1]);
      int r3 = decRound(c3, c2, c1, c4, decKey[t1+2]);
      int r4 = decRound(c4, c3, c2, c1, decKey[t1+3]);
      c1 = r1;
      c2 = r2;
      c3 = r3;
      c4 = r4;
    }

    t1+=4;
    out[0] = finalDecRound(c1, c4, c3, c2, decKey[t1]);
    out[1] = finalDecRound(c2, c1, c4, c3, decKey[t1+1]);
    out[2] = finalDecRound(c3, c2, c1, c4, decKey[t1+2]);
    out[3] = finalDecRound(c4, c3, c2, c1, decKey[t1+3]);
  }
  
}
