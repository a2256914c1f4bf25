package com.lorretor.android.endlessviews;

/**
 * Asked for more items as an endless component moves: {@code count} pages moved, and the index of
 * the new page counted from the start.
 */
public interface EndlessFetcher {
    void fetchNext(int count, int itemsElapsed);

    void fetchPrevious(int count, int itemsElapsed);
}
