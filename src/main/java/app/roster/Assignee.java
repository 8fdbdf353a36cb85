/*
 * Presents either a team or one escalation policy of that team as a single sortable, observable
 * row. The POLICY constructor keeps the policy and subscribes to it, so each change the policy
 * announces is re-announced to this row's listeners with property id 2. Each policy getter checks
 * the type first and gives a team a fixed default (empty string, false or a new empty list)
 * instead of touching its null policy.
 */
package app.roster;

import androidx.databinding.Observable;
import androidx.databinding.PropertyChangeRegistry;

import app.list.SortedItemList;

import java.util.ArrayList;
import java.util.List;

public class Assignee implements SortedItemList.SortableItem, Observable {

    private final AssigneeType type;
    private final String code;
    private final String name;

    private final EscalationPolicy policy;

    private final PropertyChangeRegistry callbacks = new PropertyChangeRegistry();

    /**
     * Matches on equal names plus the very same policy object (==, not equals), so two team rows
     * with equal names match through their null policies. isSameContent applies the same test.
     */
    @Override
    public <T> boolean isSameItem(T other) {
        if (other instanceof Assignee) {
            final Assignee r = (Assignee) other;
            return r.name.equals(this.name) && r.policy == this.policy;
        }
        return false;
    }

    @Override
    public <T> boolean isSameContent(T other) {
        if (other instanceof Assignee) {
            final Assignee r = (Assignee) other;
            return r.name.equals(this.name) && r.policy == this.policy;
        }
        return false;
    }

    /**
     * A policy row returns the policy's live list, so edits through it change the policy. A team
     * gets a new empty list on each call.
     */
    public List<EscalationPolicy.Step2> getSteps(){
        if (type == AssigneeType.POLICY) {
            return this.policy.getSteps();
        }
        return new ArrayList<>();
    }

    /**
     * For a team this and isSelected both return false, so they are opposites only for policy
     * rows.
     */
    public Boolean isNotSelected(){
        if (type == AssigneeType.POLICY) {
            return ! this.policy.isSelected();
        }
        return false;
    }

    public Boolean isSelected(){
        if (type == AssigneeType.POLICY) {
            return this.policy.isSelected();
        }
        return false;
    }

    public String getPolicyName(){
        if (type == AssigneeType.POLICY) {
            return this.policy.getName();
        }
        return "";
    }

    public boolean isEnabled(){
        if (type == AssigneeType.POLICY) {
            return this.policy.isEnabled();
        }
        return false;
    }

    public String getDelayDescription(){
        if (type == AssigneeType.POLICY) {
            return this.policy.getDelayDescription();
        }
        return "";
    }

    public void setEnabled(boolean enable) {
        if (type == AssigneeType.POLICY) {
            this.policy.setEnabled(enable);
        }
    }

    public Assignee(String name, String code) {
        this.type = AssigneeType.TEAM;
        this.code = code;
        this.name = name;
        this.policy = null;
    }

    public Assignee(EscalationPolicy policy, String name, String code) {
        this.policy = policy;
        this.type = AssigneeType.POLICY;
        this.code = code;
        this.name = name;

        // The callback is not stored, so it cannot be removed, and each Assignee built on the same
        // policy adds one more. A null policy throws NullPointerException here.
        this.policy.addOnPropertyChangedCallback(new Observable.OnPropertyChangedCallback() {
            @Override
            public void onPropertyChanged(Observable sender, int propertyId) {
                Assignee.this
                        .callbacks
                        .notifyChange(Assignee.this, 2);
            }
        });
    }

    @Override
    public void addOnPropertyChangedCallback(Observable.OnPropertyChangedCallback callback) {
        this.callbacks.add(callback);
    }

    @Override
    public void removeOnPropertyChangedCallback(Observable.OnPropertyChangedCallback callback) {
         this.callbacks.remove(callback);
    }

    public EscalationPolicy getPolicy() {
        return policy;
    }

    public boolean isTeam(){ return this.type == AssigneeType.TEAM;}

    public String getName(){
        return this.name;
    }

    /** A team row and the policy rows of that team all carry the team's name. */
    public String getTeamName(){
        return this.name;
    }

    public enum AssigneeType
    {
        POLICY, TEAM;
    }
}
