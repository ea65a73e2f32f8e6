/*
 * Supplies ViewPager pages for a list of banners: each page is a freshly inflated view showing an
 * optional title, subtitle, text and background colors and bitmap. Taps on a page go to the
 * listener set by setOnBannerClickListener. The page view itself is the key object returned by
 * instantiateItem, so isViewFromObject compares by identity and destroyItem casts the key back to
 * a View to remove it.
 */
package com.evnera.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evnera.R;
import com.evnera.data.model.Banner;

import java.util.ArrayList;

public class BannerPagerAdapter extends PagerAdapter {

	/**
	 * Stored as passed in and read directly by getCount and instantiateItem, so positions asked
	 * for must stay within its current size.
	 */
	private ArrayList<Banner> banners;
	private Context context;
	private OnBannerClickListener listener;

	public interface OnBannerClickListener {
		public void onBannerClick(Banner banner);
	}

	public BannerPagerAdapter(final ArrayList<Banner> banners, final Context context) {
		this.banners = banners;
		this.context = context;
	}

	@Override
	public int getCount() {
		return banners.size();
	}

	/**
	 * POSITION_NONE makes the ViewPager treat every page as gone after notifyDataSetChanged, so
	 * all pages are destroyed and rebuilt from the current list.
	 */
	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		final Banner banner = banners.get(position);

		View backgroundView = View.inflate(context, R.layout.view_banner_content, null);
		backgroundView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The listener is read at click time, so one set after the page was built still
				// gets clicks; with none set a tap does nothing.
				if (listener != null) {
					listener.onBannerClick(banner);
				}
			}
		});
		TextView titleText = backgroundView.findViewById(R.id.title_text);
		TextView subTitleText = backgroundView.findViewById(R.id.sub_title_text);
		ImageView backgroundImageView = backgroundView.findViewById(R.id.background_image);
		if (banner.title != null) {
			titleText.setText(banner.title);
			titleText.setVisibility(View.VISIBLE);
		} else {
			titleText.setVisibility(View.GONE);
		}
		if (banner.message != null) {
			subTitleText.setText(banner.message);
			subTitleText.setVisibility(View.VISIBLE);
		} else {
			subTitleText.setVisibility(View.GONE);
		}
		// Color.parseColor throws IllegalArgumentException for a string it cannot parse, so a bad
		// color value makes page creation fail.
		if (banner.textColor != null) {
			titleText.setTextColor(Color.parseColor(banner.textColor));
			subTitleText.setTextColor(Color.parseColor(banner.textColor));
		}
		if (banner.backgroundColor != null) {
			backgroundImageView.setBackgroundColor(Color.parseColor(banner.backgroundColor));
		}
		if (banner.image != null) {
			backgroundImageView.setImageBitmap(banner.image);
		}

		container.addView(backgroundView);
		return backgroundView;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	public void setOnBannerClickListener(OnBannerClickListener listener) {
		this.listener = listener;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

}
