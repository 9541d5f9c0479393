/*
 * Header row that shows the header title of the StationLayout in its list item, so update needs a
 * non-null item and value; the HolderContext argument is not used.
 */
package com.calravel.adapters.stationlayout.holders;

import android.view.ViewGroup;
import android.widget.TextView;

import com.calravel.R;
import com.calravel.adapters.stationlayout.Holder;
import com.calravel.adapters.stationlayout.HolderContext;
import com.calravel.adapters.stationlayout.ListItem;
import com.calravel.commons.android.util.Ui;
import com.calravel.model.rbm.data.StationLayout;

public class TitleHolder extends Holder {
	private final TextView mTextView;

	public TitleHolder(ViewGroup parent, HolderContext context) {
		super(R.layout.item_live_header, parent);
		mTextView = Ui.findView(itemView, R.id.title);
	}

	@Override
	public void update(ListItem<StationLayout> listItem) {
		mTextView.setText(listItem.value.getHeaderTitle());
	}

}
