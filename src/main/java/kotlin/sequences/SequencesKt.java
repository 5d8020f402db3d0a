package kotlin.sequences;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.collections.EmptyList;

import okio.Okio;

public abstract class SequencesKt extends SequencesKt__SequencesJVMKt {
    public static Sequence asSequence(Iterator iterator) {
        SequencesKt__SequencesKt$asSequence$$inlined$Sequence$1 sequence =
                new SequencesKt__SequencesKt$asSequence$$inlined$Sequence$1(0, iterator);
        // The wrapper allows only one iteration, because the wrapped iterator cannot restart.
        return new ConstrainedOnceSequence(sequence);
    }

    public static List toList(Sequence sequence) {
        Iterator iterator = sequence.iterator();
        // Empty gives the shared EmptyList and one element gives a single-element list. Only
        // longer sequences allocate an ArrayList.
        if (!iterator.hasNext()) {
            return EmptyList.INSTANCE;
        }
        Object first = iterator.next();
        if (!iterator.hasNext()) {
            return Okio.listOf(first);
        }
        ArrayList list = new ArrayList<>();
        list.add(first);
        while (iterator.hasNext()) {
            list.add(iterator.next());
        }
        return list;
    }
}
