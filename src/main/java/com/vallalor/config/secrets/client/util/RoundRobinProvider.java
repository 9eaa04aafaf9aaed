package com.vallalor.config.secrets.client.util;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * A simple round robin list implementation.
 * It uses a queue. It removes the head item and readds it to the end of the queue.
 *
 */
public class RoundRobinProvider<T> {
    /** The queue to track the elements of the provider. **/
    private final Queue<T> m_queue;

    /**
     * Constructor of the RoundRobinProvider.
     * @param elements The list of elements that should be part of the RoundRobinProvider.
     */
    public RoundRobinProvider(final List<T> elements) {
        // The list is copied, so later changes to the caller's list do not affect rotation order.
        m_queue = new LinkedList<>(elements);
    }

    /**
     * Grabs the next item in the Queue.
     * @return The next item in the queue.
     */
    public T next() {
        // Throws NoSuchElementException when built from an empty list; the queue is not
        // synchronized.
        T element = m_queue.remove();
        m_queue.add(element);

        return element;
    }
}
