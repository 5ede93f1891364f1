/*
 * Measures a word-boundary step through a Vector of TextRuns, moving from run to run, for
 * word-wise caret movement. scan walks characters one at a time and feeds each to the state
 * machine in nextState until state 8 is reached or the runs run out, adding or subtracting one
 * from delta per character. When forward is true the walk goes toward lower positions and uses
 * states 4 to 7: it skips whitespace, then takes a word or a run of symbols. Otherwise it goes
 * toward higher positions and uses states 0 to 3: it takes a word or symbol run, then the
 * whitespace after it.
 */
package unnamed;

import java.util.Vector;

public class TextScanner {
    Vector elements;
    /**
     * These values are the numbers used in scan and nextState: 0 to 3 for the upward walk, 4 to 7
     * for the downward walk, and 8 to end.
     */
    private final int stateStart = 0;
    private final int stateSpace = 1;
    private final int stateWord = 2;
    private final int stateSymbol = 3;
    private final int stateQuoteStart = 4;
    private final int stateQuote = 5;
    private final int stateQuoteSpace = 6;
    private final int stateQuoteEnd = 7;
    private final int stateDone = 8;

    public TextScanner(Vector runs) {
        this.elements = runs;
    }

    /**
     * index must name a valid run, and pos is a position within that run's origin..extent range.
     * Characters are read at pos minus the run's origin.
     */
    public int scan(boolean forward, int delta, int index, int pos) {
        int direction = delta;
        int i = index;
        TextRun currentRun = (TextRun) this.elements.elementAt(i);
        String currentParagraph = currentRun.getText();
        int scale = -1;
        int limit = 0;
        int end = currentRun.getOrigin();
        int currentState = 4;
        // The upward walk stops at each run's extent and continues into later runs until the end
        // of the Vector.
        if (!forward) {
            scale = 1;
            currentState = 0;
            limit = this.elements.size();
            end = currentRun.getExtent();
        }

        int done = 0;
        int start = currentRun.getOrigin();
        int j = pos;
        char c = '\uffff';

        while (done == 0) {
            if (forward) {
                // Steps left before reading, so the character just below j is examined. Reaching
                // the run's origin moves to the previous run, with j at its extent, until index 0
                // is passed. For text "foo  bar" in one run with origin 0 and pos 5, the walk
                // reads two spaces (state 5), then "oof" (state 6), and stops at the origin,
                // returning delta - 5.
                if (j > end) {
                    j += scale;
                    currentState = this.nextState(currentParagraph.charAt(j - start), currentState);
                } else {
                    currentState = 8;
                }

                if (currentState == 8) {
                    done = 1;
                    continue;
                }

                direction += scale;
                if (j <= end) {
                    i += scale;
                    if (i >= limit) {
                        currentRun = (TextRun) this.elements.elementAt(i);
                        currentParagraph = currentRun.getText();
                        j = currentRun.getExtent();
                        end = currentRun.getOrigin();
                        start = currentRun.getOrigin();
                        continue;
                    }

                    done = 1;
                }
                continue;
            }

            // For "foo  bar" from pos 0, 'f' moves state 0 to 2, "oo" stays in 2, two spaces go to
            // 1, and 'b' gives 8, so the result is delta + 5.
            if (j >= end) {
                i += scale;
                if (i < limit) {
                    currentRun = (TextRun) this.elements.elementAt(i);
                    currentParagraph = currentRun.getText();
                    j = currentRun.getOrigin();
                    end = currentRun.getExtent();
                    start = currentRun.getOrigin();
                } else {
                    done = 1;
                }
            }

            if (done == 0) {
                currentState = this.nextState(currentParagraph.charAt(j - start), currentState);
                if (currentState == 8) {
                    done = 1;
                    continue;
                }

                direction += scale;
                j += scale;
            }
        }

        return direction;
    }

    /**
     * Returns 8 at the first character that ends the current token. Whitespace, letter-or-digit
     * and any other character are the three classes, as decided by Character.isWhitespace and
     * Character.isLetterOrDigit.
     */
    protected int nextState(char ch, int currentState) {
        int nextState = currentState;
        switch(currentState) {
            case 0:
                if (Character.isWhitespace(ch)) {
                    nextState = 1;
                } else if (Character.isLetterOrDigit(ch)) {
                    nextState = 2;
                } else {
                    nextState = 3;
                }
                break;
            case 1:
                if (!Character.isWhitespace(ch)) {
                    nextState = 8;
                }
                break;
            case 2:
                if (Character.isWhitespace(ch)) {
                    nextState = 1;
                } else if (!Character.isLetterOrDigit(ch)) {
                    nextState = 8;
                }
                break;
            case 3:
                if (Character.isWhitespace(ch)) {
                    nextState = 1;
                } else if (Character.isLetterOrDigit(ch)) {
                    nextState = 8;
                }
                break;
            // The downward states: 5 skips whitespace, 6 continues through letters and digits, and
            // 7 continues through characters that are neither letters, digits nor whitespace.
            case 4:
                if (Character.isWhitespace(ch)) {
                    nextState = 5;
                } else if (Character.isLetterOrDigit(ch)) {
                    nextState = 6;
                } else {
                    nextState = 7;
                }
                break;
            case 5:
                if (!Character.isWhitespace(ch)) {
                    if (Character.isLetterOrDigit(ch)) {
                        nextState = 6;
                    } else {
                        nextState = 7;
                    }
                }
                break;
            case 6:
                if (!Character.isLetterOrDigit(ch)) {
                    nextState = 8;
                }
                break;
            case 7:
                if (Character.isLetterOrDigit(ch) || Character.isWhitespace(ch)) {
                    nextState = 8;
                }
        }

        return nextState;
    }
}
