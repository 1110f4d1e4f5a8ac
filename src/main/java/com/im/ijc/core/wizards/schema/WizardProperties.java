package com.im.ijc.core.wizards.schema;

/**
 * Property keys for the WizardDescriptor, shared by the schema wizard panels.
 */
interface WizardProperties {
    /** The BaseDataSource to read the schemas from */
    public static final String PROP_DATA_SOURCE = "dataSource";
    
    public static final String PROP_CREATE_SCHEMA = "createSchema";
    
    /**
     * Initial properties; may hold the id of the schema to preselect.
     */
    public static final String PROP_INITIAL_PROPERTIES = "initialProperties";
    
    public static final String PROP_SCHEMA_NAME = "schemaName";
    
    public static final String PROP_JCHEM_PROP_NAME = "jchemPropName";
    public static final String PROP_REMEMBER_NAMEPASS = "rememberNamePassword";
    public static final String PROP_STORE_PASSWORD = "storePassword";
    
    /**
     * A Boolean. When it is TRUE the schema list is disabled; when it is absent it is read as
     * false.
     */
    public static final String PROP_DONT_CHANGE_SCHEMA = "dontChangeSchema";
    
    /**
     * A Boolean. When absent it is read as false.
     */
    public static final String PROP_AUTO_CONNECT = "autoConnect";
}
