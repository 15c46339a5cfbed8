/*
 * Pairs a collection of items with a total count, which is held apart from the collection's size.
 * NULL is a shared empty instance with a count of zero. The one-argument constructor takes the
 * count from the collection's size.
 */
package com.dorsatec.kernel.db.dao;

import com.dorsatec.kernel.marshal.Inline;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class ListWrapper<T> {
    public static ListWrapper NULL = new ListWrapper(0, Collections.emptyList());

    private long totalCount;
    @Inline(false)
    private Collection items;

    public ListWrapper(Number totalCount, Collection items) {
        // Accepts any Number and truncates it with longValue, so 12.7 is stored as 12.
        this.totalCount = totalCount.longValue();
        this.items = items;
    }

    public ListWrapper(Collection items) {
        // A list of 3 items gives totalCount 3. A null collection gives 0 and a new empty
        // ArrayList.
        this(items==null ? 0 : items.size(), items==null ? new ArrayList(): items);
    }

    public long getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(long totalCount) {
        this.totalCount = totalCount;
    }

    public Collection getItems() {
        return items;
    }

    public void setItems(List items) {
        this.items = items;
    }
}
