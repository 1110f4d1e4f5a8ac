/*
 * Copies a field definition into another entity by picking a creation type from the destination's
 * available new types, naming it, carrying over native column types the destination allows, and
 * then creating the field. The type is chosen on one of three paths: calculated fields match their
 * first known data-type capability, chemical-terms fields get a chemical-terms type set up with
 * the original's formula and generic column type, and all other fields are matched by their type
 * string. When no type can be found, UnknownItemMappingException is thrown, while a column whose
 * type the destination rejects is logged and keeps its default. The class is a stateless static
 * utility.
 */
package com.im.ijc.core.wizards.rgrouptable;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.im.commons.db.ddl.DBDatabaseInfo;
import com.im.commons.db.ddl.GenericColumnType;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.capabilities.DBFieldCapability;
import com.im.df.api.capabilities.DFFieldBooleanCapability;
import com.im.df.api.capabilities.DFFieldCalcCapability;
import com.im.df.api.capabilities.DFFieldChemicalTermsCapability;
import com.im.df.api.capabilities.DFFieldDataTypeCapability;
import com.im.df.api.capabilities.DFFieldFloatCapability;
import com.im.df.api.capabilities.DFFieldIntegerCapability;
import com.im.df.api.capabilities.DFFieldTextCapability;
import com.im.df.api.capabilities.DFFieldURLCapability;
import com.im.df.api.ddl.DFCapability;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFFields;
import com.im.df.api.support.DFNewType;
import com.im.df.api.support.DFNewTypeOptions;
import com.im.df.api.support.DFNewTypeWellKnownOptions;
import com.im.df.api.util.DIFUtilities;

import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.openide.util.NbBundle;

/**
 * Provides methods for migrating between data fields.
 * 
 */
public final class FieldsMigration {
  
  private static final Logger LOG = Logger.getLogger(FieldsMigration.class.getName());
  /**
   * Order matters: for each capability of a calculated field, these classes are tried in list
   * order, and the first one that both matches and has a creatable new type wins.
   */
  private static final List<Class<? extends DFFieldDataTypeCapability>> KNOWN_DATA_TYPES = ImmutableList.
      of(DFFieldBooleanCapability.class, DFFieldFloatCapability.class,
         DFFieldIntegerCapability.class, DFFieldURLCapability.class,
         DFFieldTextCapability.class);
  /**
   * Keys are the type strings of chemical-terms fields; any chemical-terms field whose type is not
   * listed makes getGenericColumnType throw IllegalArgumentException.
   */
  private static final Map<String,GenericColumnType> KNOWN_CT_TYPES = ImmutableMap.
      <String,GenericColumnType>builder().
      put("IJC_Default_Implementation_v1_DBChemicalTermsField#IJC_Default_Implementation_v1_DBBooleanImpl", GenericColumnType.BOOLEAN).
      put("IJC_Default_Implementation_v1_DBChemicalTermsField#IJC_Default_Implementation_v1_DBFloatField", GenericColumnType.FLOAT).
      put("IJC_Default_Implementation_v1_DBChemicalTermsField#IJC_Default_Implementation_v1_DBIntegerImpl", GenericColumnType.INTEGER).
      put("IJC_Default_Implementation_v1_DBChemicalTermsField#IJC_Default_Implementation_v1_DBTextImpl", GenericColumnType.TEXT).
      build();

  /**
   * Copy existing field into an another entity. Try to mimic the original as much as possible.
   * The new field belongs to destination entity and must have given name.
   * @param original original field to be copied
   * @param newName name for the new field
   * @param destination destination entity
   * @param env database environment to use
   * @return newly created field
   * @throws UnknownItemMappingException 
   */
  public static DFField copyFieldDefinition(DFField original, String newName, DFEntity destination,
                                             DFEnvironmentRW env) throws UnknownItemMappingException {
    // Candidates come from the destination entity, so the same original can map differently
    // depending on what the destination supports.
    List<DFNewType<DFField>> allNewTypes = destination.getFields().getNewTypes();
    DFNewType<DFField> nt;

    // The calculated-field check runs first, so a field with a calc capability never reaches the
    // chemical-terms branch.
    if(DIFUtilities.findCapability(original, DFFieldCalcCapability.class) != null) {
      // For calculated fields, do our best to select an appropriate data type.
      nt = getNewTypeForCalculatedField(allNewTypes, original);
    }
    else if(DFFields.isChemicalTerms(original)) {
      nt = getNewTypeForChemTermsField(allNewTypes, original);
    }
    else {
      // For non-calculated fields it do not make much sense to restrict new type's data type
      nt = DIFUtilities.findAppropriateNewType(allNewTypes, false, original.getType());
    }

    // Only the fallback branch can produce null here, because both helpers throw instead of
    // returning null.
    if(nt == null)
      throw new UnknownItemMappingException();

    // The cast assumes the chosen type's options are NewDBField; any other options class fails
    // with ClassCastException.
    DFNewTypeWellKnownOptions.NewDBField opts = (DFNewTypeWellKnownOptions.NewDBField)nt.getOptions();
    opts.setNewDFItemNameSafe(newName);

    // Only fields exposing database columns carry their column definitions over; the others keep
    // the new type's default columns.
    DBFieldCapability fieldCapability = DIFUtilities.findCapability(original, DBFieldCapability.class);
    if(fieldCapability != null)
      processColumnInfo(fieldCapability.getColumns(), opts.getColumns());

    // Creation may return several items, but only the first one is returned as the new field.
    return nt.create(env).iterator().next();
  }

  /**
   * Walks the field's capabilities in order and tests each against KNOWN_DATA_TYPES; for example,
   * a field with a float capability fails the Boolean check, matches Float, and then needs a new
   * type offering that capability, otherwise the search continues.
   */
  private static DFNewType<DFField> getNewTypeForCalculatedField(List<DFNewType<DFField>> allNewTypes, DFField field) throws UnknownItemMappingException {
    for(DFCapability capability : field.getCapabilities()) {
      for(Class<? extends DFFieldDataTypeCapability> cls : KNOWN_DATA_TYPES) {
        if(cls.isInstance(capability)) {
          DFNewType<DFField> nt = DIFUtilities.findFirstAppropriateNewType(allNewTypes, false, new Class[]{cls}, null);
          if(nt != null)
            return nt;
        }
      }
    }

    // Reached when no capability matches a known data type, or when no new type exists for any
    // match.
    throw new UnknownItemMappingException();
  }

  /**
   * Pairs columns by index. For each pair it builds a native type from the original's JDBC type,
   * native type, length and scale, and applies it only if the destination allows that column type.
   */
  private static void processColumnInfo(List<DBFieldCapability.DBColumn> originalColumns, DFNewTypeWellKnownOptions.DBColumnInfo[] newColumns) {
    // A count mismatch propagates out of copyFieldDefinition as IllegalArgumentException rather
    // than UnknownItemMappingException.
    if(originalColumns.size() != newColumns.length)
      throw new IllegalArgumentException("Numbers of old and new columns differ.");

    for(int i=0; i<newColumns.length; i++) {
      DFNewTypeWellKnownOptions.DBColumnInfo newColumnInfo = newColumns[i];
      DBFieldCapability.DBColumn originalColumn = originalColumns.get(i);
      try {
        DBDatabaseInfo.NativeType ntd = newColumnInfo.createNativeTypeDefinition(originalColumn.getJdbcType(), originalColumn.getNativeType(), originalColumn.getLength(), originalColumn.getScale());
        if(isNativeTypeAllowed(ntd, newColumnInfo.getAllNativeTypeDefinitions()))
          newColumnInfo.setNativeTypeDefinition(ntd);
      }
      catch(IllegalArgumentException e) {
        // An incompatible column is only logged, so the copy still succeeds with that column left
        // at its default definition.
        LOG.warning(NbBundle.getMessage(FieldsMigration.class, "ERR_INCOMPATIBLE_COLUMN", originalColumn.getColumnName()));
      }
    }
  }

  /**
   * Compares column types only, not length or scale, so an original VARCHAR of length 200 is
   * accepted if any allowed definition has the same column type.
   */
  private static boolean isNativeTypeAllowed(DBDatabaseInfo.NativeType ntd, DBDatabaseInfo.NativeType[] allowedNtds) {
    for(DBDatabaseInfo.NativeType allowedNtd : allowedNtds)
      if(allowedNtd.getColumnType() == ntd.getColumnType())
        return true;

    return false;
  }

  /**
   * Takes the first chemical-terms new type and syncs its generic type and formula from the
   * original, so the copy evaluates the same expression with the same result type.
   */
  private static DFNewType<DFField> getNewTypeForChemTermsField(List<DFNewType<DFField>> allNewTypes, DFField original) throws UnknownItemMappingException {
    DFNewType<DFField> nt = DIFUtilities.findFirstAppropriateNewType(allNewTypes, false,
        new Class[] { DFFieldChemicalTermsCapability.class }, null);
    if(nt == null)
      throw new UnknownItemMappingException("No new type for chemical terms field.");
    DFFieldChemicalTermsCapability originalCTCap = DIFUtilities.findCapability(original,
                                                                                                         DFFieldChemicalTermsCapability.class);

    DFNewTypeOptions opts = nt.getOptions();
    // Any options class other than NewCTField is rejected, because the formula and type could not
    // be set on it.
    if(opts instanceof DFNewTypeWellKnownOptions.NewCTField) {
      DFNewTypeWellKnownOptions.NewCTField ctOpts = (DFNewTypeWellKnownOptions.NewCTField)opts;
      // This may throw IllegalArgumentException for an unmapped type, and that exception is not
      // converted to UnknownItemMappingException.
      ctOpts.setGenericTypeSync(getGenericColumnType(original));
      ctOpts.setFormulaSync(originalCTCap.getFormula());
    }
    else
      throw new UnknownItemMappingException("Unexpected new type for chemical terms field.");

    return nt;
  }

  private static GenericColumnType getGenericColumnType(DFField ctField) {
    GenericColumnType genericType = KNOWN_CT_TYPES.get(ctField.getType());
    if(genericType != null)
      return genericType;
    else
      throw new IllegalArgumentException("Can't determine type of " + ctField);
  }

  private FieldsMigration() {
  }
}
