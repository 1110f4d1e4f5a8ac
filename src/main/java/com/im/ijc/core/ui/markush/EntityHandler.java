/*
 * Inserts each received molecule as a new row of a data provider's entity and counts the molecules
 * handled. Only the entity's JChem structure field is filled, and that field's id is resolved once
 * in the constructor from the entity's JChemEntityCapability.
 */
package com.im.ijc.core.ui.markush;

import chemaxon.struc.Molecule;

import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.capabilities.JChemEntityCapability;
import com.im.df.api.chem.MarvinStructure;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.dml.DFEntityDataProvider;
import com.im.df.api.util.DIFUtilities;

import java.util.Collections;

class EntityHandler implements MoleculeHandler {

  private DFEntityDataProvider edp;

  private String structFieldId;

  private DFEnvironmentRW env;

  private int count;

  public EntityHandler(DFEntityDataProvider edp, DFEnvironmentRW env) {
    this.edp = edp;
    this.env = env;
    DFEntity ent = edp.getEntity();
    JChemEntityCapability jchemCap = DIFUtilities.findCapability(ent,
            JChemEntityCapability.class);
    structFieldId = jchemCap.getStructureField().getId();
  }

  @Override
  public void handleMolecule(Molecule mol) throws Exception {
    // Counted before the insert, so a molecule whose insert throws is still included in the count.
    count++;
    edp.insert(Collections.singletonMap(structFieldId, new MarvinStructure(mol)), null, env);
  }

  @Override
  public int getMoleculeCount() {
    return count;
  }

}
