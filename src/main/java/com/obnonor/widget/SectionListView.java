/*
 * Flattens sections and their children into the single run of positions a ListView expects.
 * Subclasses supply sections and children through the abstract methods. Every adapter call first
 * maps its position to a section and child with locate, then forwards to the matching section or
 * child method. Header rows have their own view type and are disabled, so they are recycled apart
 * from child rows and never reach a click listener.
 */
package com.obnonor.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

/**
 * A ListView whose rows are grouped in sections, each led by a header row. Give it a
 * SectionListAdapter.
 */
public class SectionListView extends ListView {

	public SectionListView(Context context) {
		super(context);
	}

	public SectionListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SectionListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Lays the sections out as one list: the header row of section 0, its children, the header
	 * row of section 1, and so on. Header rows are not clickable.
	 */
	public static abstract class SectionListAdapter extends BaseAdapter {
		private static final int VIEW_TYPE_SECTION = 0;
		private static final int VIEW_TYPE_CHILD = 1;

		public abstract int getSectionCount();
		public abstract View getSectionView(int sectionPosition, View convertView, ViewGroup parent);
		public abstract long getSectionItemId(int sectionPosition);
		public abstract Object getSectionItem(int sectionPosition);
		public abstract int getChildCount(int sectionPosition);
		public abstract View getChildView(int sectionPosition, int childPosition, View convertView, ViewGroup parent);
		public abstract long getChildItemId(int sectionPosition, int childPosition);
		public abstract Object getChildItem(int sectionPosition, int childPosition);

		/**
		 * {section, child} for a list position; child is -1 for the section's header row.
		 */
		private int[] locate(int position) {
			// Walks the sections in order, taking off one row for the header and then the
			// section's children, so the cost grows with the section index. With sections of 2 and
			// 3 children, position 4 leaves 1 after section 0 and then 0 inside section 1, giving
			// {1, 0}; position 3 gives {1, -1}.
			for (int section = 0; section < getSectionCount(); section++) {
				if (position == 0) {
					return new int[] { section, -1 };
				}
				position--;
				int children = getChildCount(section);
				if (position < children) {
					return new int[] { section, position };
				}
				position -= children;
			}
			// Reached when the position is at or past getCount, or when there are no sections.
			throw new IndexOutOfBoundsException("No row at this position");
		}

		@Override
		public int getCount() {
			int count = 0;
			for (int section = 0; section < getSectionCount(); section++) {
				// Every section adds its header row even when it has no children; sections of 2
				// and 3 children give 7 rows.
				count += 1 + getChildCount(section);
			}
			return count;
		}

		@Override
		public Object getItem(int position) {
			int[] at = locate(position);
			return at[1] < 0 ? getSectionItem(at[0]) : getChildItem(at[0], at[1]);
		}

		@Override
		public long getItemId(int position) {
			int[] at = locate(position);
			return at[1] < 0 ? getSectionItemId(at[0]) : getChildItemId(at[0], at[1]);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int[] at = locate(position);
			return at[1] < 0 ? getSectionView(at[0], convertView, parent)
					: getChildView(at[0], at[1], convertView, parent);
		}

		@Override
		public int getItemViewType(int position) {
			// Both values stay below getViewTypeCount, so the list keeps recycled header views
			// apart from child views.
			return locate(position)[1] < 0 ? VIEW_TYPE_SECTION : VIEW_TYPE_CHILD;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public boolean areAllItemsEnabled() {
			// False makes the list ask isEnabled row by row.
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			// Header rows (child -1) are disabled, so taps on them are not delivered as item
			// clicks.
			return locate(position)[1] >= 0;
		}
	}
}
