/*
 * Wraps one foreign key seen from a given table, with a flag telling whether it is imported or
 * exported, plus the table and schema it was read from. addInfos turns the two key lists of a
 * table into such wrappers. Equality uses only the key and the direction flag, and the ascending
 * comparator sorts by the name and columns on the side the flag selects.
 */
package com.im.ijc.core.api.ui;

import com.im.commons.db.ddl.DBForeignKeyInfo;
import com.im.commons.db.ddl.DBTableInfo;
import com.im.df.api.ddl.DFSchema;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class FKInfo {
	/**
	 * Built with ascending true, so it returns doCompare's result without negating it.
	 */
	public static final Comparator<FKInfo> COMPARATOR_ASCENDING = new FKComparator(true);
	
	private DBForeignKeyInfo fkInfo;
	private boolean imported;
	private DBTableInfo parentTable;
	private DFSchema dfSchema;
	public FKInfo(DFSchema schema, DBTableInfo tableInfo, DBForeignKeyInfo fkInfo, boolean imported) {
		this.fkInfo = fkInfo;
		this.imported = imported;
		// The table whose key lists produced this entry, not necessarily the key's own table.
		this.parentTable = tableInfo;
		this.dfSchema = schema;
	}

	public DFSchema getSchema() {
		return dfSchema;
	}

	public DBTableInfo getParentTable() {
		return parentTable;
	}

	public DBForeignKeyInfo getFkInfo() {
		return fkInfo;
	}
	public boolean isImported() {
		return imported;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof FKInfo)) { // nie null test
			return false;
		}
		FKInfo other = (FKInfo)obj;
		// The table and schema are ignored, so the same key seen from two tables counts as equal
		// if the direction matches.
		return other.isImported() == isImported() && other.getFkInfo().equals(getFkInfo());
	}
	
	@Override
	public int hashCode() {
		// Uses the same two fields as equals, so equal entries share a hash code.
		return fkInfo.hashCode() << 3 + (imported ? 11 : 0);
	}
	
	/**
	 * Imported keys are appended before exported ones, and all share the same schema and table.
	 */
	public static void addInfos(DFSchema schema, Collection<FKInfo> result, DBTableInfo tableInfo, List<DBForeignKeyInfo> importedFKs, List<DBForeignKeyInfo> exportedFKs) {
		addInfos(schema, result, tableInfo, importedFKs, true);
		addInfos(schema, result, tableInfo, exportedFKs, false);
		
	}
	private static void addInfos(DFSchema schema, Collection<FKInfo> result, DBTableInfo tableInfo, Collection<DBForeignKeyInfo> infos, boolean imported) {
		for (DBForeignKeyInfo fkInfo : infos) {
			result.add(new FKInfo(schema, tableInfo, fkInfo, imported));
		}
	
	}

	private static final class FKComparator implements Comparator<FKInfo> {
		private final boolean ascending;

		FKComparator(boolean b) {
			ascending = b;
		}
		
		/**
		 * Imported keys are compared by their foreign-key side and exported keys by their
		 * primary-key side. Order: key name ignoring case, with a null name first, then table
		 * name, then the columns on that side, then the columns on the opposite side.
		 */
		private int doCompare(FKInfo o1, FKInfo o2) {
			String name1;
			if (o1.isImported()) {
				name1 = o1.getFkInfo().getFkName();
			} else {
				name1 = o1.getFkInfo().getPkName();
			}
			String name2;
			if (o2.isImported()) {
				name2 = o2.getFkInfo().getFkName();
			} else {
				name2 = o2.getFkInfo().getPkName();
			}
			// When both names are null, equalsIgnoreCase is true and the comparison moves on to
			// table names.
			if (!StringUtils.equalsIgnoreCase(name1, name2)) {
				if (name1 == null) {
					return -1;
				}
				if (name2 == null) {
					return 1;
				}
				return name1.compareToIgnoreCase(name2);
			}
			if (o1.isImported()) {
				name1 = o1.getFkInfo().getFkTableName();
			} else {
				name1 = o1.getFkInfo().getPkTableName();
				
			}
			if (o2.isImported()) {
				name2 = o2.getFkInfo().getFkTableName();
			} else {
				name2 = o2.getFkInfo().getPkTableName();
				
			}
			// Case-insensitive, so tables ORDERS and orders tie and the columns decide.
			int val = name1.compareToIgnoreCase(name2);
			if (val != 0) {
				return val;
			}
			String[] cols1;
			if (o1.isImported()) {
				cols1 = o1.getFkInfo().getFkColumnNames();
			} else {
				cols1 = o1.getFkInfo().getPkColumnNames();
			}
			String[] cols2;
			if (o2.isImported()) {
				cols2 = o2.getFkInfo().getFkColumnNames();
			} else {
				cols2 = o2.getFkInfo().getPkColumnNames();
			}
			val = compareColumns(cols1, cols2);
			if (val != 0) {
				return val;
			}
			if (o1.isImported()) {
				cols1 = o1.getFkInfo().getPkColumnNames();
			} else {
				cols1 = o1.getFkInfo().getFkColumnNames();
			}
			if (o2.isImported()) {
				cols2 = o2.getFkInfo().getPkColumnNames();
			} else {
				cols2 = o2.getFkInfo().getFkColumnNames();
			}
			return compareColumns(cols1, cols2);
			
		}
		
		@Override
		public int compare(FKInfo o1, FKInfo o2) {
			int v = doCompare(o1, o2);
			if (ascending) {
				return v;
			} else {
				return -v;
			}
		}

	}
	/**
	 * Shorter column lists sort first: lengths 2 and 3 give -1 before any names are read. Equal
	 * lengths compare position by position, ignoring case.
	 */
	private static int compareColumns(String[] arr1, String[] arr2) {
		if (arr1.length != arr2.length) {
			return arr1.length - arr2.length;
		}
		for (int i = 0; i < arr1.length; i++) {
			int v = arr1[i].compareToIgnoreCase(arr2[i]);
			if (v != 0) {
				return v;
			}
		}
		return 0;
	}

}
