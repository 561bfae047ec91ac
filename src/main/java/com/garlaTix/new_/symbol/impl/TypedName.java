package com.garlaTix.new_.symbol.impl;

import com.garlaTix.new_.symbol.Named;
import com.garlaTix.new_.symbol.Typed;

public class TypedName implements Typed {
    private String name = null;
    private Named type = null;

    /**
     * @param name the name of an entity
     * @param type the type of the entity
     */
    public TypedName(String name, Named type) {
        setName(name);
        setType(type);
    }
    /**
     * Leaves name and type null; comparing or equating such an instance throws
     * NullPointerException.
     */
    public TypedName() { super(); }

    public void setName(String name) {
        if(name == null) throw new IllegalArgumentException("Null string not allowed.");
        this.name = name;
    }
    public String getName() { return name; }
    public void setType(Named type) {
        if(type == null) throw new IllegalArgumentException("Null type not allowed.");
        this.type = type;
    }
    public Named getType() { return type; }

    public String toString() { return name; }

    // Compares by type first, then by name ignoring case.
    public int compareTo(Object o) {
        // Throws ClassCastException for any other Typed implementation.
        TypedName rh = (TypedName)o;
        int i = compareType(rh.getType());
        // Names differing only in case compare equal, so equals agrees, and hashCode folds
        // case the same way, so such pairs hash alike.
        return (i==0) ? getName().compareToIgnoreCase(rh.getName()) : i;
    }

    private int compareType(Named a_type) {
        // fast test:
        if(getType() == a_type) return 0;
        return getType().compareTo(a_type);
    }

    public boolean equals(Object o) {
        if((o==null) || (!(o instanceof TypedName)))	return false;
        return 0 == compareTo(o);
    }

    public int hashCode() { return ((name==null)?0:ignoreCaseHash(name)) + 101*((type==null)?0:type.hashCode()); }

    private static int ignoreCaseHash(String s) {
        int h = 0;
        for (int i = 0; i < s.length(); ) {
            int cp = s.codePointAt(i);
            h = 31*h + Character.toLowerCase(Character.toUpperCase(cp));
            i += Character.charCount(cp);
        }
        return h;
    }

}
