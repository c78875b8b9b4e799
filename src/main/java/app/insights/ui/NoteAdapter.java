/*
 * Shows notes as list rows, each with a formatted date and a body rendered from Markdown.
 * onCreateViewHolder reads the 24-hour preference to pick a date pattern, loads the empty-state
 * label and builds a Markwon renderer. All three are stored in adapter fields that bindItem then
 * uses for every row. A note whose id is null is treated as the empty-state placeholder row.
 */
package app.insights.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import info.cyvatix.cyvatix.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.commonmark.node.Node;
import org.commonmark.node.SoftLineBreak;

import io.noties.markwon.MarkwonVisitor;
import io.noties.markwon.Markwon;
import io.noties.markwon.AbstractMarkwonPlugin;

import notes.NoteEntry;

public class NoteAdapter
            extends RecyclerView.Adapter {

    private ArrayList items;
    private SimpleDateFormat dateFormat;
    private String emptyText;
    private Markwon renderer;

    public NoteAdapter(final ArrayList items) {
        // This is a shallow copy of the caller's list; each element must be a NoteEntry, or
        // binding throws ClassCastException.
        this.items = new ArrayList<NoteEntry>(items);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int i) {
        bindItem((NoteViewHolder) holder, i);
    }

    public void bindItem(final NoteViewHolder holder, final int i) {
        holder.note = (NoteEntry) items.get(i);

        // A null id marks the placeholder row: the date view shows the "no notes" text and the
        // body view is hidden.
        if (holder.note.getId() != null) {
            // timestamp is stored in seconds
            holder.dateView.setText(dateFormat.format(new Date(holder.note.getTimestamp() * 1000L)));
            // parse builds a CommonMark node tree, render turns it into styled text, and
            // setParsedMarkdown applies that text to the body view together with any spans that
            // need the view.
            Node node = renderer.parse(holder.note.getText());
            Spanned spanned = renderer.render(node);
            renderer.setParsedMarkdown(holder.bodyView, spanned);
        } else {
            holder.dateView.setText(emptyText);
            holder.bodyView.setVisibility(View.GONE);
        }
    }

    @Override
    public NoteViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.listitem_note, parent, false);

        Context ctx = parent.getContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
        // The preference defaults to 24-hour format when it has never been set.
        boolean use24h = prefs.getBoolean(ctx.getString(R.string.prefvalue_24h), true);
        if (use24h) {
            // SimpleDateFormat uses the default locale with a pattern taken from resources; a
            // malformed pattern throws IllegalArgumentException here.
            dateFormat = new SimpleDateFormat(ctx.getString(R.string.date_time_weekday_24h));
        } else {
            dateFormat = new SimpleDateFormat(ctx.getString(R.string.date_time_weekday_12h));
        }
        emptyText = ctx.getString(R.string.no_notes);

        // Every soft line break in a note becomes a line break in the rendered text.
        renderer = Markwon.builder(ctx).usePlugin(new AbstractMarkwonPlugin() {
            @Override
            public void configureVisitor(MarkwonVisitor.Builder registrar) {
                // CommonMark parses a single newline inside a paragraph as a SoftLineBreak, which
                // Markwon renders as a space by default; this visitor replaces that handling for
                // every such node.
                registrar.on(SoftLineBreak.class, new MarkwonVisitor.NodeVisitor() {
                    @Override
                    public void visit(MarkwonVisitor visitor, Node node) {
                        handleNode(visitor, (SoftLineBreak) node);
                    }

                    public void handleNode(MarkwonVisitor visitor, SoftLineBreak softLineBreak) {
                        // ensureNewLine appends a newline only when the output does not already
                        // end in one, so a break never doubles an existing newline.
                        visitor.ensureNewLine();
                    }
                });
            }
        }).build();


        // The date format, the empty-state text and the renderer are rebuilt at each holder
        // creation and shared by all holders.
        return new NoteViewHolder(view);
    }


    /**
     * Item view holder.
     */
    public class NoteViewHolder extends RecyclerView.ViewHolder {
        public NoteEntry note;
        public View root;

        public TextView dateView;
        public TextView bodyView;

        public NoteViewHolder(View view) {
            super(view);

            root = view;

            dateView = view.findViewById(R.id.tv_listitem_note_date);
            bodyView = view.findViewById(R.id.tv_listitem_note_body);
        }

        @Override
        public String toString() {
            // The description includes the rendered body text.
            return super.toString() + " '" + bodyView.getText() + "'";
        }
    }
}
