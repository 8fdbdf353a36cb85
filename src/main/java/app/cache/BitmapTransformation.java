package app.cache;

import com.squareup.picasso.Transformation;

/**
 * A Picasso bitmap transformation: transform(source) returns the changed bitmap and key() names
 * the transformation for Picasso's memory cache.
 */
public interface BitmapTransformation extends Transformation
{
}
