/*
 * Code-and-text pair with a flag. Equality and hashing use only code and text, with null text
 * equal only to null text, so flagged never affects equality.
 */
package app.model2;

public class CodeEntry {
    public int code = -1;
    public String text = "";
    public boolean flagged = false;

    public CodeEntry() {
        super();
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        CodeEntry other = (CodeEntry) obj;
        if (code != other.code) return false;
        if (text == null) {
            return other.text == null;
        } else {
            return text.equals(other.text);
        }
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + code;
        result = prime * result + ((text == null) ? 0 : text.hashCode());
        return result;
    }

    /**
     * Runs the no-argument constructor first, then overwrites the default code -1 and the empty
     * text.
     */
    public CodeEntry(int aCode, String aText) {
        this();
        code = aCode;
        text = aText;
    }
}
