/*
 * Loads a catalogue of downloadable SGF collections from an XML resource, shows it as categories
 * with their items in an expandable list, and lets the user check items with a row checkbox, a
 * long press on an item, or a long press on a category. readConfig parses the resource once in
 * onCreate and leaves out items whose target file already exists. The adapter, the long-press
 * handler and the action mode all read and write the same Item objects. Their checked flags,
 * together with mCheckedCount, decide when the action mode starts and ends and what its title
 * shows. Choosing download posts one handler message per checked item, and each message starts
 * SgfDownloader with the item's link and local path.
 */
package net.braririo.igo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.dalbevia.gtp.R;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SgfFetcherActivity extends SherlockFragmentActivity implements
		AdapterView.OnItemLongClickListener {
	/**
	 * Message code for queued downloads; the handler ignores messages with any other code.
	 */
	private static final int QUEUE_DOWNLOAD = 100;

	/**
	 * One downloadable entry built from an item tag; checked is its only mutable field and is
	 * shared by the row views, the long-press handler and the action mode.
	 */
	private class Item {
		public final int id;
		public final String name;
		public final String link;
		public final String site;
		public final String desc;
		public final String local;
		public final String category;
		public boolean checked = false;

		public Item(int id, Category category, XmlResourceParser xml) {
			this.id = id;
			this.name = xml.getAttributeValue(null, "name");
			this.link = xml.getAttributeValue(null, "link");
			this.site = xml.getAttributeValue(null, "site");
			this.desc = xml.getAttributeValue(null, "desc");
			// The lowercased category name becomes the storage subdirectory, so "Joseki" maps to
			// "joseki". The category must be non-null, so an item tag that appears before any
			// category tag throws a NullPointerException here.
			this.category = category.name.toLowerCase();

			String potentialLocal = xml.getAttributeValue(null, "local");
			// Without a local attribute, the file name is taken from the link after its last
			// slash, so a link ending in "/pro/games.sgf" gives "games.sgf".
			if (potentialLocal == null) {
				potentialLocal = link.substring(link.lastIndexOf('/') + 1);
			}
			this.local = potentialLocal;
		}

		/**
		 * Two items are equal when their links match; the name, category and other fields are not
		 * compared.
		 */
		@Override
		public boolean equals(Object o) {
			if (o == null || !(o instanceof Item)) {
				return false;
			}

			return link.equals(((Item) o).link);
		}

		/**
		 * Builds the path as external storage, then "wegoigo", then the category, then the local
		 * name, for example wegoigo/joseki/games.sgf. This one path decides both whether an item
		 * is listed and where its download is written.
		 */
		public File getPath(Context context) {
			File root = new File(
					Environment.getExternalStorageDirectory(), "wegoigo");
			File subDir = new File(
					root, category);

			return new File(subDir, local);
		}
	}

	/**
	 * A category is itself the list of its items. Its id comes from the same counter as the item
	 * ids, so group ids and child ids never collide.
	 */
	private class Category extends ArrayList<Item> {
		private static final long serialVersionUID = 7406225765065860463L;

		public final int id;
		public final String name;

		public Category(int id, XmlResourceParser xml) {
			this.id = id;
			this.name = xml.getAttributeValue(null, "name");
		}
	};

	/**
	 * Serves the category list directly as groups and children, with no copying, so any change to
	 * a checked flag appears on screen only after notifyDataSetChanged.
	 */
	private class FetcherAdapter extends BaseExpandableListAdapter {
		private final LayoutInflater mInflater;
		private final List<Category> mCategories;

		public FetcherAdapter(Activity context, List<Category> categories) {
			mInflater = LayoutInflater.from(context);
			mCategories = categories;
		}

		@Override
		public Item getChild(int groupPosition, int childPosition) {
			return mCategories.get(groupPosition).get(childPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return getChild(groupPosition, childPosition).id;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.sgf_fetcher_child,
						null);
			}

			final Item item = getChild(groupPosition, childPosition);

			TextView name = (TextView) convertView.findViewById(R.id.name);
			name.setText(item.name);

			TextView desc = (TextView) convertView.findViewById(R.id.desc);
			desc.setText(item.desc);

			CheckBox select = (CheckBox) convertView
					.findViewById(R.id.selector);
			// The old listener is removed before setChecked. Otherwise restoring the state of a
			// recycled row would fire the listener of the item that row showed before and toggle
			// the wrong item.
			select.setOnCheckedChangeListener(null);
			select.setChecked(item.checked);
			select.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					// Toggles from item.checked rather than isChecked, so the flag and the count
					// change together. Unchecking the last item finishes the action mode, and
					// checking the first one starts it.
					if (item.checked) {
						int count = mCheckedCount.decrementAndGet();
						item.checked = false;
						if (mActionMode != null && count == 0) {
							mActionMode.finish();
						}
					} else {
						mCheckedCount.incrementAndGet();
						item.checked = true;
						if (mActionMode == null) {
							mActionMode = startActionMode(mActionModeCallback);
						}
					}
					if (mActionMode != null) {
						mActionMode
								.setTitle(getString(
										R.string.action_selected_title,
										mCheckedCount.get()));
					}
				}
			});

			Button button = (Button) convertView.findViewById(R.id.site);
			button.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent site = new Intent(Intent.ACTION_VIEW, Uri.parse(item.site));
					startActivity(site);
				}
			});

			return convertView;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return mCategories.get(groupPosition).size();
		}

		@Override
		public Category getGroup(int groupPosition) {
			return mCategories.get(groupPosition);
		}

		@Override
		public int getGroupCount() {
			return mCategories.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return mCategories.get(groupPosition).id;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = mInflater.inflate(
						android.R.layout.simple_expandable_list_item_2, null);
			}

			final Category category = getGroup(groupPosition);
			TextView text = (TextView) convertView
					.findViewById(android.R.id.text1);
			// Shows the name with the number of listed items, for example "Joseki (3)"; files
			// already on disk were dropped in readConfig and are not counted.
			text.setText(String.format("%s (%d)", category.name,
					category.size()));
			return convertView;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			// disabled if it exists
			final Item item = getChild(groupPosition, childPosition);
			// Checks the file system on every call, so an item downloaded after the list was built
			// becomes unselectable without a reload.
			File path = item.getPath(getBaseContext());
			Log.d("igo", path.getAbsolutePath() + " -> " + path.exists());
			return !path.exists();
		}
	}

	/**
	 * Running total of checked items. Every path that flips one flag changes this by one, and
	 * onDestroyActionMode resets the flags and the total together.
	 */
	private final AtomicInteger mCheckedCount = new AtomicInteger(0);
	private FetcherAdapter mAdapter;
	private ActionMode mActionMode;
	private final ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu items) {
			return false;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Clearing the reference first lets the next check start a fresh mode. Every flag is
			// cleared too, so ending the mode any way deselects everything.
			mActionMode = null;
			for (int i = 0; i < mAdapter.getGroupCount(); i++) {
				for (int j = 0; j < mAdapter.getChildrenCount(i); j++) {
					final Item item = mAdapter.getChild(i, j);
					item.checked = false;
				}
			}
			mAdapter.notifyDataSetChanged();
			mCheckedCount.set(0);
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu items) {
			MenuInflater inflater = getSupportMenuInflater();
			inflater.inflate(R.menu.context_fetcher, items);
			return items.hasVisibleItems();
		}

		@Override
		public boolean onActionItemClicked(final ActionMode mode,
				MenuItem item) {
			switch (item.getItemId()) {
			case R.id.menu_download:
				// Each checked item is delayed 200 ms more than the one before it: the first at 0
				// ms, the second at 200 ms, the third at 400 ms.
				int queued = 0;
				for (int i = 0; i < mAdapter.getGroupCount(); i++) {
					for (int j = 0; j < mAdapter.getChildrenCount(i); j++) {
						final Item sgfItem = mAdapter.getChild(i, j);
						if (sgfItem.checked) {
							Message msg = mHandler.obtainMessage(
									QUEUE_DOWNLOAD, sgfItem);
							mHandler.sendMessageDelayed(msg, queued++ * 200);
						}
					}
				}
				// Finishing the mode clears the checked flags, but the queued messages already
				// hold their Item objects, so the downloads still go ahead.
				mode.finish();
				break;
			}
			return false;
		}
	};
	/**
	 * Created in a field initializer while the activity is being built on the main thread, so
	 * queued downloads are started on the UI thread.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what != QUEUE_DOWNLOAD)
				return;

			final Item item = (Item) msg.obj;
			Log.d("igo", "start downloading: " + item.link + "->"
					+ item.getPath(SgfFetcherActivity.this));
			Intent intent = new Intent(SgfFetcherActivity.this,
					SgfDownloader.class);
			intent.setData(Uri.parse(item.link));
			intent.putExtra(SgfDownloader.EXTRA_PATH, item.getPath(SgfFetcherActivity.this).toString());
			// SINGLE_TOP reuses the downloader if it is already on top, instead of stacking one
			// new instance for each staggered item.
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sgf_fetcher);

		try {
			ExpandableListView list = (ExpandableListView) findViewById(android.R.id.list);
			list.setEmptyView(findViewById(android.R.id.empty));
			// If parsing or reading the config fails, the exception is only printed, and mAdapter
			// stays null.
			mAdapter = new FetcherAdapter(SgfFetcherActivity.this,
					readConfig());
			list.setAdapter(mAdapter);
			list.setOnItemLongClickListener(this);
			list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

			// The count is restored from its own key, separately from the flags, and is then used
			// to bring back the action mode and its title.
			if (savedInstanceState != null) {
				ArrayList<String> checkedLinks = savedInstanceState
						.getStringArrayList("checkedItems");
				mCheckedCount.set(savedInstanceState.getInt("checkedCount", 0));

				HashSet<String> checked = new HashSet<String>();
				checked.addAll(checkedLinks);
				recheckItems(checked);

				final int count = mCheckedCount.get();
				if (mActionMode == null && count > 0) {
					mActionMode = startActionMode(mActionModeCallback);
				}
				if (mActionMode != null) {
					mActionMode.setTitle(getString(
							R.string.action_selected_title, count));
				}
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sets every item's flag from the saved link set; any item whose link is not in the set ends
	 * up unchecked.
	 */
	private void recheckItems(Set<String> checked) {
		for (int i = 0; i < mAdapter.getGroupCount(); i++) {
			for (int j = 0; j < mAdapter.getChildrenCount(i); j++) {
				final Item item = mAdapter.getChild(i, j);
				item.checked = checked.contains(item.link);
			}
		}
	}

	/**
	 * Collects the links of checked items in group order, then child order, for
	 * onSaveInstanceState.
	 */
	private ArrayList<String> buildCheckedItems() {
		ArrayList<String> checkedLinks = new ArrayList<String>();
		for (int i = 0; i < mAdapter.getGroupCount(); i++) {
			for (int j = 0; j < mAdapter.getChildrenCount(i); j++) {
				final Item item = mAdapter.getChild(i, j);
				if (item.checked) {
					checkedLinks.add(item.link);
				}
			}
		}
		return checkedLinks;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putStringArrayList("checkedItems", buildCheckedItems());
		outState.putInt("checkedCount", mCheckedCount.get());
	}

	/**
	 * Walks START_TAG events; a category tag opens a new group, and each item tag joins the most
	 * recent group. One counter numbers both kinds of tag, so category, item, item, category get
	 * ids 1, 2, 3, 4. A skipped item still uses up an id, and a category whose items all exist
	 * stays in the list as an empty group.
	 */
	private List<Category> readConfig() throws XmlPullParserException,
			IOException {
		XmlResourceParser xml = getResources().getXml(R.xml.fetcher);

		ArrayList<Category> categories = new ArrayList<SgfFetcherActivity.Category>();

		int event;
		Category thisCategory = null;
		int id = 1;
		try {
			while ((event = xml.next()) != XmlPullParser.END_DOCUMENT) {
				switch (event) {
				case XmlPullParser.START_TAG:
					if ("category".equals(xml.getName())) {
						thisCategory = new Category(id++, xml);
						categories.add(thisCategory);
					} else if ("item".equals(xml.getName())) {
						Item item = new Item(id++, thisCategory, xml);
						if (!item.getPath(this).exists()) {
							thisCategory.add(item);
						}
					}
					break;
				}
			}
		} finally {
			// The parser is closed even when parsing throws.
			xml.close();
		}

		return categories;
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> adapterView, View view,
			int position, long rowId) {
		final ExpandableListView list = (ExpandableListView) adapterView;
		// The flat list position is converted to a packed position, which carries the row type,
		// the group index and the child index.
		long realPos = list.getExpandableListPosition(position);
		int type = ExpandableListView.getPackedPositionType(realPos);

		if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
			int groupPos = ExpandableListView.getPackedPositionGroup(realPos);
			int childPos = ExpandableListView.getPackedPositionChild(realPos);

			final Item item = mAdapter.getChild(groupPos, childPos);

			if (item.checked) {
				mCheckedCount.decrementAndGet();
			} else {
				mCheckedCount.incrementAndGet();
			}
			item.checked = !item.checked;
			mAdapter.notifyDataSetChanged();
		} else if (type == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
			// long press on group = check all
			int groupPos = ExpandableListView.getPackedPositionGroup(realPos);

			boolean checkState;
			int itemCount = mAdapter.getChildrenCount(groupPos);
			// A long press on an empty group is not consumed.
			if (itemCount == 0)
				return false;

			// The first child decides the direction: if it is checked, the whole group is
			// unchecked, otherwise the whole group is checked. With three children, where the
			// first is unchecked and one other is checked, all three become checked and the count
			// rises by 2.
			if (mAdapter.getChild(groupPos, 0).checked) {
				checkState = false;
			} else {
				checkState = true;
			}

			for (int i = 0; i < itemCount; i++) {
				final Item item = mAdapter.getChild(groupPos, i);
				if (item.checked && !checkState) {
					mCheckedCount.decrementAndGet();
				} else if (!item.checked && checkState) {
					mCheckedCount.incrementAndGet();
				}
				item.checked = checkState;
			}

			// The group is expanded so the user can see the items whose state just changed.
			list.expandGroup(groupPos);
			mAdapter.notifyDataSetChanged();
		}

		// Brings the action mode in line with the total: it finishes at zero and starts at the
		// first checked item.
		final int count = mCheckedCount.get();
		if (mActionMode != null && count == 0) {
			mActionMode.finish();
		} else if (mActionMode == null && count > 0) {
			mActionMode = startActionMode(mActionModeCallback);
		}

		if (mActionMode != null) {
			mActionMode.setTitle(getString(R.string.action_selected_title,
					count));
		}
		return true;
	}
}
