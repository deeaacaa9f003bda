/*
 * Per-item state for the cover gallery adapters: the zoomable image plus the publication's title,
 * date, favorite flag, remote id and site URL.
 */
package ao.unitel.android.banca.adapters;

import pt.sapo.mobile.android.sapokit.ui.widget.TouchAsyncImageView;

public class CoversViewHolder {
	public TouchAsyncImageView image;
	public String title;
	public String date;
	public boolean isFavorite;
	public String remoteId;
	public String url;
}
