/*
 * Holds two policy switches read by the profile manager: whether a locked policy limits the
 * registry to one profile, and whether a PIN is mandatory.
 */
package app.profile;

public class AccessFlags {
	private boolean locked;
	private boolean pinRequired;
	
	public AccessFlags(boolean locked, boolean pinRequired) {
		this.locked = locked; this.pinRequired = pinRequired;
	}
	public boolean isPinRequired() { return pinRequired; }
	public boolean isLocked() { return locked; }
	
	/**
	 * Used when no policy is supplied: not locked, PIN required.
	 */
	static final AccessFlags DEFAULT;

	static {
		DEFAULT = new AccessFlags(false, true);
	}
}
