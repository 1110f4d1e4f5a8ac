/* Stand-in for the absent data framework (com.im.df): only the members the IJC core module calls. */
package com.im.df.api.ddl;

import chemaxon.jchem.db.TableType;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.capabilities.JChemEntityCapability;
import com.im.df.api.capabilities.VirtualEntityCapability;

/** Plain helpers over entities. */
public final class DFEntities {

    private DFEntities() {
    }

    /** Whether the entity is a structure table (it has a JChem entity capability). */
    public static boolean isJChemEntity(DFEntity entity) {
        return findJChemCapability(entity) != null;
    }

    /** Whether the entity is a structure table of Markush libraries. */
    public static boolean isMarkushJChemEntity(DFEntity entity) {
        JChemEntityCapability capability = findJChemCapability(entity);
        return capability != null && capability.getJchemTableType() == TableType.MARKUSH_LIBRARIES.getLegacyCode();
    }

    /** Whether the entity is virtual (has no table of its own). */
    public static boolean isVirtual(DFEntity entity) {
        return DFItems.hasCapability(entity, VirtualEntityCapability.class);
    }

    /** Creates a new structure table entity of the given table type in the schema. */
    public static DFEntity createJChemEntity(DFSchema schema, String name, int jchemTableType, DFEnvironmentRW env) {
        com.im.df.api.support.DFNewTypeWellKnownOptions.NewJChemBaseEntity options =
                new com.im.df.api.support.DFNewTypeWellKnownOptions.NewJChemBaseEntity(java.util.Collections::<String>emptyList, jchemTableType);
        return com.im.df.impl.db.NewTypes.createEntity((com.im.df.impl.db.DBSchema) schema, name, null, options);
    }

    private static JChemEntityCapability findJChemCapability(DFEntity entity) {
        if (entity == null || entity.getCapabilities() == null) {
            return null;
        }
        for (DFCapability capability : entity.getCapabilities()) {
            if (capability instanceof JChemEntityCapability) {
                return (JChemEntityCapability) capability;
            }
        }
        return null;
    }
}
