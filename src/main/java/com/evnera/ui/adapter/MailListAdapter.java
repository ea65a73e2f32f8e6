/*
 * Renders mail threads in a ListView, one row per Mail with the other user's photo, name and age,
 * area, date, unread mark and call icons. Tapping the photo opens UserActivity for that user.
 * After binding, getView caps the name's width by subtracting from the screen width the image, the
 * date text, three icon slots and the margins around them. The adapter's context must be an
 * Activity, because that step casts it to read the display size.
 */
package com.evnera.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.support.v4.content.ContextCompat;
import android.text.Layout;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evnera.R;
import com.evnera.data.model.Mail;
import com.evnera.data.model.User;
import com.evnera.model.profile.Gender;
import com.evnera.ui.activity.UserActivity;
import com.evnera.util.app.CustomApplication;
import com.evnera.util.app.ImageLoader;
import com.evnera.util.date.DateUtil;

public class MailListAdapter extends ArrayAdapter<Mail> {

	public MailListAdapter(Context context, int resource) {
		super(context, resource);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		if (rowView == null) {
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.activity_mail_list_row, null);
		}

		final Mail data = getItem(position);
		// A null item returns the row as inflated or recycled, without binding.
		if (data != null) {
			ImageView profileImage = rowView.findViewById(R.id.profileImageIv);
			TextView userNameText = rowView.findViewById(R.id.userNameTv);
			TextView createdDate = rowView.findViewById(R.id.createdDateTv);
			TextView area = rowView.findViewById(R.id.areaTv);
			ImageView unReadIcon = rowView.findViewById(R.id.unReadIv);
			View videoCallIcon = rowView.findViewById(R.id.videoCallIv);
			View callPhoneIcon = rowView.findViewById(R.id.callPhoneIv);
			View parentLayout = rowView.findViewById(R.id.parentLayout);
			ProgressBar progressBar = rowView.findViewById(R.id.profileImageProgress);

			// data.user and its prefecture and area are read without null checks.
			final User user = data.user;
			ImageLoader imageLoader = new ImageLoader(profileImage, user, progressBar);
			imageLoader.loadImage();

			userNameText.setText(getContext().getString(R.string.name_and_age_format, user.username, user.getAge()));
			area.setText(user.prefecture.name + "," + user.area.name);
			createdDate.setText(DateUtil.formatForDisplay(data.created));
			// INVISIBLE keeps the mark's space, matching the width calculation below, which
			// reserves room for it on every row.
			unReadIcon.setVisibility(data.hasUnread ? View.VISIBLE : View.INVISIBLE);

			if (user.callPhoneEnable && user.callPhonePermit) {
				callPhoneIcon.setVisibility(View.VISIBLE);
			} else {
				callPhoneIcon.setVisibility(View.GONE);
			}

			if (user.videoCallEnable && user.videoCallPermit) {
				videoCallIcon.setVisibility(View.VISIBLE);
			} else {
				videoCallIcon.setVisibility(View.GONE);
			}

			// Overrides the per-user result when video calling is unavailable app-wide.
			if (!CustomApplication.isVideoCallAvailable()) {
				videoCallIcon.setVisibility(View.GONE);
			}

			if (user.getGenderType() == Gender.MALE) {
				userNameText.setTextColor(ContextCompat.getColor(getContext(), R.color.male_text_color));
			} else {
				userNameText.setTextColor(ContextCompat.getColor(getContext(), R.color.female_text_color));
			}

			// The listener captures this row's user and is replaced on each bind, so a recycled
			// row opens the user it currently shows.
			profileImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = UserActivity.createIntent(getContext(), user);
					getContext().startActivity(intent);
				}
			});

			// Limit the name width to the screen space left beside the image, the date and the icons
			Display display = ((Activity) getContext()).getWindowManager().getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);
			int width = size.x;
			// density converts dp to pixels, so the 48 dp image becomes 48 times scale pixels and
			// each 15 dp icon slot 15 times scale pixels.
			float scale = getContext().getResources().getDisplayMetrics().density;

			// mx is the dp width subtracted for each of the video, call and unread icons; the
			// margins read from layout params are already in pixels.
			int mx = 15;
			// These casts need parentLayout, the three icons and userNameText to sit in a
			// LinearLayout and profileImage and createdDate in a RelativeLayout, or a
			// ClassCastException is thrown.
			int parentMargins = ((LinearLayout.LayoutParams) parentLayout.getLayoutParams()).rightMargin
					+ ((LinearLayout.LayoutParams) parentLayout.getLayoutParams()).leftMargin;

			int imageWidth = 48;
			float imageSpace = imageWidth * scale + ((RelativeLayout.LayoutParams) profileImage.getLayoutParams()).rightMargin + ((RelativeLayout.LayoutParams) profileImage
					.getLayoutParams()).leftMargin;
			int allowed = (int) (width - imageSpace);
			// Measures the date with the view's own Paint as it will be drawn, so a longer date
			// string leaves less room for the name.
			float dateWidth = Layout.getDesiredWidth(createdDate.getText(), createdDate.getPaint());
			int dateMargins = ((RelativeLayout.LayoutParams) createdDate.getLayoutParams()).rightMargin
					+ ((RelativeLayout.LayoutParams) createdDate.getLayoutParams()).leftMargin;

			allowed -= (dateWidth + dateMargins);
			int videoCallIconMargins = ((LinearLayout.LayoutParams) videoCallIcon.getLayoutParams()).rightMargin
					+ ((LinearLayout.LayoutParams) videoCallIcon.getLayoutParams()).leftMargin;
			allowed -= (mx * scale + videoCallIconMargins);
			int callPhoneIconMargins = ((LinearLayout.LayoutParams) callPhoneIcon.getLayoutParams()).rightMargin
					+ ((LinearLayout.LayoutParams) callPhoneIcon.getLayoutParams()).leftMargin;
			allowed -= (mx * scale + callPhoneIconMargins);
			int unReadIconMargins = ((LinearLayout.LayoutParams) unReadIcon.getLayoutParams()).rightMargin
					+ ((LinearLayout.LayoutParams) unReadIcon.getLayoutParams()).leftMargin;
			allowed -= (mx * scale + unReadIconMargins);
			allowed -= parentMargins;
			int userNameMargins = ((LinearLayout.LayoutParams) userNameText.getLayoutParams()).rightMargin
					+ ((LinearLayout.LayoutParams) userNameText.getLayoutParams()).leftMargin;
			// Example at density 2.0 on a 1080 px screen with all margins zero and a 100 px date:
			// 1080 minus 96 is 984, minus 100 is 884, minus three 30 px icon slots is 794 px as
			// the name's maximum width.
			userNameText.setMaxWidth(allowed - userNameMargins);
		}

		return rowView;
	}

}
