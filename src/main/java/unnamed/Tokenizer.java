/*
 * Splits a string into tokens, walking it with a position index that nextToken advances past each
 * token it returns. hasMoreTokens skips delimiters from the current position and caches where the
 * next token starts, and nextToken then reuses that start instead of skipping again. A cached
 * largest delimiter character lets scans reject any higher character without searching the
 * delimiter string. countTokens runs the same skip-and-scan loop on a local copy of the position,
 * so the tokenizer's state does not change.
 */
package unnamed;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/** <p>Splits a string into tokens separated by delimiter characters.</p>  */
public final class Tokenizer implements Enumeration
{

    private int position = 0;

    /**
     * Start of the next token as found by hasMoreTokens, or -1 when no lookahead is cached;
     * nextToken resets it after each read.
     */
    private int nextPosition = -1;

    private int length;

    private String text;

    private String delimiters;

    private boolean returnDelimiters;

    private boolean hasPeeked = false;

    /**
     * Largest character in delimiters, or 0 when delimiters is null; any character above it cannot
     * be a delimiter.
     */
    private char maxDelimiter;

    private void computeMaxDelimiter()
    {


        if (this.delimiters == null)
        {


            this.maxDelimiter = 0;


            return;
        }


        char m = 0;


        for (int i = 0; i < this.delimiters.length(); i++)
        {


            char c = this.delimiters.charAt(i);


            if (m < c)
            {
                m = c;
            }
        }


        this.maxDelimiter = m;
    }


    private Tokenizer(String s, String delim, boolean flag)
    {


        this.text = s;


        this.length = s.length();


        this.delimiters = delim;


        this.returnDelimiters = false;


        this.computeMaxDelimiter();
    }


    public Tokenizer(String s, String delim)
    {
        this(s, delim, false);
    }


    public Tokenizer(String s)
    {
        this(s, " \t\n\r\f", false);
    }


    private int skipDelimiters(int pos)
    {


        if (this.delimiters == null)
        {
            throw new NullPointerException();
        }


        int i = pos;
        char c;


        // Stops at the first non-delimiter or at the end; with the default delimiters, skipping "
        // ab" from 0 returns 2.
        while (!this.returnDelimiters &&
                i < this.length &&
                (c = this.text.charAt(i)) <= this.maxDelimiter &&
                this.delimiters.indexOf(c) >= 0)
        {
            i++;
        }


        return i;
    }


    private int scanToken(int pos)
    {
        char c;


        int i = pos;


        // Returns the index one past the token's last character, which is either a delimiter or
        // the end of the text.
        while (i < this.length &&
                ((c = this.text.charAt(i)) > this.maxDelimiter ||
                        this.delimiters.indexOf(c) < 0))
        {
            i++;
        }


        if (this.returnDelimiters && pos == i && (c = this.text.charAt(i)) <=
                this.maxDelimiter && this.delimiters.indexOf(c) >= 0)
        {
            i++;
        }


        return i;
    }


    public final boolean hasMoreTokens()
    {


        this.nextPosition = this.skipDelimiters(this.position);


        if (this.nextPosition < this.length)
        {
            return true;
        }


        return false;
    }


    public final String nextToken()
    {


        // A peek followed by a read skips delimiters only once, because the start cached by
        // hasMoreTokens is used when present.
        this.position = (this.nextPosition >= 0)
                ? this.nextPosition
                : this.skipDelimiters(this.position);


        this.hasPeeked = false;


        this.nextPosition = -1;


        if (this.position >= this.length)
        {


            throw new NoSuchElementException();
        }


        int start = this.position;


        this.position = this.scanToken(this.position);


        return this.text.substring(start, this.position);
    }

    
    public final boolean hasMoreElements()
    {
        return this.hasMoreTokens();
    }

    
    public final Object nextElement()
    {
        return this.nextToken();
    }

    
    public final int countTokens()
    {


        int c = 0;


        int s = this.position;


        while (s < this.length)
        {


            int a = this.skipDelimiters(s);


            // Only trailing delimiters remain, so no further token is counted.
            if (a >= this.length)
            {
                break;
            }


            s = this.scanToken(a);


            c++;
        }


        return c;
    }
}
