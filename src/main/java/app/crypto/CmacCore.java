/*
 * Operations a MAC offers CtrStream and EaxCipher: reset, absorb input, finish and read the tag.
 */
package app.crypto;

public interface CmacCore {

    public abstract void reset();

    public abstract void finish(boolean dummy);

    public abstract void getTag(byte[] tag, int length);

    public abstract void update(byte[] in, int length, boolean encrypted);

    public abstract void update(byte[] in);

}
