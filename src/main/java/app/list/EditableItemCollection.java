/*
 * An ItemCollection that also hands out ItemEditors with chainable add and clear steps and a final
 * apply.
 */
package app.list;

import java.util.Collection;

public interface EditableItemCollection<T>  extends ItemCollection<T> {
    static interface ItemEditor<E> {
        ItemEditor<E> add(Collection<E> items);
        ItemEditor<E> clear();

        void apply();
    }

    ItemEditor<T> edit();
}
