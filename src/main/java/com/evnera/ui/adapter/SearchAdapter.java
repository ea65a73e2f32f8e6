/*
 * Turns a list of User items into search result rows for a list view, where a null entry marks an
 * ad slot. The constructor reads the screen width once and derives a 20dp padding and a
 * half-screen row width, which getView and ViewHolder then use to size rows and images. getView
 * either inflates or reuses an ad row, or binds a profile row through a ViewHolder. A profile row
 * gets location and age text, gender-based colours, an optional PR comment and a wink button whose
 * state depends on the session and userIds. Clicks and a near-end signal go to the Listener.
 */
package com.evnera.ui.adapter;

import android.app.Activity;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.makeramen.roundedimageview.RoundedImageView;
import com.evnera.R;
import com.evnera.ads.AdMediation;
import com.evnera.ads.UserSession;
import com.evnera.data.model.User;
import com.evnera.model.profile.Gender;
import com.evnera.util.app.ImageLoader;
import com.evnera.util.date.DateUtil;

import java.util.ArrayList;
import java.util.List;

public class SearchAdapter extends ArrayAdapter<User> {

    private float screenWidth;
    private LayoutInflater inflater;
    private Listener listener;
    /**
     * IDs of users already winked at, kept as the same list object that was passed in; any ID
     * matching a row's user disables that row's wink button, and duplicates make no difference.
     */
    private ArrayList<Long> userIds;
    /**
     * 20dp in pixels; for example, a density of 3.0 gives 60px.
     */
    private int padding;
    private int rowWidth;

    public SearchAdapter(Activity activity, int resource, List<User> objects, ArrayList<Long> userIds, Listener listener) {
        super(activity, resource, objects);
        this.listener = listener;
        this.inflater = LayoutInflater.from(activity);
        Point screenSize = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(screenSize);
        this.screenWidth = screenSize.x;
        float density = activity.getResources().getDisplayMetrics().density;
        this.padding = (int)(density * 20);
        this.userIds = userIds;
        // The cast binds to screenWidth before the integer division, so a 1080px screen with 60px
        // padding gives 540 - 60 = 480.
        rowWidth = (int)screenWidth/2 - padding;
    }

    /**
     * The network is chosen again on every inflate, and the view has no parent, so getView must
     * set its layout params afterwards.
     */
    private View inflateAdRow() {
        if (AdMediation.chooseNetwork() == AdMediation.AdNetwork.I_MOBILE) {
            return inflater.inflate(R.layout.ad_rectangle_row_imobile_search, null);
        }
        else {
            return inflater.inflate(R.layout.ad_rectangle_row_nend_search, null);
        }
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A null item stands for an ad slot rather than a user.
        User item = getItem(position);
        if (item == null) {
            // Reuse the recycled view only if it is already an ad row.
            if (convertView == null || convertView.getTag() != "ad") {
                convertView = inflateAdRow();
                // Ad rows span the full screen width, while profile rows use rowWidth.
                convertView.setLayoutParams(new AbsListView.LayoutParams((int) screenWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
                convertView.setTag("ad");
            }
            // show ad rows only at even positions
            convertView.setVisibility((position % 2 == 0) ? View.VISIBLE : View.GONE);
        } else {
            // A recycled view without a ViewHolder tag, such as an ad row, or one that is not
            // hardware accelerated, is replaced by a fresh inflate.
            if (convertView == null || convertView.getTag() == null || !(convertView.getTag() instanceof ViewHolder) || !convertView.isHardwareAccelerated()) {
                convertView = inflater.inflate(R.layout.activity_search_row, null);
                View rowView = convertView.findViewById(R.id.activity_search_row_main);
                rowView.setLayoutParams(new LinearLayout.LayoutParams(rowWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
                convertView.setTag(new ViewHolder(convertView));
            }

            ViewHolder holder = (ViewHolder) convertView.getTag();

            // The age comes from the birthday and is formatted through a string resource; the line
            // joins prefecture, area and age with commas.
            String age = getContext().getString(R.string.age_format, DateUtil.getAge(item.birthday));
            String text = item.prefecture + "," + item.area + "," + age;
            holder.liveInfoText.setText(text);
            if (item.getGenderType() == Gender.FEMALE) {
                holder.commentText.setBackgroundResource(R.drawable.search_comment_famale);
                holder.liveInfoText.setTextColor(getContext().getResources().getColor(R.color.female_text_color));
            } else {
                holder.commentText.setBackgroundResource(R.drawable.search_comment_male);
                holder.liveInfoText.setTextColor(getContext().getResources().getColor(R.color.male_text_color));
            }

            // INVISIBLE keeps the comment's layout space, so rows with and without a PR text keep
            // the same layout.
            if (item.pr == null || item.pr.isEmpty()) {
                holder.commentText.setVisibility(View.INVISIBLE);
            }
            else {
                holder.commentText.setVisibility(View.VISIBLE);
                holder.commentText.setText(item.pr);
            }

            // Without a token, the button is only made visible; its enabled state is not set in
            // this branch.
            UserSession userSession = new UserSession();
            if (!userSession.hasToken()){
                holder.winkButton.setVisibility(View.VISIBLE);
            }
            else if (item.genderType.equals(Gender.FEMALE.getValue()) &&
                    UserSession.getCurrentUser().genderType.equals(Gender.FEMALE.getValue())) {
                // Wink buttons are hidden between female users
                holder.winkButton.setVisibility(View.INVISIBLE);
            }
            else {
                // This is a linear scan of userIds. A match leaves the button visible but
                // disabled.
                boolean winked = false;
                for (Long id: userIds){
                    if (id.equals(item.id)){
                        winked = true;
                        break;
                    }
                }

                holder.winkButton.setVisibility(View.VISIBLE);
                holder.winkButton.setEnabled(!winked);
            }

            // A new loader is built on every bind and given this row's image view and progress
            // bar.
            ImageLoader profileImageLoader = new ImageLoader(
                    holder.profileImage, item, holder.progressBar);
            profileImageLoader.loadImage();

            // Listeners are set again on every bind, so a recycled holder reports its current
            // position. getItem runs at click time, so the callback gets whatever item is at that
            // position then.
            holder.profileImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onProfileClick(getItem(position));
                    }
                }
            });

            holder.winkButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onWinkClick(getItem(position));
                    }
                }
            });

            // This fires for the last three positions; with a count of 20, that is positions 17,
            // 18 and 19. It fires on every bind of those rows, and only profile rows trigger it.
            if (getCount() - 1 - 2 <= position && listener != null) {
                listener.onNearEnd();
            }
        }
        return convertView;
    }


    /**
     * Keep references to sub views for performance.
     */
    private class ViewHolder {

        ProgressBar progressBar;
        RoundedImageView profileImage;
        TextView commentText;
        TextView liveInfoText;
        Button winkButton;

        /**
         * This reads the outer rowWidth, padding and screenWidth, so it relies on the constructor
         * having set them. With rowWidth 480 and padding 60, the image height is 420 and the
         * corner radius is 84.
         */
        ViewHolder(View root) {
            commentText = root.findViewById(R.id.activity_search_row_comment);
            liveInfoText = root.findViewById(R.id.activity_search_row_live_info);
            progressBar = root.findViewById(R.id.profileImageProgress);
            int imageSize = rowWidth - padding;
            profileImage = root.findViewById(R.id.activity_search_row_profileImageIv);
            profileImage.setLayoutParams(new RelativeLayout.LayoutParams(
                    (int)screenWidth/2, imageSize));
            profileImage.setCornerRadius(imageSize / 5);
            winkButton = root.findViewById(R.id.activity_search_row_wink_button);
        }

    }

    /**
     * Each callback is called only when a listener was supplied, and it receives the item at the
     * row's position.
     */
    public interface Listener {
        void onWinkClick(User item);

        void onProfileClick(User item);

        void onNearEnd();
    }

}
