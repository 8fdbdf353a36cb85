/*
 * Presents a row that is either a team header, holding a title, subtitle and expanded flag, or a
 * person entry wrapping a shared Person with a status and a rating. The person constructors
 * subscribe to the Person and re-announce each change it reports to this row's listeners with
 * property id 2. Selecting the Person through any row therefore notifies every row built on it.
 * Each person getter checks the kind and gives a team row a fixed default rather than touching its
 * null person.
 */
package app.roster;

import android.text.TextUtils;

import androidx.databinding.Observable;
import androidx.databinding.PropertyChangeRegistry;

import app.list.SortedItemList;

import java.util.ArrayList;

public class Recipient implements SortedItemList.SortableItem, Observable {

    private final RecipientType kind;
    private final Person person;
    private final String key;
    private final String subtitle;
    private final int rating;
    private final String status;

    private boolean expanded = false;

    public ArrayList<String> names = new ArrayList<>();

    private PropertyChangeRegistry callbacks = new PropertyChangeRegistry();

    public String getPersonKey(){
        if (this.kind == RecipientType.PERSON){
            return this.person.getKey();
        }
        return "";
    }

    /**
     * For a team this and isActive both return false. Person.setActive sends no notification, so a
     * change in activity does not reach this row's listeners.
     */
    public Boolean isInactive(){
        if (this.kind == RecipientType.PERSON){
            return ! this.person.isActive();
        }
        return false;
    }

    public Boolean isActive(){
        if (this.kind == RecipientType.PERSON){
            return this.person.isActive();
        }
        return false;
    }

    public String getPersonName(){
        if (this.kind == RecipientType.PERSON){
            return this.person.getName();
        }
        return "";
    }

    public boolean isPersonSelected(){
        if (this.kind == RecipientType.PERSON){
            return this.person.isSelected();
        }
        return false;
    }

    @Override
    public <T> boolean isSameItem(T other) {
        if (other instanceof Recipient) {
            Recipient r = (Recipient) other;
            // Matches on an equal key plus the very same Person object (==). Team rows hold a null
            // person, so two team rows with the same title match. isSameContent applies the same
            // test.
            return r.key.equals(this.key) && r.person == person;
        }
        else
        {
            return false;
        }
    }

    @Override
    public <T> boolean isSameContent(T other) {
        if (other instanceof Recipient) {
            Recipient r = (Recipient) other;
            return r.key.equals(this.key) && r.person == person;
        }
        else
        {
            return false;
        }
    }


    /**
     * With names A and B, a person row gives (A, B). An empty list, or any team row, gives an
     * empty string.
     */
    public String getNamesText() {
        if (names.isEmpty()) return "";
        if (this.kind == RecipientType.PERSON) {
            return "("+ TextUtils.join(", ", this.names) + ")";
        }
        return "";
    }

    public String getHandle() {
        if (this.kind == RecipientType.PERSON) {
            return "@"+this.person.getKey();
        }
        return "";
    }

    public void setSelected(boolean select) {
        if (this.kind == RecipientType.PERSON) {
            this.person.setSelected(select);
        }
    }

    @Override
    public void addOnPropertyChangedCallback(Observable.OnPropertyChangedCallback callback) {
        this.callbacks.add(callback);
    }

    @Override
    public void removeOnPropertyChangedCallback(Observable.OnPropertyChangedCallback callback) {
        this.callbacks.remove(callback);
    }

    public enum RecipientType {
        PERSON, TEAM;
    }

    public Recipient(String title, String subtitle, boolean expand) {
        this.status = "";
        this.rating = 0;
        this.kind = RecipientType.TEAM;
        this.key = title;
        this.subtitle = subtitle;
        this.expanded = expand;
        this.person = null;
    }

    /**
     * The name argument is stored in key and the key argument in subtitle, so getKey returns the
     * name. A null status becomes empty, so isStatusOn never sees null, and a null person throws
     * NullPointerException at the subscription.
     */
    public Recipient(Person person, String name, String key, String status, int rating, boolean expanded) {
        this.person=person;
        this.status = status == null ? "" : status;
        this.rating = rating;
        this.kind = RecipientType.PERSON;
        this.key = name;
        this.subtitle = key;
        this.expanded = expanded;

        person.addOnPropertyChangedCallback(new Observable.OnPropertyChangedCallback() {
            @Override
            public void onPropertyChanged(Observable sender, int propertyId) {
                Recipient.this
                        .callbacks
                        .notifyChange(Recipient.this, 2);
            }
        });
    }

    /**
     * Same as the constructor above, except that expanded keeps its default of false.
     */
    public Recipient(Person person, String name, String key, String status, int rating) {
        this.person=person;
        this.status = status == null ? "" : status;
        this.rating = rating;
        this.kind = RecipientType.PERSON;
        this.key = name;
        this.subtitle = key;

        person.addOnPropertyChangedCallback(new Observable.OnPropertyChangedCallback() {
            @Override
            public void onPropertyChanged(Observable sender, int propertyId) {
                Recipient.this
                        .callbacks
                        .notifyChange(Recipient.this, 2);
            }
        });
    }

    public Person getPerson() {
        return this.person;
    }

    public boolean isHighRated() {
        // Above 74 means 75 counts as high and 74 does not. Team rows have rating 0 and never
        // qualify.
        return this.rating > 74;
    }

    public boolean isExpanded() {
        return this.expanded;
    }

    public boolean isStatusOn() {
        // Matches on, ON or On. Team rows hold an empty status and return false.
        return this.status.compareToIgnoreCase("on") == 0;
    }

    public boolean isTeam() {
        return this.kind == RecipientType.TEAM;
    }

    public String getSubtitle() {
        return this.subtitle;
    }

    public String getKey() { return this.key; }
}
