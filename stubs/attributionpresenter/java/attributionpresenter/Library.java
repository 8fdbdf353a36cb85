// Stand-in for the open-source attribution presenter library (not served by Maven Central): the
// predefined entries of well-known libraries the app uses.
package attributionpresenter;

public enum Library {
    RETROFIT("Retrofit", "Copyright 2013 Square, Inc.", "https://github.com/square/retrofit"),
    OK_HTTP("OkHttp", "Copyright 2016 Square, Inc.", "https://github.com/square/okhttp"),
    PICASSO("Picasso", "Copyright 2013 Square, Inc.", "https://github.com/square/picasso"),
    GSON("Gson", "Copyright 2008 Google Inc.", "https://github.com/google/gson");

    private final Attribution attribution;

    Library(String name, String copyrightNotice, String website) {
        attribution = new Attribution.Builder(name).a(copyrightNotice).b(License.APACHE).d(website).c();
    }

    public Attribution getAttribution() {
        return attribution;
    }
}
