/*
 * Adapts a list of profiles to ListView rows, showing each profile's name, record reference and
 * icon, and dimming incomplete ones. Rows are recycled through a ViewHolder kept in each view's
 * tag.
 */
package br.com.quatelio.android.mtoken;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.profile.Profile;

import br.com.quatelio.android.mtoken.icons.IconOption;
import br.com.quatelio.android.mtoken.icons.IconRepository;

import java.util.List;

class ProfileAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private List<Profile> profiles;

	ProfileAdapter(Context context, List<Profile> profiles) {
		inflater = LayoutInflater.from(context);
		this.profiles = profiles;
	}

	List<Profile> getProfiles() {
		return profiles;
	}

	public int getCount() {
		return profiles.size();
	}

	/**
	 * Out-of-range positions give null rather than throwing.
	 */
	public Object getItem(int position) {
		if(position >= 0 && position < profiles.size()) {
			return profiles.get(position);
		} else {
			return null;
		}
	}

	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("InflateParams")
    public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		Profile p = null;

		// For a position past the list, p stays null and the row is returned without its texts or
		// icon being set.
		if (position < profiles.size()) {
			p = profiles.get(position);
		}

		// A recycled view whose tag is not a ViewHolder is replaced by a freshly inflated row.
		if (convertView == null || !(convertView.getTag() instanceof ViewHolder)) {
			convertView = inflater.inflate(R.layout.perfil_row, null);

			holder = new ViewHolder();

			holder.nameView = convertView.findViewById(R.id.perfil_nome);
			holder.valueView = convertView.findViewById(R.id.perfil_refvalue);
			holder.iconView = convertView.findViewById(R.id.perfil_icone);

			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		if(p != null) {
			String value = String.valueOf(p.getRecord().getReference());

			holder.nameView.setText(p.getName());
			holder.valueView.setText(value);

			IconOption iconOption = IconRepository.getIconForProfile(p, inflater.getContext());
			holder.iconView.setImageDrawable(iconOption.getIcon());

			// Complete profiles animate from 0.5 to 1 alpha and incomplete ones from 1 to 0.5;
			// with zero duration and fillAfter the end value holds at once, so incomplete rows
			// show at half opacity.
			float previousAnimFactor = p.isComplete() ? 0.5f : 1;
			float nextAnimFactor = p.isComplete() ? 1 : 0.5f;

			AlphaAnimation animation = new AlphaAnimation(previousAnimFactor, nextAnimFactor);

			animation.setDuration(0);
			animation.setFillAfter(true);
			animation.startNow();
			convertView.setAnimation(animation);
		}

		return convertView;
	}

	/**
	 * Caches the three child views so findViewById runs only when a row is inflated.
	 */
	static class ViewHolder {
		TextView nameView;
		TextView valueView;
		ImageView iconView;
	}


}
