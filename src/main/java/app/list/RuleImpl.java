/*
 * A ComparatorBuilder rule that uses its comparator only when both items are instances of its
 * class or of a subclass.
 */
package app.list;

import java.util.Comparator;

class RuleImpl<M extends SortedItemList.SortableItem> implements ComparatorBuilder.Rule {
    private final Class<M> type;
    private final Comparator<M> comparator;

    RuleImpl(Class<M> cls, Comparator<M> cmp) {
        type = cls;
        comparator = cmp;
    }

    @Override
    public boolean appliesTo(SortedItemList.SortableItem a, SortedItemList.SortableItem b) {
        Class<?> aType = a.getClass();
        Class<?> bType = b.getClass();

        return type.isAssignableFrom(aType) &&
                type.isAssignableFrom(bType);
    }

    @Override
    public int getPriority() {
        // Every RuleImpl returns 4, so the stable sort in build leaves these rules in the order
        // addRule added them.
        return 4;
    }

    @Override
    public int compare2(SortedItemList.SortableItem a, SortedItemList.SortableItem b) {
        // The casts hold after appliesTo returned true for the same pair, which the built
        // comparator checks first.
        return comparator.compare((M) a, (M) b);
    }

}
