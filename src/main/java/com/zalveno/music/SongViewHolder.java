/*
 * Holds the three text views of a playlist row so a song can be bound without repeated view
 * lookups; bind fills name and artist and shows the zero-based list position as one-based.
 */
package com.zalveno.music;

import android.view.View;
import android.widget.TextView;

/**
 * ViewHolder pattern wrapper for a song item in a playlist.
 *
 */
public class SongViewHolder {

	private TextView artistView;
	private TextView nameView;
	private TextView positionView;
	
	public SongViewHolder(View view) {
		this.nameView = (TextView) view.findViewById(R.id.lbl_name);
		this.artistView = (TextView) view.findViewById(R.id.lbl_artist);
		this.positionView = (TextView) view.findViewById(R.id.lbl_position);
	}
	
	public void bind(SongListItem item, int position) {
		this.nameView.setText(item.getName());
		this.artistView.setText(item.getArtist());
		// Position 0 is displayed as "1".
		this.positionView.setText(String.valueOf(position + 1));
	}
}
