package com.fenneLin.bookstore;

/**
 * Manager is fixed at construction; the done flag and retry count stay mutable.
 */
class PendingCategoryRequest {
	final BookStoreManager task;
    boolean done;
    int retryCount;

    PendingCategoryRequest(BookStoreManager task, boolean done, int retryCount) {
        this.task = task;
        this.done = done;
        this.retryCount = retryCount;
    }
}
