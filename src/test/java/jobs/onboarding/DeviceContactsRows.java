package jobs.onboarding;

import android.content.ContentValues;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.List;

import jobs.settings.DeviceContacts;

/** The contacts' names that the app wrote to the test's contacts provider (jobs.settings.DeviceContacts). */
final class DeviceContactsRows {
    private DeviceContactsRows() {
    }

    static List<String> names() throws ReflectiveOperationException {
        java.lang.reflect.Field rows = DeviceContacts.class.getDeclaredField("rows");
        rows.setAccessible(true);
        List<String> names = new ArrayList<>();
        for (Object row : (List<?>) rows.get(null)) {
            String name = ((ContentValues) row).getAsString(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME);
            if (name != null) names.add(name);
        }
        return names;
    }
}
