/*
 * Shows pairs of text views for a set of markdown samples: one holds the formatted source text and
 * the other that same text run through markwon. The markwon instance is built in onAttach, which
 * runs before onCreateView, and the render methods rely on that order. Each render method fills
 * its pattern with string resources, writes the result raw, then passes the same string through
 * markwon.parse, render and setParsedMarkdown into the rendered view.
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

import info.cyvatix.cyvatix.R;

import org.commonmark.node.Node;
import org.commonmark.node.SoftLineBreak;
import io.noties.markwon.AbstractMarkwonPlugin;
import io.noties.markwon.Markwon;
import io.noties.markwon.MarkwonVisitor;

/**
 * A simple {@link Fragment} subclass.
 */
public class ScalesFragment extends Fragment {
    /**
     * Built once in onAttach and null until then.
     */
    private Markwon markwon;

    /**
     * Patterns filled with string resources; for example, if R.string.bold were "word", boldFormat
     * would give "**word**".
     */
    private String h1Format = "# %s";
    private String h2Format = "## %s";
    private String italicFormat = "*%s*";
    private String boldFormat = "**%s**";
    /**
     * Both list patterns take two items; with items a and b the ordered one gives "1. a", a line
     * break, then "2. b".
     */
    private String orderedListFormat = "1. %s\n2. %s";
    private String unorderedListFormat = "- %s\n- %s";

    public ScalesFragment() {
        // Required empty public constructor
    }

    private void renderBold(View view) {
        TextView rawText = (TextView) view.findViewById(R.id.tv_md_bold_raw);
        TextView renderedText = (TextView) view.findViewById(R.id.tv_md_bold_rendered);
        rawText.setText(String.format(boldFormat, getString(R.string.bold)));
        // The Node result of markwon.parse goes to markwon.render, and the Spanned from that is given
        // to markwon.setParsedMarkdown together with the rendered view.
        Node node = markwon.parse(String.format(boldFormat, getString(R.string.bold)));
        Spanned rendered = markwon.render(node);
        markwon.setParsedMarkdown(renderedText, rendered);
    }

    private void renderH1(View view) {
        TextView rawText = (TextView) view.findViewById(R.id.tv_md_h1_raw);
        TextView renderedText = (TextView) view.findViewById(R.id.tv_md_h1_rendered);
        rawText.setText(String.format(h1Format, getString(R.string.h1)));
        Node node = markwon.parse(String.format(h1Format, getString(R.string.h1)));
        Spanned rendered = markwon.render(node);
        markwon.setParsedMarkdown(renderedText, rendered);
    }

    private void renderH2(View view) {
        TextView rawText = (TextView) view.findViewById(R.id.tv_md_h2_raw);
        TextView renderedText = (TextView) view.findViewById(R.id.tv_md_h2_rendered);
        rawText.setText(String.format(h2Format, getString(R.string.h2)));
        Node node = markwon.parse(String.format(h2Format, getString(R.string.h2)));
        Spanned rendered = markwon.render(node);
        markwon.setParsedMarkdown(renderedText, rendered);
    }

    private void renderItalic(View view) {
        TextView rawText = (TextView) view.findViewById(R.id.tv_md_italic_raw);
        TextView renderedText = (TextView) view.findViewById(R.id.tv_md_italic_rendered);
        rawText.setText(String.format(italicFormat, getString(R.string.italic)));
        Node node = markwon.parse(String.format(italicFormat, getString(R.string.italic)));
        Spanned rendered = markwon.render(node);
        markwon.setParsedMarkdown(renderedText, rendered);
    }

    private void renderOrderedList(View view) {
        TextView rawText = (TextView) view.findViewById(R.id.tv_md_ol_raw);
        TextView renderedText = (TextView) view.findViewById(R.id.tv_md_ol_rendered);
        rawText.setText(String.format(orderedListFormat, getString(R.string.l1), getString(R.string.l2)));
        Node node = markwon.parse(String.format(orderedListFormat, getString(R.string.l1), getString(R.string.l2)));
        Spanned rendered = markwon.render(node);
        markwon.setParsedMarkdown(renderedText, rendered);
    }

    private void renderUnorderedList(View view) {
        TextView rawText = (TextView) view.findViewById(R.id.tv_md_ul_raw);
        TextView renderedText = (TextView) view.findViewById(R.id.tv_md_ul_rendered);
        rawText.setText(String.format(unorderedListFormat, getString(R.string.ul1), getString(R.string.ul2)));
        Node node = markwon.parse(String.format(unorderedListFormat, getString(R.string.ul1), getString(R.string.ul2)));
        Spanned rendered = markwon.render(node);
        markwon.setParsedMarkdown(renderedText, rendered);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Adds one configuration object whose configureVisitor registers, for SoftLineBreak nodes, a
        // handler that casts the node and only calls visitor.ensureNewLine().
        markwon = Markwon.builder(getContext())
                .usePlugin(new AbstractMarkwonPlugin() {
                    @Override
                    public void configureVisitor(MarkwonVisitor.Builder builder) {
                        builder.on(SoftLineBreak.class, new MarkwonVisitor.NodeVisitor() {
                            @Override
                            public void visit(MarkwonVisitor visitor, Node node) {
                                handleNode(visitor, (SoftLineBreak) node);
                            }

                            public void handleNode(MarkwonVisitor visitor, SoftLineBreak node) {
                                visitor.ensureNewLine();
                            }
                        });
                    }
                }).build();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_survey_notes_help, container, false);

        // Each call looks up its own pair of views in the inflated layout, so the order of these
        // calls does not matter.
        renderH1(view);
        renderH2(view);
        renderItalic(view);
        renderBold(view);
        renderOrderedList(view);
        renderUnorderedList(view);

        return view;
    }
}
