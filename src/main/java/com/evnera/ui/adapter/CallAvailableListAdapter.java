/*
 * Shows users who can be called in a ListView, backed by its own list that callers refill with
 * clear and addAll. Each row shows name with age, area, profile image, a name color by gender, and
 * call, video and standby indicators taken from the user's flags.
 */
package com.evnera.ui.adapter;

import android.app.Activity;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evnera.R;
import com.evnera.data.model.User;
import com.evnera.model.profile.Gender;
import com.evnera.util.app.ImageLoader;
import com.evnera.util.date.DateUtil;

import java.util.ArrayList;
import java.util.List;

public class CallAvailableListAdapter extends BaseAdapter {

	private static class ViewHolder {

		TextView nameText;
		TextView areaText;
		ImageView profileImage;
		ImageView callPhoneIcon;
		ImageView videoCallIcon;
		TextView standbyText;
		ProgressBar progressBar;

		ViewHolder(View view) {
			nameText = view.findViewById(R.id.nameTv);
			areaText = view.findViewById(R.id.areaTv);
			profileImage = view.findViewById(R.id.profileImageIv);
			callPhoneIcon = view.findViewById(R.id.callPhoneIv);
			videoCallIcon = view.findViewById(R.id.videoCallIv);
			standbyText = view.findViewById(R.id.standbyTv);
			progressBar = view.findViewById(R.id.profileImageProgress);
		}
	}

	/**
	 * Owned by the adapter; clear and addAll change it without calling notifyDataSetChanged, so
	 * callers must call that after refilling for the list to redraw.
	 */
	private List<User> users = new ArrayList<User>();
	private LayoutInflater inflater;
	private Activity activity;
	private Resources resources;

	public CallAvailableListAdapter(Activity activity) {
		inflater = LayoutInflater.from(activity);
		this.activity = activity;
		resources = activity.getResources();
	}

	public void clear() {
		users.clear();
	}

	public void addAll(List<User> list) {
		users.addAll(list);
	}

	@Override
	public int getCount() {
		return users.size();
	}

	@Override
	public Object getItem(int position) {
		return users.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Positions serve as ids, so an id names a slot rather than a user across refills.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.activity_call_phone_avail_list_row, null);
		}
		// The holder is built afresh on each call and is not stored as the view's tag, so every
		// view lookup runs again for each row.
		ViewHolder holder = new ViewHolder(convertView);

		User row = (User) getItem(position);
		holder.nameText.setText(activity.getString(R.string.name_and_age_format, row.username, DateUtil.getAge(row.birthday)));
		// Reads row.prefecture and row.area without null checks.
		holder.areaText.setText(row.prefecture.name + "," + row.area.name);
		new ImageLoader(holder.profileImage, row, holder.progressBar).loadImage();

		if (row.getGenderType() == Gender.MALE) {
			holder.nameText.setTextColor(resources.getColor(R.color.male_text_color));
		} else {
			holder.nameText.setTextColor(resources.getColor(R.color.female_text_color));
		}

		// Each icon needs both its Enable and Permit flag; otherwise GONE collapses its space.
		if (row.callPhoneEnable && row.callPhonePermit) {
			holder.callPhoneIcon.setVisibility(View.VISIBLE);
		} else {
			holder.callPhoneIcon.setVisibility(View.GONE);
		}

		if (row.videoCallEnable && row.videoCallPermit) {
			holder.videoCallIcon.setVisibility(View.VISIBLE);
		} else {
			holder.videoCallIcon.setVisibility(View.GONE);
		}

		holder.standbyText.setVisibility(row.standbyCallPhone ? View.VISIBLE : View.GONE);

		return convertView;
	}

}
