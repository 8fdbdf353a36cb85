// Stand-in for the open-source attribution presenter library (not served by Maven Central): builds
// the list adapter of the open-source attribution screen. The builder's one-letter methods are the
// names the app calls: a = add attributions, b = add predefined libraries, d = set the row layout.
// Each row is inflated from the row layout; the view with id android:id/text1 gets the name,
// android:id/text2 the copyright notices and licence names. Tapping a row opens its website.
package attributionpresenter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class AttributionPresenter {
    private final Context context;
    private final List<Attribution> attributions;
    private final int itemLayout;
    private ListAdapter adapter;

    private AttributionPresenter(Context context, List<Attribution> attributions, int itemLayout) {
        this.context = context;
        this.attributions = attributions;
        this.itemLayout = itemLayout;
    }

    public ListAdapter getAdapter() {
        if (adapter == null) {
            adapter = new AttributionAdapter();
        }
        return adapter;
    }

    private final class AttributionAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return attributions.size();
        }

        @Override
        public Attribution getItem(int position) {
            return attributions.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView != null ? convertView
                    : LayoutInflater.from(context).inflate(itemLayout, parent, false);
            final Attribution attribution = getItem(position);
            TextView name = view.findViewById(android.R.id.text1);
            if (name != null) {
                name.setText(attribution.getName());
            }
            TextView details = view.findViewById(android.R.id.text2);
            if (details != null) {
                List<String> lines = new ArrayList<>(attribution.getCopyrightNotices());
                for (License license : attribution.getLicenses()) {
                    lines.add(license.getLicenseName());
                }
                details.setText(TextUtils.join("\n", lines));
            }
            view.setOnClickListener(v -> {
                String website = attribution.getWebsite();
                if (website != null) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(website));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            });
            return view;
        }
    }

    public static final class Builder {
        private final Context context;
        private final List<Attribution> attributions = new ArrayList<>();
        private int itemLayout = android.R.layout.simple_list_item_2;

        public Builder(Context context) {
            this.context = context;
        }

        /** Adds attributions. */
        public Builder a(Attribution... attributions) {
            this.attributions.addAll(Arrays.asList(attributions));
            return this;
        }

        /** Adds the attributions of predefined libraries. */
        public Builder b(Library... libraries) {
            for (Library library : libraries) {
                attributions.add(library.getAttribution());
            }
            return this;
        }

        /** Sets the row layout. */
        public Builder d(int itemLayout) {
            this.itemLayout = itemLayout;
            return this;
        }

        public AttributionPresenter build() {
            return new AttributionPresenter(context, new ArrayList<>(attributions), itemLayout);
        }
    }
}
