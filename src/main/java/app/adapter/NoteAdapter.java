/*
 * A RecyclerView adapter over a replaceable list of notes. onCreateViewHolder inflates note_item
 * rows and onBindViewHolder fills each row's date and text from the note at that position. Each
 * ViewHolder listens to its row's two buttons itself and reports the clicked note to the listener
 * set through setOnNoteActionListener.
 */
package app.adapter;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import model.Note;

import com.telderix.mobile.hke.R;

import java.util.List;

/**
 * Notes of one stock. The edit and delete buttons of a row hand the clicked view and its note to
 * the OnNoteActionListener, which tells them apart by the view's id.
 */
public class NoteAdapter extends RecyclerView.Adapter<NoteAdapter.ViewHolder> {

    public interface OnNoteActionListener {
        void onNoteAction(View v, Note note);
    }

    /**
     * Held by reference, not copied. It may be null, which getItemCount turns into zero rows, so
     * binding and clicks never index into it.
     */
    private List<Note> notes;
    private Context context;
    private OnNoteActionListener listener;

    public NoteAdapter(List<Note> notes, Context context) {
        this.notes = notes;
        this.context = context;
    }

    /**
     * Replaces the whole list and rebinds every row. A null list shows no rows.
     */
    public void setNotes(List<Note> notes) {
        this.notes = notes;
        notifyDataSetChanged();
    }

    public void setOnNoteActionListener(OnNoteActionListener listener) {
        this.listener = listener;
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView date;
        TextView content;

        ViewHolder(View itemView) {
            super(itemView);
            date = itemView.findViewById(R.id.note_item_date);
            content = itemView.findViewById(R.id.note_item_content);
            // The holder is the click listener for both buttons, so onClick passes the clicked
            // view itself and the receiver can check its id.
            itemView.findViewById(R.id.note_item_btn_edit).setOnClickListener(this);
            itemView.findViewById(R.id.note_item_btn_delete).setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position is read when the click happens, not at bind time, so a row that has
            // moved gets its current note. Clicks on a row being removed (NO_POSITION), or before
            // any listener is set, are dropped.
            int position = getAdapterPosition();
            if (listener != null && position != RecyclerView.NO_POSITION) {
                listener.onNoteAction(v, notes.get(position));
            }
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.note_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Note note = notes.get(position);
        // HH is the 24-hour clock, so a note at 2:05 pm shows 14:05.
        holder.date.setText(DateFormat.format("yyyy-MM-dd HH:mm", note.noteDate));
        holder.content.setText(note.content);
    }

    @Override
    public int getItemCount() {
        return (notes != null) ? notes.size() : 0;
    }
}
