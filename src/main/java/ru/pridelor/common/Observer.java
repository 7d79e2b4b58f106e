package ru.pridelor.common;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Listeners held by weak references, so a listener never keeps its owner alive. getListeners
 * yields null for one that was collected.
 */
public class Observer<T> {
    private final List<WeakReference<T>> mListeners = new CopyOnWriteArrayList<>();

    public void addWeakListener(T listener) {
        mListeners.add(new WeakReference<>(listener));
    }

    public Iterable<T> getListeners() {
        List<T> result = new ArrayList<>();
        for (WeakReference<T> reference : mListeners) {
            result.add(reference.get());
        }
        return result;
    }
}
