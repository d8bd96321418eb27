package com.telderix.mobile.hke;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;

import finance.QuoteSearch;

/**
 * Suggestions for the search box (res/xml/searchable.xml) from QuoteSearch.getSuggestions. A
 * chosen row sends SearchActivity an ACTION_VIEW intent whose data is the row's symbol and whose
 * extra data is its name.
 */
public class SuggestionProvider extends ContentProvider {

    private static final String[] COLUMNS = {BaseColumns._ID, SearchManager.SUGGEST_COLUMN_TEXT_1,
            SearchManager.SUGGEST_COLUMN_TEXT_2, SearchManager.SUGGEST_COLUMN_INTENT_DATA,
            SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA};

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * The typed text comes as the selection argument (searchSuggestSelection " ?"), or else as the
     * last path segment. Suggestions are "symbol|name".
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String query = selectionArgs != null && selectionArgs.length > 0 ? selectionArgs[0] : uri.getLastPathSegment();
        MatrixCursor cursor = new MatrixCursor(COLUMNS);
        if (query == null || SearchManager.SUGGEST_URI_PATH_QUERY.equals(query) || query.trim().isEmpty()) {
            return cursor;
        }
        int id = 0;
        for (String suggestion : QuoteSearch.getSuggestions(query.trim())) {
            String[] cols = suggestion.split("\\|", -1);
            String name = cols.length > 1 ? cols[1] : "";
            cursor.addRow(new Object[]{id++, cols[0], name, cols[0], name});
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return SearchManager.SUGGEST_MIME_TYPE;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
