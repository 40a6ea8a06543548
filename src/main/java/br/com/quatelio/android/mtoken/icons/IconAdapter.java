package br.com.quatelio.android.mtoken.icons;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import br.com.quatelio.android.mtoken.R;

import java.util.List;

/**
 * Adapter for device icon, based on {@link ArrayAdapter}, which assigns the icon next to the view.
 */
public class IconAdapter extends ArrayAdapter<IconOption> {

	private List<IconOption> icons;


	/**
	 * Passes parameters to super and keeps the list for the icon lookup.
	 */
	public IconAdapter(Context context, List<IconOption> icons) {
		// The row layout shows toString() (the label) in label_icone. The list is kept so getView
		// can look up the drawable by position.
		super(context, R.layout.icone_list_row, R.id.label_icone, icons);
		this.icons = icons;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		ImageView iv = view.findViewById(R.id.imageview_icone);
		// The drawable is null unless loadIcon has run. Lists from getAllIcons are already loaded.
		iv.setImageDrawable(icons.get(position).getIcon());
		return view;
	}

	

}
