package app.cache;

import com.squareup.picasso.Callback;

/**
 * Picasso callback for a bitmap loaded into an ImageView: onBitmapLoaded runs once the bitmap is
 * set on the view, onError when the load fails.
 */
public interface BitmapLoadCallback extends Callback
{
	public void onBitmapLoaded();

	@Override
	public default void onSuccess()
	{
		onBitmapLoaded();
	}

	@Override
	public void onError(final Exception e);
}
