package text;

import java.util.Iterator;
import java.util.NoSuchElementException;

/** Stand-in for the Kotlin standard library's lineSequence iterator: splits on \r\n, \n or \r. */
public final class LineIterator implements Iterator {
    private final CharSequence text;
    private int position;
    private boolean done;

    public LineIterator(CharSequence text) {
        this.text = text;
    }

    @Override
    public boolean hasNext() {
        return !done;
    }

    @Override
    public Object next() {
        if (done) throw new NoSuchElementException();
        int start = position;
        int i = start;
        while (i < text.length() && text.charAt(i) != '\n' && text.charAt(i) != '\r') i++;
        if (i >= text.length()) {
            done = true;
        } else {
            position = i + (text.charAt(i) == '\r' && i + 1 < text.length() && text.charAt(i + 1) == '\n' ? 2 : 1);
        }
        return text.subSequence(start, i).toString();
    }
}
