package jobs.people;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import com.quabero.androidclient.ContactMethodActivity;
import com.quabero.androidclient.R;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.Host;
import start.Rest;
import start.StandIn;
import start.Ui;

/** The rules of the contact-method screens (E10): what a new method must hold, and a verification code that is wrong. */
@RunWith(RobolectricTestRunner.class)
public class ContactMethodRulesTest {
    @ClassRule
    public static final StandIn standIn = new StandIn();

    static ContactMethodActivity methods(Host host, String user) {
        Activity profile = ProfileJobsTest.ownProfile(host, user);
        return Ui.open(host, profile.findViewById(R.id.edit_contacts_btn), ContactMethodActivity.class);
    }

    /** A new method needs a label and a value that is an email address or a phone number; else nothing is added. */
    @Test
    public void aNewMethodNeedsALabelAndAValidValue() {
        Host host = new Host();
        ContactMethodActivity methods = methods(host, "bob");
        String before = Rest.get("api/v1/org/acme/profile/bob/methods");
        ProfileJobsTest.addMethod(methods, "", "+15550123");
        assertTrue(Ui.toasted("Label and Value must both be entered"));
        EditText label = Host.find(methods, "Save").getRootView().findViewById(R.id.cm_name_et);
        label.setText("Home");
        EditText value = Host.find(methods, "Save").getRootView().findViewById(R.id.cm_value_et);
        value.setText("not a number");
        Ui.tap(methods, "Save");
        assertTrue(Ui.toasted("The Value entered is not valid"));
        assertEquals(before, Rest.get("api/v1/org/acme/profile/bob/methods"));
    }

    /** An empty code is refused on the screen; a wrong code is refused by the server and the number stays unverified. */
    @Test
    public void aWrongCodeDoesNotVerify() {
        Host host = new Host();
        ContactMethodActivity methods = methods(host, "carol");
        assertTrue(Host.screen(methods), Ui.shows(methods, "+15550102"));
        Ui.tap(methods, "Verify");
        EditText code = ProfileJobsTest.awaitCodeField(methods);
        Ui.tap(methods, "Verify");
        assertTrue(Ui.toasted("Please enter the code."));
        String sent = ProfileJobsTest.lastCode("carol");
        code.setText("0000".equals(sent) ? "1111" : "0000");
        Ui.tap(methods, "Verify");
        assertTrue(Ui.toasted("There was an issue verifying your contact method."));
        assertTrue(Rest.get("api/v1/org/acme/profile/carol/methods")
                .matches("(?s).*\"value\":\"\\+15550102\",\"id\":\\d+,\"verified\":\"pending\".*"));
    }

    /** The only email address cannot be deleted: the sheet's delete is refused and the stand-in keeps it. */
    @Test
    public void theOnlyEmailCannotBeDeleted() {
        Host host = new Host();
        ContactMethodActivity methods = methods(host, "alice");
        Ui.tap(methods, "alice@acme.test");
        Ui.tap(methods, "Delete");
        assertTrue(Ui.toasted("At least one email address is required."));
        assertTrue(Rest.get("api/v1/org/acme/profile/alice/methods").contains("alice@acme.test"));
    }
}
