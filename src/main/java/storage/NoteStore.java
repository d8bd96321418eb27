/*
 * Reads and writes rows of the note table through the database handle inherited from
 * PortfolioDatabase, so open() must have been called before any method here.
 */
package storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.telderix.mobile.hke.MyApplication;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import model.Note;

public class NoteStore extends PortfolioDatabase {

	public NoteStore(Context ctx) {
		super(ctx);
	}

	/**
	 * Retrieve notes of a certain stock, newest first
	 */
	public List<Note> getNotes(String stockCode) {
		List<Note> noteList = new ArrayList<Note>();
		Cursor c;
		// Ordering by descending _id puts the latest inserted note first, independent of
		// note_date.
		c = database.rawQuery("select _id, stock_code, note_date, note_content from note where stock_code=? order by _id desc", new String[] { stockCode });
		while (c.moveToNext()) {
			Note note = new Note();
			note.id = c.getLong(0);
			note.stockCode = c.getString(1);
			note.noteDate = new Date(c.getLong(2));
			note.content = c.getString(3);
			noteList.add(note);
		}
		c.close();
		return noteList;
	}

	public long addNote(String stockCode, String noteContent) {
		ContentValues cv = new ContentValues();
		cv.put("stock_code", stockCode);
		// A note's watchlist_id comes from MyApplication.selectedWatchlistId, unlike trades, which use
		// tradeWatchlistId.
		cv.put("watchlist_id", Long.valueOf(MyApplication.selectedWatchlistId));
		// Stored as epoch milliseconds and read back as a Date by getNotes.
		cv.put("note_date", new Date().getTime());
		cv.put("note_content", noteContent);
		// Returns the new row id, or -1 if the insert fails.
		return database.insert("note", null, cv);
	}

	public void deleteNote(Long id) {
		// The id is bound as text; the INTEGER affinity of _id converts it before the comparison.
		database.execSQL("delete from note where _id = ?", new String[] { "" + id });
	}

	public void updateNote(Long id, String noteContent) {
		database.execSQL("update note set note_content =? where _id=?", new String[] { noteContent, "" + id });
	}

}
