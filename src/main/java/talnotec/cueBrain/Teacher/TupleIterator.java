/*
 * Splits a parenthesised, comma-separated string such as "(a, b)" into trimmed items, returning
 * one item per call to next. The constructor trims the input and steps over a leading '('. hasNext
 * stops at the end of the string or when the cursor sits on ')'.
 */
package talnotec.cueBrain.Teacher;

import java.util.Iterator;

public class TupleIterator implements Iterator<String>
{
    ///// BEGIN CLASS SPECIFIC CODE /////

    ///// END CLASS SPECIFIC CODE /////

    ///// BEGIN UTILITY CODE /////

    ///// END UTILITY CODE /////

    ///// BEGIN MEMBERS /////

    private String m_tupleString = "";
    private int    m_pos         = 0;

    ///// END MEMBERS /////

    ///// BEGIN CONSTRUCTORS, DESTRUCTORS, INITIALIZERS, AND FACTORIES /////

    public TupleIterator(String tupleString)
    {
        super();
        if (tupleString != null)
        {
            m_tupleString = tupleString.trim();
            if (!m_tupleString.isEmpty() && m_tupleString.charAt(0) == '(')
            {
                // Skipping the '(' keeps it out of the first item. Without a leading paren,
                // parsing starts at index 0 and the last item runs to the end of the string.
                m_pos = 1;
            }
        }
    }

    ///// END CONSTRUCTORS, DESTRUCTORS, INITIALIZERS, AND FACTORIES /////

    ///// BEGIN OPERATIONS /////

    ///// END OPERATIONS /////

    ///// BEGIN PROTECTED /////

    ///// END PROTECTED /////

    ///// BEGIN PRIVATE /////

    ///// END PRIVATE /////

    ///// BEGIN INNER CLASSES /////

    ///// END INNER CLASSES /////

    ///// BEGIN HELPER FUNCTIONS /////

    @Override
    public boolean hasNext()
    {
        boolean hasNext = false;
        if (m_pos < m_tupleString.length())
        {
            // Trace for "(a, b)": next returns "a" and moves to index 3, then returns "b" and
            // moves to 6, the length, so hasNext is false. For "(a,)" the cursor lands on ')'
            // after "a" and iteration stops.
            if (m_tupleString.charAt(m_pos) != ')')
            {
                hasNext = true;
            }
        }
        return hasNext;
    }

    @Override
    public String next()
    {
        String value = "";
        int length = m_tupleString.length();
        if (m_pos < length)
        {
            // Assume that we are pointing to the start of a value.
            int nextPos = m_tupleString.indexOf(',', m_pos);
            if (nextPos == -1)
            {
                nextPos = m_tupleString.indexOf(')', m_pos);
            }

            if (nextPos == -1)
            {
                // No comma or paren is left, so the rest of the string is the item and the cursor
                // moves to the end.
                value = m_tupleString.substring(m_pos);
                m_pos = length;
            }
            else
            {
                value = m_tupleString.substring(m_pos, nextPos);
                m_pos = nextPos + 1;
            }

            // Trim the value.
            value = value.trim();
        }
        // Past the end this returns "" rather than throwing NoSuchElementException.
        return value;
    }

    /**
     * Calls are silently ignored; the underlying string is never changed.
     */
    @Override
    public void remove()
    {
        // We don't support removing.
    }

    ///// END HELPER FUNCTIONS /////

}
