package com.lorvino.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * The index maps each key to the same object held in items. With a comparator, items are kept
 * sorted and searched by binary search; without one, they stay in insertion order and are scanned.
 */
public class LockedSortedMap<K, V> {

    protected Comparator<? super V> comparator;

    protected ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

    protected ArrayList<V> items = new ArrayList<V>();

    protected HashMap<K, V> index = new HashMap<K, V>();

    public LockedSortedMap() {
    }

    /**
     * Clears the SortedList so that it contains 0 elements.
     */
    public void clear() {
        try {
            lock.writeLock().lock();
            items.clear();
            index.clear();
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Returns the value at the specified location in the SortedList.
     *
     * @param location The location to retrieve the value from.
     * @return The value at the specified location in the SortedList.
     */
    public V getAt(int location) {
        try {
            lock.readLock().lock();
            if(location>=0 && location<items.size()){
                return items.get(location);
            }
            return null;
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Returns the index of the specified key in the SortedList.
     *
     * @param key The key to retrieve the index from.
     * @return The index of the specified key in the SortedList.
     */
    public int indexOf(K key) {
        try {
            lock.readLock().lock();
            V item = index.get(key);
            // With a comparator, binary search returns an element that compares equal, which may
            // be a different one when ties exist.
            return (item != null) ? indexOfValue(item) : -1;
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Returns the key at the specified location in the SortedList.
     *
     * @param location The location to retrieve the key from.
     * @return The key at the specified location in the SortedList.
     */
    public K keyAt(int location) {
        try {
            lock.readLock().lock();
            if(location>=0 && location<items.size()){
                V item = items.get(location);
                Iterator<Map.Entry<K, V>> iterator = index.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<K, V> entry = iterator.next();
                    // Matching is by identity and scans the whole index, so cost grows with size.
                    if (entry.getValue() == item) {
                        return entry.getKey();
                    }
                }
                return null;
            }
            return null;
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Returns the index of the specified value in the SortedList.
     *
     * @param item The item to retrieve the index from.
     * @return The index of the specified key in the SortedList.
     */
    protected int indexOfValue(V item) {
        // The read lock is reentrant for a thread already holding the write lock, which is how put
        // can call this. A negative result means not found.
        try {
            lock.readLock().lock();
            return (comparator != null) ? Collections.binarySearch(items, item, this.comparator) : items.indexOf(item);
        } finally {
            lock.readLock().unlock();
        }
    }

    
    /**
     * Puts a new item -- will force a re-sort, or updates and repositions an existing one
     *
     * @param key the key
     * @param value the value
     * @return the result of the change
     */
    public UpsertResult<V> put(K key, V value) {
        // A new key is appended, sorted and reported as INSERT. For an existing key, the value is
        // replaced in place and re-sorted: UPDATE if its position is unchanged, REPLACE if it
        // moved.
        UpsertResult<V> res = new UpsertResult<V>();
        try {
            lock.writeLock().lock();
            V oldItem = index.get(key);

            if (oldItem == null) {
                items.add(value);
                sort();
                int newIndex = indexOfValue(value);
                res.change = ChangeType.INSERT;
                res.value = value;
            } else {

                int oldIndex = -1;
                for (int i = 0; i < items.size(); i++) {
                    if (items.get(i) == oldItem) {
                        oldIndex = i;
                        break;
                    }
                }

                if (oldIndex >= 0) {
                    items.set(oldIndex, value);
                    sort();
                    if (oldIndex == indexOfValue(value)) {
                        res.change = ChangeType.UPDATE;
                        res.value = value;
                    } else {
                        res.change = ChangeType.REPLACE;
                        res.value = value;
                    }
                }
            }
            // The index is updated on every path, including when the old value was not found in
            // the list.
            index.put(key, value);
        } catch (Exception e) {
            // Errors are swallowed; the result carries whatever change was set before the failure.
            e.printStackTrace();
        } finally {
            lock.writeLock().unlock();
        }
        return res;
    }
    /**
     * Appends a new item without locking and without re-sorting.
     *
     * @param key the key
     * @param value the value
     */
    public void appendUnsorted(K key, V value) {
        // Takes no lock and does not sort. Callers must call sort() before relying on order or
        // lookups, and must keep other threads out meanwhile.
        try {
            items.add(value);
            index.put(key, value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the number of elements that this SortedList contains.
     *
     * @return The number of elements that this SortedList contains.
     */
    public int size() {
        try {
            lock.readLock().lock();
            return items.size();
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Ensures that the items in the SortedList are in the correct order
     */
    public void sort(){
        try {
            lock.writeLock().lock();
        if(comparator!=null){
            try{
                // Requests the legacy merge sort before sorting. Any exception from sorting is
                // swallowed, leaving the list as the sort left it.
                System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");
                Collections.sort(items, comparator);
            } catch (Exception e){
        // silent death
            }
        }
        } finally {
            lock.writeLock().unlock();
        }
    }
}
