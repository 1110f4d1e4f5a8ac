/*
 * Receives molecules one at a time and reports how many it has received.
 */
package com.im.ijc.core.ui.markush;

import chemaxon.struc.Molecule;

public interface MoleculeHandler {

  void handleMolecule(Molecule mol) throws Exception;

  int getMoleculeCount();

}
