/*
 * Lets the user edit a gender and area search filter and returns it to the caller. The filter
 * arrives in the EXTRA_FILTER_ITEMS extra, or starts empty when that extra is missing or not an
 * AccessRestriction. The gender and area dialogs write into that same object and then call
 * notifyDataSetChanged, so the two rows re-read it through the label builders. The search button
 * returns the filter under the same extra with RESULT_OK; the close button finishes without
 * setting a result.
 */
package com.evnera.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.evnera.R;
import com.evnera.data.model.AccessRestriction;
import com.evnera.data.model.Area;
import com.evnera.data.model.Prefecture;
import com.evnera.model.profile.Gender;
import com.evnera.ui.dialog.PrefectureAreaDialog;

import java.io.Serializable;

public class SearchFilterActivity extends Activity {
	private FilterAdapter filterAdapter;
	private AccessRestriction filterItems = new AccessRestriction();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_filter);
		
		final Serializable data = getIntent().getSerializableExtra("EXTRA_FILTER_ITEMS");
		if (data != null && data instanceof AccessRestriction) {
			this.filterItems = (AccessRestriction)data;
		}
		
		// The row order is fixed, gender first and then area. Resource 0 goes unused because
		// getView inflates its own row layout.
		filterAdapter = new FilterAdapter(this, 0);
		filterAdapter.add(FilterItem.GENDER);
		filterAdapter.add(FilterItem.AREA);
		ListView listView = findViewById(R.id.search_filter_list_view);
		listView.setAdapter(filterAdapter);
		listView.setOnItemClickListener(new ListView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
				FilterItem filterItem = filterAdapter.getItem(position);
				if (filterItem != null) {
					switch(filterItem) {
					case AREA:
						showAreaDialog();
						break;
					case GENDER:
						showGenderDialog();
						break;
					}
				}
			}
		});
	}
	
	public void onClickCloseBtn(View view) {
		finish();
	}
	
	public void onClickClearBtn(View view) {
		// Replaces the whole filter with a new AccessRestriction, so every criterion returns to
		// its default. Nothing reaches the caller until the search button is pressed.
		filterItems = new AccessRestriction();
		filterAdapter.notifyDataSetChanged();
	}
	
	public void onClickSearchBtn(View view) {
		Intent intent = new Intent();
		intent.putExtra("EXTRA_FILTER_ITEMS", this.filterItems);
		setResult(RESULT_OK, intent);
		finish();
	}
	
	public void showAreaDialog() {
		String title = getString(R.string.dialog_pa_select_area);
		
		// The dialog opens on the current prefecture and area. Cancelling clears both rather than
		// keeping the old choice.
		PrefectureAreaDialog dialog = new PrefectureAreaDialog(title, this, true, filterItems.prefecture, filterItems.area, new PrefectureAreaDialog.SelectionListener() {
			@Override
			public void onCancelled() {
				filterItems.area = null;
				filterItems.prefecture = null;
				filterAdapter.notifyDataSetChanged();
			}
			
			@Override
			public void onConfirmed(Prefecture prefecture, Area area) {
				filterItems.area = area;
				filterItems.prefecture = prefecture;
				filterAdapter.notifyDataSetChanged();
			}
		});
		
		dialog.show();
	}
	
	public void showGenderDialog() {
		final String unselectedItemStr = getString(R.string.common_unspecified);
		final String maleItemStr = getString(R.string.male);
		final String femaleItemStr = getString(R.string.female);
		final String[] items = new String[] {
				unselectedItemStr, maleItemStr, femaleItemStr
		};
		
		new AlertDialog.Builder(this)
		.setTitle(R.string.common_gender)
				.setItems(
						items,
						new AlertDialog.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The index follows items: 0 clears gender, while 1 and 2 store
								// the Gender value as an Integer.
								switch (which) {
								case 0:
									filterItems.gender = null;
									break;
								case 1:
									filterItems.gender = Gender.MALE.getValue();
									break;
								case 2:
									filterItems.gender = Gender.FEMALE.getValue();
									break;
								}

								filterAdapter.notifyDataSetChanged();
							}
						}
		).show();
	}
	
	public class FilterAdapter extends ArrayAdapter<FilterItem> {
		private class RowHolder {
			TextView titleView;
			TextView contentView;
			
			RowHolder(View view) {
				titleView = view.findViewById(R.id.titleTv);
				contentView = view.findViewById(R.id.contentTv);
			}
		}
		
		public FilterAdapter(Context context, int resource) {
			super(context, resource);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View fetchedView = null;
			
			// A recycled view is reused only if its tag holds a RowHolder; otherwise a new row is
			// inflated and tagged. Either way the holder lookup below finds one.
			if (convertView != null && convertView.getTag() != null && convertView.getTag() instanceof RowHolder) {
				fetchedView = convertView;
			} else {
				final LayoutInflater inflater = LayoutInflater.from(getContext());
				fetchedView = inflater.inflate(R.layout.activity_search_filter_row, null);
				fetchedView.setTag(new RowHolder(fetchedView));
			}
			
			RowHolder holder = (RowHolder)fetchedView.getTag();
			
			String title = "";
			String content = "";
			
			FilterItem filterItem = getItem(position);
			// Labels are built from the activity's filterItems at draw time, not from the enum
			// item itself.
			if (filterItem != null) {
				switch(filterItem) {
				case AREA:
					title = getContext().getResources().getString(R.string.search_filter_area);
					content = buildAreaLabel(filterItems.prefecture, filterItems.area);
					break;
				case GENDER:
					title = getContext().getResources().getString(R.string.search_filter_gender);
					content = buildGenderLabel(filterItems.gender);
					break;
				}
			}
			
			holder.titleView.setText(title);
			holder.contentView.setText(content);
			
			return fetchedView;
		}
	}
	
	public String buildAreaLabel(Prefecture prefecture, Area area) {
		// No prefecture gives the all-states label even when an area is set. A prefecture without
		// an area gives the prefecture label, and both together give the combined label.
		if (prefecture == null || area == null) {
			if (prefecture == null) {
				return getString(R.string.common_all_states);
			}
			else {
				return getString(R.string.top_prefecture_thread_name, prefecture.name);
			}
		}
		return getString(R.string.top_area_thread_name, prefecture.name, area.name);
	}
	
	public String buildGenderLabel(Integer gender) {
		final int strId;
		if (gender == null) {
			strId = R.string.common_unspecified;
		}
		else {
			// Any non-null value other than the male value is shown as female.
			strId = gender.intValue() == Gender.MALE.getValue() ? R.string.male : R.string.female;
		}
		
		return getString(strId);
	}
	
	public enum FilterItem {
		GENDER,
		AREA
	}
}
