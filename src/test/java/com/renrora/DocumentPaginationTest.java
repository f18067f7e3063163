/*
 * Checks Page.of against in-memory DocumentRecord lists: page counts, slice contents, next and
 * previous flags, 1-based global numbering, and clamping of out-of-range page numbers. Two tests
 * keep a HashSet of record ids to model consent checkboxes that must persist while pages are
 * rebuilt. Every test builds fresh records with random ids, so assertions compare names, or ids
 * taken from that same list.
 */
package com.renrora;

import com.renrora.model.DocumentRecord;
import com.renrora.util.Page;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

@DisplayName("Document Vault & Consent Sharing Pagination Tests")
class DocumentPaginationTest {

    /**
     * Five items per page; every expected count in the tests follows from this value, e.g. 12
     * items give pages of 5, 5 and 2.
     */
    private static final int PAGE_SIZE = 5;

    /**
     * Builds count records that share one patient id, named Record_1 to Record_count and dated i
     * days before today, so list index k holds Record_(k+1); a count of 0 returns an empty list.
     */
    private List<DocumentRecord> createMockDocuments(int count) {
        List<DocumentRecord> list = new ArrayList<>();
        UUID patientId = UUID.randomUUID();
        for (int i = 1; i <= count; i++) {
            list.add(new DocumentRecord(
                    UUID.randomUUID(),
                    patientId,
                    "Record_" + i + ".pdf",
                    "PDF",
                    "150 KB",
                    "/vault/records/doc_" + i + ".pdf",
                    LocalDate.now().minusDays(i),
                    null
            ));
        }
        return list;
    }

    @Test
    @DisplayName("Empty list produces 1 page with 0 records and no next/prev")
    void testEmptyListPagination() {
        List<DocumentRecord> emptyList = createMockDocuments(0);
        // An empty list still reports page 1 of 1 rather than zero pages, so a caller always has a
        // valid current page.
        Page<DocumentRecord> page = Page.of(emptyList, 1, PAGE_SIZE);

        assertEquals(1, page.totalPages());
        assertEquals(1, page.page());
        assertEquals(0, page.totalItems());
        assertTrue(page.pageItems().isEmpty());
        assertFalse(page.hasNext(), "Empty list should not have next page");
        assertFalse(page.hasPrevious(), "Empty list should not have prev page");
    }

    @Test
    @DisplayName("Exactly 5 documents fit on single page without next/prev")
    void testExactSinglePage() {
        List<DocumentRecord> exactList = createMockDocuments(5);
        Page<DocumentRecord> page = Page.of(exactList, 1, PAGE_SIZE);

        assertEquals(1, page.totalPages());
        assertEquals(5, page.pageItems().size());
        // fromIndex is inclusive and toIndex exclusive, so the slice 0 to 5 covers all five items.
        assertEquals(0, page.fromIndex());
        assertEquals(5, page.toIndex());
        assertFalse(page.hasNext());
        assertFalse(page.hasPrevious());
    }

    @Test
    @DisplayName("12 documents split cleanly across 3 pages (5, 5, 2)")
    void testMultiPagePagination() {
        List<DocumentRecord> multiList = createMockDocuments(12);
        
        // Page 1
        Page<DocumentRecord> page1 = Page.of(multiList, 1, PAGE_SIZE);
        // 12 items at 5 per page round up to 3 pages.
        assertEquals(3, page1.totalPages());
        assertEquals(1, page1.page());
        assertEquals(5, page1.pageItems().size());
        assertEquals("Record_1.pdf", page1.pageItems().get(0).name());
        assertEquals("Record_5.pdf", page1.pageItems().get(4).name());
        assertTrue(page1.hasNext());
        assertFalse(page1.hasPrevious());
        // globalIndex is 1-based across the whole list: position 0 on page 1 is item 1 and
        // position 4 is item 5.
        assertEquals(1, page1.globalIndex(0));
        assertEquals(5, page1.globalIndex(4));

        // Page 2
        Page<DocumentRecord> page2 = Page.of(multiList, 2, PAGE_SIZE);
        assertEquals(2, page2.page());
        assertEquals(5, page2.pageItems().size());
        assertEquals("Record_6.pdf", page2.pageItems().get(0).name());
        assertEquals("Record_10.pdf", page2.pageItems().get(4).name());
        assertTrue(page2.hasNext());
        assertTrue(page2.hasPrevious());
        // On page 2 the offset is (2 - 1) * 5 = 5, so position 0 maps to 6 and position 4 to 10.
        assertEquals(6, page2.globalIndex(0));
        assertEquals(10, page2.globalIndex(4));

        // Page 3
        Page<DocumentRecord> page3 = Page.of(multiList, 3, PAGE_SIZE);
        assertEquals(3, page3.page());
        // The last page holds only the remainder, 12 - 10 = 2 items.
        assertEquals(2, page3.pageItems().size());
        assertEquals("Record_11.pdf", page3.pageItems().get(0).name());
        assertEquals("Record_12.pdf", page3.pageItems().get(1).name());
        assertFalse(page3.hasNext());
        assertTrue(page3.hasPrevious());
        assertEquals(11, page3.globalIndex(0));
        assertEquals(12, page3.globalIndex(1));
    }

    @Test
    @DisplayName("Page bounds clamping automatically corrects out-of-range requests")
    void testPageClamping() {
        // Seven items give ceil(7 / 5) = 2 pages.
        List<DocumentRecord> list = createMockDocuments(7); // 2 pages (5, 2)
        
        // Request page 99 -> should clamp to page 2
        Page<DocumentRecord> pClampedMax = Page.of(list, 99, PAGE_SIZE);
        assertEquals(2, pClampedMax.page(), "Page 99 should clamp to total pages (2)");
        // The clamped page 2 holds the last two items, Record_6 and Record_7.
        assertEquals(2, pClampedMax.pageItems().size());
        
        // Request page -5 -> should clamp to page 1
        Page<DocumentRecord> pClampedMin = Page.of(list, -5, PAGE_SIZE);
        assertEquals(1, pClampedMin.page(), "Page -5 should clamp to page 1");
        // Clamping up to page 1 returns the first full slice of five.
        assertEquals(5, pClampedMin.pageItems().size());
    }

    @Test
    @DisplayName("Multi-page document consent selection retains checked items across navigation")
    void testConsentSelectionStateAcrossPages() {
        List<DocumentRecord> multiList = createMockDocuments(12);
        
        // Simulate the user ticking consent checkboxes while navigating pages
        Set<java.util.UUID> consentSelection = new HashSet<>();
        
        // Go to page 1, select doc 1 and doc 3 (indices 0 and 2)
        Page<DocumentRecord> p1 = Page.of(multiList, 1, PAGE_SIZE);
        consentSelection.add(p1.pageItems().get(0).id()); // checked Record_1
        consentSelection.add(p1.pageItems().get(2).id()); // checked Record_3
        assertEquals(2, consentSelection.size());
        
        // Go to page 2, select doc 7 (Record_7)
        Page<DocumentRecord> p2 = Page.of(multiList, 2, PAGE_SIZE);
        assertTrue(p2.hasPrevious());
        // Position 1 on page 2 is list index 5 + 1 = 6, which is Record_7.
        consentSelection.add(p2.pageItems().get(1).id()); // checked Record_7
        assertEquals(3, consentSelection.size());
        
        // Go to page 3, verify none of its records are selected
        Page<DocumentRecord> p3 = Page.of(multiList, 3, PAGE_SIZE);
        // Page 3 holds only Record_11 and Record_12, and neither was added.
        for (DocumentRecord doc : p3.pageItems()) {
            assertFalse(consentSelection.contains(doc.id()));
        }
        
        // Go back to page 1 and verify persistence
        Page<DocumentRecord> p1Return = Page.of(multiList, 1, PAGE_SIZE);
        assertTrue(consentSelection.contains(p1Return.pageItems().get(0).id()), "Record 1 must remain selected");
        assertTrue(consentSelection.contains(p1Return.pageItems().get(2).id()), "Record 3 must remain selected");
        assertFalse(consentSelection.contains(p1Return.pageItems().get(1).id()), "Record 2 was not selected");
        
        // Toggle off doc 3
        consentSelection.remove(p1Return.pageItems().get(2).id());
        // Removing Record_3 leaves Record_1 and Record_7 in the set.
        assertEquals(2, consentSelection.size(), "Should have exactly 2 documents selected after unchecking Record 3");
        
        // Ensure doc_1 and doc_7 are still present
        assertTrue(consentSelection.contains(multiList.get(0).id())); // Record 1
        assertTrue(consentSelection.contains(multiList.get(6).id())); // Record 7 (index 6)
    }

    @Test
    @DisplayName("Select all on current page adds all page items to selection set")
    void testSelectAllOnPage() {
        List<DocumentRecord> multiList = createMockDocuments(8);
        Set<java.util.UUID> consentSelection = new HashSet<>();
        
        // Select All on page 1 (items 1-5)
        Page<DocumentRecord> p1 = Page.of(multiList, 1, PAGE_SIZE);
        // Adding every item on the current page models select-all; because a set is used, adding
        // an id that is already present leaves the count unchanged.
        for (DocumentRecord doc : p1.pageItems()) {
            consentSelection.add(doc.id());
        }
        assertEquals(5, consentSelection.size());
        
        // Select All on page 2 (items 6-8)
        Page<DocumentRecord> p2 = Page.of(multiList, 2, PAGE_SIZE);
        for (DocumentRecord doc : p2.pageItems()) {
            consentSelection.add(doc.id());
        }
        // Page 2 adds the remaining 8 - 5 = 3 items, so all eight ids are selected.
        assertEquals(8, consentSelection.size());
        assertEquals(multiList.size(), consentSelection.size());
    }
}
