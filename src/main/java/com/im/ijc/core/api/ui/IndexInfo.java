/*
 * Identifies one index by schema, qualified table name and index description, and looks up the
 * table details on demand through the schema's DBSchemaCapability. Equality and hashing use all
 * three fields, with the schema compared by identity.
 */
package com.im.ijc.core.api.ui;

import com.im.commons.db.ddl.DBIndexInfo;
import com.im.commons.db.ddl.DBTableInfo;
import com.im.commons.db.util.SchemaQualifiedName;
import com.im.df.api.capabilities.DBSchemaCapability;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.util.DIFUtilities;

public class IndexInfo {
	private final DFSchema schema;
	private final SchemaQualifiedName tableName;
	private final DBIndexInfo indexInfo;
	public IndexInfo(DFSchema schema, SchemaQualifiedName tableName, DBIndexInfo indexInfo) {
		this.schema = schema;
		this.tableName = tableName;
		this.indexInfo = indexInfo;
	}
	public DBIndexInfo getIndexInfo() {
		return indexInfo;
	}
	public DBTableInfo getTable() {
		// The capability is looked up on every call, so the result reflects the schema's current
		// table metadata rather than a stored copy.
		DBSchemaCapability dbSchema = DIFUtilities.findCapability(schema, DBSchemaCapability.class);
		return dbSchema.getTableInfo(tableName);
		
	}
	
	public DFSchema getSchema() {
		return schema;
	}
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof IndexInfo)) { // nie null test
			return false;
		}
		IndexInfo other = (IndexInfo)obj;
		// Schemas must be the same object; table name and index use equals.
		return other.schema == schema && other.tableName.equals(tableName)
				&& other.getIndexInfo().equals(indexInfo);
	}
	@Override
	public int hashCode() {
		int retValue;
		retValue = schema.hashCode();
		// The shifts keep the three hashes from cancelling each other when XORed.
		retValue = retValue << 3 ^ tableName.hashCode();
		retValue = retValue << 5 ^ indexInfo.hashCode();
		return retValue;
		
	}
	public SchemaQualifiedName getTableName() {
		return tableName;
	}
	
	

}
