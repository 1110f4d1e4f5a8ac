/*
 * Builds a Swing form where the user picks a parent directory and a project name, and keeps a
 * caller-supplied button enabled only while that combination is usable. Every edit to either text
 * field reaches updateValid through a document listener, which recomputes the joined path shown in
 * the read-only field, the red error line and the button state. The constructor must run
 * initComponents before getProjectDirChooser, because the latter writes into the text fields. That
 * first call also seeds the directory from the projects folder and sets the default name, which
 * triggers the initial validation. The browse button only writes into the directory field, so a
 * picked folder is validated exactly like typed text.
 */
package com.im.ijc.core.ui;

import com.im.commons.ui.beans.DocumentAdapter;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.event.DocumentListener;

import org.netbeans.spi.project.ui.support.ProjectChooser;
import org.openide.util.NbBundle;

public class SimpleCreateProjectPanel extends javax.swing.JPanel 
{
    /**
     * Localized messages loaded once per class from this class's bundle; validateProjectDir
     * returns one of these, or null when everything is acceptable.
     */
    private static final String ERR_noDirSpecifiedMsg = NbBundle.getMessage(SimpleCreateProjectPanel.class, "ERR_noDirSpecified");
    private static final String ERR_dirNotExistsMsg = NbBundle.getMessage(SimpleCreateProjectPanel.class, "ERR_dirNotExists");
    private static final String ERR_badProjectNameMsg = NbBundle.getMessage(SimpleCreateProjectPanel.class, "ERR_badProjectName");
    private static final String  ERR_dirAlreadyExistsMsg = NbBundle.getMessage(SimpleCreateProjectPanel.class, "ERR_dirAlreadyExists");
    private static final String  ERR_noProjectsPresentMsg = NbBundle.getMessage(SimpleCreateProjectPanel.class, "ERR_noProjectsPresent");

     /**
      * A name must start with a letter, digit or underscore and may continue with those plus
      * hyphen, dot and space. Because matches() requires the whole trimmed name to fit, "-proj"
      * and an empty name are both rejected, while "my proj 2.0" passes.
      */
     private static final Pattern projectNamePattern = Pattern.compile("[A-Za-z0-9_][A-Za-z0-9_\\-\\. ]*");
     
    /**
     * Created lazily by getProjectDirChooser; the constructor calls that once, so it is already
     * set before the browse button can be pressed.
     */
    private javax.swing.JFileChooser dirFileChooser;
    /**
     * Owned by the caller; this panel only toggles its enabled state.
     */
    private JButton createProjectButton;
     

    public SimpleCreateProjectPanel(JButton createProjectButton) 
    {
        this.createProjectButton = createProjectButton;
        initComponents();
        getProjectDirChooser();
        // Each document gets this listener in addition to the one registered inside
        // getProjectDirChooser, so both run on every edit.
        DocumentListener pdl= new ProjectDirDocumentListener();
        projectDirTF.getDocument().addDocumentListener(pdl);
        projectNameTF.getDocument().addDocumentListener(pdl);
    }
    
    /**
     * Single place where validation results reach the screen: a null message clears the error line
     * and enables the create button, and any message is shown and disables it.
     */
    private void updateValid()
    {
        String msg = validateProjectDir();
        errorMessageL.setText((msg == null) ? "" : msg);
        createProjectButton.setEnabled(msg == null);

    }
    
    /**
     * Checks run in a fixed order and the first failure wins: empty directory, directory missing
     * on disk, name not matching the pattern, then target already present. For example, dir
     * "/work" and name "Demo" with a "/" separator give "/work/Demo"; if /work exists and
     * /work/Demo does not, the result is null.
     */
    private String validateProjectDir()
    {
        String dir = projectDirTF.getText().trim();
        String proj = projectNameTF.getText().trim();
        
        String path = dir + File.separator + proj;
        // The joined path is displayed before any check, so the user sees it even while it is
        // being rejected.
        generatedDirResult.setText(path);
        
        // A directory made only of spaces counts as empty because it was trimmed above.
        if ((dir == null) || (dir.length() == 0))
        {
            return ERR_noDirSpecifiedMsg;
        }
        
        // Only existence is tested here, so a regular file at that path also passes this step.
        if (!fileExists(dir))
        {
            return ERR_dirNotExistsMsg;
        }
        
        Matcher m = projectNamePattern.matcher(proj);
        if (!m.matches())
        {
            return ERR_badProjectNameMsg;
        }

        // Refuses any existing file or directory that already has the project's name under the
        // chosen directory.
        if (fileExists(path))
        {
            return ERR_dirAlreadyExistsMsg;
        }
        
        return null;
        
    }
    
      /**
       * Relative paths resolve against the process working directory, as java.io.File does.
       */
      private boolean fileExists(String path)
      {
        File sf = new File(path);
        return sf.exists();
      }
  

      /**
       * Only the first call configures the chooser and seeds the fields; later calls return the
       * same instance untouched.
       */
      private JFileChooser getProjectDirChooser()
      {
           if (dirFileChooser==null)
            {
                dirFileChooser = new javax.swing.JFileChooser();
                dirFileChooser.setFileSelectionMode(javax.swing.JFileChooser.DIRECTORIES_ONLY);
                // Browsing starts in the platform's projects folder, and that folder is copied
                // into the directory field when one is available.
                dirFileChooser.setCurrentDirectory (ProjectChooser.getProjectsFolder());
                File dir= dirFileChooser.getCurrentDirectory();
                if (dir != null)
                {
                    // Set before the listeners below are attached, so this change does not trigger
                    // validation yet.
                    projectDirTF.setText(dir.getPath());
                }
                
                DocumentListener pdl= new ProjectDirDocumentListener();
                projectDirTF.getDocument().addDocumentListener(pdl);
                projectNameTF.getDocument().addDocumentListener(pdl);
                // This assignment fires the listeners just added, producing the first error
                // message, generated path and button state.
                projectNameTF.setText(NbBundle.getMessage(SimpleCreateProjectPanel.class, "NAME_defaultProject"));

            }
             return dirFileChooser;
      }
      
      
       /**
        * Both text fields share this listener type; its change callback simply revalidates the
        * whole form.
        */
       private class ProjectDirDocumentListener extends DocumentAdapter
       {
         public void change(javax.swing.event.DocumentEvent e)
          {
              updateValid();
          }
       }
   

    /**
     * Joins directory and name the same way validateProjectDir does but performs no checks, so a
     * blank name yields a result such as "/work/".
     */
    public String specifiedDirPlusName()
    {
        String dir = projectDirTF.getText().trim();
        String project = projectNameTF.getText().trim();
        
        return dir+File.separator+project;
        
    }

    /**
     * This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        projectDirLbl = new javax.swing.JLabel();
        projectDirTF = new javax.swing.JTextField();
        openFileChooserButton = new javax.swing.JButton();
        projectNameLbl = new javax.swing.JLabel();
        projectNameTF = new javax.swing.JTextField();
        generatedDirLbl = new javax.swing.JLabel();
        generatedDirResult = new javax.swing.JTextField();
        errorMessageL = new javax.swing.JLabel();

        projectDirLbl.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
        projectDirLbl.setText(NbBundle.getMessage(SimpleCreateProjectPanel.class, "LBL_newProjectLocation")); // NOI18N

        openFileChooserButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/im/df/resources/icons/openFile.png"))); // NOI18N
        openFileChooserButton.setIconTextGap(0);
        openFileChooserButton.setMaximumSize(new java.awt.Dimension(20, 20));
        openFileChooserButton.setMinimumSize(new java.awt.Dimension(20, 20));
        openFileChooserButton.setPreferredSize(new java.awt.Dimension(20, 20));
        // The button's only behavior is to open the directory chooser.
        openFileChooserButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                openFileChooserButtonActionPerformed(evt);
            }
        });

        projectNameLbl.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
        projectNameLbl.setText(NbBundle.getMessage(SimpleCreateProjectPanel.class, "LBL_newProjectName")); // NOI18N

        generatedDirLbl.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
        generatedDirLbl.setText(NbBundle.getMessage(SimpleCreateProjectPanel.class, "LBL_generatedProjectName")); // NOI18N

        generatedDirResult.setEditable(false);

        errorMessageL.setForeground(java.awt.Color.red);
        // Placeholder text; updateValid replaces it during construction.
        errorMessageL.setText(".");

        // Three label/field rows share one label column and one stretchable field column. The
        // directory row also holds the 24-pixel browse button, and the error line spans the full
        // width beneath them.
        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(errorMessageL, javax.swing.GroupLayout.DEFAULT_SIZE, 580, Short.MAX_VALUE)
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(projectNameLbl)
                            .addComponent(generatedDirLbl)
                            .addComponent(projectDirLbl))
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addGroup(layout.createSequentialGroup()
                                .addComponent(projectDirTF, javax.swing.GroupLayout.DEFAULT_SIZE, 483, Short.MAX_VALUE)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(openFileChooserButton, javax.swing.GroupLayout.PREFERRED_SIZE, 24, javax.swing.GroupLayout.PREFERRED_SIZE))
                            .addComponent(projectNameTF, javax.swing.GroupLayout.DEFAULT_SIZE, 513, Short.MAX_VALUE)
                            .addComponent(generatedDirResult, javax.swing.GroupLayout.DEFAULT_SIZE, 513, Short.MAX_VALUE))))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(projectDirTF, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(openFileChooserButton, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(projectDirLbl))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(projectNameLbl)
                    .addComponent(projectNameTF, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(generatedDirLbl)
                    .addComponent(generatedDirResult, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(errorMessageL)
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Only an approved selection that is a directory updates the field; cancelling or any other
     * result leaves it unchanged. Writing the field fires the listeners and therefore revalidates.
     */
    private void openFileChooserButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_openFileChooserButtonActionPerformed
  
           int returnVal = getProjectDirChooser().showOpenDialog(this);
          
            if (returnVal == javax.swing.JFileChooser.APPROVE_OPTION) 
            {
                File dir = dirFileChooser.getSelectedFile();
                if (dir != null)
                {
                   if (dir.isDirectory())
                   {
                       projectDirTF.setText(dir.getPath());
                   }
                }
            }
    }//GEN-LAST:event_openFileChooserButtonActionPerformed
    // Variables declaration//GEN-BEGIN:variables
    private javax.swing.JLabel errorMessageL;
    private javax.swing.JLabel generatedDirLbl;
    /**
     * Read-only; shows the last path computed by validateProjectDir.
     */
    private javax.swing.JTextField generatedDirResult;
    private javax.swing.JButton openFileChooserButton;
    private javax.swing.JLabel projectDirLbl;
    private javax.swing.JTextField projectDirTF;
    private javax.swing.JLabel projectNameLbl;
    private javax.swing.JTextField projectNameTF;
    // End of variables declaration//GEN-END:variables

    
 
}
