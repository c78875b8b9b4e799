/*
 * Renders the current note as formatted Markdown in a read-only text view. The renderer is built
 * once in onAttach, the view is bound in onCreateView, and onResume pulls the note text and
 * renders it. The note is read from the host activity when it is an EditLogNotesActivity;
 * otherwise it comes from the parent SurveyNotesFragment.
 */
package info.cyvatix.cyvatix.survey;

import android.content.Context;
import android.os.Bundle;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import info.cyvatix.cyvatix.Log.edit.EditLogNotesActivity;
import info.cyvatix.cyvatix.R;

import org.commonmark.node.Node;
import org.commonmark.node.SoftLineBreak;

import io.noties.markwon.MarkwonVisitor;
import io.noties.markwon.AbstractMarkwonPlugin;
import io.noties.markwon.Markwon;

/**
 * Shows the current note as formatted text.
 */
public class NotesViewFragment extends Fragment {

    /**
     * Built in onAttach and used for both parsing and rendering in onResume, so it must exist
     * before the first resume.
     */
    private Markwon markdownRenderer;
    private TextView notesView;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The plugin makes each soft line break, a single newline inside a paragraph, start a new
        // line instead of using the default handling, so the note keeps the line layout that was
        // typed.
        markdownRenderer = Markwon.builder(getContext())
                .usePlugin(new AbstractMarkwonPlugin() {
                    @Override
                    public void configureVisitor(MarkwonVisitor.Builder builder) {
                        builder.on(SoftLineBreak.class, new SoftLineBreakHandler());
                    }
                })
                .build();
    }

    public NotesViewFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_survey_notes_view, container, false);
        notesView = rootView.findViewById(R.id.tv_survey_notes);
        return rootView;
    }

    /**
     * Re-renders on every resume, so text edited on a sibling page shows up when this page comes
     * back into view.
     */
    @Override
    public void onResume() {
        super.onResume();
        Context context = getContext();
        // Outside EditLogNotesActivity the parent fragment must be a SurveyNotesFragment;
        // otherwise requireParentFragment or the cast throws.
        if(context instanceof EditLogNotesActivity) {
            String notesText = ((EditLogNotesActivity) context).getNotes();
            Node ast = markdownRenderer.parse(notesText);
            Spanned notesTextSpanned = markdownRenderer.render(ast);
            // The view is null until onCreateView has run, so in that case the text is parsed but
            // not shown.
            if(notesView != null)
                markdownRenderer.setParsedMarkdown(notesView, notesTextSpanned);
        } else {
            SurveyNotesFragment parent = (SurveyNotesFragment) requireParentFragment();
            String notesText = parent.getNote();
            Node ast = markdownRenderer.parse(notesText);
            Spanned notesTextSpanned = markdownRenderer.render(ast);
            if(notesView != null)
                markdownRenderer.setParsedMarkdown(notesView, notesTextSpanned);
        }
    }

    /**
     * Ensures a new line whenever a soft line break is handled during rendering.
     */
    class SoftLineBreakHandler implements MarkwonVisitor.NodeVisitor<SoftLineBreak> {
        @Override
        public void visit(MarkwonVisitor visitor, SoftLineBreak node) {
            visitor.ensureNewLine();
        }
    }
}
