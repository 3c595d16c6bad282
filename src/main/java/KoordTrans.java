/*
 * Builds and shows the program's main window: a frame with four tabs for settings, transformation
 * type, control points and a read-only HTML result view, plus a file menu. Every visible text
 * comes from the LanguageChooser groups "Frame", "Tabs" and "Menu". Each of the three panels
 * receives the frame itself. The menu items reuse listeners held by the settings panel, so that
 * panel has to exist before the menu is wired.
 */
import java.awt.Dimension;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

/**
 * Hauptfenster des Programms KoordTrans
 */
public class KoordTrans
  extends JFrame
{
// Texte der Oberfläche
  public    LanguageChooser    lc = new LanguageChooser("english.lng");
// Reiter: Einstellungen, Transformationstyp, Passpunkte, Ergebnis
  public    JTabbedPane        ToolsjTabbedPane = new JTabbedPane();
  public    SettingPanel       settingP = null;
  public    TransSettingPanel  transSettingP = null;
  public    PasspointPanel     passpointPanel = null;
  public    JEditorPane        resultP = new JEditorPane("text/html", "");
// Menüeinträge: Quell-, Zieldatei öffnen, transformierte Punkte speichern
  public    JMenuItem          opSItem = new JMenuItem();
  public    JMenuItem          opZItem = new JMenuItem();
  public    JMenuItem          spTransItem = new JMenuItem();

  public KoordTrans()
  {
    super();
    setTitle(lc.getEntry("Frame", 0));
    setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

    // Field initializers such as lc and the menu items have already run at this point, so a panel
    // given this can reach them; transSettingP and passpointPanel are still null while
    // SettingPanel is being built.
    settingP = new SettingPanel(this);
    transSettingP = new TransSettingPanel(this);
    passpointPanel = new PasspointPanel(this);
    resultP.setEditable(false);

    ToolsjTabbedPane.addTab(lc.getEntry("Tabs", 0), settingP);
    ToolsjTabbedPane.addTab(lc.getEntry("Tabs", 1), transSettingP);
    ToolsjTabbedPane.addTab(lc.getEntry("Tabs", 2), passpointPanel);
    ToolsjTabbedPane.addTab(lc.getEntry("Tabs", 3), new JScrollPane(resultP));
    getContentPane().add(ToolsjTabbedPane);

    JMenu fileMenu = new JMenu(lc.getEntry("Menu", 0));
    opSItem.setText(lc.getEntry("Menu", 1));
    opZItem.setText(lc.getEntry("Menu", 2));
    spTransItem.setText(lc.getEntry("Menu", 3));
    // Both open items share the one listener ofAl, while saving uses sfAl.
    opSItem.addActionListener(settingP.ofAl);
    opZItem.addActionListener(settingP.ofAl);
    spTransItem.addActionListener(settingP.sfAl);
    fileMenu.add(opSItem);
    fileMenu.add(opZItem);
    fileMenu.add(spTransItem);
    JMenuBar menuBar = new JMenuBar();
    menuBar.add(fileMenu);
    setJMenuBar(menuBar);

    setSize(new Dimension(900, 750));
  }

  public static void main(String[] args)
  {
    // Swing components are meant to be built on the event dispatch thread, so the frame is created
    // inside invokeLater rather than on the main thread.
    SwingUtilities.invokeLater(new Runnable(){
      public void run()
      {
        new KoordTrans().setVisible(true);
      }
    });
  }
}
