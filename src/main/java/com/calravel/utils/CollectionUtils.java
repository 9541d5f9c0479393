package com.calravel.utils;

import com.calravel.commons.func.Function2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class CollectionUtils {
    private CollectionUtils() {
    }

    /**
     * The items ordered by their distance to the target, nearest first; items at equal distance
     * keep their order. An empty collection gives an empty list.
     */
    public static <T, E, D> List<E> findClosest(T target, Collection<E> items, Function2<T, E, D> distance,
                                                Comparator<? super D> order) {
        List<E> result = new ArrayList<>(items);
        Collections.sort(result, (a, b) -> order.compare(distance.apply(target, a), distance.apply(target, b)));
        return result;
    }
}
