/*
 * Holds a number, a label and an icon. All three are set once by the constructor and can only be
 * read afterwards through the getters.
 */
package br.com.quatelio.android.mtoken.dispositivo;

import android.graphics.drawable.Drawable;

public class DeviceItem {
	private int number;
	private String label;
	private Drawable icon;
	
	public DeviceItem(int number, String label, Drawable icon) {
		this.number = number;
		this.label = label;
		this.icon = icon;
	}

	public Drawable getIcon() {
		return icon;
	}

	public String getLabel() {
		return label;
	}

	public int getNumber() {
		return number;
	}
}
