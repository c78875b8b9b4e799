package app.log;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.Spannable;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.text.util.Linkify;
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

import app.text.links.MovementMethodRenderer;
import notes.NoteEntry;
import org.commonmark.node.Node;
import org.commonmark.node.SoftLineBreak;
import io.noties.markwon.MarkwonVisitor;
import io.noties.markwon.Markwon;
import io.noties.markwon.AbstractMarkwonPlugin;

/**
 * Specific {@link RecyclerView.Adapter} for notes that integrates a simple
 * string filter to display entries that match a search criterion
 */
public class NoteListAdapter extends RecyclerView.Adapter {

    /**
     * ViewHolder for note list items.
     */
    public class NoteViewHolder extends RecyclerView.ViewHolder {

        /**
         * Root of ViewHolder for easy access
         */
        public final View root;

        /**
         * UI related to the time when the note was logged.
         */
        public TextView dateView;

        /**
         * UI element for the body of the note.
         */
        public TextView bodyView;

        /**
         * Holds the data for this item.
         */
        public NoteEntry note;

        /**
         * Create a new note view holder and set members for easy access.
         * @param v Base view for this item
         */
        public NoteViewHolder(View v) {
            super(v);
            root = v;
            dateView = v.findViewById(R.id.tv_listitem_note_date);
            bodyView = v.findViewById(R.id.tv_listitem_note_body);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + bodyView.getText() + "'";
        }
    }

    /**
     * Formatter to display a time stamp.
     */
    private SimpleDateFormat dateFormat;

    /**
     * Placeholder text to display when there are no notes.
     */
    private String emptyText;

    /**
     * Renderer that turns the note text into styled text.
     */
    private Markwon renderer;

    /**
     * Listener for callbacks when an item is selected.
     */
    private NoteClickListener listener;

    /**
     * List reference that contains all initially displayed data.
     */
    private ArrayList allNotes;

    /**
     * List reference that contains the filtered subset of notes matching a query.
     */
    private ArrayList filteredNotes;

    /**
     * Filter query applied when filtering notes.
     */
    private String filterQuery = "";

    /**
     * Listener interface to react to note selection.
     */
    public interface NoteClickListener {
        /**
         * Called when a note is selected.
         * @param timestamp Id in the database of the selected note
         */
        void onNoteClick(long timestamp);

    }

    /**
     * Create a new adapter for notes.
     * @param notes Data to display
     * @param listener Listener to act upon selection
     */
    public NoteListAdapter(ArrayList notes, NoteClickListener listener) {
        this.allNotes = new ArrayList(notes);
        this.filteredNotes = new ArrayList(notes);
        this.listener = listener;
    }

    /**
     * Filter the displayed list of notes by a filter query.
     */
    private void applyFilter() {
        // The list is rebuilt rather than cleared, so a caller never sees it change in place;
        // notifyDataSetChanged below must follow every rebuild.
        filteredNotes = new ArrayList();
        // match the note text case-insensitively against the lowercase query
        if (filterQuery != null && !filterQuery.equals("") && allNotes != null) {
            for (Object o : allNotes) {
                NoteEntry n = (NoteEntry) o;
                // The query was lowercased in setFilter, so only the note text is lowercased here.
                // Notes whose text is null never match a non-empty query.
                if (n.getText() != null && n.getText().toLowerCase().contains(filterQuery)) {
                    filteredNotes.add(n);
                }
            }
        } else {
            // An empty or null query shows every note. This branch copies allNotes, so it fails if
            // allNotes is null.
            filteredNotes = new ArrayList(allNotes);
        }
        notifyDataSetChanged();
    }

    /**
     * Set a new filter to apply to the notes.
     *
     * @param filter Filter string
     */
    public void setFilter(String filter) {
        // A null filter throws here. Use an empty string to clear the filter.
        this.filterQuery = filter.toLowerCase();
        applyFilter();
    }

    /**
     * Define the contents of a particular note item.
     *
     * @param notesHolder UI element of the bound note
     * @param position    Index of the note
     */
    public void bindNote(NoteViewHolder notesHolder, int position) {
        // Indexes into the filtered list, not allNotes, so position must be below getItemCount().
        notesHolder.note = (NoteEntry) filteredNotes.get(position);
        // A note whose getId() is null is treated as the empty placeholder: the date line shows the
        // empty text and the body is hidden.
        if (notesHolder.note.getId() != null) {
            notesHolder.dateView.setText(
                    dateFormat.format(new Date(notesHolder.note.getTimestamp() * 1000)));
            notesHolder.bodyView.setVisibility(View.VISIBLE);
            // render the note body
            Node node = renderer.parse(notesHolder.note.getText());
            Spanned rendered = renderer.render(node);
            renderer.setParsedMarkdown(notesHolder.bodyView, rendered);
            // Linkify runs after the rendered text is set and drops its URL spans, so the markdown
            // links are put back on top of the styled text afterwards.
            Linkify.addLinks(notesHolder.bodyView, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES |
                    Linkify.PHONE_NUMBERS | Linkify.MAP_ADDRESSES);
            restoreLinks(notesHolder.bodyView, rendered);
            // The listener reads notesHolder.note when clicked, so a recycled holder reports the
            // note bound to it last.
            notesHolder.root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        // getId() is passed as the id, and it was checked to be non-null when this
                        // item was bound.
                        listener.onNoteClick(notesHolder.note.getId());
                    }
                }
            });
        } else {
            notesHolder.dateView.setText(emptyText);
            notesHolder.bodyView.setVisibility(View.GONE);
            notesHolder.root.setOnClickListener(null);
        }
    }

    /**
     * Put the URL spans of the rendered markdown back onto the text shown in a view.
     * @param view View showing the rendered text
     * @param source Rendered text holding the markdown links
     */
    private static void restoreLinks(TextView view, Spanned source) {
        CharSequence shown = view.getText();
        if (!(shown instanceof Spannable)) {
            return;
        }
        Spannable target = (Spannable) shown;
        URLSpan[] links = source.getSpans(0, source.length(), URLSpan.class);
        for (URLSpan link : links) {
            target.setSpan(link, source.getSpanStart(link), source.getSpanEnd(link),
                    source.getSpanFlags(link));
        }
        if (links.length > 0) {
            view.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    @Override
    public NoteViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.listitem_note_clickable, parent, false);
        // The renderer, date format and empty text are built here, not in the constructor, because
        // they need a Context. bindNote depends on this having run first.
        final Context context = parent.getContext();
        // set the renderer for notes
        renderer =
                Markwon.builder(context)
                        .usePlugin(MovementMethodRenderer.createWithoutMovement())
                        .usePlugin(
                                new AbstractMarkwonPlugin() {
                                    @Override
                                    public void configureVisitor(@NonNull MarkwonVisitor.Builder builder) {
                                        builder.on(SoftLineBreak.class, new MarkwonVisitor.NodeVisitor() {
                                            @Override
                                            public void visit(MarkwonVisitor visitor, Node node) {
                                                handleNode(visitor, (SoftLineBreak) node);
                                            }

                                            public void handleNode(MarkwonVisitor visitor, SoftLineBreak node) {
                                              // Every SoftLineBreak is handed to ensureNewLine() on the visitor; no
                                              // other node type gets its own handler in this
                                              // module.
                                              visitor.ensureNewLine();
                                            }
                                        });
                                    }
                                })
                        .build();
        SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        // The 24-hour clock is the default when the preference is unset.
        boolean use24h = sharedPreferences.getBoolean(context.getString(R.string.prefvalue_24h), true);
        if (use24h) {
            dateFormat = new SimpleDateFormat(context.getString(R.string.date_time_weekday_24h));
        } else {
            dateFormat = new SimpleDateFormat(context.getString(R.string.date_time_weekday_12h));
        }
        emptyText = context.getString(R.string.no_notes);
        return new NoteViewHolder(v);
    }

    @Override
    public int getItemCount() {
        return filteredNotes.size();
    }

    /**
     * Set a new notes list to display with the adapter
     * @param notes Data to display
     */
    public void setNotes(ArrayList notes) {
        // setNotes keeps the current filter query and applies it to the new list.
        allNotes = new ArrayList(notes);
        applyFilter();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        NoteViewHolder viewHolder = (NoteViewHolder) holder;
        bindNote(viewHolder, position);
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // Dropping the listener means clicks after detaching do nothing.
        listener = null;
    }
}
