package br.com.quatelio.android.mtoken.icons;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * One of the possible icons (with drawable resource and label) that can be associated with a profile.
 */
public class IconOption {

	private int id;
	private String label;
	private int iconRes;
	
	// lazily loaded
	private Drawable icon;

	IconOption(int id, String label, int iconRes) {
		this.id = id;
		this.label = label;
		this.iconRes = iconRes;
	}

	/**
	 * Icon drawable, lazy loaded.
	 * 
	 * @return drawable for the device, or null if not loaded yet
	 */
	public Drawable getIcon() {
		// Stays null until loadIcon has run. The repository calls loadIcon in getAllIcons and
		// getIconForProfile.
		return icon;
	}

	public int getId() {
		return id;
	}

	void loadIcon(Context ctx) {
		if (null == icon) {
			// Loads only once. Later calls keep the first drawable, whatever context they pass.
			icon = ctx.getResources().getDrawable(iconRes);
		}
	}

	/**
	 * Returns the label of the icon.
	 */
	@Override
	public String toString() {
		return label;
	}

}
