package app.result;

import android.os.Parcelable;

/**
 * A parcelable item.
 */
@Deprecated
public interface ParcelItem extends Parcelable {
}
