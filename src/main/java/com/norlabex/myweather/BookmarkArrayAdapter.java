/*
 * Feeds an expandable list in which each group is one bookmark row and its children are further
 * ContentValues rows holding the action buttons. The group header shows the location name, an
 * expand arrow, the alert state and the time of the latest notification. Each child row tags its
 * edit, delete and alert buttons with its row, so whatever handles a button can read the row from
 * the view. Groups and children are looked up by position in the SparseArray supplied by the
 * caller, which the adapter reads but never changes.
 */
package com.norlabex.myweather;

import android.app.Activity;
import android.content.ContentValues;
import android.graphics.Color;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Date;

public class BookmarkArrayAdapter extends BaseExpandableListAdapter {
	/**
	 * Looked up with get(position), so the keys must run from 0 to size()-1; a gap would return
	 * null for a position that getGroupCount still counts.
	 */
	private final SparseArray<BookmarkGroup> groups;
	public LayoutInflater inflater;
	public Activity activity;
	private Norlabex sims = null;

	public BookmarkArrayAdapter(Activity act, SparseArray<BookmarkGroup> groups) {
		activity = act;
		this.groups = groups;
		inflater = act.getLayoutInflater();
		// Built on the application context and used only to parse and format dates.
		this.sims = new Norlabex(act.getApplicationContext());
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return groups.get(groupPosition).children.get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Ids are just positions, which is why hasStableIds returns false.
		return childPosition;
	}

	@Override
	public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView,
			ViewGroup parent) {
		final ContentValues child = (ContentValues) getChild(groupPosition,
				childPosition);
		if (convertView == null)
			convertView = inflater.inflate(R.layout.row_bookmark, null);
		
		// Rows of odd groups get a faint translucent black background so neighbouring bookmarks
		// alternate. Both branches set a colour because a recycled view would otherwise keep its
		// old one.
		if(groupPosition % 2 == 1)
			convertView.setBackgroundColor(Color.parseColor("#10000000"));
		else
			convertView.setBackgroundColor(Color.parseColor("#00000000"));
		
		// A null child keeps the inflated row with no tags set.
		if(child == null)
			return convertView;

		((ImageButton) convertView.findViewById(R.id.imageButtonBookmarkDelete)).setTag(child);
		((ImageButton) convertView.findViewById(R.id.imageButtonBookmarkEdit)).setTag(child);

		// At most one of the two alert buttons shows: the off button when alert is 1, the on
		// button when alert is 0; any other value hides both.
		ImageButton alertOffButton = ((ImageButton) convertView.findViewById(R.id.imageButtonAlertOff));
		alertOffButton.setTag(child);
		if(child.getAsInteger("alert") == 1)
			alertOffButton.setVisibility(View.VISIBLE);
		else
			alertOffButton.setVisibility(View.GONE);

		ImageButton alertOnButton = ((ImageButton) convertView.findViewById(R.id.imageButtonAlertOn));
		alertOnButton.setTag(child);
		if(child.getAsInteger("alert") == 0)
			alertOnButton.setVisibility(View.VISIBLE);
		else
			alertOnButton.setVisibility(View.GONE);
		
		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return groups.get(groupPosition).children.size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groups.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return groups.size();
	}

	@Override
	public void onGroupCollapsed(int groupPosition) {
		super.onGroupCollapsed(groupPosition);
	}

	@Override
	public void onGroupExpanded(int groupPosition) {
		super.onGroupExpanded(groupPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		
		if (convertView == null)
			convertView = inflater.inflate(R.layout.rowgroup_bookmark, null);

		if(groupPosition % 2 == 1)
			convertView.setBackgroundColor(Color.parseColor("#10000000"));
		else
			convertView.setBackgroundColor(Color.parseColor("#00000000"));

		BookmarkGroup row = (BookmarkGroup) getGroup(groupPosition);

		CheckedTextView group = ((CheckedTextView) convertView.findViewById(R.id.textBookmarkName));
		group.setText(row.data.getAsString("location"));
		group.setChecked(isExpanded);
		// The check-mark drawable doubles as the arrow, pointing up when the group is expanded.
		if(isExpanded)
			group.setCheckMarkDrawable(R.mipmap.ic_keyboard_arrow_up_black_48dp);
		else
			group.setCheckMarkDrawable(R.mipmap.ic_keyboard_arrow_down_black_48dp);

		ImageView alertImageView = ((ImageView) convertView.findViewById(R.id.imageAlert));
		if(row.data.getAsInteger("alert") == 1) {
			alertImageView.setColorFilter(Color.parseColor("#ffffc200"));

			Date alert_dt = sims.stringToDate(row.data.getAsString("alert_dt"), null),
					today_dt = new Date();
			// Seconds from now to alert_dt, negative when it lies in the past. More than three
			// hours ago (below -10800) shows the plain bell, otherwise the ringing one; for
			// example, an alert_dt five hours back gives -18000 and the plain bell.
			int diff = (int) ((alert_dt.getTime() - today_dt.getTime()) / 1000);
			if(diff < -60*60*3)
				alertImageView.setImageResource(R.mipmap.ic_notifications_black_48dp);
			else
				alertImageView.setImageResource(R.mipmap.ic_notifications_on_black_48dp);


			((TextView) convertView.findViewById(R.id.textAlertDt)).setText(String.format(activity.getResources().getString(R.string.latestnotification_empty), sims.getDateFormat(diff, "EEE, h:mm a d MMM yyyy")));
		}
		else {
			((ImageView) convertView.findViewById(R.id.imageAlert)).setImageResource(R.mipmap.ic_notifications_off_black_48dp);
			// With alerts off, the off icon is tinted black and the plain latest-notification text
			// is shown.
			alertImageView.setColorFilter(Color.parseColor("#000000"));

			((TextView) convertView.findViewById(R.id.textAlertDt)).setText(activity.getResources().getString(R.string.latestnotification));
		}
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return false;
	}
}
