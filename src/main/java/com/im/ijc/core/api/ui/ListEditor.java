package com.im.ijc.core.api.ui;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.DefaultListModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.ListCellRenderer;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.openide.util.NbBundle;

/**
 * A utility class for accepting user input and converting to a List-based model.
 * 
 */
public class ListEditor extends JPanel {
  /**
   * The default factory stores the typed text unchanged and accepts any string.
   */
  private Factory factory = new StringFactory();

  private UpdateAction updateAction;
  private CreateAction createAction;

  private javax.swing.DefaultListModel model = new DefaultListModel();
  private JButton addB;
  private JButton deleteB;
  private JList editor;
  private JButton moveDownB;
  private JButton moveUpB;
  private JScrollPane scrollPane;
  private JTextField textEditor;
  private JButton updateB;

  /**
  * Creates an instance of this editor with the specified cell renderer and object factory.
  * 
  * @param renderer The renderer that displays the items in the list being edited
  * @param factory The factory that produces items to be added to the list
  */
  public ListEditor(ListCellRenderer renderer, Factory factory) {
    // Builds all components first, so editor exists before its renderer is replaced.
    this();

    // initialize editor with specific values
    if (renderer != null) {
      editor.setCellRenderer(renderer);
    }
    // A null renderer keeps the JList default, but the factory replaces the default StringFactory
    // exactly as given.
    this.factory = factory;
  }

  /** Creates an instance of this editor. */
  public ListEditor() {
    initComponents();

    // updateB starts with createAction because nothing is selected yet. SelectionHandler swaps in
    // updateAction once an item is selected.
    updateAction = new UpdateAction();
    createAction = new CreateAction();
    updateB.setAction(createAction);
    textEditor.requestFocusInWindow();
  }

  /**
   * This method is called from within the constructor to
   * initialize the form.
   */
  @SuppressWarnings("unchecked")
  private void initComponents() {

    scrollPane = new JScrollPane();
    editor = new JList();
    // SelectionHandler enables and disables the buttons and fills the text field whenever the
    // selection settles.
    editor.addListSelectionListener(new ListEditor.SelectionHandler());
    addB = new JButton();
    deleteB = new JButton();
    moveUpB = new JButton();
    moveDownB = new JButton();
    textEditor = new JTextField();
    updateB = new JButton();

    setPreferredSize(new Dimension(275, 220));
    editor.setModel(model);

    // 0 is ListSelectionModel.SINGLE_SELECTION, so getSelectedIndex always identifies the only
    // selected row.
    editor.setSelectionMode(0);
    scrollPane.setViewportView(editor);

    addB.setText(NbBundle.getMessage(ListEditor.class, "ListEditor.New"));
    // The buttons start disabled; SelectionHandler enables them when an item is selected.
    addB.setEnabled(false);
    addB.addActionListener(new ActionListener() {

      @Override
      public void actionPerformed(ActionEvent evt) {
        ListEditor.this.addBActionPerformed(evt);
      }
    });

    deleteB.setText(NbBundle.getMessage(ListEditor.class, "LBL_Delete"));
    deleteB.setEnabled(false);
    deleteB.addActionListener(new ActionListener() {

      @Override
      public void actionPerformed(ActionEvent evt) {
        ListEditor.this.deleteBActionPerformed(evt);
      }
    });

    moveUpB.setText(NbBundle.getMessage(ListEditor.class, "ListEditor.Up"));
    moveUpB.setEnabled(false);
    moveUpB.addActionListener(new ActionListener() {

      @Override
      public void actionPerformed(ActionEvent evt) {
        ListEditor.this.moveUpBActionPerformed(evt);
      }
    });

    moveDownB.setText(NbBundle.getMessage(ListEditor.class, "ListEditor.Down"));
    moveDownB.setEnabled(false);
    moveDownB.addActionListener(new ActionListener() {

      @Override
      public void actionPerformed(ActionEvent evt) {
        ListEditor.this.moveDownBActionPerformed(evt);
      }
    });

    // The text set here is overwritten when the constructor assigns createAction, whose name
    // becomes the button label.
    updateB.setText(NbBundle.getMessage(ListEditor.class, "ListEditor.Update"));

    GroupLayout layout = new GroupLayout(this);
    this.setLayout(layout);
    layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                            .addContainerGap()
                            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                    .addComponent(textEditor, GroupLayout.DEFAULT_SIZE, 150,
                                            Short.MAX_VALUE)
                                    .addComponent(scrollPane, GroupLayout.DEFAULT_SIZE, 150,
                                            Short.MAX_VALUE))
                            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING,
                                    false)
                                    .addComponent(deleteB, GroupLayout.DEFAULT_SIZE,
                                            GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                    .addComponent(addB, GroupLayout.DEFAULT_SIZE,
                                            GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                    .addComponent(moveUpB, GroupLayout.DEFAULT_SIZE,
                                            GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                    .addComponent(moveDownB, GroupLayout.PREFERRED_SIZE, 99,
                                            GroupLayout.PREFERRED_SIZE)
                                    .addComponent(updateB, GroupLayout.DEFAULT_SIZE,
                                            GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                            .addContainerGap())
    );
    layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                            .addContainerGap()
                            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                    .addGroup(layout.createSequentialGroup()
                                            .addComponent(addB)
                                            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                            .addComponent(deleteB)
                                            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                            .addComponent(moveUpB)
                                            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                            .addComponent(moveDownB))
                                    .addComponent(scrollPane, GroupLayout.DEFAULT_SIZE, 169,
                                            Short.MAX_VALUE))
                            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                    .addComponent(textEditor, GroupLayout.PREFERRED_SIZE,
                                            GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                    .addComponent(updateB))
                            .addContainerGap())
    );
  }

  private void moveDownBActionPerformed(ActionEvent evt) {
    // swap current selection with the one after it
    int i = editor.getSelectedIndex();
    // size - i > 1 means i is not the last index, so i + 1 is valid.
    if (i >= 0 && model.size() - i > 1) {
      Object o = model.elementAt(i);
      // This is a reference comparison, so an item whose same instance also sits last in the list
      // is not moved.
      if (o != model.lastElement()) {
        // Removing and re-inserting one slot later swaps the item with its neighbour; the
        // selection follows it.
        model.removeElementAt(i);
        model.add(i + 1,
                o);
        editor.setSelectedIndex(i + 1);
      }
    }
  }

  private void moveUpBActionPerformed(ActionEvent evt) {
    // swap current selection with the one before it
    int i = editor.getSelectedIndex();
    // i > 0 ensures there is a previous slot to move into.
    if (i > 0 && i < model.size()) {
      Object o = model.elementAt(i);
      if (o != model.firstElement()) {
        model.removeElementAt(i);
        model.add(i - 1,
                o);
        editor.setSelectedIndex(i - 1);
      }
    }
  }

  private void deleteBActionPerformed(ActionEvent evt) {
    deleteItem();
  }

  private void addBActionPerformed(ActionEvent evt) {
    // clear the selection so that all values are deselected
    editor.clearSelection();
    textEditor.requestFocusInWindow();
  }


  private void deleteItem() {
    int index = editor.getSelectedIndex();
    // -1 means nothing is selected.
    if (index != -1) {
      model.removeElementAt(index);
      textEditor.requestFocusInWindow();
    }
  }


  /**
   * Returns a list of the items being edited by this object.
   * 
   * @return The edited items; changing the contents of this List will have no effect on the state
   * of this editor
   */
  public List getItemsAsList() {
    // Wraps a fresh array from toArray, so the list is fixed-size: add and remove throw, and set
    // does not affect the model.
    return Arrays.asList(getItemsAsArray());
  }

  /**
   * Returns an array of the items being edited by this object.
   * 
   * @return The edited items; changing the contents of this array will have no effect on the state
   * of this editor
   */
  public Object[] getItemsAsArray() {
    return model.toArray();
  }

  /**
   * Sets the items being edited by this object with input from the specified List.
   * 
   * @param items List of items to edit
   */
  public void setItems(List items) {
    // Unlike the array overload, items must not be null here.
    model.clear();
    for (Iterator it = items.iterator();
            it.hasNext();) {
      model.addElement(
              it.next());
    }

  }

  /**
   * Sets the items being edited by this object with input from the specified array.
   * 
   * @param items Array of items to edit
   */
  public void setItems(Object[] items) {
    model.clear();
    // A null array leaves the editor empty.
    if (items != null) {
      for (int i = 0; i < items.length; i++) {
        model.addElement(items[i]);
      }
    }

  }

  /**
   * Add an item to the list.
   * 
   * @param item Details of item to add
   */
  protected void addItem(String item) {
    Object value = factory.create(item);
    model.addElement(value);
  }


  /**
   * A factory for producing objects from the ListEditor's text field.
   * 
   * @see ListEditor
   */
  public static interface Factory {

    /**
     * Create an object with the specified details.
     * 
     * @param value Value describing the object
     * @return The newly created object
     */
    public Object create(String value);

    /**
     * Returns whether the specified string is valid.
     * 
     * @param value Value describing the object
     * @return True if the string is valid; false otherwise
     */
    public boolean isValid(String value);
  }

  /**
   * Inner class, so each instance is tied to its ListEditor.
   */
  class StringFactory implements Factory {

    @Override
    public Object create(String s) {
      return s;
    }

    @Override
    public boolean isValid(String s) {
      return true;
    }

  }

  class SelectionHandler implements ListSelectionListener {

    @Override
    public void valueChanged(ListSelectionEvent e) {
      // Intermediate events during a drag are ignored; only the final selection is handled.
      if (!e.getValueIsAdjusting()) {
        // check the current item
        Object item = editor.getSelectedValue();
        if (item == null) {
          addB.setEnabled(false);
          deleteB.setEnabled(false);
          moveUpB.setEnabled(false);
          moveDownB.setEnabled(false);
          updateB.setAction(ListEditor.this.createAction);
          textEditor.setText("");
        } else {
          addB.setEnabled(true);
          deleteB.setEnabled(true);
          // Reference comparison with the first and last elements decides whether moving is
          // possible.
          moveUpB.setEnabled(item != model.firstElement());
          moveDownB.setEnabled(item != model.lastElement());
          updateB.setAction(ListEditor.this.updateAction);
          // The selected item's toString is placed in the text field so that Update edits it.
          textEditor.setText(item.toString());
        }

        // select the text editor
        textEditor.requestFocusInWindow();
      }
    }
  }

  class UpdateAction extends AbstractAction {
    UpdateAction() {
      super(NbBundle.getMessage(ListEditor.class, "ListEditor.Update"));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      int i = editor.getSelectedIndex();
      String s = textEditor.getText();

      // Blank or whitespace-only text is ignored. Non-blank text is passed to the factory
      // untrimmed.
      if (i >= 0 && s.trim().length() > 0 && factory.isValid(s)) {
        // replace current selection with new element
        Object o = factory.create(s);
        // Removing the element drops the selection. Re-selecting index i fires SelectionHandler,
        // which refreshes the buttons and text from the new element.
        model.removeElementAt(i);
        model.add(i,
                o);
        editor.setSelectedIndex(i);
      }
    }
  }

  class CreateAction extends AbstractAction {
    CreateAction() {
      super(NbBundle.getMessage(ListEditor.class, "ListEditor.Create"));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      String txt = textEditor.getText();
      // After a successful add the field is cleared, ready for the next entry.
      if (txt != null && txt.trim().length() > 0 && factory.isValid(txt)) {
        addItem(txt);
        textEditor.setText("");
        textEditor.requestFocusInWindow();
      }
    }
  }
}
