/*
 * Maps a stored location record onto a form and back. The stored keys follow the "location.*"
 * scheme, while the form field names are held in the constants. populate copies the seven stored
 * values into the form, and update writes the form's strings back under the same stored keys. The
 * default record is reached through a fixed pid, and the getters return the raw stored objects.
 */
package com.ibm.servicestation.web.ui.beans;

import com.ibm.servicestation.web.ui.forms.Form;

public class LocationBean extends ConfigAdminDesignateBean
{

    static final String COPYRIGHT = "IBM Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright IBM Corp. 2011, 2022"; //$NON-NLS-1$

    /**
     * These constants are form field names, not storage keys. Note that BUILDING is the form field
     * "locationName", which maps to the stored key "location.building".
     */
    static final String ADDRESS = "locationAddress"; //$NON-NLS-1$

    static final String BUILDING = "locationName"; //$NON-NLS-1$

    static final String CITY = "locationCity"; //$NON-NLS-1$

    static final String COUNTRY = "locationCountry"; //$NON-NLS-1$

    static final String PHONE = "locationPhone"; //$NON-NLS-1$

    static final String STATE = "locationState"; //$NON-NLS-1$

    static final String ZIPCODE = "locationZip"; //$NON-NLS-1$

    /**
     * Every call builds a new bean, but each one points at the same fixed configuration pid.
     */
    public static LocationBean getDefaultLocation()
    {
        return new LocationBean( "com.ibm.esa.DefaultLocation" ); //$NON-NLS-1$
    }

    public LocationBean( String pid )
    {
        super( pid );
    }

    public Object getAddress()
    {
        return get( "location.address.1" );
    }

    public Object getBuilding()
    {
        return get( "location.building" );
    }

    public Object getCity()
    {
        return get( "location.city" );
    }

    public Object getCountry()
    {
        return get( "location.country" );
    }

    public Object getPhone()
    {
        return get( "location.phone" );
    }

    public Object getState()
    {
        return get( "location.state" );
    }

    public Object getZipCode()
    {
        return get( "location.zip" );
    }

    /**
     * Stored values are passed through as objects, so a value that was never set reaches the form
     * as whatever get returns for a missing key.
     */
    @Override
    public void populate( Form form )
    {
        form.setValue( COUNTRY, get( "location.country" ) ); //$NON-NLS-1$*/
        form.setValue( STATE, get( "location.state" ) ); //$NON-NLS-1$*/
        form.setValue( ZIPCODE, get( "location.zip" ) ); //$NON-NLS-1$*/
        form.setValue( CITY, get( "location.city" ) ); //$NON-NLS-1$*/
        form.setValue( ADDRESS, get( "location.address.1" ) ); //$NON-NLS-1$*/
        form.setValue( PHONE, get( "location.phone" ) ); //$NON-NLS-1$*/
        form.setValue( BUILDING, get( "location.building" ) ); //$NON-NLS-1$*/
    }

    /**
     * The string literals here equal the constant values used in populate, so any rename must be
     * made in both places to keep the mapping symmetric. Every stored field is overwritten,
     * including fields the form left blank.
     */
    @Override
    public void update( Form form )
    {
        put( "location.country", form.getString( "locationCountry" ) ); //$NON-NLS-1$ //$NON-NLS-2$*/
        put( "location.state", form.getString( "locationState" ) ); //$NON-NLS-1$ //$NON-NLS-2$*/
        put( "location.zip", form.getString( "locationZip" ) ); //$NON-NLS-1$ //$NON-NLS-2$*/
        put( "location.city", form.getString( "locationCity" ) ); //$NON-NLS-1$ //$NON-NLS-2$*/
        put( "location.address.1", form.getString( "locationAddress" ) ); //$NON-NLS-1$ //$NON-NLS-2$*/
        put( "location.phone", form.getString( "locationPhone" ) ); //$NON-NLS-1$  //$NON-NLS-2$*/
        put( "location.building", form.getString( "locationName" ) ); //$NON-NLS-1$ //$NON-NLS-2$*/
    }

}
