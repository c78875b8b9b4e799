/*
 * Lists NoteEntry items as a date line above a note body rendered from Markdown.
 * onCreateViewHolder sets up two shared fields: a date format chosen from the user's 24-hour
 * preference, and a Markwon renderer whose plugin turns soft line breaks into real new lines.
 * bindItem uses both fields for each row. An item whose id is null shows the no-notes text in the
 * date view and hides the body.
 */
package app.insights.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import info.cyvatix.cyvatix.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import io.noties.markwon.AbstractMarkwonPlugin;
import io.noties.markwon.Markwon;
import io.noties.markwon.MarkwonVisitor;

import notes.NoteEntry;

import org.commonmark.node.Node;
import org.commonmark.node.SoftLineBreak;

public class NoteAdapter extends RecyclerView.Adapter {

    /**
     * Notes list
     */
    private ArrayList items;

    /**
     * Date format
     */
    private SimpleDateFormat dateFormat;

    /**
     * placeholder text
     */
    private String emptyText;

    /**
     * Markdown renderer
     */
    private Markwon markwon;

    /**
     * Constructor
     * @param items data model
     */
    public NoteAdapter(ArrayList<NoteEntry> items) {
        // Copies the entries into a new list, so later changes to the caller's list do not alter
        // what is shown; the entries themselves are shared.
        this.items = new ArrayList<>(items);
    }

    /**
     * Bind view to data
     * @param holder view holder instance
     * @param position data index
     */
    public void bindItem(final NoteViewHolder holder, int position) {
        // bind item data
        holder.item = (NoteEntry) items.get(position);
        // format date
        if(holder.item.getId() != null) {
            // The timestamp is in seconds and Date expects milliseconds. Multiplying by 1000L
            // makes the product a long, so a value such as 1700000000 seconds does not overflow as
            // an int multiplication would.
            holder.date.setText(dateFormat.format(new Date(holder.item.getTimestamp() * 1000L)));
            // set text
            Node node = markwon.parse(holder.item.getText());
            // Parsing and rendering are done as separate steps so that setParsedMarkdown can apply
            // the finished spans to the body view.
            Spanned spanned = markwon.render(node);
            markwon.setParsedMarkdown(holder.note, spanned);
        } else {
            // show empty item
            holder.date.setText(emptyText);
            // Hides the body so that only the placeholder line shows for this item.
            holder.note.setVisibility(View.GONE);
        }
    }

    /**
     * Each call rebuilds the date format and the renderer on shared fields, so all holders use the
     * settings read by the most recent call. The 24-hour flag defaults to true when the preference
     * is unset.
     */
    @NonNull
    @Override
    public NoteViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // get view
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_note, parent, false);
        // create new view holder
        NoteViewHolder viewHolder = new NoteViewHolder(view);
        // get context
        Context context = parent.getContext();
        // get preferences
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        // get time format
        boolean use24Hour = preferences.getBoolean(context.getString(R.string.prefvalue_24h), true);
        // set format
        if(use24Hour)
            dateFormat = new SimpleDateFormat(context.getString(R.string.date_time_weekday_24h));
        else
            dateFormat = new SimpleDateFormat(context.getString(R.string.date_time_weekday_12h));
        // set placeholder text
        emptyText = context.getString(R.string.no_notes);
        // create markdown renderer
        markwon = Markwon.builder(context)
                .usePlugin(new AbstractMarkwonPlugin() {
                    @Override
                    public void configureVisitor(MarkwonVisitor.Builder registrar) {
                        // render soft line breaks as new lines
                        registrar.on(SoftLineBreak.class, new MarkwonVisitor.NodeVisitor() {
                            @Override
                            public void visit(MarkwonVisitor visitor, Node node) {
                                // The registered visitor receives a plain Node, so it casts and
                                // forwards to the typed overload below.
                                visit(visitor, (SoftLineBreak)node);
                            }
                            public void visit(MarkwonVisitor visitor, SoftLineBreak softLineBreak) {
                                // Forcing a new line here makes a single line break in the note
                                // text start a new line on screen.
                                visitor.forceNewLine();
                            }
                        });
                    }
                })
                .build();
        // return connected viewHolder
        return viewHolder;
    }

    @Override
    public int getItemCount() {
        // return list size
        return items.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // bind view to data
        bindItem((NoteViewHolder)holder, position);
    }

    /**
     * ViewHolder implementation
     * Note: provides a reference to views for each data item
     */
    public class NoteViewHolder extends RecyclerView.ViewHolder{
        public View rootView;
        public NoteEntry item;
        public TextView date;
        public TextView note;

        public NoteViewHolder(View v) {
            super(v);
            rootView = v;
            // bind views
            date = v.findViewById(R.id.tv_listitem_note_date);
            note = v.findViewById(R.id.tv_listitem_note_body);
        }

        @NonNull
        @Override
        public String toString() {
            // Includes the rendered note text so holders can be told apart in logs.
            return super.toString() + " '" + note.getText() + "'";
        }
    }
}
