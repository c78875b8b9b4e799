/*
 * Models one emphasis character as a width-one text buffer whose symbol and fill character are
 * that same character; fillBetween wraps nodes in a new event node and joinScore rates a pair of
 * cursors as 0, 1 or 2.
 */
package app.symbols;

import org.commonmark.node.Node;
import org.commonmark.node.StrongEmphasis;
import org.commonmark.node.Text;
import org.commonmark.node.Emphasis;
import org.commonmark.parser.delimiter.DelimiterProcessor;
import org.commonmark.parser.delimiter.DelimiterRun;

public abstract class BaseSymbol implements DelimiterProcessor {

    private final char character;

    protected BaseSymbol(char character) {
        this.character = character;
    }

    @Override
    public int getMinLength() {
        return 1;
    }

    @Override
    public char getOpeningCharacter() {
        return this.character;
    }

    @Override
    public char getClosingCharacter() {
        return this.character;
    }

    /**
     * Moves the nodes strictly between start and end into a new node inserted right after start; a
     * count of 1 builds a one-character node, any other count a two-character one.
     */
    @Override
    public void process(Text start, Text end, int delimiterUse) {
        char ch = this.getClosingCharacter();
        String str = String.valueOf(ch);
        Node ne;
        if(delimiterUse == 1) {
            ne = new Emphasis(str);
        } else {
            ne = new StrongEmphasis(str + str);
        }
        // Move everything between start and end into the new node
        Node next = start.getNext();
        while (next != null && next != end) {
            Node tmp = next.getNext();
            ne.appendChild(next);
            next = tmp;
        }
        start.insertAfter(ne);
    }

    @Override
    public int getDelimiterUse(DelimiterRun left, DelimiterRun right) {
        // If any of the three tests holds, the score is 1 when either cursor is shorter than 2,
        // else 2; e.g. offsets 1 and 1 sum to 2, not a multiple of 3, so a score is given.
        if ((!left.canClose() && !right.canOpen()) || right.originalLength() % 3 == 0
            || (left.originalLength() + right.originalLength()) % 3 != 0) {
            return (left.length() < 2 || right.length() < 2) ? 1 : 2;
        }
        return 0;
    }

}
