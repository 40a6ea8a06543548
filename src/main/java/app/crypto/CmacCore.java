package app.crypto;

public interface CmacCore {

    public abstract void reset();

    public abstract void finish2(boolean dummy);

    public abstract void getTag2(byte[] tag, int start);

    public abstract void update3(byte[] in, int inOffset, boolean encrypted);

    public abstract void update2(byte[] in);

}
