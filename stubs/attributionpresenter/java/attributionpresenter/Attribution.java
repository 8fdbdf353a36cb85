// Stand-in for the open-source attribution presenter library (not served by Maven Central): one
// entry of the attribution list. The builder's one-letter methods are the names the app calls:
// a = add a copyright notice, b = add a licence, d = set the website, c = build.
package attributionpresenter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class Attribution {
    private final String name;
    private final List<String> copyrightNotices;
    private final Set<License> licenses;
    private final String website;

    private Attribution(String name, List<String> copyrightNotices, Set<License> licenses, String website) {
        this.name = name;
        this.copyrightNotices = Collections.unmodifiableList(copyrightNotices);
        this.licenses = Collections.unmodifiableSet(licenses);
        this.website = website;
    }

    public String getName() {
        return name;
    }

    public List<String> getCopyrightNotices() {
        return copyrightNotices;
    }

    public Set<License> getLicenses() {
        return licenses;
    }

    public String getWebsite() {
        return website;
    }

    public static final class Builder {
        private final String name;
        private final List<String> copyrightNotices = new ArrayList<>();
        private final Set<License> licenses = new LinkedHashSet<>();
        private String website;

        public Builder(String name) {
            this.name = name;
        }

        /** Adds a copyright notice. */
        public Builder a(String copyrightNotice) {
            copyrightNotices.add(copyrightNotice);
            return this;
        }

        /** Adds a licence. */
        public Builder b(License license) {
            licenses.add(license);
            return this;
        }

        /** Sets the project's website. */
        public Builder d(String website) {
            this.website = website;
            return this;
        }

        /** Builds the entry. */
        public Attribution c() {
            return new Attribution(name, new ArrayList<>(copyrightNotices), new LinkedHashSet<>(licenses), website);
        }
    }
}
