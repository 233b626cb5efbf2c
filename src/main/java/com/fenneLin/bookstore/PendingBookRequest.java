/*
 * Pairs a fixed BookStoreClient with a mutable done flag and retry count, all three set by the
 * constructor.
 */
package com.fenneLin.bookstore;

class PendingBookRequest {
	final BookStoreClient task;
    boolean done;
    int retryCount;

    PendingBookRequest(BookStoreClient task, boolean done, int retryCount) {
        this.task = task;
        this.done = done;
        this.retryCount = retryCount;
    }
}
