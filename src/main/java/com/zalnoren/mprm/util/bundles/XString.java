/*
 * Wraps a String as a case-insensitive key: equals uses equalsIgnoreCase and hashCode folds each
 * character's case, so XString("Abc") and XString("ABC") match in hash tables. The hash is
 * computed lazily and cached.
 */
package com.zalnoren.mprm.util.bundles;

public class XString{
    /**
     * The undelying string
     */
    protected String s;

    /**
     * hash code cache field
     */
    private int hash;
    
    /**
     * Stays -1 unless the two-argument constructor sets it; equals and hashCode ignore it.
     */
    int id = -1;

    public XString(String s){
        this.s = s;
        hash = -1;
    }

    public XString(String s, int id){
        this.s = s;
        hash = -1;
        this.id = id;
    }

    // override the Object's hashCode method
    public int hashCode() {

        // hash cache feature
        if (hash == -1) {
            // -1 also means "not yet computed", so a string whose hash is -1 is recomputed on each
            // call, with the same result.
            int h = 0;
            int len = s.length();

            for(int i = 0; i < len; i++) {
                // Folding to upper and then to lower case gives the same hash to letters that
                // equalsIgnoreCase treats as equal.
                h = 31 * h + Character.toLowerCase(Character.toUpperCase(s.charAt(i)));
            }
            hash = h;
        }

        return hash;
    }
    
    public boolean equals(Object o){
        // Also true when o is the very String object wrapped here.
        return (o == s) ||
            ((o instanceof XString) &&
                ((s == ((XString)o).s) ||
                s.equalsIgnoreCase(((XString)o).s)));
    }
   
    public String toString(){
        return s;
    }
}
