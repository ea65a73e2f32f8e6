/*
 * Renders a board feed in a ListView where each FeedItem is either an ad slot or a user's board
 * message. getView picks the row layout from the item's type; ad rows are only inflated, while
 * message rows go through bindRow, which fills profile, text and four action icons. Icon states
 * come from the local CallHistoryStore and MessageDao plus likedUserIds, and icon taps are
 * reported to the OnBoardActionListener with the action and the posting user. Rows posted by the
 * signed-in user hide the mail, like and call icons.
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
import com.evnera.ads.UserSession;
import com.evnera.data.model.FeedItem;
import com.evnera.data.model.User;
import com.evnera.data.type.CallPhoneType;
import com.evnera.model.profile.Gender;
import com.evnera.db2.CallHistoryStore;
import com.evnera.db2.MessageDao;
import com.evnera.ui.dialog.ErrorDialogBuilder;
import com.evnera.util.app.CustomApplication;
import com.evnera.util.app.ImageLoader;
import com.evnera.util.date.DateUtil;

import java.util.ArrayList;
import java.util.List;

public class BoardAdapter extends ArrayAdapter<FeedItem> {

	public static enum BoardAction {
		MAIL, LIKE, CALL_PHONE, VIDEO_CALL
	}

	public static interface OnBoardActionListener {
		void onBoardAction(BoardAction action, User user);
	}

	private CallHistoryStore callStore;
	private MessageDao relationStore;
	private LayoutInflater inflater;
	private OnBoardActionListener listener;
	/**
	 * Users liked during this adapter's life via addLikedUser; bindRow shows them as liked even
	 * when relationStore.hasWink returns false.
	 */
	private List<Long> likedUserIds = new ArrayList<Long>();

	public BoardAdapter(Context context, int resId) {
		super(context, resId);
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		callStore = new CallHistoryStore(context);
		relationStore = new MessageDao(context);
	}

	/**
	 * Reads item.user and item.area without null checks; getView returns early only when item.user
	 * is null. The view is recycled across rows, so every icon's visibility, image and click
	 * handler is set again on each call to replace the previous row's state.
	 */
	private View bindRow(View convertView, final FeedItem item) {
		boolean isUserMyself = false;
		// With no signed-in user, isUserMyself stays false and the action icons follow only the
		// user's flags.
		if (UserSession.getCurrentUser() != null && UserSession.getCurrentUser().id.equals(item.user.id)) {
			isUserMyself = true;
		}

		ImageView profileImage = convertView.findViewById(R.id.profileImageIv);
		ProgressBar progressBar = convertView.findViewById(R.id.profileImageProgress);
		TextView userNameText = convertView.findViewById(R.id.userNameTv);
		TextView areaText = convertView.findViewById(R.id.areaTv);
		TextView createdDateText = convertView.findViewById(R.id.createdDateTv);
		TextView messageText = convertView.findViewById(R.id.messageTv);

		ImageView callPhoneIcon = convertView.findViewById(R.id.activity_board_row_call_phone_button);
		ImageView videoCallIcon = convertView.findViewById(R.id.activity_board_row_video_call_button);
		ImageView mailIcon = convertView.findViewById(R.id.activity_board_row_mail_button);
		ImageView likeIcon = convertView.findViewById(R.id.activity_board_row_like_button);

		ImageLoader imageLoader = new ImageLoader(profileImage, item.user, progressBar);
		imageLoader.loadImage();
		userNameText.setText(item.user.username + "(" + formatAge(item.user) + ")");
		areaText.setText(item.area.prefectureName + "," + item.area.name);
		createdDateText.setText(DateUtil.formatForDisplay(item.created));
		messageText.setText(item.message);

		if (item.user.getGenderType() == Gender.MALE) {
			userNameText.setTextColor(getContext().getResources().getColor(R.color.male_text_color));
		} else {
			userNameText.setTextColor(getContext().getResources().getColor(R.color.female_text_color));
		}

		boolean alreadyMessaged = relationStore.hasMessages(item.user.id);
		// INVISIBLE rather than GONE keeps the icon's space, so the row keeps the same layout on
		// one's own posts.
		mailIcon.setVisibility(isUserMyself ? View.INVISIBLE : View.VISIBLE);
		mailIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onBoardAction(BoardAction.MAIL, item.user);
				}
			}
		});
		mailIcon.setImageResource(alreadyMessaged ? R.drawable.bt_board_mail_on : R.drawable.bt_board_mail);

		// The like state is computed once at bind time and captured by the click listener, so the
		// row must be rebound, for example through notifyDataSetChanged, after addLikedUser for a
		// tap to see the new state.
		boolean isLiked = relationStore.hasWink(item.user.id) || likedUserIds.contains(item.user.id);
		likeIcon.setVisibility(isUserMyself ? View.INVISIBLE : View.VISIBLE);
		likeIcon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// An already-liked user gets an informational dialog instead of a LIKE action, so
				// no second LIKE is reported for that user from this row.
				if (isLiked) {
					ErrorDialogBuilder builder = new ErrorDialogBuilder(getContext(), null,
							getContext().getString(R.string.user_winked), null);
					builder.show();
				} else if (listener != null) {
					listener.onBoardAction(BoardAction.LIKE, item.user);
				}
			}
		});
		likeIcon.setImageResource(isLiked ? R.drawable.bt_board_heart_on : R.drawable.bt_board_heart);

		// The icon shows only if both callPhonePermit and callPhoneEnable are true and the post is
		// not the signed-in user's; its image switches to the on variant when a voice call with
		// this user is recorded.
		boolean canCallPhone = item.user.callPhonePermit && item.user.callPhoneEnable;
		callPhoneIcon.setVisibility(canCallPhone && !isUserMyself ? View.VISIBLE : View.INVISIBLE);
		callPhoneIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onBoardAction(BoardAction.CALL_PHONE, item.user);
				}
			}
		});
		callPhoneIcon
				.setImageResource(callStore.hasCallHistory(item.user.id, CallPhoneType.CALL_PHONE_TYPE_VOICE) ? R.drawable.bt_board_call_on
						: R.drawable.bt_board_call);

		boolean canVideoCall = item.user.videoCallPermit && item.user.videoCallEnable;
		videoCallIcon.setVisibility(canVideoCall && !isUserMyself ? View.VISIBLE : View.INVISIBLE);
		videoCallIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onBoardAction(BoardAction.VIDEO_CALL, item.user);
				}
			}
		});
		videoCallIcon.setImageResource(callStore.hasCallHistory(item.user.id, CallPhoneType.CALL_PHONE_TYPE_VIDEO) ? R.drawable.bt_board_video_on
				: R.drawable.bt_board_video);

		// Runs after the per-user check so that app-wide lack of video calling hides the icon
		// whatever the user's flags are.
		if (!CustomApplication.isVideoCallAvailable()) {
			videoCallIcon.setVisibility(View.INVISIBLE);
		}

		return convertView;
	}

	private String formatAge(User user) {
		if (user == null) {
			return "";
		}
		// Age is derived from the birthday and formatted with age_format; bindRow then wraps it in
		// parentheses after the username.
		int age = DateUtil.getAge(user.birthday);
		return getContext().getString(R.string.age_format, age);
	}

	public void addLikedUser(long userId) {
		likedUserIds.add(userId);
	}

	public void setOnBoardActionListener(OnBoardActionListener listener) {
		this.listener = listener;
	}

	@Override
	public int getItemViewType(int position) {
		// An empty adapter reports the board message type without calling getItem, so no empty
		// list is indexed.
		FeedItem.FeedItemType type = isEmpty() ? FeedItem.FeedItemType.TYPE_BOARD_MESSAGE : getItem(position).type;
		return type.ordinal();
	}

	@Override
	public int getViewTypeCount() {
		// Returning the enum size keeps every ordinal from getItemViewType within 0 to count minus
		// one, the range ListView's recycler expects.
		return FeedItem.FeedItemType.values().length;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Ad types only get their ad layout inflated, and nothing is bound. Since each type has
		// its own view type, ListView hands back a convertView that came from a row of the same
		// type.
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

			// A null item or null user returns the inflated or recycled row without binding it.
			FeedItem item = getItem(position);
			if (item == null) {
				return convertView;
			}
			if (item.user == null) {
				return convertView;
			}

			return bindRow(convertView, item);
		}

	}

}
