/*
 * Adapter for the purchase item list. Each row is inflated from ggee_purchase_item_list_item only
 * when no convertView is offered for reuse. The row is filled with the item's name and formatted
 * price. Its icon comes from the path at the same index in iconPaths and is decoded on the UI
 * thread when that file exists.
 */
package com.norratro.purchase;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norratro.GgeeSdk;
import com.norratro.webapi.PurchaseItem;

import java.io.File;
import java.util.ArrayList;

/**
 * One row per item: name, price and the icon file when it exists (else a placeholder). iconPaths[i] belongs to items[i].
 */
public class ItemListArrayAdapter extends ArrayAdapter<PurchaseItem> {

	private final ArrayList<String> iconPaths;

	public ItemListArrayAdapter(Context context, ArrayList<PurchaseItem> items,
			ArrayList<String> iconPaths) {
		// The layout id 0 is never inflated by ArrayAdapter, because getView builds every row
		// itself.
		super(context, 0, items);
		this.iconPaths = iconPaths;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null) {
			row = LayoutInflater.from(getContext()).inflate(
					GgeeSdk.getInstance().getResourceId("R.layout.ggee_purchase_item_list_item"), parent, false);
		}
		final PurchaseItem item = getItem(position);
		((TextView) row.findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_item_name")))
				.setText(item.getName());
		((TextView) row.findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_item_price")))
				.setText(getContext().getString(GgeeSdk.getInstance().getResourceId("R.string.ggee_item_price"),
						item.getPrice()));

		final ImageView icon = (ImageView) row.findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_item_image"));
		// iconPaths needs at least as many entries as the adapter has items; otherwise get throws
		// IndexOutOfBoundsException.
		final String iconPath = iconPaths.get(position);
		if (new File(iconPath).exists()) {
			icon.setImageBitmap(BitmapFactory.decodeFile(iconPath));
		} else {
			// A reused row may still hold another item's bitmap, so the placeholder is set
			// explicitly rather than left as it was.
			icon.setImageResource(GgeeSdk.getInstance().getResourceId("R.drawable.ggee_purchase_item_icon"));
		}
		return row;
	}
}
