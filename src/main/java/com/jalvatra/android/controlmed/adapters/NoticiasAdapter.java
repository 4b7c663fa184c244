/*
 * Binds an array of JSON records to list rows, one image per record, loaded from the record's URL
 * through an ImageCache that the adapter creates once and uses for all its rows. Rows are inflated
 * once and then recycled, with their child views found once and kept in a holder set as the row's
 * tag.
 */
package com.jalvatra.android.controlmed.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;

import com.jalvatra.android.controlmed.R;
import com.jalvatra.android.controlmed.ui.ImageCache;
import com.jalvatra.android.controlmed.ui.UiUtils;
import com.jalvatra.android.controlmed.ui.UrlImageView;

import org.json.JSONException;
import org.json.JSONObject;

public class NoticiasAdapter extends ArrayAdapter<JSONObject> {
	private boolean empty;
	private Activity context;
	private int layoutResourceId;
	public JSONObject data[];
	private ImageCache cache;

	public NoticiasAdapter(Activity context, JSONObject[] data) {
		super(context, R.layout.row_noticias, data);
		this.context = context;
		layoutResourceId = R.layout.row_noticias;
		this.data = data;
		this.cache = new ImageCache(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		final RowHolder holder;

		// A null convertView means there is no row to recycle, so a new one is inflated and its
		// views are looked up once for the holder.
		if (convertView == null) {
			row = context.getLayoutInflater()
					.inflate(layoutResourceId, parent, false);

			holder = new RowHolder();
			holder.imgLayout = row
					.findViewById(R.id.imageLayout);
			holder.imagen = row.findViewById(R.id.image);
			row.setTag(holder);
		} else {
			holder = (RowHolder) row.getTag();
		}

		if (empty) {
			return row;
		}

		JSONObject json = data[position];

		try {
			holder.imgLayout.setVisibility(RelativeLayout.VISIBLE);
			// If URL is missing, getString throws, the load is skipped, and a recycled row keeps
			// the image it showed before.
			UiUtils.loadImageUrl(cache, holder.imagen, json.getString("URL"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return row;
	}

	private static class RowHolder {
		UrlImageView imagen;
		RelativeLayout imgLayout;
	}

	@Override
	public int getCount() {
		return data.length;
	}

}
