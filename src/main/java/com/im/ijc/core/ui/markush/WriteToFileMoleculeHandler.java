/*
 * Writes each received molecule to a file through a MolExporter in the given format. At most about
 * once per second it also passes the current molecule to the UIMolUpdater at index 0 for display.
 * Export failures propagate to the caller, display failures are only logged, and close must be
 * called to release the output file.
 */
package com.im.ijc.core.ui.markush;

import chemaxon.formats.MolExporter;
import chemaxon.marvin.io.MolExportException;
import chemaxon.struc.Molecule;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

class WriteToFileMoleculeHandler implements MoleculeHandler {
  private int molCount = 0;
  private MolExporter exporter;
  /**
   * Starts at 0, so the first molecule is always displayed.
   */
  private long lastUpdate;
  private UIMolUpdater molUpdater;
  private static final Logger LOG = Logger.getLogger(WriteToFileMoleculeHandler.class.getName());

  WriteToFileMoleculeHandler(File file, String format, UIMolUpdater molUpdater)
          throws MolExportException, IOException {
    exporter = new MolExporter(new FileOutputStream(file), format);
    this.molUpdater = molUpdater;
  }

  @Override
  public void handleMolecule(Molecule mol) throws Exception {
    molCount++;
    // Read before the write, so time spent exporting counts toward the one-second interval.
    long now = System.currentTimeMillis();
    exporter.write(mol);
    try {
      //Updating the mole viewer may take long time
      if (now - lastUpdate > 1000) {
        lastUpdate = now;
        molUpdater.updateMolInAWT(0, mol);
      }
    } catch (Throwable t) {
      LOG.log(Level.INFO, "Failed to display structure {0}", molCount);
      //No error, it's ok
    }
  }

  @Override
  public int getMoleculeCount() {
    return molCount;
  }

  public void close() {
    if (exporter != null) {
      try {
        exporter.close();
      } catch (MolExportException ex) {
        LOG.log(Level.INFO, null, ex);
      } catch (IOException ex) {
        LOG.log(Level.INFO, null, ex);
      }
    }
  }

}
