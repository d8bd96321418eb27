/*
 * Checks NoteStore and PortfolioManager against the app database. Notes are added, edited and
 * deleted by the ids that addNote returns, and are listed per stock, newest first. For
 * PortfolioManager, a short code such as "5" counts as the same stock as "0005.HK". Membership is
 * only checked within the list whose id is in MyApplication.selectedWatchlistId.
 */
package storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.telderix.mobile.hke.MyApplication;

import java.util.Collections;
import java.util.List;

import model.Note;
import model.WatchlistStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StoresTest {

    @Test
    public void noteStoreAddsUpdatesAndDeletesNotesNewestFirst() {
        NoteStore notes = new NoteStore(MyApplication.getAppContext());
        notes.open();
        // addNote returns the row id that updateNote and deleteNote take.
        long first = notes.addNote("0005.HK", "first");
        long second = notes.addNote("0005.HK", "second");
        notes.addNote("0700.HK", "other stock");

        notes.updateNote(first, "first, edited");
        List<Note> list = notes.getNotes("0005.HK");
        assertEquals(2, list.size());
        // The note added later comes first, and editing the older one does not move it to the top.
        assertEquals("second", list.get(0).content);
        assertEquals("first, edited", list.get(1).content);

        notes.deleteNote(second);
        list = notes.getNotes("0005.HK");
        assertEquals(1, list.size());
        assertEquals(Long.valueOf(first), list.get(0).id);
        notes.close();
    }

    @Test
    public void portfolioManagerAddsRemovesAndFindsStocksOfTheSelectedList() {
        PortfolioManager pm = new PortfolioManager(MyApplication.getAppContext());
        // isInWatchlist, add and remove are called without open, while getGroupEntries below is
        // wrapped in open and close.
        assertFalse(pm.isInWatchlist("0005.HK"));

        pm.add("0005.HK", "HSBC");
        // "5" and "0005.HK" are the same stock, so the frequency of 1 below shows that the second
        // add made no duplicate entry.
        pm.addToWatchlist("5", "HSBC");
        assertTrue(pm.isInWatchlist("5"));
        pm.open();
        List<String> entries = pm.getGroupEntries(MyApplication.selectedWatchlistId);
        pm.close();
        assertEquals(1, Collections.frequency(entries, "0005.HK|HSBC"));

        pm.remove("0005.HK");
        assertFalse(pm.isInWatchlist("0005.HK"));

        // Only the selected list counts: the seeded 0857.HK is in Favourite, not in a new list.
        String favourite = MyApplication.selectedWatchlistId;
        assertTrue(pm.isInWatchlist("857"));
        // isInWatchlist follows the static selected id, which is restored in finally so that later
        // tests still see Favourite.
        MyApplication.selectedWatchlistId = "" + WatchlistStore.addItem("Other");
        try {
            assertFalse(pm.isInWatchlist("857"));
        } finally {
            MyApplication.selectedWatchlistId = favourite;
        }
    }
}
