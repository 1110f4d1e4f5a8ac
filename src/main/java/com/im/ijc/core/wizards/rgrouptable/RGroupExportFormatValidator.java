/*
 * Decides whether a MolExporter format string, optionally with options after a colon, is usable
 * for R-group table export, and records the reason when it is not. setFormat stores the string,
 * and isValid or getLastProblem runs doValidation lazily once per distinct string. The validation
 * chain stops at the first failing check: the exporter must accept the string, then flag and
 * format checks run, then R-group support is checked. getLastProblem may return a warning even
 * when isValid is true.
 */
package com.im.ijc.core.wizards.rgrouptable;

import chemaxon.formats.MFileFormat;
import chemaxon.formats.MFileFormatUtil;
import chemaxon.formats.MolExporter;
import chemaxon.marvin.io.MolExportException;

import com.google.common.collect.ImmutableSet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Validates the suitability of a file format for R-group table export.
 *
 */
public class RGroupExportFormatValidator {
  
  private String formatString = "";
  private boolean validationPerformed = false;
  private boolean valid;
  private MolExportException validationError;
  // Direct default values; these options are specific to the use case of this validator.
  private final boolean allowBinaryFormats = false;
  private final boolean allowNonMoleculeFormats = false;
  private final boolean allowGraphicsFormats = false;
  private final boolean requireRGroupExport = true;
  private MFileFormat fileFormat;
  /**
   * Requires r1 as a whole comma-separated option; for example, "r1" and "u,r1,a" match, but "ar1"
   * does not.
   */
  private static final Pattern SMILES_RG_EXPORT_OPTION = Pattern.compile("(^|(.+,))r1((,.+)|$)");
  private static final Set<MFileFormat> RG_PROBLEMATIC =
          ImmutableSet.of(MFileFormat.NAME,
                          MFileFormat.SYBYLMOL,
                          MFileFormat.PDB,
                          MFileFormat.XYZ,
                          MFileFormat.GAUSSIAN_INPUT,
                          MFileFormat.GAUSSIAN_INPUTZ);
  private static final Set<MFileFormat> RG_IMPOSSIBLE =
          ImmutableSet.of(MFileFormat.INCHI,
                          MFileFormat.INCHIKEY,
                          MFileFormatUtil.findFormats("peptide", 0, 0)[0]);
  private static final Set<MFileFormat> SMILES_FORMATS =
          ImmutableSet.of(MFileFormat.ABBREVGROUP,
                          MFileFormat.SMARTS,
                          MFileFormat.SMILES);

  public void setFormat(String formatString) {
    // The cached result and parsed format are reset only when the string actually changes, so
    // repeating the same value keeps the earlier outcome.
    if (!this.formatString.equals(formatString)) {
      this.formatString = formatString;
      validationPerformed = false;
      fileFormat = null;
    }
  }

  public boolean isValid() {
    if (!validationPerformed) {
      doValidation();
    }
    return valid;
  }

  private MFileFormat getFileFormat() {
    if (fileFormat == null) {
      int colonIndex = formatString.indexOf(':');
      // For example, "smiles:r1" is looked up as "smiles"; the first found format is cached, and
      // the field stays null if none is found.
      String format = colonIndex == -1 ? formatString : formatString.substring(0, colonIndex);
      MFileFormat[] foundFormats = MFileFormatUtil.findFormats(format, 0, 0);
      if (foundFormats.length > 0) {
        fileFormat = foundFormats[0];
      }
    }
    return fileFormat;
  }
  
  /**
   * Each check runs only if the previous one passed, so validationError holds the first failure;
   * later checks call getFileFormat only after the exporter has accepted the string.
   */
  private void doValidation() {
    validationPerformed = true;
    validationError = null;
    valid = isFormatBasicallyCorrect();
    if (valid) {
      // Fails with the FORMAT_BINARY message if flag 8 is set or the format is PDF.
      valid = allowBinaryFormats
              || (!getFileFormat().isFlagSet(8L)
              && !getFileFormat().equals(MFileFormat.PDF));
      if (!valid) {
        validationError = new MolExportException(Bundle.FORMAT_BINARY());
      }
    }
    if (valid) {
      valid = allowGraphicsFormats
              || !getFileFormat().isFlagSet(256L);
      if (!valid) {
        validationError = new MolExportException(Bundle.FORMAT_GRAPHICS());
      }
    }
    if (valid) {
      valid = allowNonMoleculeFormats
              || getFileFormat().isFlagSet(32L);
      if (!valid) {
        validationError = new MolExportException(Bundle.FORMAT_NOT_MOLECULE());
      }
    }
    // R-group checks may set validationError even when they return true, so a valid format can
    // still report an informational problem.
    if (valid) {
      valid = !requireRGroupExport
              || canExportRGroups();
    }
  }
  
  private boolean canExportRGroups() {
    if (RG_IMPOSSIBLE.contains(getFileFormat())) {
      validationError = new MolExportException(Bundle.FORMAT_NOT_RGROUP());
      return false;
    } else if (SMILES_FORMATS.contains(getFileFormat())) {
      // The options part is matched against the pattern, so SMILES-like formats without the r1
      // option are rejected.
      String opts = MFileFormatUtil.splitFormatAndOptions(formatString)[1];
      if (!SMILES_RG_EXPORT_OPTION.matcher(opts).matches()) {
        validationError = new MolExportException(Bundle.FORMAT_SMILES_OPTION());
        return false;
      } else {
        // Solely for information - does not stop the export.
        validationError = new MolExportException(Bundle.FORMAT_RGROUP_PROBLEMATIC());
      }
    } else if (RG_PROBLEMATIC.contains(getFileFormat())) {
      // Solely for information - does not stop the export.
      validationError = new MolExportException(Bundle.FORMAT_RGROUP_PROBLEMATIC());
    }
    return true;
  }

  /**
   * Can the structure display widget or the structure table widget be used to
   * display R-grouped molecules exported with this format?
   *
   * @return true if the structure display/table supports this format
   */
  public boolean isFormatDisplayableByStructureRenderer() {
    // This reads the cached format directly and does not trigger validation.
    return !RG_PROBLEMATIC.contains(getFileFormat());
  }

  private boolean isFormatBasicallyCorrect() {
    try {
      // Constructing an exporter on a throwaway stream is used only to test whether the format and
      // options are accepted.
      new MolExporter(new ByteArrayOutputStream(), formatString);
      return true;
    } catch (MolExportException ex) {
      validationError = ex;
    } catch (IOException ex) {
      // Not a regular error.
      throw new RuntimeException(ex);
    } catch (IllegalArgumentException ex) {
      // Invalid format/options in MolExporter
      validationError = new MolExportException(ex);
    }
    return false;
  }

  public MolExportException getLastProblem() {
    // The same lazy validation as isValid, so calling either method first gives the same outcome.
    if (!validationPerformed) {
      doValidation();
    }
    return validationError;
  }

}
