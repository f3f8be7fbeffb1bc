package com.miredor.util;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * Modal dialog for choosing a font by family, style and size.
 */

public class JFontChooser extends JDialog {

    /** Style names, in the order of their Font style values. */
    private static final String[] styles = {"Plain", "Bold", "Italic", "Bold Italic"};

    private final JList<String> familyList = new JList<String>(
        GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames());
    private final JComboBox<String> styleBox = new JComboBox<String>(styles);
    private final JSpinner sizeSpinner;
    private Font selectedFont = null;


    /** Create the dialog, with the current font selected.
     *
     *  @param  owner   The frame that owns the dialog.
     *  @param  title   Dialog title.
     *  @param  font    The font shown as selected at first.
     */

    public JFontChooser(Frame owner, String title, Font font) {
        super(owner, title, true);
        familyList.setSelectedValue(font.getFamily(), true);
        styleBox.setSelectedIndex(font.getStyle());
        sizeSpinner = new JSpinner(new SpinnerNumberModel(font.getSize(), 1, 200, 1));
        JButton okButton = new JButton("OK");
        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                selectedFont = new Font(familyList.getSelectedValue(), styleBox.getSelectedIndex(),
                    (Integer) sizeSpinner.getValue());
                dispose();
            }
        });
        JButton cancelButton = new JButton("Cancel");
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        });
        JPanel panel = new JPanel();
        panel.add(styleBox);
        panel.add(sizeSpinner);
        panel.add(okButton);
        panel.add(cancelButton);
        getContentPane().add(new JScrollPane(familyList), BorderLayout.CENTER);
        getContentPane().add(panel, BorderLayout.SOUTH);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        pack();
        setLocationRelativeTo(owner);
    }


    /** Get the chosen font.
     *
     *  @return   The font chosen with OK, or null if the dialog was cancelled or closed.
     */

    public Font getSelectedFont() {
        return selectedFont;
    }
}
