/*
 * Binds annotation rows to a list, where each row is a list of strings: index 0 is the title,
 * index 1 the content and index 2 a type code. Type "i" rows show an image loaded from the decoded
 * content, and every row's content is parsed as HTML into the detail text. mailto and tel content
 * becomes a tappable blue entry that opens an email client or a dialer. Non-SVG images pass
 * through MaxWidthTransformation, which scales them against a width read from FilterPrefs.
 */
package adapters

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.text.Html
import android.text.Spanned
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import app.cache.BitmapTransformation
import app.common.IncidentUiHelper
import app.dialogs.ToastHelper
import app.settings.FilterPrefs
import com.squareup.picasso.Picasso
import com.quabero.androidclient.R
import app.svg.ImageLoader
import app.activation.PermissionHelper

class AnnotationAdapter(private val items: ArrayList<ArrayList<String>>, private val activity: Activity) : RecyclerView.Adapter<AnnotationAdapter.AnnotationHolder>() {

	/**
	 * Built lazily on first use so that every image load in this adapter shares one instance whose
	 * listener logs load failures.
	 */
	private val picasso: Picasso by lazy {
		Picasso.Builder(activity)
				.listener { picasso, uri, exception -> logImageError(picasso, uri, exception) }
				.build()
	}

	override fun onBindViewHolder(holder: AnnotationHolder, position: Int) {
		val row = items[position]
		var htmlLink: String? = null
		holder.detail.autoLinkMask = 0x0b

		// Type "s" gets a bold title, and any other type resets to normal, because a recycled
		// holder may still carry the previous row's style.
		if (row[2].equals("s", ignoreCase = true)) {
			holder.title.setTypeface(null, Typeface.BOLD)
		} else {
			holder.title.setTypeface(null, Typeface.NORMAL)
		}

		holder.title.text = "${row[0]}:"

		if (row[2].equals("i", ignoreCase = true)) {
			// Only image rows use the trimmed decoded content, and that value is reused below as
			// the HTML source.
			htmlLink = IncidentUiHelper.decodeFully(row[1].trimStart().trimEnd())
			if (!TextUtils.isEmpty(htmlLink)) {
				holder.image.visibility = View.VISIBLE
				// The suffix is everything after the first dot that follows the first slash, e.g.
				// "img/photo.svg" gives index 3, then "photo.svg", then "svg", so it goes to
				// ImageLoader.
				var suffix = ""
				val startIndex = htmlLink.indexOf("/")
				if (startIndex in 0 until (htmlLink.length - 1)) {
					val cleanStr = htmlLink.substring(startIndex + 1)
					val dotIndex = cleanStr.indexOf(".")
					if (dotIndex in 0 until (cleanStr.length - 1)) {
						suffix = cleanStr.substring(dotIndex + 1)
					}
				}
				if (suffix.compareTo("svg", ignoreCase = true) == 0) {
					ImageLoader.getInstance().with(activity).load(htmlLink, holder.image, null)
				} else {
					picasso
							.load(htmlLink)
							.placeholder(R.drawable.loading_time)
							.error(R.drawable.image_preview_32dp)
							.transform(MaxWidthTransformation(activity))
							.into(holder.image)
				}
				// The tag holds the trimmed and decoded link, and openLink reads it back.
				holder.image.setTag(R.id.content_iv, htmlLink)
				holder.image.setOnClickListener { openLink(it) }
			} else {
				// An empty link still shows the image view, with a fixed broken-image drawable and
				// no click handler.
				holder.image.visibility = View.VISIBLE
				holder.image.setOnClickListener(null)
				holder.image.setImageResource(R.drawable.broken_image_x169)
			}
		} else {
			// Non-image rows hide the image and drop any listener left from a recycled row.
			holder.image.setOnClickListener(null)
			holder.image.visibility = View.GONE
		}

		// For non-image rows htmlLink is still null here, so it is decoded without trimming.
		if (htmlLink == null) {
			htmlLink = IncidentUiHelper.decodeFully(row[1])
		}

		val finalText: Spanned =
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					Html.fromHtml(htmlLink, Html.FROM_HTML_MODE_COMPACT)
				} else {
					@Suppress("DEPRECATION")
					Html.fromHtml(htmlLink)
				}


		// special handling for emails
		if (htmlLink.contains("mailto")) {
			val input = finalText.toString()
			val emails = input.replace("mailto:", "")
					.replace("%40", "@")
					.split("&bcc=".toRegex())
					.dropLastWhile { it.isEmpty() }.toTypedArray()
			val email = emails[0]
			val bcc = if (emails.size > 1) emails[1] else ""
			holder.detail.text = activity.getString(R.string.contact)
			holder.detail.setTextColor(ContextCompat.getColor(activity, R.color.blueDark))
			holder.detail.setOnClickListener { sendEmail(email, bcc, it) }
		} else if (htmlLink.contains("tel:")) {
			holder.detail.text = finalText
			holder.detail.setTextColor(ContextCompat.getColor(activity, R.color.blueDark))
			holder.detail.setOnClickListener({ dialPhone(finalText, it) })
		} else {
			// defaultColors restores the holder's original color, which a previous mailto or tel
			// row may have changed to blueDark.
			holder.detail.setTextColor(holder.defaultColors)
			holder.detail.setOnClickListener(null)
			if (row[2] == "s") {
				holder.detail.text = finalText
			} else {
				// Spaces and double quotes are percent-encoded before the plain text is parsed as
				// HTML again.
				val replace = finalText
						.toString()
						.replace(" ".toRegex(), "%20")
						.replace("\"", "%22")
				@Suppress("DEPRECATION")
				holder.detail.text = Html.fromHtml(replace)
			}
		}
	}

	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AnnotationHolder {
		val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_annotation, parent, false)
		return AnnotationHolder(view)
	}

	/**
	 * The URL comes from the tag set in onBindViewHolder, and any failure, such as no matching
	 * activity, is only printed.
	 */
	private fun openLink(view: View) {
		try {
			val url = view.getTag(R.id.content_iv) as String
			val myIntent = Intent(Intent.ACTION_VIEW)
			myIntent.data = Uri.parse(url)
			activity.startActivity(myIntent)
		} catch (exception: Exception) {
			exception.printStackTrace()
		}
	}

	private fun sendEmail(email: String, bcc: String, view: View) {
		val intent = Intent(Intent.ACTION_SEND)
		intent.type = "text/rfc822"
		intent.putExtra(Intent.EXTRA_EMAIL, arrayOf<String>(email)) // String[] addresses
		intent.putExtra(Intent.EXTRA_BCC, arrayOf<String>(bcc))
		// The intent is started only if some activity resolves it, otherwise a toast is shown.
		if (intent.resolveActivity(activity.packageManager) != null) {
			activity.startActivity(intent)
		} else {
			ToastHelper.makeToast(activity, "No Email Client Configured", Toast.LENGTH_SHORT).show()
		}
	}

	private fun dialPhone(text: Spanned, view: View) {
		val number = text.toString()
		// A "tel:" prefix is added only when missing, e.g. "555 1234" becomes "tel:555 1234".
		val intent = Intent(Intent.ACTION_CALL, Uri.parse(if (number.startsWith("tel:")) number else "tel:$number"))
		if (intent.resolveActivity(activity.packageManager) != null) {
			val permissionHelper = PermissionHelper
			if (permissionHelper.hasPermissionGranted(Manifest.permission.CALL_PHONE)) {
				activity.startActivity(intent)
			} else {
				// Without the permission, only the request is made, and nothing in this class
				// places the call afterwards.
				permissionHelper.requestPermissions(activity, arrayOf(Manifest.permission.CALL_PHONE), CALL_PERMISSION_REQUEST)
			}
		} else {
			ToastHelper.makeToast(activity, "Phone Not Configured", Toast.LENGTH_SHORT).show()
		}
	}

	private fun logImageError(picasso: Picasso, uri: Uri, exception: Exception) {
		val message = exception.message
		val trace = Log.getStackTraceString(exception)
		Log.d("ANNO_IMAGE_ERROR", "Picasso Error: $message Stacktrace: $trace")
	}

	override fun getItemCount(): Int {
		return items.size
	}

	class AnnotationHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
		val title = itemView.findViewById<TextView>(R.id.anno_title)
		val detail = itemView.findViewById<TextView>(R.id.anno_detail)
		/**
		 * Captured once per holder, before any bind changes the color.
		 */
		val defaultColors = detail.textColors
		val image = itemView.findViewById<ImageView>(R.id.anno_image)
	}

	private class MaxWidthTransformation internal constructor(
			private val activity: Activity) : BitmapTransformation {

		/**
		 * With a saved width of 500, a 1000x600 source shrinks to 500x300, and the new bitmap
		 * replaces the source, which is recycled.
		 */
		override fun transform(source: Bitmap): Bitmap {
			if (source.width > 0 && source.height > 0) {
				var maxWidth = FilterPrefs.getSavedPosition(activity)
				try {
					if (source.width > maxWidth) {
						val targetHeight = (maxWidth.toDouble() * (source.height.toDouble() / source.width)).toInt()
						val targetMaxWidth = FilterPrefs.getSavedPosition(activity)
						val result = Bitmap.createScaledBitmap(source, targetMaxWidth, targetHeight, false) ?: return source
						if (result != source) {
							// Same bitmap is returned if sizes are the same
							source.recycle()
						}
						return result
					} else if (source.width != maxWidth) { // Fit to max width or enlarge
						val newWidth: Int
						val newHeight: Int
						// This is the gap as a percentage of the mean width, e.g. 400 against 500
						// gives 100/450*100 ≈ 22, so the image goes to 500x250, while 200 gives ≈
						// 86, so it only doubles to 400x200.
						val difference = Math.abs(maxWidth - source.width).toDouble() / ((maxWidth + source.width) / 2.0) * 100
						if (difference < 50) {
							newWidth = maxWidth
							newHeight = (maxWidth.toDouble() * (source.height.toDouble() / source.width)).toInt()
						} else {
							newWidth = source.width * 2
							newHeight = source.height * 2
						}
						val result = Bitmap.createScaledBitmap(source, newWidth, newHeight, false) ?: return source
						if (result != source) {
							// Same bitmap is returned if sizes are the same
							source.recycle()
						}
						return result
					} else {
						return source
					}
				} catch (exception: Exception) {
					// Any scaling error falls back to the untouched source.
					Log.d("ANNORECYCLERADAPTER", "Failed to transform annotation: " + exception.message)
					return source
				}
			} else {
				// do nothing for invalid images
				return source
			}
		}

		override fun key(): String {
			// The saved width is part of the key, so a change in that width produces a distinct
			// transformation key.
			return "MaxWidthResizeTransformation" + FilterPrefs.getSavedPosition(activity)
		}
	}

	companion object {
		private val CALL_PERMISSION_REQUEST = 6
	}

}
