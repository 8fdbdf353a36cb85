// Stand-in for the open-source attribution presenter library (not served by Maven Central): the
// licences the app's attribution list names.
package attributionpresenter;

public enum License {
    APACHE("Apache License 2.0", "https://www.apache.org/licenses/LICENSE-2.0"),
    BSD_2("BSD 2-Clause License", "https://opensource.org/licenses/BSD-2-Clause");

    private final String licenseName;
    private final String licenseUrl;

    License(String licenseName, String licenseUrl) {
        this.licenseName = licenseName;
        this.licenseUrl = licenseUrl;
    }

    public String getLicenseName() {
        return licenseName;
    }

    public String getLicenseUrl() {
        return licenseUrl;
    }
}
