/*
 * Models a person keyed by a string, with a name and two flags, selected and active. setSelected
 * notifies listeners with property id 2 on a real change, while setActive updates silently.
 * isSameItem and isSameContent match keys case-sensitively, whereas equals and hashCode ignore
 * case through caseInsensitiveHash, which EscalationPolicy also uses.
 */
package app.roster;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.databinding.Observable;
import androidx.databinding.PropertyChangeRegistry;

import app.list.SortedItemList;

import java.io.Serializable;

public class Person implements SortedItemList.SortableItem, Observable, Serializable, Parcelable {

    private final String name;
    private final String key;
    private boolean selected = false;

    private boolean active = false;

    private transient PropertyChangeRegistry callbacks = new PropertyChangeRegistry();

    /**
     * Unlike setSelected, this sends no change notification, so wrappers that forward this
     * person's changes do not hear about it.
     */
    public void setActive(boolean status) {
        if (this.active != status) {
            this.active=status;
        }
    }

    public void setSelected(boolean status){
        if (this.selected != status) {
            this.selected = status;
            this.callbacks
                    .notifyChange(this, 2);
        }
    }

    public Person(String name, String key) {
        this.name = name;
        this.key = key;
    }

    @Override
    public <T> boolean isSameItem(T other) {
        if (other instanceof Person) {
            return ((Person) other).key.equals(this.key);
        }
        return false;
    }

    @Override
    public <T> boolean isSameContent(T other) {
        if (other instanceof Person) {
            return ((Person) other).key.equals(this.key);
        }
        return false;
    }

    /**
     * Compares keys ignoring case. Any exception, such as one from a null key on either side, is
     * swallowed and gives false.
     */
    @Override
    public boolean equals(Object other) {
        if (other instanceof Person) {
            try {
                return ((Person) other).getKey().compareToIgnoreCase(this.getKey()) == 0;
            } catch (Exception ignore) {
            }
        }
         return false;
    }

    @Override
    public int hashCode() {
        int hash = 7;
        hash = 17 * hash + (this.getKey() != null ? caseInsensitiveHash(this.getKey()) : 0);
        return hash;
    }

    /**
     * Folds each code point through upper case and then lower case before the usual 31 * h step,
     * so strings equal ignoring case hash alike. For example, Ab gives 97, then 31 * 97 + 98 =
     * 3105, and aB gives the same; hashCode then returns 119 + 3105 = 3224. Long strings wrap
     * around in int arithmetic without error.
     */
    static int caseInsensitiveHash(String s) {
        int h = 0;
        for (int i = 0; i < s.length(); ) {
            int cp = s.codePointAt(i);
            h = 31 * h + Character.toLowerCase(Character.toUpperCase(cp));
            i += Character.charCount(cp);
        }
        return h;
    }

    @Override
    public String toString() {
        return this.key;
    }

    public boolean isSelected() { return this.selected; }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The Parcel constructor reads name, key and selected in this order. active is not
        // written, so a copy always starts inactive.
        dest.writeString(this.name);
        dest.writeString(this.key);
        dest.writeByte(this.selected ? (byte) 1 : (byte) 0);
    }

    protected Person(Parcel in) {
        this.name = in.readString();
        this.key = in.readString();
        this.selected = in.readByte() != 0;
    }

    public static final Parcelable.Creator<Person> CREATOR = new Parcelable.Creator<Person>() {
        @Override
        public Person createFromParcel(Parcel source) {
            return new Person(source);
        }

        @Override
        public Person[] newArray(int size) {
            return new Person[size];
        }
    };

    public String getKey(){
        return this.key;
    }

    public boolean isActive() {
        return this.active;
    }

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
}
