/*
 * Runs a tabbed Swing terminal that logs D-Star traffic from a serial-connected radio and sends
 * typed messages to it. The frame, tab pane, component list, preferences and serial link are
 * static and shared by every terminal pane, and the "unproto" pane is built while the class is
 * initialized, before main runs. main reads the callsign and port, builds the menu bar, shows the
 * frame and starts a thread that opens the serial link and logs each received segment. Each pane
 * sends its log records to its own text area, has its own popup menu, and sends its message
 * field's text as a segment body.
 */
package com.obderen.communication;

import com.obderen.communication.DstarSerialIO.Segment;
import com.miredor.util.JFontChooser;
import com.miredor.util.Log;
import com.miredor.util.LogPane;
import com.miredor.util.ToIterable;
import com.miredor.util.Tools;

import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import purejavacomm.CommPortIdentifier;

/**
 * Swing terminal for sending and receiving D-Star messages through a serial-connected radio.
 */
class DstarTerminal extends Box {
	private static final String TITLE = "D-Star terminal";
	//
	private static final String COPYRIGHT = "Copyright © 2006 by Sample Author";
	//
	private static final char endOfLine = 0x0D;
	//
	private static final JFrame jFrame = new JFrame(TITLE);
	/**
	 * These statics must stay above the unproto field, because static fields are initialized in
	 * text order and the unproto constructor adds a tab, adds its popup to the component list and
	 * reads preferences.
	 */
	private static final JTabbedPane jTabbedPane = new JTabbedPane();
	private static final Map<String,DstarTerminal> hashMap = new HashMap<String,DstarTerminal>();
	/**
	 * Holds the frame and each terminal's popup menu, so that a look-and-feel change can update
	 * popups that are outside the frame's component tree while hidden.
	 */
	private static final AbstractList<Component> uiComponents = new ArrayList<Component>();
	private static final Preferences preferences = Preferences.userNodeForPackage(DstarTerminal.class);
	//
	private static final DstarTerminal unproto = new DstarTerminal();
	//
	private static String localCall;
	/**
	 * Stays null when only a callsign is given or the named port is not found, and is then passed
	 * to the serial link as null.
	 */
	private static CommPortIdentifier serialPortId = null;
	private static int baudRate = 9600;
	/**
	 * Assigned only on the receiver thread in listen(), so sends made before that thread opens the
	 * link reach the catch blocks around each send.
	 */
	private static DstarSerialIO dstarSerial;
	//
  private static void initMenus() {
    //  Create the menu bar.
    JMenuBar jMenuBar = new JMenuBar();
    // Read before any look-and-feel change, so the radio item for the current look and feel starts
    // selected.
    final String defaultLF = UIManager.getLookAndFeel().getName();
    //
    uiComponents.add(jFrame);
    jFrame.setJMenuBar(jMenuBar);
    //
    //  Build the FILE menu.
    JMenu jFileMenu = new JMenu("File");
    jFileMenu.setMnemonic(KeyEvent.VK_F);
    jMenuBar.add(jFileMenu);
    //
    JMenuItem jMenuItem = new JMenuItem("Connect ...");
    jMenuItem.setMnemonic(KeyEvent.VK_C);
    jMenuItem.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent e) {
	      // Modal, so setVisible at the end blocks until the connect action disposes the dialog or
	      // the user closes it.
	      final JDialog jDialog = new JDialog(jFrame, "Connection Parameters", true);
	      final JTextField stationTextField = new JTextField(10);
	      final JButton sendButton = new JButton("Connect");
	      //
	      Container container = jDialog.getContentPane();
	      container.setLayout(new BoxLayout(container, BoxLayout.Y_AXIS));
	      container.add(new JPanel());
	      //
	      Box box = new Box(BoxLayout.X_AXIS);
	      box.add(new JPanel());
	      box.add(new JLabel("Destination station: "));
	      box.add(stationTextField);
	      box.add(new JPanel());
	      container.add(box);
	      container.add(new JPanel());
	      //
	      Box box2 = new Box(BoxLayout.X_AXIS);
	      box2.add(new JPanel());
	      box2.add(sendButton);
	      box2.add(new JPanel());
	      container.add(box2);
	      //
	      container.add(new JPanel());
	      stationTextField.setMaximumSize(stationTextField.getPreferredSize());
	      //
	      ActionListener connectAction = new ActionListener() {
	        public void actionPerformed(ActionEvent e) {
	          //  Get the parameters and send the inquiry ...
	          String station = stationTextField.getText().toUpperCase();
	          //
	          try {
	            // A segment with a null body is sent as a connect request, logged through the
	            // unproto terminal's logger; the station is upper-cased, so "n0call" goes out as
	            // "N0CALL".
	            dstarSerial.send(new Segment(unproto.log, localCall, station, null)); //  Send connect request
	          }
	          catch (Exception ex) {
	            unproto.log.log(Level.SEVERE, "Communications error sending a message", ex);
	          }
	          //
	          jDialog.dispose();  //  Terminate the dialog
	        }
	      };
	      sendButton.addActionListener(connectAction);
	      stationTextField.addActionListener(connectAction);
	      //
	      jDialog.pack();
	      jDialog.setLocation(-jDialog.getWidth()/2, -jDialog.getHeight()/2);
	      jDialog.setLocationRelativeTo(jFrame);
	      jDialog.setVisible(true);
      }
    });
    jFileMenu.add(jMenuItem);
    jFileMenu.addSeparator();
    //
    JMenuItem jMenuItemExit = new JMenuItem("Exit");
    jMenuItemExit.setMnemonic(KeyEvent.VK_E);
    jMenuItemExit.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent e) {
	      // OK_OPTION and YES_OPTION are both 0, so pressing OK exits; Cancel or closing the
	      // dialog matches no case and does nothing.
	      switch (JOptionPane.showConfirmDialog(jFrame, "Do you really want to exit?", "Exit", 
	                                            JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE)) {
	        case JOptionPane.YES_OPTION:
	          System.exit(0);
	      }
      }
    });
    jFileMenu.add(jMenuItemExit);
    //
    //  Build the WINDOW menu.
    JMenu jWindowMenu = new JMenu("Window");
    jWindowMenu.setMnemonic(KeyEvent.VK_W);
    // The Window menu has no items of its own; selecting it pops up the selected tab's terminal
    // menu at the centre of that tab.
    jWindowMenu.addMenuListener(new MenuListener() {
	    public void menuSelected(MenuEvent e) {
        // Shown once the menu selection that fired this event is complete, which would hide it.
        SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            Component component = jTabbedPane.getSelectedComponent();
            if (component instanceof DstarTerminal)
              ((DstarTerminal)component).jPopupMenu.show(component,
                                                         component.getWidth()/2,
                                                         component.getHeight()/2);
          }
        });
      }
	    public void menuDeselected(MenuEvent e) {
      }
	    public void menuCanceled(MenuEvent e) {
      }
    });
    jMenuBar.add(jWindowMenu);
    //
    //  Build the OPTIONS menu.
    JMenu jOptionsMenu = new JMenu("Options");
    jOptionsMenu.setMnemonic(KeyEvent.VK_O);
    jMenuBar.add(jOptionsMenu);
    //
    final String lookAndFeel = preferences.get("Window.lookAndFeel", "Native");
    JRadioButtonMenuItem initialButton = null;
    JMenu jMenu = new JMenu("Look & Feel");
    ButtonGroup bg = new ButtonGroup();
    // Each listed look and feel gets a radio item; the initial item is the one whose name matches
    // the saved name ignoring case, or the system look and feel when "Native" is saved, and a
    // later match in the loop replaces an earlier one.
    for (UIManager.LookAndFeelInfo laf : Tools.lookAndFeelInfos) {
      final String cn = laf.getClassName();
      final String name = laf.getName();
      JRadioButtonMenuItem jRadioButtonMenuItem = new JRadioButtonMenuItem(name, name.equals(defaultLF));
      jRadioButtonMenuItem.setToolTipText("Set the Look & Feel to " + name);
      jRadioButtonMenuItem.addActionListener(new ActionListener() {
		    public void actionPerformed(ActionEvent e) {
	        try {
						// If this throws, the preference below is not stored, so a failing look
						// and feel is not selected again at the next start.
						UIManager.setLookAndFeel(cn);
				    unproto.log.config("Setting: " + UIManager.getLookAndFeel().getDescription());
  					for (Component component : uiComponents)
  						SwingUtilities.updateComponentTreeUI(component);
	          preferences.put("Window.lookAndFeel", name);
					}
					catch (Exception x) {
  			    unproto.log.log(Level.WARNING, "Error setting the Look & Feel", x);
					}
        }
      });
      bg.add(jRadioButtonMenuItem);
      jMenu.add(jRadioButtonMenuItem);
      //
      if (name.equalsIgnoreCase(lookAndFeel) ||
          "Native".equalsIgnoreCase(lookAndFeel) && cn.equals(UIManager.getSystemLookAndFeelClassName()))
        initialButton = jRadioButtonMenuItem;  //  Save selected initial button state
    }
    // Clicking the initial item runs its listener, which applies the look and feel, updates every
    // registered component and saves the name again.
    jOptionsMenu.add(jMenu);
    //
    if (initialButton != null)
      initialButton.doClick();  //  Select initial look and feel
    else
    	unproto.log.warning("*** '" + lookAndFeel + "' initial look and feel not found, using default ***");
    //
    //  Build the HELP menu.
    JMenu jMenuHelp = new JMenu("Help");
    jMenuHelp.setMnemonic(KeyEvent.VK_H);
    jMenuBar.add(jMenuHelp);
    //
    jMenuItem = new JMenuItem("About");
    jMenuItem.setMnemonic(KeyEvent.VK_A);
    jMenuItem.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent e) {
	      JOptionPane.showMessageDialog(jFrame, TITLE + Log.endOfLine + COPYRIGHT, 
	                                    "About", JOptionPane.INFORMATION_MESSAGE);
      }
    });
    jMenuHelp.add(jMenuItem);
  }
  //
  private final MouseAdapter mouseAdapter = new MouseAdapter() {
    // The popup trigger is checked on both press and release, because platforms differ on which of
    // the two events is the trigger.
    public void mousePressed(MouseEvent e) { 
      if (e.isPopupTrigger())
        Tools.showMenu(jPopupMenu, e);
    }
    //
    public void mouseReleased(MouseEvent e) { 
      if (e.isPopupTrigger())
        Tools.showMenu(jPopupMenu, e);
    }
  };
  //
  private final JPopupMenu jPopupMenu = new JPopupMenu();
  private final JTextField messageField = new JTextField(100);
  //
  private void initMenus(final DstarTerminal terminal) {
    // Each terminal registers its own popup so look-and-feel changes reach it.
    uiComponents.add(jPopupMenu);
    JMenuItem jMenuItem = new JMenuItem("Disconnect");
    jMenuItem.setMnemonic(KeyEvent.VK_D);
    jMenuItem.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent e) {
	      // The unproto terminal has no remote call, so it always gets the error dialog; a
	      // connected terminal sends a segment with a null body to its remote call.
	      if (terminal.remoteCall != null) {
	        try {
	          dstarSerial.send(new Segment(log, localCall, terminal.remoteCall, null)); //  Send disconnect request
	        }
	        catch (Exception ex) {
	          unproto.log.log(Level.SEVERE, "Communications error sending a message", ex);
	        }
	      }
	      else
	        JOptionPane.showMessageDialog(jFrame, "This window does not have an active connection !", 
                                        "Disconnect", JOptionPane.ERROR_MESSAGE);
      }
    });
    jPopupMenu.add(jMenuItem);
    //
    jMenuItem = new JMenuItem("Clear window");
    jMenuItem.setMnemonic(KeyEvent.VK_C);
    jMenuItem.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent e) {
	      terminal.handler.clear();
	    }
    });
    jPopupMenu.add(jMenuItem);
    //
    jMenuItem = new JMenuItem("Delete window");
    jMenuItem.setMnemonic(KeyEvent.VK_D);
    jMenuItem.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent e) {
	      //  Approve: not unproto, not connected, not edit
	      String msg = "Non-connection windows cannot be deleted !";
	      // The tab removed is the selected one; the unproto terminal gets the first message, and
	      // a connected terminal is removed only when its message field is not editable, otherwise
	      // it gets the second message.
	      Component component = jTabbedPane.getSelectedComponent();
	      if (terminal.remoteCall != null) {
	        msg = "Windows with active connections cannot be deleted !";
	        if (!terminal.messageField.isEditable()) {
	        	jTabbedPane.remove(component);
            return;
	        }
	      }
	      JOptionPane.showMessageDialog(jFrame, msg, "Tabbed Window Delete", JOptionPane.ERROR_MESSAGE);
      }
    });
    jPopupMenu.add(jMenuItem);
    //
    jMenuItem = new JMenuItem("Select Font");
    jMenuItem.setToolTipText("Select the default text font");
    jMenuItem.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent e) {
	      JFontChooser jFontChooser = new JFontChooser(jFrame, "Select a font", terminal.textFont);
	      jFontChooser.setVisible(true);
        Font font = jFontChooser.getSelectedFont();
        // A null font leaves this terminal's font and the preferences unchanged.
        if (font != null) {
          terminal.textFont = font;
	        terminal.handler.pane.setFont(font);
          // Only the unproto terminal's font is saved; its constructor reads these keys at startup
          // and connected terminals copy its font.
          if (terminal == unproto) {
          	preferences.put("Window.font.name", font.getName());
          	preferences.putInt("Window.font.style", font.getStyle());
          	preferences.putInt("Window.font.size", font.getSize());
          }
          terminal.log.config("Setting: font '" + font.getName() + "', " + font.getSize() + "pt");
        }
      }
    });
    jPopupMenu.add(jMenuItem);
    //  Logging level sub-menu:
    String configuredLevel = (unproto != null ? unproto : terminal).handler.getLevel().getName();
    // The saved "Log.level" preference wins over the configured level when choosing which item to
    // click below.
    final String initialLevel = preferences.get("Log.level", configuredLevel);
    JRadioButtonMenuItem initialButton = null;
    JMenu jMenu = new JMenu("Logging level");
    ButtonGroup bg = new ButtonGroup();
    // One radio item per level offered by the log pane; the item for the configured level starts
    // selected, and the saved level picks the item to click.
    for (final Level level : LogPane.levels) {
      final String name = level.getName();
      JRadioButtonMenuItem jRadioButtonMenuItem = new JRadioButtonMenuItem(Tools.initialCase(name), name.equals(configuredLevel));
      jRadioButtonMenuItem.setToolTipText("Set the " + name + " level of activity logging");
      jRadioButtonMenuItem.addActionListener(new ActionListener() {
		    public void actionPerformed(ActionEvent e) {
	        // The listener acts on the tab selected when it fires, not on the terminal owning this
	        // menu; during the unproto terminal's construction no tab exists yet, so the initial
	        // click below only sets the radio selection.
	        Component component = jTabbedPane.getSelectedComponent();
	        if (component instanceof DstarTerminal) {
	  	      DstarTerminal term = (DstarTerminal)component;
	    	    term.handler.setLevel(level);
  	      	if (term == unproto) {
	          preferences.put("Log.level", name);
  	      	}
	          term.log.config("Setting: The " + name + " level of activity logging");
        }
      }});
      bg.add(jRadioButtonMenuItem);
      jMenu.add(jRadioButtonMenuItem);
      //
      if (name.equalsIgnoreCase(initialLevel))
        initialButton = jRadioButtonMenuItem;  //  Save selected initial button state
    }
    // A saved level name that matches no listed level leaves the handler level as it is and logs a
    // warning.
    jPopupMenu.add(jMenu);
    //
    if (initialButton != null)
      initialButton.doClick();  //  Select initial logging level
    else
    	unproto.log.warning("'" + initialLevel + "' initial logging level not found, using default");
  }
  //
	private final Logger log = Log.get(getClass());
  /**
   * The log pane is a logging handler whose pane field is the text area shown in this terminal's
   * tab.
   */
  private final LogPane handler = new LogPane(new JTextArea());
  //
  private final String remoteCall;
  /**
   * Set from preferences for the unproto terminal and copied from it for connected terminals; the
   * font menu replaces it.
   */
  private Font textFont;
  //
  public static void main(String[] argv) {
    // main runs after static initialization, so the unproto tab already exists in the tab pane
    // added here.
    jFrame.getContentPane().add(jTabbedPane);
    // Overrides the CONFIG level set in the unproto constructor, so the unconnected tab starts by
    // showing every record.
    unproto.handler.setLevel(Level.ALL);
    //
    //  Check the command line parameters:
    switch (argv.length) {
      // With no arguments the program still continues, with a null callsign and no serial port.
      case 0:
        unproto.log.severe("*** Callsign and serial port not provided ! ***");
        break;
      // With only a callsign, the serial port stays null.
      case 1:
        localCall = argv[0];
        break;
      // More than two arguments match no case, leaving both callsign and port unset.
      case 2:
        // The loop variable hides the static field, which is why the assignment below names the
        // class.
        for (CommPortIdentifier serialPortId : new ToIterable<CommPortIdentifier>(CommPortIdentifier.getPortIdentifiers()))
          if (serialPortId.getPortType() == CommPortIdentifier.PORT_SERIAL &&
              serialPortId.getName().equalsIgnoreCase(argv[1])) {
            DstarTerminal.serialPortId = serialPortId;
            // This break leaves the port search loop only; the switch continues to the callsign
            // assignment.
            break;
          }
        if (DstarTerminal.serialPortId == null)
        	unproto.log.severe("*** Serial port " + argv[1] + " not found ! ***");
        localCall = argv[0];
        break;
    }
    //
    unproto.log.severe("Continuing with " + localCall + "/" + (argv.length > 1 ? argv[1] : null));
    initMenus();
    //
    jFrame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
    jFrame.setBounds(200, 10, 800, 720);
    jFrame.setVisible(true);
    //
    new Thread() {
      public void run() {
        listen();
      }
    }.start();
  }
  //
  private static void listen() {
    try {
      // Opening the link on this thread keeps its setup and the blocking receive loop off the
      // Swing event thread.
      dstarSerial = new DstarSerialIO(unproto.log, localCall, serialPortId, baudRate);
      //
      while (true) {
        // Each received segment is logged as a source and target header at FINER and its body at
        // FINEST, so both show only when the unproto handler level allows them.
        Segment segment = dstarSerial.receive(null);
        unproto.log.finer("===== From: " + segment.source + "; to: " + segment.target + " =====");
        // The body bytes are decoded with the platform's default charset.
        unproto.log.finest(new String(segment.body));
      }
    }
    catch (Exception e) {
      // Any exception, whether on opening or on receiving, ends the loop and the thread; nothing
      // restarts listening.
      unproto.log.log(Level.SEVERE, "Communications error", e);
      return;
    }
  }
  //
  /**
   * Unproto connection.
   */
  private DstarTerminal() {
    // Instance field initializers have run by the time the body starts, so the logger, handler,
    // popup and message field already exist.
    super(BoxLayout.Y_AXIS);
    //
    log.addHandler(handler);
    add(new JScrollPane(handler.pane));
    handler.pane.setLineWrap(true);
    handler.pane.setWrapStyleWord(true);
    handler.pane.addMouseListener(mouseAdapter);
    //
    initMenus(this);
    //
    final JTextField stationTextField = new JTextField(10);
    final JButton clearButton = new JButton("Clear");
    //
    Box box = new Box(BoxLayout.Y_AXIS);
    this.add(box);
    //
    jTabbedPane.addTab("Unconnected", null, this, "Unconnected activity");
    // Later replaced by the ALL level that main sets.
    handler.setLevel(Level.CONFIG);
    remoteCall = null;
    //
    box.add(new JPanel());
    Box box2 = new Box(BoxLayout.X_AXIS);
    box2.add(new JPanel());
    box2.add(new JLabel("Destination station: "));
    box2.add(stationTextField);
    box2.add(new JPanel());
    box.add(box2);
    box.add(new JPanel());
    //
    box2 = new Box(BoxLayout.X_AXIS);
    box2.add(new JPanel());
    box2.add(new JLabel("Message text: "));
    box2.add(messageField);
    box2.add(new JPanel());
    box2.add(clearButton);
    box2.add(new JPanel());
    box.add(box2);
    //
    box.add(new JPanel());
    box.setMaximumSize(box.getPreferredSize());
    //
    clearButton.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent e) {
	      messageField.setText(null);
      }
    });
    //
    ActionListener sendAction = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        //  Get the parameters and send the inquiry ...
        String station = stationTextField.getText().toUpperCase();
        // For a text field the action command is the field's text, so pressing Enter sends what
        // was typed; the field is not cleared after sending.
        String sendString = e.getActionCommand();
        //
        try {
          dstarSerial.send(new Segment(log, localCall, station, sendString.getBytes()));
        }
        catch (Exception ex) {
        	log.log(Level.SEVERE, "Communications error sending a message", ex);
        }
      }
    };
    // Font defaults: Monospaced, plain, 14 points, unless the font menu has saved other values for
    // the unproto terminal.
    messageField.addActionListener(sendAction);
    //
    textFont = new Font(preferences.get("Window.font.name", "Monospaced"), 
                        preferences.getInt("Window.font.style", Font.PLAIN), 
                        preferences.getInt("Window.font.size", 14));
    handler.pane.setFont(textFont);
  }
  //
  /**
   * Connected mode session handler.
   */
  private DstarTerminal(final String remoteCall) {
    super(BoxLayout.Y_AXIS);
    //
    log.addHandler(handler);
    add(new JScrollPane(handler.pane));
    handler.pane.setLineWrap(true);
    handler.pane.setWrapStyleWord(true);
    handler.pane.addMouseListener(mouseAdapter);
    //
    initMenus(this);
    //
    final JButton clearButton = new JButton("Clear");
    //
    Box box = new Box(BoxLayout.Y_AXIS);
    this.add(box);
    //
    jTabbedPane.insertTab(remoteCall, null, this, remoteCall + " activity", 0);
    // Connected tabs start at INFO, hiding the CONFIG and finer records that the unconnected tab
    // may show.
    handler.setLevel(Level.INFO);
    this.remoteCall = remoteCall;
    //
    box.add(new JPanel());
    Box box2 = new Box(BoxLayout.X_AXIS);
    box2.add(new JPanel());
    box2.add(new JLabel("Message text:"));
    box2.add(messageField);
    box2.add(new JPanel());
    box2.add(clearButton);
    box2.add(new JPanel());
    box.add(box2);
    //
    box.add(new JPanel());
    box.setMaximumSize(box.getPreferredSize());
    //
    clearButton.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent e) {
	      messageField.setText(null);
      }
    });
    //
    ActionListener sendAction = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        //  Get the parameters and send the inquiry ...
        String sendString = e.getActionCommand();
        //
        try {
          dstarSerial.send(new Segment(log, localCall, remoteCall, sendString.getBytes()));
        }
        catch (Exception ex) {
        	log.log(Level.SEVERE, "Communications error sending a message", ex);
        }
      }
    };
    messageField.addActionListener(sendAction);
    //
    textFont = unproto.textFont;
    handler.pane.setFont(textFont);
    repaint();
  }
}
