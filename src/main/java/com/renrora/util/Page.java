package com.renrora.util;

import java.util.Collections;
import java.util.List;

/**
 * Immutable slice of a result list.
 *
 * <p>Carries everything a renderer needs to show:</p>
 * <ul>
 *   <li>the page items themselves,</li>
 *   <li>the 1-based current page,</li>
 *   <li>the total number of pages,</li>
 *   <li>the total number of items in the full list, and</li>
 *   <li>the half-open index range the page covers (so the UI can show
 *       {@code "Page 2 of 4 (items 6-10 of 18)"}).</li>
 * </ul>
 *
 * <p>Construct via {@link #of(List, int, int)} — the factory clamps the
 * page and computes derived fields so callers don't.</p>
 */
public record Page<T>(
        List<T> pageItems,
        int page,
        int totalPages,
        int totalItems,
        int fromIndex,
        int toIndex,
        int pageSize) {

    /** Default page size used when callers omit one. */
    public static final int DEFAULT_PAGE_SIZE = 5;

    /**
     * Slices {@code allItems} into the requested 1-based page using the
     * default page size of {@value #DEFAULT_PAGE_SIZE}.
     */
    public static <T> Page<T> of(List<T> allItems, int page) {
        return of(allItems, page, DEFAULT_PAGE_SIZE);
    }

    /**
     * Slices {@code allItems} into the requested 1-based page.
     *
     * <p>Out-of-range pages are clamped to the nearest valid page rather
     * than throwing, so there is always something to render.</p>
     *
     * @throws IllegalArgumentException when {@code pageSize <= 0}
     */
    public static <T> Page<T> of(List<T> allItems, int page, int pageSize) {
        if (pageSize <= 0) {
            throw new IllegalArgumentException("pageSize must be greater than 0");
        }
        if (allItems == null || allItems.isEmpty()) {
            return new Page<>(Collections.emptyList(), 1, 1, 0, 0, 0, pageSize);
        }
        int total = allItems.size();
        int totalPages = Math.max(1, (int) Math.ceil(total / (double) pageSize));
        int clampedPage = Math.min(Math.max(1, page), totalPages);
        int from = (clampedPage - 1) * pageSize;
        int to = Math.min(from + pageSize, total);
        List<T> slice = (from >= total)
                ? Collections.emptyList()
                : allItems.subList(from, to);
        return new Page<>(slice, clampedPage, totalPages, total, from, to, pageSize);
    }

    /** {@code true} when there is another page after this one. */
    public boolean hasNext() {
        return page < totalPages;
    }

    /** {@code true} when there is a page before this one. */
    public boolean hasPrevious() {
        return page > 1;
    }

    /**
     * 1-based position in the full list of the item at
     * {@code localIndexZeroBased} within {@code pageItems}.
     */
    public int globalIndex(int localIndexZeroBased) {
        return fromIndex + localIndexZeroBased + 1;
    }
}
