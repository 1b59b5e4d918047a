package com.milerex.h5pkg

/** Orders map entries by their string key. */
class EntryKeyComparator<T> : Comparator<Map.Entry<String, T>> {
    /**
     * Uses plain String.compareTo order, so it is case-sensitive and uppercase letters sort before
     * lowercase.
     */
    override fun compare(a: Map.Entry<String, T>, b: Map.Entry<String, T>): Int = compareValues(a.key, b.key)
}
