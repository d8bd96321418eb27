/*
 * Lists the notes saved for one stock, whose code comes in the Intent extras, and lets the user
 * add, edit and delete them. Each change opens a NoteStore, makes one call and closes it, and then
 * refreshNotes reloads the whole list into the NoteAdapter. Adding and editing run through
 * NoteDialogFragment, which reads the static stock field and calls refreshNotes on the
 * NoteActivity it is attached to. Deleting goes through a confirmation AlertDialog. When the stock
 * has no notes, the add dialog opens as soon as the screen is created.
 */
package com.telderix.mobile.hke;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.List;

import app.adapter.NoteAdapter;

import storage.NoteStore;

import com.google.android.gms.ads.AdRequest;

import model.Note;

public class NoteActivity extends AppCompatActivity {

    private NoteAdapter noteAdapter;
    private FirebaseAnalytics analytics;

    /**
     * Static so the static NoteDialogFragment can pass it to addNote; each onCreate overwrites it,
     * so it holds the stock of the most recently created NoteActivity.
     */
    static String stock;
    String name;


    /**
     * Opens a new NoteStore for every load and closes it before returning the notes of the current
     * stock.
     */
    private List<Note> loadNotes() {

        NoteStore helper = new NoteStore(this);
        helper.open();
        List<Note> notes = helper.getNotes(stock);
        helper.close();
        return notes;
    }

    /**
     * A null note opens the dialog in add mode; otherwise setNote puts it in edit mode before it
     * is shown.
     */
    private void showNoteDialog(Note note) {

        FragmentManager fm = getFragmentManager();
        NoteDialogFragment dialog = new NoteDialogFragment();
        if (note != null) {
            dialog.setNote(note);
        }
        dialog.show(fm, "note_item");
    }


    /**
     * Replaces the adapter's whole list instead of patching it; it is called after a delete and
     * after the dialog's OK.
     */
    public void refreshNotes() {

        noteAdapter.setNotes(loadNotes());
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_note);

        Toolbar toolbar = findViewById(R.id.my_toolbar);

        // Set for action bar
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        AdView mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        analytics = FirebaseAnalytics.getInstance(this);

        Bundle extras = getIntent().getExtras();
        // Extras must be present, or getExtras returns null and this line throws.
        stock = extras.getString("stock");
        name = extras.getString("name");

        FloatingActionButton fab_add = findViewById(R.id.note_list_fab_add);
        fab_add.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                analytics.logEvent("add_note", null);

                showNoteDialog(null);
            }
        });

        RecyclerView    recyclerView;
        LinearLayoutManager layoutManager;

        recyclerView = findViewById(R.id.note_list);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        List<Note> notes = loadNotes();

        noteAdapter = new NoteAdapter(notes, this);
        recyclerView.setAdapter(noteAdapter);

        noteAdapter.setOnNoteActionListener(new NoteAdapter.OnNoteActionListener() {

            @Override
            public void onNoteAction(View v, final Note note) {

                // The adapter reports every note action through this one listener, and the view id
                // decides the outcome: the delete button asks for confirmation, and any other view
                // opens the note for editing.
                if (v.getId() == R.id.note_item_btn_delete) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(
                            NoteActivity.this
                    );
                    builder.setTitle("Remove Note");
                    builder.setMessage("Confirm remove this note?")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            // Yes deletes by note id and reloads the list; No only cancels and
                            // leaves the list as it was.
                            public void onClick(DialogInterface dialog, int id) {

                                NoteStore helper = new NoteStore(NoteActivity.this);
                                helper.open();
                                helper.deleteNote(note.id);
                                helper.close();
                                refreshNotes();
                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

                    builder.create().show();

                } else {

                    showNoteDialog(note);
                }
            }
        });

        // With no notes yet, the add dialog opens straight away.
        if (noteAdapter.getItemCount() == 0) {

            showNoteDialog(null);
        }

        // Logs select_content with content_type stock_info and item_id note; OfficerActivity sends
        // the same event with item_id officer.
        Bundle params = new Bundle();
        params.putString("content_type", "stock_info");
        params.putString("item_id", "note");
        analytics.logEvent("select_content", params);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_note, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Edits one note or creates a new one. It must be attached to a NoteActivity, because onAttach
     * casts the host and onClick uses it for NoteStore and refreshNotes.
     */
    public static class NoteDialogFragment extends DialogFragment
        implements View.OnClickListener {

        public final String TAG = NoteDialogFragment.class.getName();

        private Note note = null;
        private NoteActivity noteActivity;

        private Button okButton;
        private Button cancelButton;
        private EditText contentEditText;


        public void setNote(Note note) {
            this.note = note;
            // Kept in the arguments too, so a dialog recreated after rotation still edits this note.
            Bundle args = new Bundle();
            // note must be non-null here, because its id and content are read straight away.
            args.putLong("note_id", note.id);
            args.putString("note_content", note.content);
            setArguments(args);
        }

        @Override
        public void onAttach(Activity activity) {

            super.onAttach(activity);

            noteActivity = (NoteActivity)activity;
        }


        @Override
        public void onClick(View v) {

            int id = v.getId();
            // The OK case has no break, so after saving and refreshing it falls through to
            // dismiss; Cancel only dismisses.
            switch (id) {

                case R.id.note_dialog_ok:
                    String content = contentEditText.getText().toString();
                    NoteStore helper = new NoteStore(noteActivity);
                    helper.open();

                    // A new note is stored only when the text is non-empty; an existing note is
                    // updated with whatever text is present, empty text included.
                    if (note == null) {
                        if (!content.isEmpty()) {
                            // Uses the static stock, which is the stock of the most recently
                            // created NoteActivity.
                            helper.addNote(stock, content);
                        }
                    } else {
                        helper.updateNote(note.id, content);
                    }

                    helper.close();

                    noteActivity.refreshNotes();

                case R.id.note_dialog_cancel:
                    dismiss();
            }
        }


        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            View view = inflater.inflate(R.layout.dialog_note_item, null, false);

            contentEditText = view.findViewById(R.id.note_dialog_content);
            okButton = view.findViewById(R.id.note_dialog_ok);
            cancelButton = view.findViewById(R.id.note_dialog_cancel);

            cancelButton.setOnClickListener(this);
            okButton.setOnClickListener(this);

            // Set the title of the dialog
            Resources res = getResources();
            getDialog().setTitle(res.getString(R.string.note_title));

            // Prefill depends on setNote having been called before the view is created, or on the
            // arguments it left when the dialog is recreated.
            if (note == null && getArguments() != null) {
                // Only id and content are restored from the arguments, which is all this dialog
                // reads or writes.
                note = new Note();
                note.id = getArguments().getLong("note_id");
                note.content = getArguments().getString("note_content");
            }
            if (note != null) {
                contentEditText.setText(note.content);
            }

            return view;
        }
    }
}
