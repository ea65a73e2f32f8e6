/*
 * Lists the board messages of one user, fixed at construction, in a ListView: every message row
 * shows that user's photo, name, age and name color beside the message's own date and text.
 * getView compares getItemViewType, a BoardMessageType ordinal, against FeedItemType ordinals to
 * choose between ad layouts and the message row, and binds only message rows through bindRow.
 */
package com.evnera.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evnera.R;
import com.evnera.data.model.Area;
import com.evnera.data.model.BoardMessage;
import com.evnera.data.model.FeedItem;
import com.evnera.data.model.Prefecture;
import com.evnera.data.model.User;
import com.evnera.model.profile.Gender;
import com.evnera.util.app.ImageLoader;
import com.evnera.util.app.ItemFinder;
import com.evnera.util.app.PrefectureStore;
import com.evnera.util.date.DateUtil;

public class BoardRowAdapter extends ArrayAdapter<BoardMessage> {

	/**
	 * The author shared by all rows; when it is null, getView returns message rows without binding
	 * them.
	 */
	private User user;
	private LayoutInflater inflater;

	public BoardRowAdapter(Context context, int resId, User user) {
		super(context, resId);
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.user = user;
	}

	/**
	 * Fills the row from the shared user and the message, then always sets the view with id
	 * activity_board_row_area to GONE for these rows.
	 */
	private View bindRow(View convertView, BoardMessage item) {
		ImageView profileImage = convertView.findViewById(R.id.profileImageIv);
		ProgressBar progressBar = convertView.findViewById(R.id.profileImageProgress);
		TextView userNameText = convertView.findViewById(R.id.userNameTv);
		TextView areaText = convertView.findViewById(R.id.areaTv);
		TextView createdDateText = convertView.findViewById(R.id.createdDateTv);
		TextView messageText = convertView.findViewById(R.id.messageTv);

		ImageLoader imageLoader = new ImageLoader(profileImage, user, progressBar);
		imageLoader.loadImage();
		userNameText.setText(user.username + "(" + formatAge(user) + ")");

		// The prefecture is looked up by id in PrefectureStore's list and the city within it; the
		// area text is written only when both are found.
		Prefecture prefecture = ItemFinder.findItemById(PrefectureStore.getPrefectures(), item.prefectureId);
		Area area = PrefectureStore.findCity(prefecture, item.areaId);
		if (prefecture != null && area != null) {
			areaText.setText(prefecture.name + "," + area.name);
		}
		createdDateText.setText(DateUtil.formatForDisplay(item.created));
		messageText.setText(item.message);

		if (user.getGenderType() == Gender.MALE) {
			userNameText.setTextColor(getContext().getResources().getColor(R.color.male_text_color));
		} else {
			userNameText.setTextColor(getContext().getResources().getColor(R.color.female_text_color));
		}

		View areaLayout = convertView.findViewById(R.id.activity_board_row_area);
		areaLayout.setVisibility(View.GONE);

		return convertView;
	}

	private String formatAge(User user) {
		if (user == null) {
			return "";
		}
		int age = DateUtil.getAge(user.birthday);
		return getContext().getString(R.string.age_format, age);
	}

	@Override
	public int getItemViewType(int position) {
		// For an empty adapter the board message type is used without reading any item; otherwise
		// the item's own type ordinal is returned.
		BoardMessage.BoardMessageType type = isEmpty() ? BoardMessage.BoardMessageType.TYPE_BOARD_MESSAGE : getItem(position).type;
		return type.ordinal();
	}

	@Override
	public int getViewTypeCount() {
		// The count equals the number of BoardMessageType values, so every ordinal getItemViewType
		// returns lies in the range ListView expects.
		return BoardMessage.BoardMessageType.values().length;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A type ordinal equal to one of these FeedItemType ordinals gets only an ad layout
		// inflated, with nothing bound.
		if (getItemViewType(position) == FeedItem.FeedItemType.TYPE_NEND_RECTANGLE_1.ordinal()) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.ad_rectangle_row_nend_board, null);
			}
			return convertView;
		} else if (getItemViewType(position) == FeedItem.FeedItemType.TYPE_NEND_RECTANGLE_2.ordinal()) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.ad_rectangle_row_nend_board, null);
			}
			return convertView;
		} else if (getItemViewType(position) == FeedItem.FeedItemType.TYPE_NEND_RECTANGLE_3.ordinal()) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.ad_rectangle_row_nend_board, null);
			}
			return convertView;
		} else if (getItemViewType(position) == FeedItem.FeedItemType.TYPE_IMOBILE_NATIVE_1.ordinal()) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.ad_rectangle_row_imobile_board, null);
			}
			return convertView;
		} else if (getItemViewType(position) == FeedItem.FeedItemType.TYPE_IMOBILE_NATIVE_2.ordinal()) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.ad_rectangle_row_imobile_board, null);
			}
			return convertView;
		} else if (getItemViewType(position) == FeedItem.FeedItemType.TYPE_IMOBILE_NATIVE_3.ordinal()) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.ad_rectangle_row_imobile_board, null);
			}
			return convertView;
		} else {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.activity_board_row, null);
			}

			BoardMessage item = getItem(position);
			if (item == null) {
				return convertView;
			}
			if (user == null) {
				return convertView;
			}

			return bindRow(convertView, item);
		}

	}

}
