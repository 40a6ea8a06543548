/*
 * Base for a stored profile record, holding two key Sessions, a reference used to detect duplicate
 * activations, a time offset with a used flag, and PIN state. Subclasses decode and encode the
 * byte form. The offset, primary-key, used-flag and state accessors are package-private, so only
 * app.profile code changes them.
 */
package app.profile;

import app.crypto.Flags;
import app.crypto.Session;
import app.flags.FlagByte;
import app.flags.FlagState;

public abstract class SecureRecord {
	protected Session primaryKey;
	protected Session secondaryKey;
	protected long reference;
	protected int counter;
	protected FlagState state;
	protected boolean dirty;
	protected boolean valid;
	protected long timeOffset;
	protected FlagByte flagByte;
	protected int version;
	protected Flags flags;
	protected byte locked;
	protected byte status;
	protected byte[] primaryKeyArray;
	protected boolean isPrimary;
	public long getTimeOffset() { return timeOffset; }
	public FlagByte getFlagByte() { return flagByte; }
	public SecureRecord() {}
	/**
	 * flag true decodes with loadBytes and false with parseBytes; either runs before the
	 * subclass's own field initialisers.
	 */
	public SecureRecord(byte[] data, boolean flag) {
		if (flag) loadBytes(data); else parseBytes(data); }
	public Flags getFlags() { return flags; }
	public Session getSecondaryKey() { return secondaryKey; }
	public Session getPrimaryKey() { return primaryKey; }
	public long getReference() { return reference; }
	void setTimeOffset(long v) { timeOffset = v; }
	public void setSecondaryKey(Session s) { secondaryKey = s; }
	void setPrimaryKey(Session s) { primaryKey = s; }
	public boolean hasPin() { return state.isPinSet(); }
	FlagState getState() { return state; }
	/**
	 * The used flag is kept in the field named valid.
	 */
	void setUsed(boolean b) { this.valid = b; }
	protected abstract void parseBytes(byte[] b);
	protected abstract void loadBytes(byte[] b);
	public abstract byte[] toBytes();
}
