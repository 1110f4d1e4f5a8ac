package com.im.ijc.core.ui.markush;

import chemaxon.struc.Molecule;

import java.util.List;

/**
 * Receives molecules to display. WriteToFileMoleculeHandler calls updateMolInAWT from inside
 * handleMolecule, with index 0.
 */
public interface UIMolUpdater {

  /**
   *
   * @param index the index of the selected (enumerated)<br>
   *
   * @param mol the enumerated molecule<br>
   */
  void updateMolInAWT(final int index, final Molecule mol);

  /**
   * Resets the structure list with the specified index and molecules.
   *
   * @param index the index to put the molecules to (or 0 if the list has been reset)<br>
   * @param mols the list molecules to be put to the list<br>
   */
  void updateMolsInAWT(final int index, final List<Molecule> mols);

}
