/*
 * Shows the welcome screen: a markdown string is rendered into a text view with soft line breaks
 * kept as new lines, and the next button opens PIN creation in a new task and closes the host
 * activity.
 */
package app.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import info.cyvatix.cyvatix.R;
import info.cyvatix.cyvatix.utils.CreatePinActivity;

import org.commonmark.node.Node;
import org.commonmark.node.SoftLineBreak;

import io.noties.markwon.MarkwonVisitor;
import io.noties.markwon.Markwon;
import io.noties.markwon.AbstractMarkwonPlugin;

public class WelcomeFragment extends Fragment {
    /**
     * Markdown renderer, built in onAttach and used by bindWelcomeText.
     */
    private Markwon renderer;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The renderer is built in onAttach so it exists before onCreateView calls bindWelcomeText.
        renderer = Markwon
                .builder(getContext())
                .usePlugin(new AbstractMarkwonPlugin() {
                    @Override
                    public void configureVisitor(MarkwonVisitor.Builder builder) {

                        // Each SoftLineBreak node ensures a new line.
                        builder.on(SoftLineBreak.class, new MarkwonVisitor.NodeVisitor<SoftLineBreak>() {
                            @Override
                            public void visit(MarkwonVisitor visitor, SoftLineBreak node) {
                                visitor.ensureNewLine();
                            }
                        });
                    }
                })
                .build();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @SuppressLint("ResourceType")
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_welcome, container, false);

        // Depends on renderer, which onAttach set earlier.
        bindWelcomeText(v);

        Button btnNext = v.findViewById(R.id.btn_welcome_next);
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The intent is started from the application context, which needs
                // FLAG_ACTIVITY_NEW_TASK; finish then closes the welcome screen's activity.
                Intent intent = new Intent(getActivity().getApplication(), CreatePinActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getActivity().getApplication().startActivity(intent);
                getActivity().finish();
            }
        });

        return v;
    }

    private void bindWelcomeText(View v) {
        TextView welcomeTextView = v.findViewById(R.id.tv_welcome);

        // The welcome string is parsed into a node, converted to styled text and then bound to
        // the view.
        Node node = renderer.parse(getString(R.string.welcome_text));
        Spanned span = renderer.render(node);
        // Applies the rendered spans to the text view.
        renderer.setParsedMarkdown(welcomeTextView, span);
    }
}
