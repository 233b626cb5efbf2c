package com.fenneLin.bookstore;

/**
 * The tag of a chapter list request. Manager is fixed at construction; the background flag and the
 * page (from 1) stay mutable.
 */
class PendingCategoryRequest {
	final BookStoreManager task;
    boolean background;
    int page;

    PendingCategoryRequest(BookStoreManager task, boolean background, int page) {
        this.task = task;
        this.background = background;
        this.page = page;
    }
}
