package com.im.ijc.core.api.ui;

import java.awt.Color;
import java.awt.KeyboardFocusManager;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.BorderFactory;
import javax.swing.JTextField;

import org.openide.util.NbBundle;

/**
 * Text field that shows a grey placeholder while empty. The userText flag tells placeholder from
 * typed text, so callers read getUserText() rather than getText().
 */
public final class SearchField extends JTextField {

    private static final long serialVersionUID = 1L;
    /** Text presented in search JTextField at default state (when nothing is in it). */
    private static final String DEFAULT_TEXT =     NbBundle.getMessage(SearchField.class, "SearchField.searchText");
    /** Says whether user text was entered or not. */
    private boolean userText = false;
    /** Color For JTextField default text. */
    private static final Color TEXT_UNOBTRUSIVE = new Color(0x99, 0x99, 0x99);
    /** Border color for JTextField. */
    private static final Color DEFAULT_BORDER = new Color(0xC3, 0xC3, 0xC3);
    /** Text color for user text. */
    private static final Color TEXT_DEFAULT = Color.black;

    public SearchField() {
        setForeground(TEXT_UNOBTRUSIVE);
        setText(DEFAULT_TEXT);
        setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(DEFAULT_BORDER), BorderFactory.createEmptyBorder(0, 8, 0, 0)));


        addKeyListener(new KeyAdapter() {
            @Override
            public void keyTyped(KeyEvent e) {
                prepareForUserText();
            }

            @Override
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                    // Escape restores the default text and moves focus away.
                    setDefaultText();
                    KeyboardFocusManager.getCurrentKeyboardFocusManager().focusNextComponent();
                }
            }
        });
        addFocusListener(new FocusAdapter() {

            @Override
            public void focusLost(FocusEvent e) {
                // Only an empty field goes back to the placeholder on focus loss. Typed text is
                // kept.
                if ("".equals(getText())) {
                    setDefaultText();
                }
            }

            @Override
            public void focusGained(FocusEvent e) {
                prepareForUserText();
            }
        });

    }

    public String getUserText(){
        // The placeholder reads as "", so it is never used as a search term.
        return isUserText() ? getText() : "";
    }

    /** Sets text as typed text: black, and returned by getUserText(). */
    public void setUserText(String text){
        prepareForUserText();
        setText(text);
    }

    private boolean isUserText(){
        return userText;
    }

    private void prepareForUserText() {
        // Guard, so a later key or focus gain does not wipe text already typed.
        if (isUserText()){
            return;
        }
        // The flag is set before setText, so document listeners calling getUserText() see ""
        // rather than the placeholder.
        userText = true;
        setForeground(TEXT_DEFAULT);
        setText("");
    }

    private void setDefaultText(){
        userText = false;
        setForeground(TEXT_UNOBTRUSIVE);
        setText(DEFAULT_TEXT);
    }

}
