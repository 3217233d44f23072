/*
 * TaskListener for a task that gives two results at once (e.g. an item's metadata and its
 * comments).
 */
package com.elnovik.tasks;

public interface TaskListener2<A, B> {
    void onSuccess(A first, B second);

    void onError();
}
