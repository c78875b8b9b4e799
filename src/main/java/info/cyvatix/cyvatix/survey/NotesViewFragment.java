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

import nodes.BaseEvent;
import nodes.ContentNode;

import rendering.EventBus;
import rendering.EventBusModule;
import rendering.MarkdownRenderer;

/**
 * Shows the current note as formatted text.
 */
public class NotesViewFragment extends Fragment {

    private MarkdownRenderer markdownRenderer;
    private TextView notesView;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Built in onAttach so the renderer is ready before onResume uses it.
        markdownRenderer = MarkdownRenderer.forContext(getContext())
                .addModule(new EventBusModule() {
                    @Override
                    public void registerHandlers(EventBus.EventBusRegistrar eventBusRegistrar) {
                        eventBusRegistrar.register(ContentNode.class, new MyContentNodeHandler());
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

    @Override
    public void onResume() {
        super.onResume();
        Context context = getContext();
        // The same view serves both editing a log entry and the survey; outside the edit activity
        // it must be a child of SurveyNotesFragment, or the cast fails.
        if(context instanceof EditLogNotesActivity) {
            String notesText = ((EditLogNotesActivity) context).getNotes();
            BaseEvent ast = markdownRenderer.parse(notesText);
            Spanned notesTextSpanned = markdownRenderer.toSpanned(ast);
            // Checked in case the view has not been created yet.
            if(notesView != null)
                markdownRenderer.show(notesView, notesTextSpanned);
        } else {
            SurveyNotesFragment parent = (SurveyNotesFragment) requireParentFragment();
            String notesText = parent.getNote();
            BaseEvent ast = markdownRenderer.parse(notesText);
            Spanned notesTextSpanned = markdownRenderer.toSpanned(ast);
            if(notesView != null)
                markdownRenderer.show(notesView, notesTextSpanned);
        }
    }

    /**
     * Refreshes the event bus whenever a content node is handled during rendering.
     */
    class MyContentNodeHandler implements EventBus.EventHandler<ContentNode> {
        @Override
        public void handle(EventBus eventBus, ContentNode contentNode) {
            eventBus.refresh();
        }
    }
}
