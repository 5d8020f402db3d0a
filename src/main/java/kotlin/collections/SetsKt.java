package kotlin.collections;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import kotlin.ResultKt;

public abstract class SetsKt extends ResultKt {
    /**
     * Returns a set containing all elements of the original set and the given elements collection.
     */
    public static LinkedHashSet plus(Set set, Iterable elements) {
        // Elements must be a Collection; otherwise this cast throws ClassCastException.
        int size = Integer.valueOf(((Collection) elements).size()).intValue();
        // Sized for both inputs up front, so adding never rehashes.
        LinkedHashSet result = new LinkedHashSet<>(MapsKt__MapsKt.mapCapacity(set.size() + size));
        result.addAll(set);
        CollectionsKt__MutableCollectionsKt.addAll(elements, result);
        return result;
    }

    public static Set setOf(Object... elements) {
        int length = elements.length;
        // Zero elements give the shared EmptySet and one gives an immutable singleton. Only two or
        // more build a mutable LinkedHashSet.
        if (length != 0) {
            if (length != 1) {
                LinkedHashSet result = new LinkedHashSet<>(MapsKt__MapsKt.mapCapacity(elements.length));
                for (int i = 0; i < elements.length; i++) {
                    result.add(elements[i]);
                }
                return result;
            }
            return Collections.singleton(elements[0]);
        }
        return EmptySet.INSTANCE;
    }
}
