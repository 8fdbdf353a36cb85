/*
 * Collects comparison rules for item subtypes and builds one Comparator from them. The comparator
 * tries the rules in priority order and uses the first whose appliesTo accepts both items; pairs
 * that no rule covers compare as equal.
 */
package app.list;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ComparatorBuilder<T extends SortedItemList.SortableItem> {
    interface Rule {
        int getPriority();
        boolean appliesTo(SortedItemList.SortableItem a, SortedItemList.SortableItem b);
        int compare2(SortedItemList.SortableItem a, SortedItemList.SortableItem b);
    }

    private final List<Rule> rules = new ArrayList<>();

    private int compareByRules(SortedItemList.SortableItem a, SortedItemList.SortableItem b) {
        for (Rule rule : rules) {
            if (!rule.appliesTo(a, b)) {
                continue;
            }
            return rule.compare2(a, b);
        }
        return 0;
    }

    public final Comparator<T> build() {
        // Works on a copy, so rules added after build leave a built comparator unchanged.
        // Collections.sort is stable, so rules of equal priority keep the order they were added
        // in.
        final List<Rule> sortedRules = new ArrayList<>(rules);

        Collections.sort(sortedRules, ComparatorBuilder::compareByPriority);

        return (a, b) -> {
            for (Rule rule : sortedRules) {
                if (rule.appliesTo(a, b)) {
                    return rule.compare2(a, b);
                }
            }
            return 0;
        };
    }

    private static int compareByPriority(Rule l, Rule r) {
        // Ascending order: lower priority values are tried first.
        return Integer.signum(l.getPriority() - r.getPriority());
    }

    /**
     * A later rule decides a pair only when no rule ahead of it in the sorted order applies to
     * that pair.
     */
    public final <M extends T> ComparatorBuilder<T> addRule(Class<M> cls, Comparator<M> cmp) {
        rules.add(new RuleImpl<>(cls, cmp));

        return this;
    }
}
