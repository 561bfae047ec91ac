/*
 * Declares callbacks for reporting a measurement's label, count, name, flag, level and completion.
 */
package com.ixbenia.imagene.spot;

public interface MeasurementListener {

    public void setLabel( String label, int flagIndex );
    
    public void setCount( int count );
    
    public void setName( String name );
    
    public void setFlag( boolean toBeSet, String settings );
    
    public void setLevel( int level );
    
    public void finish();
    
}
