/*
 * Binds an array of JSON notification records to list rows, each shown either as text with a date
 * or as an image loaded by URL through an ImageCache the adapter keeps. getView recycles rows
 * through a holder stored as the row's tag, and it picks the display mode for each record from its
 * IS_TEXTO value, hiding the layout of the other mode.
 */
package com.jalvatra.android.controlmed.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvatra.android.controlmed.R;
import com.jalvatra.android.controlmed.ui.ImageCache;
import com.jalvatra.android.controlmed.ui.UiUtils;
import com.jalvatra.android.controlmed.ui.UrlImageView;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificacionesAdapter extends ArrayAdapter<JSONObject> {
	private boolean empty;
	private Activity context;
	private int layoutResourceId;
	public JSONObject data[];
	private ImageCache cache;

	public NotificacionesAdapter(Activity context, JSONObject[] data) {
		super(context, R.layout.row_notificacion, data);
		this.context = context;
		layoutResourceId = R.layout.row_notificacion;
		this.data = data;
		this.cache = new ImageCache(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		final RowHolder holder;

		if (convertView == null) {
			row = context.getLayoutInflater()
					.inflate(layoutResourceId, parent, false);

			holder = new RowHolder();
			holder.textLayout = row
					.findViewById(R.id.textLayout);
			holder.texto = row.findViewById(R.id.label1);
			holder.fecha1 = row.findViewById(R.id.label2);
			holder.imgLayout = row
					.findViewById(R.id.imageLayout);
			holder.imagen = row.findViewById(R.id.image);
			holder.fecha2 = row.findViewById(R.id.label3);
			row.setTag(holder);
		} else {
			holder = (RowHolder) row.getTag();
		}

		if (empty) {
			return row;
		}

		JSONObject json = data[position];

		try {
			// IS_TEXTO 0 selects the image mode and any other number selects text. Both branches
			// set the visibility of both layouts, because a recycled row may come from a record of
			// the other mode.
			if (json.getInt("IS_TEXTO") == 0) {
				holder.textLayout.setVisibility(RelativeLayout.GONE);
				holder.imgLayout.setVisibility(RelativeLayout.VISIBLE);
				UiUtils.loadImageUrl(cache, holder.imagen,
						json.getString("URL"));
				// The date goes to a different label in each mode: label3 under the image, label2
				// beside the text.
				holder.fecha2.setText(json.getString("FECHA"));
			} else {
				holder.textLayout.setVisibility(RelativeLayout.VISIBLE);
				holder.imgLayout.setVisibility(RelativeLayout.GONE);
				holder.texto.setText(json.getString("TEXTO"));
				holder.fecha1.setText(json.getString("FECHA"));
			}

		} catch (JSONException e) {
			// A missing key leaves the row only partly bound, and the exception is only printed.
			e.printStackTrace();
		}
		return row;
	}

	private static class RowHolder {
		RelativeLayout textLayout;
		TextView texto;
		TextView fecha1;
		RelativeLayout imgLayout;
		UrlImageView imagen;
		TextView fecha2;
	}

	@Override
	public int getCount() {
		return data.length;
	}

}
