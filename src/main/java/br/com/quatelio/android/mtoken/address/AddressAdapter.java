/*
 * Feeds the address list to a ListView, one url_row per entry, with the row label showing the
 * address. The list is held by reference, so the activity's changes show after
 * notifyDataSetChanged.
 */
package br.com.quatelio.android.mtoken.address;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import br.com.quatelio.android.mtoken.R;

import java.util.List;

class AddressAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private List<String> urls;

	AddressAdapter(Context context, List<String> urls) {
		super();
		this.mInflater = LayoutInflater.from(context);
		this.urls = urls;
	}

	List<String> getAddresses() {
		return urls;
	}

	@Override
	public int getCount() {
		return urls.size();
	}

	@Override
	public Object getItem(int posicao) {
		// A position outside the list gives null instead of an exception.
		if (posicao < 0 || posicao >= urls.size()) {
			return null;
		}
		return urls.get(posicao);
	}

	@Override
	public long getItemId(int posicao) {
		// The position doubles as the id, so ids shift when an earlier entry is deleted.
		return posicao;
	}

	@Override
	public View getView(int posicao, View view, ViewGroup viewgroup) {

		ViewHolder holder = null;
		String url = null;

		if (posicao < urls.size()) {
			url = urls.get(posicao);
		}

		// Reuses a recycled row only when its tag is a ViewHolder; otherwise inflates a new row
		// and tags it with a holder for its label.
		if ((view == null) || !(view.getTag() instanceof ViewHolder)) {
			view = mInflater.inflate(R.layout.url_row, null);
			holder = new ViewHolder();
			holder.label = view.findViewById(R.id.url_nome);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		// For a position past the end of the list, url stays null and the row keeps whatever text
		// it had.
		if (url != null) {
			holder.label.setText(url);
		}

		return view;

	}

	static class ViewHolder {
		TextView label;
	}
}
