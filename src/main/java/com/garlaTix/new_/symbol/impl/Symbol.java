package com.garlaTix.new_.symbol.impl;

import com.garlaTix.new_.symbol.Named;

import java.util.Collection;
import java.util.Iterator;
import java.util.TreeSet;

/** Upper-cased, interned name.
*	intern2() returns one shared instance per name, and values are compared
*	by identity.
*/
public class Symbol implements Named {

    /**
     * A linear scan over all symbols, so each call costs O(n). The probe Symbol is built first to
     * get the normalised, upper-cased name.
     */
    public static Symbol intern2(String n) {
        Symbol sy = new Symbol(n); // create
        for(Iterator it = symbols.iterator(); it.hasNext(); ) {
            Symbol ex = (Symbol)it.next();
            if(0==ex.compareTo(sy)) return ex;
        }
        symbols.add(sy);
        return sy;
    }
    private String value = null;
    private int hash = 0;
    /**
     * Static and unsynchronised, so concurrent intern2 calls can race.
     */
    private static Collection symbols = new TreeSet();

    /** Creates a symbol for a non-null string.
    * @param tag String used to initialize the value.
    */
    private Symbol(String tag) { setValue(tag); }
    /**
     * Leaves value null; such a Symbol throws NullPointerException from compareTo.
     */
    public Symbol() { super(); }

    public String getName() { return value; }
    public void setValue(String name) {
        if(name == null) throw new IllegalArgumentException("Null type not allowed.");
        // Upper-casing uses the default locale; intern lets equals compare by identity.
        this.value = name.toUpperCase().intern();
        this.hash = value.hashCode();
    }

    public int compareTo(Object o) {
        Symbol rh = (Symbol)o;
        // fast test:
        if(getName() == rh.getName()) return 0;
        return getName().compareTo(rh.getName());
    }

    public boolean equals(Object o) {
        if((o==null) || (!(o instanceof Symbol)))	return false;
        // Identity holds only because setValue interns every value.
        return getName() == ((Symbol)o).getName(); 	// values are interned, so identity suffices
    }

    public int hashCode() { return hash; }
    public String toString() { return this.value; }
    private static void log(Object o) { System.err.println(o); }
}
