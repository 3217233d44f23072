/*
 * The result callback of the app's background tasks: onSuccess with the task's result, or
 * onError when it failed, was cancelled or had nothing to give.
 */
package com.elnovik.tasks;

public interface TaskListener<T> {
    void onSuccess(T result);

    void onError();
}
