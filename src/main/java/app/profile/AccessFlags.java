package app.profile;

public class AccessFlags {
	private boolean locked;
	private boolean allowed;
	
	public AccessFlags(boolean locked, boolean defaultEnabled) {
		this.locked = locked; this.allowed = defaultEnabled;
	}
	public boolean isAllowed() { return allowed; }
	public boolean isLocked() { return locked; }
	
	static final AccessFlags DEFAULT;

	static {
		DEFAULT = new AccessFlags(false, true);
	}
}
