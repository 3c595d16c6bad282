/*
 * Builds the tab where the user picks one transformation type and sets two polynomial coefficient
 * counts. Each radio button carries its type key as its component name, so getTransType can read
 * the selection back as a key instead of as translated text. A click on any type updates
 * is3DTransformation and asks the main window's setting panel to refresh its start-value fields.
 * The parent's language table p.lc must be usable while the constructor runs, while p.settingP is
 * needed only once a button is clicked.
 */
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**
 * Panel zur Auswahl des Transformationstyps
 */
public class TransSettingPanel
  extends JPanel
{
// Referenz auf Hauptfenster
  public    KoordTrans         p = null;
// Ist ein 3D-Transformationstyp gewählt
  public    boolean            is3DTransformation = false;
// Schlüssel der Transformationstypen, wie sie SettingPanel abfragt
  private   String[]           transTypeKeys = {"2P2D1", "3P2D1", "4P2D1", "4P2D2", "5P2D1", "5P2D2", "5P2D3", "6P2D1",
                                                "3P3D1", "4P3D1", "6P3D1", "7P3D1", "9P3D1", "Poly2D", "Bili2D", "Proj2D"};
// RadioButtons der Transformationstypen
  private   Vector<JRadioButton> transTypeRadio = new Vector<JRadioButton>(16);
  /**
   * The group keeps at most one button selected, so getTransType finds no more than one key.
   */
  private   ButtonGroup          transTypeBG = new ButtonGroup();
// Eingabefelder für die Anzahl der Polynomkoeffizienten (x, y)
  public    Vector<JTextField> settingJT = new Vector<JTextField>(2);
// Label dieser Textfelder
  private   Vector<JLabel>     settingJL = new Vector<JLabel>(2);

  private   JPanel             typePanel = new JPanel();
  private   JPanel             polyPanel = new JPanel();

  public TransSettingPanel(KoordTrans parent)
  {
    p = parent;

    // One listener is shared by every type button, so every type change takes the same path.
    ActionListener ttAl = new ActionListener(){
      public void actionPerformed(ActionEvent evt)
      {
        // The event comes from a button of the group, which is selected by then. The 3D keys
        // (3P3D1 to 9P3D1) contain "3D" and none of the 2D keys do.
        is3DTransformation = getTransType().contains("3D");
        p.settingP.setApproxValueVisible();
      }
    };

    // Two equal rows: the type choice above and the polynomial settings below.
    setLayout(new GridLayout(2,1));
    setBorder(BorderFactory.createEmptyBorder(10,10,10,10));

    typePanel.setLayout(new GridLayout(0, 2));
    typePanel.setBorder(BorderFactory.createTitledBorder(p.lc.getEntry("BorderTitle", 4)));
    for(int i = 0; i < transTypeKeys.length; i++)
    {
      // Language entry i must describe transTypeKeys[i]. Only 4P2D1 starts selected.
      transTypeRadio.add(new JRadioButton(p.lc.getEntry("TransType", i), transTypeKeys[i].equals("4P2D1")));
      // getTransType and lookups of a button by key both depend on this name.
      transTypeRadio.get(i).setName(transTypeKeys[i]);
      transTypeRadio.get(i).addActionListener(ttAl);
      transTypeBG.add(transTypeRadio.get(i));
      typePanel.add(transTypeRadio.get(i));
    }

    GridBagLayout gbl = new GridBagLayout();
    GridBagConstraints c = new GridBagConstraints();
    c.fill = GridBagConstraints.HORIZONTAL;
    c.anchor = GridBagConstraints.NORTH;
    c.insets = new Insets(5, 10, 5, 10);
    polyPanel.setLayout(gbl);
    polyPanel.setBorder(BorderFactory.createTitledBorder(p.lc.getEntry("BorderTitle", 5)));
    for(int i = 0; i < 2; i++)
    {
      settingJL.add(new JLabel(p.lc.getEntry("Labels", 11 + i)));
      // Both coefficient counts start at "3"; labels come from entries 11 and 12 of "Labels".
      settingJT.add(new JTextField("3", 5));
      c.gridx = 0;
      c.gridy = i;
      gbl.setConstraints(settingJL.get(i), c);
      polyPanel.add(settingJL.get(i));
      c.gridx = 1;
      gbl.setConstraints(settingJT.get(i), c);
      polyPanel.add(settingJT.get(i));
    }

    add(typePanel);
    add(polyPanel);
  }

  /**
   * liefert den Schlüssel des gewählten Transformationstyps
   */
  public String getTransType()
  {
    for(int i = 0; i < transTypeRadio.size(); i++)
      if(transTypeRadio.get(i).isSelected())
        return transTypeRadio.get(i).getName();
    // Reached only when no button of the group is selected.
    return null;
  }
}
