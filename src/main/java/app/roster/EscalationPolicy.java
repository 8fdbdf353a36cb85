/*
 * Models an escalation policy with a key, name, subtitle, note, delay in minutes, an editable step
 * list and two flags, selected and enabled. isSameItem and isSameContent match keys
 * case-sensitively, while equals and hashCode ignore case through Person.caseInsensitiveHash. Only
 * setEnabled notifies listeners, with property id 2; setSelected changes its flag silently. A
 * Parcel copy carries the text fields, delay and enabled, but not selected or the steps.
 */
package app.roster;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.databinding.Observable;
import androidx.databinding.PropertyChangeRegistry;

import app.list.SortedItemList;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class EscalationPolicy implements SortedItemList.SortableItem, Observable, Serializable, Parcelable {


    private final String subtitle;
    private final String name;
    private final String key;
    private final String note;
    private final int delayMinutes;
    private boolean selected = false;

    /**
     * Nothing in this class adds to the list. getSteps hands out this same list, so edits made
     * through that reference are what getDelayDescription later sees.
     */
    private final transient ArrayList<Step2> steps = new ArrayList<>();

    private boolean enabled = false;

    private transient PropertyChangeRegistry callbacks = new PropertyChangeRegistry();

    public EscalationPolicy(
            String name,
            String id,
            int delayMinutes,
            String departments,
            String note
    ) {
        this.subtitle = departments;
        this.delayMinutes = delayMinutes;
        this.name = name;
        this.key = id;
        this.note = note;
    }

    @Override
    public <T> boolean isSameItem(T other) {
        if (other instanceof EscalationPolicy) {
            return ((EscalationPolicy) other).key.equals(this.key);
        }
        return false;
    }

    @Override
    public <T> boolean isSameContent(T other) {
        if (other instanceof EscalationPolicy) {
            return ((EscalationPolicy) other).key.equals(this.key);
        }
        return false;
    }

    /**
     * Keys that differ only in case, such as ab1 and AB1, are equal here, yet isSameItem does not
     * treat them as the same item. A null key on either side throws NullPointerException.
     */
    @Override
    public boolean equals(Object other) {
        return other instanceof EscalationPolicy && ((EscalationPolicy) other).getKey().compareToIgnoreCase(getKey()) == 0;
    }

    public static class Step2{

        public final String type;
        public final String value;

        /**
         * Takes value first and type second, the reverse of the field order.
         */
        public Step2(String value, String type) {
            this.type = type;
            this.value = value;
        }
    }

    public List<Step2> getSteps(){
        return this.steps;
    }

    /**
     * With no steps, or with a single step whose type is Unknown in any case, this gives the
     * no-steps text. Otherwise a delay of 0 or less gives Immediately, a delay of 1 gives the
     * singular, and 5 gives If still unacked after 5 minutes,. With exactly one step, a null type
     * throws NullPointerException.
     */
    public String getDelayDescription() {
        if (steps.size() <= 0) {
            return "This policy has no steps";
        }
        if (steps.size() == 1 && steps.get(0).type.equalsIgnoreCase("Unknown")) {
                return "This policy has no steps";
        }

        if (delayMinutes <= 0) return "Immediately,";

        return delayMinutes == 1
                ? "If still unacked after 1 minute,"
                : "If still unacked after " + delayMinutes + " minutes,";
    }

    @Override
    public int hashCode() {
        int hash = 7;
        // The result is 7 * 17 = 119 plus the case-folded hash, so keys that are equal under
        // equals hash alike. A null key hashes to 119.
        hash = 17 * hash + (this.getKey() != null ? Person.caseInsensitiveHash(this.getKey()) : 0);
        return hash;
    }

    @Override
    public String toString() {
        return key;
    }

    public void setSelected(boolean status){
        if (this.selected != status) {
            this.selected = status;
        }
    }

    /**
     * Notifies only on a real change, so setting the same value twice fires nothing.
     */
    public void setEnabled(boolean newState){
        if (this.enabled != newState) {
            this.enabled = newState;
            this.callbacks.notifyChange(this, 2);
        }
    }

    public String getKey() {
        return this.key;
    }

    public boolean isSelected() {
        return this.selected;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The Parcel constructor reads these fields back in exactly this order, so reordering only
        // one side scrambles them.
        dest.writeString(this.name);
        dest.writeString(this.subtitle);
        dest.writeString(this.note);
        dest.writeInt(this.delayMinutes);
        dest.writeString(this.key);
        dest.writeByte(this.enabled ? (byte) 1 : (byte) 0);
    }

    /**
     * selected stays false and steps stays empty, since neither is written to the Parcel. The
     * field initializers give the copy its own callback registry.
     */
    protected EscalationPolicy(Parcel in) {
        this.name = in.readString();
        this.subtitle = in.readString();
        this.note = in.readString();
        this.delayMinutes = in.readInt();
        this.key = in.readString();
        this.enabled = in.readByte() != 0;
    }

    public static final Parcelable.Creator<EscalationPolicy> CREATOR = new Parcelable.Creator<EscalationPolicy>() {
        @Override
        public EscalationPolicy createFromParcel(Parcel source) {
            return new EscalationPolicy(source);
        }

        @Override
        public EscalationPolicy[] newArray(int size) {
            return new EscalationPolicy[size];
        }
    };

    public String getName() {
        return this.name;
    }

    @Override
    public void addOnPropertyChangedCallback(Observable.OnPropertyChangedCallback callback) {
        this.callbacks.add(callback);
    }

    @Override
    public void removeOnPropertyChangedCallback(Observable.OnPropertyChangedCallback callback) {
        this.callbacks.remove(callback);
    }

    public boolean isEnabled() {
         return enabled;
    }

    public String getNote() {
        return this.note;
    }
}
