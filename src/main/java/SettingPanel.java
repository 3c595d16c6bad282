/*
 * A Swing panel in two halves collects the input for a coordinate transformation, runs it and
 * saves the transformed points. The upper half picks a source and a target point file, with column
 * numbers and a separator for each, and its read button loads the files into pointsS and pointsZ.
 * It then matches points by name into the parallel vectors ppS and ppZ and fills the pass-point
 * table of the parent window. The lower half chooses how starting values are set, takes nine
 * values and a model type, and its run button rebuilds the weights from that table, builds a
 * Transformation chosen by the type code and writes HTML to the result panel. The run button stays
 * disabled until the first successful read, and saving writes nothing until a run has produced
 * transPoints; all other shared state is reached through the parent p.
 */
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Locale;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

/**
 * SettingPanel für Transformationsparameter
 *
 */
public class SettingPanel
  extends JPanel
{
// Felder für die Quellpunktdateien
  protected File            sourceFile1 = null;
  /**
   * sourceFile1 is the source file and sourceFile2 the target file. They are only set in
   * openDialogActionPerformed. Reading for an estimation needs both, while reading with the third
   * start-value option selected needs only sourceFile1.
   */
  protected File            sourceFile2 = null;
// Eingelesene Punkte der Quell- und Zieldatei
  private   Vector<Point23> pointsS = null;
  /**
   * pointsS holds every point read from the source file, and it is the set that a run transforms.
   * pointsZ is only replaced by a read for an estimation; a read with given parameters leaves it
   * as it was.
   */
  private   Vector<Point23> pointsZ = null;
// Vektoren zum Speichern gemeinsamer Punkte
  private   Vector<Point23> ppS = null;
  /**
   * Index i of ppS and of ppZ is the same point name, and row i of the pass-point table holds that
   * pair's weights and its column-7 flag. After a read with given parameters, ppZ is null and ppS
   * holds every source point.
   */
  private   Vector<Point23> ppZ = null;
// Vektor für transformierte Punkte
  private   Vector<Point23> transPoints = null;
// Speichervariable für eigentliche Transformation
  private   Transformation  t = null;
// JFileChooser
  private   JFileChooser    jFC = new JFileChooser();
// Zur Festlegung, ob bei der Transformation
// die Punktgewichte ändern sollen
  public    JCheckBox       reWeight = new JCheckBox();
// Referenz auf Hauptfenster
  public    KoordTrans      p = null;

// Panel mit den Eingabefeldern
  private   JPanel             filePanel = new JPanel();
// Panel mit der Konstante, Translation und Rotation der Transformation
  private   JPanel             trafoPanel = new JPanel();

// Label, das auf das Panel zum festlegen des Transformationstypen
// verweißt
  private   JLabel             transTypeInfoText    = new JLabel();
  private   JButton            transTypeInfoButton  = new JButton();

// Eingabefelder
  public    Vector<JTextField> sourcefilesTextfields = new Vector<JTextField>(2);
// Label der Eingabefelder
  private   Vector<JLabel>     sourcefilesLabels    = new Vector<JLabel>(2);
// Button zum öffnen der Eingabedatei
  private   Vector<JButton>    sourcefilesButton    = new Vector<JButton>(2);

// Buttons zum starten der Berechnung
  private   Vector<JButton>    startButton = new Vector<JButton>(2);

// Eingabefelder für die Startwerte der Parameter
  public    Vector<JTextField> approxValueTextfields = new Vector<JTextField>(9);
// Label dieser Textfelder
  private   Vector<JLabel>     approxValueLabels = new Vector<JLabel>(12);
// RadioButtons zum Festlegen, welcher Startwert gewählt wurde
  private   Vector<JRadioButton> approxValueRadio = new Vector<JRadioButton>(3);
  /**
   * The group keeps exactly one of the three start-value radios selected. Index 0 means the
   * built-in defaults are used. Index 1 means the typed values are starting values for an
   * estimation. Index 2 means the typed values are the final parameters, and no target file is
   * used.
   */
  private   ButtonGroup          approxValueBG  = new ButtonGroup();

// Gruppierung nach Modeltyp (GMM, GHM)
  private   ButtonGroup          modelTypeBG = new ButtonGroup();

// Label zum Einstellen der Eingabepunktdatei
  public    Vector<JLabel>       csvSettingsLabels = new Vector<JLabel>(7);
// Spinner zum Einstellen der Eingabepunktdatei
  public    Vector<JSpinner>     csvSettingsSpinner    = new Vector<JSpinner>(8);
// Textfeld zum Einstellen des Seperators der Eingabepunktdatei
  public    Vector<JTextField>   seperatorTextfields = new Vector<JTextField>(2);
// RadioButtons zum Festlegen des Ausgleichsmodells
  private   Vector<JRadioButton> modelTypes = new Vector<JRadioButton>(2);

// Merkt sich, ob die Punktdateien für eine 3D-Transformation
// eingelesen wurden
  private   boolean              is3DTrans = false;

// ActionListener
  public    ActionListener       sarAl;
  /**
   * openDialogActionPerformed also reacts to p.opSItem and p.opZItem, and
   * saveDialogActionPerformed reacts only to p.spTransItem. Because of this, ofAl and sfAl do
   * something when attached to those sources, and sfAl is not attached to any component in this
   * class.
   */
  public    ActionListener       rfAl;
  public    ActionListener       ofAl;
  public    ActionListener       sfAl;
  public    ActionListener       approxValueAl;
  
  /**
   * Every visible text comes from p.lc, so the parent must have lc ready before this constructor
   * runs. The constructor first creates the widgets and then places them with one shared
   * GridBagConstraints object c, which is changed between adds.
   */
  public SettingPanel(KoordTrans parent)
  {
    // The parent is stored first because every label, button and message below is looked up
    // through p.lc.
    p = parent;

    rfAl = new ActionListener(){
      public void actionPerformed(ActionEvent evt)
      {
        readFilesActionPerformed(evt);
      }
    };
    sarAl = new ActionListener(){
      public void actionPerformed(ActionEvent evt)
      {
        saveAndRunActionPerformed(evt);
      }
    };

    approxValueAl = new ActionListener(){
      public void actionPerformed(ActionEvent evt)
      {
        approxValueActionPerformed(evt);
      }
    };
    ofAl = new ActionListener(){
      public void actionPerformed(ActionEvent evt)
      {
        openDialogActionPerformed(evt);
      }
    };
    sfAl = new ActionListener(){
      public void actionPerformed(ActionEvent evt)
      {
        saveDialogActionPerformed(evt);
      }
    };

    // One GridBagLayout instance serves both filePanel and trafoPanel. This works because
    // GridBagLayout stores a copy of the constraints per component, taken when setConstraints is
    // called, so later changes to c do not move components already registered.
    GridBagLayout gbl = new GridBagLayout();
    GridBagConstraints c = new GridBagConstraints();

    c.fill = GridBagConstraints.HORIZONTAL;
    c.anchor = GridBagConstraints.CENTER;
    c.weightx = 0;
    c.weighty = 0;

    // yGrid counts the rows of filePanel as components are placed; trafoPanel counts its rows with
    // c.gridy instead.
    c.insets = new Insets(5, 10, 5, 10);
    int yGrid = 0;

    // The grid of two rows and one column stacks filePanel above trafoPanel, each in an equal
    // share of the height.
    setLayout(new GridLayout(2,1));
    setBorder(BorderFactory.createEmptyBorder(10,10,10,10));

//------------------------------------------------------------------------------
// Initialisieren der Elemente
//------------------------------------------------------------------------------
    
    sourcefilesTextfields.add(new JTextField(p.lc.getEntry("Texfields", 0)));
    // Index 0 of the field, label and button vectors belongs to the source file and index 1 to the
    // target file throughout this class.
    sourcefilesTextfields.add(new JTextField(p.lc.getEntry("Texfields", 1)));

    sourcefilesLabels.add(new JLabel(p.lc.getEntry("Labels", 0)));
    sourcefilesLabels.add(new JLabel(p.lc.getEntry("Labels", 1)));

    sourcefilesButton.add(new JButton(p.lc.getEntry("Buttons", 0)));
    // Both open buttons carry the same text, so openDialogActionPerformed tells them apart only by
    // object identity.
    sourcefilesButton.add(new JButton(p.lc.getEntry("Buttons", 0)));
    
    // startButton index 0 reads the files (rfAl) and index 1 runs the transformation (sarAl).
    startButton.add(new JButton(p.lc.getEntry("Buttons", 1)));
    startButton.add(new JButton(p.lc.getEntry("Buttons", 2)));

    // Eight labels are created. Indices 0 and 1 head the two spinner rows, one per file, and
    // indices 2 to 7 form the column-header row placed by the loop below.
    csvSettingsLabels.add(new JLabel(p.lc.getEntry("Labels", 2)));
    csvSettingsLabels.add(new JLabel(p.lc.getEntry("Labels", 3)));
    csvSettingsLabels.add(new JLabel(p.lc.getEntry("Labels", 4)));
    csvSettingsLabels.add(new JLabel(p.lc.getEntry("Labels", 5)));
    csvSettingsLabels.add(new JLabel(p.lc.getEntry("Labels", 6)));
    csvSettingsLabels.add(new JLabel(p.lc.getEntry("Labels", 7)));
    csvSettingsLabels.add(new JLabel(p.lc.getEntry("Labels", 8)));
    csvSettingsLabels.add(new JLabel(p.lc.getEntry("Labels", 9)));
    
    // Twelve labels are created. Indices 0 to 2 are headings over the three field columns, and
    // indices 3 to 11 stand one before each of the nine value fields.
    approxValueLabels.add(new JLabel(p.lc.getEntry("Labels", 13)));
    approxValueLabels.add(new JLabel(p.lc.getEntry("Labels", 14)));
    approxValueLabels.add(new JLabel(p.lc.getEntry("Labels", 15)));
    approxValueLabels.add(new JLabel(p.lc.getEntry("Labels", 16)));
    approxValueLabels.add(new JLabel(p.lc.getEntry("Labels", 17)));
    approxValueLabels.add(new JLabel(p.lc.getEntry("Labels", 18)));
    approxValueLabels.add(new JLabel(p.lc.getEntry("Labels", 19)));
    approxValueLabels.add(new JLabel(p.lc.getEntry("Labels", 20)));
    approxValueLabels.add(new JLabel(p.lc.getEntry("Labels", 21)));
    approxValueLabels.add(new JLabel(p.lc.getEntry("Labels", 22)));
    approxValueLabels.add(new JLabel(p.lc.getEntry("Labels", 23)));
    approxValueLabels.add(new JLabel(p.lc.getEntry("Labels", 24)));

    // The first option starts selected, so the defaults are used until the user picks another
    // option.
    approxValueRadio.add(new JRadioButton(p.lc.getEntry("RadioButton", 0),
      true));
    approxValueRadio.add(new JRadioButton(p.lc.getEntry("RadioButton", 1),
      false));
    approxValueRadio.add(new JRadioButton(p.lc.getEntry("RadioButton", 2),
      false));

    // getModelType returns the component name set here, not the displayed text, so the strings
    // "GMM" and "GHM" are what the transformations receive. GHM starts selected.
    modelTypes.add(new JRadioButton(p.lc.getEntry("RadioButton", 3), false));
    modelTypes.add(new JRadioButton(p.lc.getEntry("RadioButton", 4), true));
    modelTypes.get(0).setName("GMM");
    modelTypes.get(1).setName("GHM");

    // The field order is Mx, Rx, Tx, then My, Ry, Ty, then Mz, Rz, Tz, which gives one row per
    // axis and one column per kind of parameter. The initial texts match the defaults in
    // saveAndRunActionPerformed.
    approxValueTextfields.add(new JTextField("1.0"));
    approxValueTextfields.add(new JTextField("0.0"));
    approxValueTextfields.add(new JTextField("0.0"));
    approxValueTextfields.add(new JTextField("1.0"));
    approxValueTextfields.add(new JTextField("0.0"));
    approxValueTextfields.add(new JTextField("0.0"));
    approxValueTextfields.add(new JTextField("1.0"));
    approxValueTextfields.add(new JTextField("0.0"));
    approxValueTextfields.add(new JTextField("0.0"));

    // Spinners 0 to 3 belong to the source file and 4 to 7 to the target file. Each takes values
    // from 1 to 25. For each file, the first three are passed to getPointsFromFile, and the fourth
    // is passed only in 3D mode.
    csvSettingsSpinner.add(new JSpinner(new SpinnerNumberModel(1, 1, 25, 1)));
    csvSettingsSpinner.add(new JSpinner(new SpinnerNumberModel(2, 1, 25, 1)));
    csvSettingsSpinner.add(new JSpinner(new SpinnerNumberModel(3, 1, 25, 1)));
    csvSettingsSpinner.add(new JSpinner(new SpinnerNumberModel(4, 1, 25, 1)));
    csvSettingsSpinner.add(new JSpinner(new SpinnerNumberModel(1, 1, 25, 1)));
    csvSettingsSpinner.add(new JSpinner(new SpinnerNumberModel(2, 1, 25, 1)));
    csvSettingsSpinner.add(new JSpinner(new SpinnerNumberModel(3, 1, 25, 1)));
    csvSettingsSpinner.add(new JSpinner(new SpinnerNumberModel(4, 1, 25, 1)));

    // Separator 0 is used to read the source file. Separator 1 is used to read the target file and
    // is also written between values by saveFileActionPerformed.
    seperatorTextfields.add(new JTextField(p.lc.getEntry("Texfields", 2)));
    seperatorTextfields.add(new JTextField(p.lc.getEntry("Texfields", 3)));
    
//------------------------------------------------------------------------------
// Elemente zu den Panels hinzufügen (wie verweisen auf das Info-Panel)
//------------------------------------------------------------------------------

    filePanel.setLayout(gbl);
    filePanel.setBorder(BorderFactory.createTitledBorder(p.lc.getEntry("BorderTitle", 2)));
    trafoPanel.setLayout(gbl);
    trafoPanel.setBorder(BorderFactory.createTitledBorder(p.lc.getEntry("BorderTitle", 6)));

    // The info label spans all six columns of the first row.
    c.gridwidth = 6;
    transTypeInfoText = new JLabel(p.lc.getEntry("Labels", 25));
    gbl.setConstraints(transTypeInfoText, c);
    filePanel.add(transTypeInfoText);
    // A click selects tab index 1 of the parent's tabbed pane, so it depends on where the parent
    // placed that tab.
    transTypeInfoText.addMouseListener(new MouseAdapter(){
      public void mouseClicked(MouseEvent e)
      {
//------------------------------------------------------------------------------
// Wechsel auf das Panel der Transformationseinstellungen
//------------------------------------------------------------------------------
        p.ToolsjTabbedPane.setSelectedIndex(1);
      }
    });

    yGrid++;

    reWeight.setText(p.lc.getEntry("Labels", 10));
    reWeight.setSelected(false);
    
    c.gridx = 0;
    c.gridy = yGrid;
    c.gridwidth = 2;
    c.gridheight = 1;
    c.weightx = 0;
    gbl.setConstraints(reWeight, c);
    filePanel.add(reWeight);
    yGrid++;

    // Each file gets one row: its label in column 0, its name field over columns 1 to 3, and its
    // open button over columns 4 and 5. The button has weightx 1, so that column receives any
    // extra width.
    for(int i = 0; i < sourcefilesTextfields.size(); i++)
    {
      c.gridx = 0;
      c.gridy = yGrid;
      c.gridwidth = 1;
      c.gridheight = 1;
      c.weightx = 0;
      gbl.setConstraints(sourcefilesLabels.get(i), c);
      filePanel.add(sourcefilesLabels.get(i));

      c.gridwidth = 3;
      c.gridx = 1;
      c.weightx = 0;
      // The name fields cannot be edited, so the only way to set a file is the chooser. This keeps
      // the shown name and sourceFile1 or sourceFile2 in step.
      sourcefilesTextfields.get(i).setEditable(false);
      gbl.setConstraints(sourcefilesTextfields.get(i), c);
      filePanel.add(sourcefilesTextfields.get(i));

      c.gridwidth = 2;
      c.gridx = 4;
      c.weightx = 1;
      gbl.setConstraints(sourcefilesButton.get(i), c);
      filePanel.add(sourcefilesButton.get(i));
      sourcefilesButton.get(i).addActionListener(ofAl);
      yGrid++;
    }



    // Header labels 2 to 7 go into one row at gridx 0 to 5, with k as the column counter.
    int k = 0;
    for(int i = 2; i < csvSettingsLabels.size(); i++)
    {
      c.gridx = k;
      c.gridy = yGrid;
      c.gridwidth = 1;
      c.gridheight = 1;
      c.weightx = 0;
      gbl.setConstraints(csvSettingsLabels.get(i), c);
      filePanel.add(csvSettingsLabels.get(i));
      k++;
    }
    yGrid++;
// Erste Zeile der Spinner; je Datei eine Zeile mit Label, 4 Spinnern und Separator
    int firstRow = yGrid;
    // k is the spinner's column within its row, from 1 to 4. Trace: for i = 0..3, the row label 0
    // is placed at gridx 0 when k is 1 and the spinners at gridx 1..4. At i = 3, separator 0 goes
    // to gridx 5 and the row advances. Then i = 4..7 repeat this with label 1 and separator 1.
    // yGrid - firstRow is therefore 0 for the source row and 1 for the target row.
    k = 1;
    for(int i = 0; i < csvSettingsSpinner.size(); i++)
    {
      if(k == 1)
      {
        c.gridx = k - 1;
        c.gridy = yGrid;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.weightx = 0;
        gbl.setConstraints(csvSettingsLabels.get(yGrid - firstRow), c);
        filePanel.add(csvSettingsLabels.get(yGrid - firstRow));
      }
      c.gridx = k;
      c.gridy = yGrid;
      c.gridwidth = 1;
      c.gridheight = 1;
      c.weightx = 0;
      gbl.setConstraints(csvSettingsSpinner.get(i), c);
      filePanel.add(csvSettingsSpinner.get(i));
      // (i + 1) % 4 == 0 is true after the fourth spinner of a file. k is set to 0 here so that
      // the k++ below starts the next row at 1 again.
      if((i + 1) % 4 == 0)
      {
        c.gridx = k + 1;
        gbl.setConstraints(seperatorTextfields.get(yGrid - firstRow), c);
        filePanel.add(seperatorTextfields.get(yGrid - firstRow));
        yGrid++;
        k = 0;
      }
      k++;
    }

    yGrid++;
    c.gridx = 0;
    c.gridy = yGrid;
    c.gridwidth = 6;
    c.gridheight = 1;
    c.weightx = 1;
    // The read button spans all six columns below the spinner rows.
    startButton.get(0).addActionListener(rfAl);
    gbl.setConstraints(startButton.get(0), c);
    filePanel.add(startButton.get(0));
    
//  setApproxValue Panel
    c.gridx = 0;
    // trafoPanel is a separate container, so its row numbering starts again at 0. Each start-value
    // radio gets its own full-width row.
    c.gridy = 0;
    c.gridwidth = 6;
    c.gridheight = 1;
    c.weightx = 0;
    for(int i = 0; i < approxValueRadio.size(); i++)
    {
      approxValueRadio.get(i).addActionListener(approxValueAl);
      approxValueBG.add(approxValueRadio.get(i));
      gbl.setConstraints(approxValueRadio.get(i), c);
      trafoPanel.add(approxValueRadio.get(i));
      c.gridy++;
    }

    // The three headings go to gridx 1, 3 and 5, which are the columns holding the value fields in
    // the label/field pairs below.
    c.gridx = 1;
    c.gridwidth = 1;
    for(int i = 0; i < 3; i++)
    {
      gbl.setConstraints(approxValueLabels.get(i), c);
      trafoPanel.add(approxValueLabels.get(i));
      c.gridx += 2;
    }

    c.gridx = 0;
    c.gridy++;
    c.gridwidth = 1;
    // Each field sits right after its label, and a new row starts after every third field. Trace:
    // field 0 is at gridx 1, field 1 at 3, field 2 at 5, then the row advances and field 3 starts
    // again at gridx 1.
    for(int i = 0; i < 9; i++)
    {
      c.weightx = 0.2;
      gbl.setConstraints(approxValueLabels.get(i + 3), c);
      trafoPanel.add(approxValueLabels.get(i + 3));
      c.gridx++;
      c.weightx = 0.8;
      // The fields start locked to match the initially selected default option;
      // approxValueActionPerformed unlocks them when another option is chosen.
      approxValueTextfields.get(i).setEditable(false);
      gbl.setConstraints(approxValueTextfields.get(i), c);
      trafoPanel.add(approxValueTextfields.get(i));
      approxValueTextfields.get(i).setPreferredSize(new Dimension(80, 20));
      c.gridx++;
      if((i + 1) % 3 == 0)
      {
        c.gridx = 0;
        c.gridy++;
      }
    }
    

    // The two model radios share the row below the value rows, each three columns wide, at gridx 0
    // and 3.
    c.gridwidth = 3;
    for(int i = 0; i < modelTypes.size(); i++)
    {
      modelTypeBG.add(modelTypes.get(i));
      c.gridx = 3 * i;
      gbl.setConstraints(modelTypes.get(i), c);
      trafoPanel.add(modelTypes.get(i));
    }
    c.gridx = 0;
    c.gridy++;
    c.gridwidth = 6;
    // The run button stays disabled until readFilesActionPerformed completes a read.
    startButton.get(1).setEnabled(false);
    startButton.get(1).addActionListener(sarAl);
    gbl.setConstraints(startButton.get(1), c);
    trafoPanel.add(startButton.get(1));
    add(filePanel);
    add(trafoPanel);

  }

  /**
   * Only the run button is handled here. The method gathers nine parameter values and shows the
   * values actually used back in the fields. It then estimates from point pairs if ppS and ppZ
   * exist and option 2 is not selected. It applies the given parameters if ppS exists and option 2
   * is selected. Otherwise it shows message 2. A finished run puts HTML into p.resultP and selects
   * the last tab.
   */
  public void saveAndRunActionPerformed(ActionEvent evt)
  {
    if(evt.getSource() == startButton.get(1))
    {
//------------------------------------------------------------------------------
// Für eine 3D-Transformation müssen die Punktdateien
// im 3D-Modus eingelesen worden sein
//------------------------------------------------------------------------------
      if(!is3DTrans && p.transSettingP.is3DTransformation)
      {
        // is3DTrans holds the mode of the last read. After files are read for a 2D type, choosing
        // a 3D type stops here until the files are read again.
        JOptionPane.showMessageDialog(null, p.lc.getEntry("Message", 5), p.lc.getEntry("Message", 0), JOptionPane.ERROR_MESSAGE);
        return;
      }
      
      String modelType = getModelType();
      
      // These defaults stand for no scaling, no rotation and no translation. They apply whenever
      // option 0 is selected, and also for each field whose text fails to parse below.
      double Mx = 1.0;
      double My = 1.0;
      double Mz = 1.0;
      double Rx = 0.0;
      double Ry = 0.0;
      double Rz = 0.0;
      double Tx = 0.0;
      double Ty = 0.0;
      double Tz = 0.0;

//------------------------------------------------------------------------------
// Falls Startwerte eingegeben werden sollen, dann überprüfe die
// Textfelder
//------------------------------------------------------------------------------
      if(!approxValueRadio.get(0).isSelected())
      {
        // Each field is parsed on its own, with a comma turned into a point first. For example,
        // "1,5" gives 1.5, while "abc" leaves that one value at its default and does not stop the
        // others. All nine fields are parsed, including fields that are locked for the current
        // type.
        try
        {
        Mx = Double.parseDouble(approxValueTextfields.get(0).getText().replace(',','.'));
        }catch(Exception e){}
        try
        {
        Rx = Double.parseDouble(approxValueTextfields.get(1).getText().replace(',','.'));
        }catch(Exception e){}
        try
        {
        Tx = Double.parseDouble(approxValueTextfields.get(2).getText().replace(',','.'));
        }catch(Exception e){}
        try
        {
        My = Double.parseDouble(approxValueTextfields.get(3).getText().replace(',','.'));
        }catch(Exception e){}
        try
        {
        Ry = Double.parseDouble(approxValueTextfields.get(4).getText().replace(',','.'));
        }catch(Exception e){}
        try
        {
        Ty = Double.parseDouble(approxValueTextfields.get(5).getText().replace(',','.'));
        }catch(Exception e){}
        try
        {
        Mz = Double.parseDouble(approxValueTextfields.get(6).getText().replace(',','.'));
        }catch(Exception e){}
        try
        {
        Rz = Double.parseDouble(approxValueTextfields.get(7).getText().replace(',','.'));
        }catch(Exception e){}
        try
        {
        Tz = Double.parseDouble(approxValueTextfields.get(8).getText().replace(',','.'));
        }catch(Exception e){}
      }
      
      // Writing the values back shows the user the values actually used. For example, "1,5"
      // reappears as "1.5", invalid text is replaced by the default, and under option 0 all fields
      // return to the defaults.
      approxValueTextfields.get(0).setText(""+Mx);
      approxValueTextfields.get(1).setText(""+Rx);
      approxValueTextfields.get(2).setText(""+Tx);
      approxValueTextfields.get(3).setText(""+My);
      approxValueTextfields.get(4).setText(""+Ry);
      approxValueTextfields.get(5).setText(""+Ty);
      approxValueTextfields.get(6).setText(""+Mz);
      approxValueTextfields.get(7).setText(""+Rz);
      approxValueTextfields.get(8).setText(""+Tz);
      
      // Each run clears the previous result first. If neither branch below runs, transPoints stays
      // null, and saving then returns false.
      t = null;
      transPoints = null;
      // The type code chooses one constructor in each of the if-chains below; a code that no
      // branch knows leaves t null.
      String s = p.transSettingP.getTransType();

      String rStr = "";
      
      // The estimation branch needs both matched vectors, so it requires that the last read was
      // made in estimation mode.
      if(ppS != null &&
         ppZ != null && !approxValueRadio.get(2).isSelected())
      {

        transPoints = new Vector<Point23>();
        
// Setze die Punktgewichte
        for(int i = 0; i < ppS.size(); i++)
        {
          // Weights are read back as text from the table: columns 1 to 3 for the source point and
          // 4 to 6 for the target point. This relies on row i having been filled from ppS index i.
          // A cell whose text is not a number throws NumberFormatException out of this handler.
          ppS.get(i).setWeightX(new Double(p.passpointPanel.passPointTable.getValueAt(i, 1).toString()));
          ppS.get(i).setWeightY(new Double(p.passpointPanel.passPointTable.getValueAt(i, 2).toString()));
          ppS.get(i).setWeightZ(new Double(p.passpointPanel.passPointTable.getValueAt(i, 3).toString()));
          ppZ.get(i).setWeightX(new Double(p.passpointPanel.passPointTable.getValueAt(i, 4).toString()));
          ppZ.get(i).setWeightY(new Double(p.passpointPanel.passPointTable.getValueAt(i, 5).toString()));
          ppZ.get(i).setWeightZ(new Double(p.passpointPanel.passPointTable.getValueAt(i, 6).toString()));
          // new Boolean(String) gives true only for the text "true", ignoring case. The same
          // column-7 flag is set on both points of a pair.
          ppS.get(i).setPP(new Boolean(p.passpointPanel.passPointTable.getValueAt(i, 7).toString()));
          ppZ.get(i).setPP((new Boolean(p.passpointPanel.passPointTable.getValueAt(i, 7).toString())));
        }

        // Each code gets only the parameters its model uses; for example, "3P2D1" gets Rx, Tx and
        // Ty. The next-to-last argument is the negation of the reWeight box, so ticking the box
        // passes false.
        if(s.equals("2P2D1"))
          t = new TwoParameterTransformation2D(ppS, ppZ, Rx, Ry, !reWeight.isSelected(), modelType);
        else
        if(s.equals("3P2D1"))
          t = new ThreeParameterTransformation2D(ppS, ppZ, Rx, Tx, Ty, !reWeight.isSelected(), modelType);
        else
        if(s.equals("4P2D1"))
          t = new FourParameterTransformation2D_1(ppS, ppZ, Mx, Rx, Tx, Ty, !reWeight.isSelected(), modelType);
        else
        if(s.equals("4P2D2"))
          t = new FourParameterTransformation2D_2(ppS, ppZ, Rx, Ry, Tx, Ty, !reWeight.isSelected(), modelType);
        else
        if(s.equals("5P2D1"))
          t = new FiveParameterTransformation2D_1(ppS, ppZ, Mx, My, Rx, Tx, Ty, !reWeight.isSelected(), modelType);
        else
        if(s.equals("5P2D2"))
          t = new FiveParameterTransformation2D_2(ppS, ppZ, Mx, Rx, Ry, Tx, Ty, !reWeight.isSelected(), modelType);
        else
        if(s.equals("5P2D3"))
          t = new FiveParameterTransformation2D_3(ppS, ppZ, Mx, My, Rx, Tx, Ty, !reWeight.isSelected(), modelType);
        else
        if(s.equals("6P2D1"))
          t = new SixParameterTransformation2D(ppS, ppZ, Mx, My, Rx, Ry, Tx, Ty, !reWeight.isSelected(), modelType);
        else
        if(s.equals("3P3D1"))
          t = new ThreeParameterTransformation3D(ppS, ppZ, Rx, Ry, Rz, !reWeight.isSelected(), modelType);
        else
        if(s.equals("4P3D1"))
          t = new FourParameterTransformation3D(ppS, ppZ, Mx, Rx, Ry, Rz, !reWeight.isSelected(), modelType);
        else
        if(s.equals("6P3D1"))
          t = new SixParameterTransformation3D(ppS, ppZ, Rx, Ry, Rz, Tx, Ty, Tz, !reWeight.isSelected(), modelType);
        else
        if(s.equals("7P3D1"))
          t = new SevenParameterTransformation3D(ppS, ppZ, Mx, Rx, Ry, Rz, Tx, Ty, Tz, !reWeight.isSelected(), modelType);
        else
        if(s.equals("9P3D1"))
          t = new NineParameterTransformation3D(ppS, ppZ, Mx, My, Mz, Rx, Ry, Rz, Tx, Ty, Tz, !reWeight.isSelected(), modelType);
        else
        if(s.equals("Poly2D"))
        {
          // The two polynomial degrees come from the first two fields of transSettingP.settingJT,
          // and any text that is not an integer becomes 0.
          int polyX = 0, polyY = 0;
          try { polyX = Integer.parseInt(p.transSettingP.settingJT.get(0).getText()); } catch(Exception e){ polyX = 0; }
          try { polyY = Integer.parseInt(p.transSettingP.settingJT.get(1).getText()); } catch(Exception e){ polyY = 0; }
          t = new PolynomialTransformation2D(ppS, ppZ, polyX, polyY, !reWeight.isSelected(), modelType);
        }
        else
        if(s.equals("Bili2D"))
          t = new BilinearTransformation2D(ppS, ppZ, !reWeight.isSelected(), modelType);
        else
        if(s.equals("Proj2D"))
          t = new ProjectiveTransformation2D(ppS, ppZ, !reWeight.isSelected(), modelType);

// Parameter sind bestimmt, nun nur Punkte transformieren
        if(t != null && t.isComplete)
        {
          // The report starts with t.toString, followed by every point of pointsS, including
          // points with no partner in the target file. Each transformed point is added to
          // transPoints and to one code line of the HTML.
          rStr = "<h2>Parameter &amp; Differenz</h2><code>"+t.toString()+"</code><h2>Transformation</h2>";
          for(int i = 0; i < pointsS.size(); i++)
          {
            // This local p hides the field p, which is why the lines after the loop write this.p.
            Point23 p = t.transPoint(pointsS.get(i));
            transPoints.add(p);
            rStr += "<code>" + p.toHTML() + "</code><br>";
          }
        }
        else
          rStr = "<code>"+t.toString()+"</code>";
      // The last component index of the tabbed pane is selected so that the result is shown after
      // the run.
      this.p.resultP.setText(rStr);
      this.p.ToolsjTabbedPane.setSelectedIndex(this.p.ToolsjTabbedPane.getComponentCount() - 1);
      }
      else if(ppS != null && approxValueRadio.get(2).isSelected())
      {
      
        // In given-parameter mode, only the source weights and the column-7 flag are taken from
        // the table, because ppZ is null and the target columns are not read.
        transPoints = new Vector<Point23>();
        
// Setze die Punktgewichte
        for(int i = 0; i < ppS.size(); i++)
        {
          // ppS holds the same Point23 objects as pointsS after a read in this mode, so the flags
          // set here are what the isPP check on pointsS sees further down.
          ppS.get(i).setWeightX(new Double(p.passpointPanel.passPointTable.getValueAt(i, 1).toString()));
          ppS.get(i).setWeightY(new Double(p.passpointPanel.passPointTable.getValueAt(i, 2).toString()));
          ppS.get(i).setWeightZ(new Double(p.passpointPanel.passPointTable.getValueAt(i, 3).toString()));
          ppS.get(i).setPP(new Boolean(p.passpointPanel.passPointTable.getValueAt(i, 7).toString()));
        }

        // These constructors take parameters only and no points, so nothing is estimated.
        if(s.equals("2P2D1"))
          t = new TwoParameterTransformation2D(Rx, Ry);
        else
        if(s.equals("3P2D1"))
          t = new ThreeParameterTransformation2D(Rx, Tx, Ty);
        else
        if(s.equals("4P2D1"))
          t = new FourParameterTransformation2D_1(Mx, Rx, Tx, Ty);
        else
        if(s.equals("4P2D2"))
          t = new FourParameterTransformation2D_2(Rx, Ry, Tx, Ty);
        else
        if(s.equals("5P2D1"))
          t = new FiveParameterTransformation2D_1(Mx, My, Rx, Tx, Ty);
        else
        if(s.equals("5P2D2"))
          t = new FiveParameterTransformation2D_2(Mx, Rx, Ry, Tx, Ty);
        else
        if(s.equals("5P2D3"))
          t = new FiveParameterTransformation2D_3(Mx, My, Rx, Tx, Ty);
        else
        if(s.equals("6P2D1"))
          t = new SixParameterTransformation2D(Mx, My, Rx, Ry, Tx, Ty);
        else
        if(s.equals("3P3D1"))
          t = new ThreeParameterTransformation3D(Rx, Ry, Rz);
        else
        if(s.equals("4P3D1"))
          t = new FourParameterTransformation3D(Mx, Rx, Ry, Rz);
        else
        if(s.equals("6P3D1"))
          t = new SixParameterTransformation3D(Rx, Ry, Rz, Tx, Ty, Tz);
        else
        if(s.equals("7P3D1"))
          t = new SevenParameterTransformation3D(Mx, Rx, Ry, Rz, Tx, Ty, Tz);
        else
        if(s.equals("9P3D1"))
          t = new NineParameterTransformation3D(Mx, My, Mz, Rx, Ry, Rz, Tx, Ty, Tz);
        else
        {
          // Poly2D, Bili2D, Proj2D and any unknown code have no parameter-only constructor in this
          // chain, so they end here with message 4 and no result.
          JOptionPane.showMessageDialog(null, p.lc.getEntry("Message", 4), p.lc.getEntry("Message", 0), JOptionPane.ERROR_MESSAGE);
          return;
        }

// Parameter sind vorgegeben, nun nur Punkte transformieren
        if(t != null && t.isComplete)
        {
          // If t is not complete, rStr stays empty and the result panel is cleared.
          rStr = "<h2>Transformation</h2>";
          // Every point of the source file is transformed but the rows unticked in column 7 of
          // the table. After a read for an estimation ppS holds only the common points.
          for(int i = 0; i < pointsS.size(); i++)
          {
            // A point is transformed only if its isPP flag is set. For example, three source
            // points with row 2 unticked give two output lines.
            if(pointsS.get(i).isPP())
            {
              Point23 p = t.transPoint(pointsS.get(i));
              transPoints.add(p);
              rStr += "<code>" + p.toHTML() + "</code><br>";
            }
          }
        }
      this.p.resultP.setText(rStr);
      this.p.ToolsjTabbedPane.setSelectedIndex(this.p.ToolsjTabbedPane.getComponentCount() - 1);
      }
      else
        JOptionPane.showMessageDialog(null, p.lc.getEntry("Message", 2), p.lc.getEntry("Message", 0), JOptionPane.ERROR_MESSAGE);
    }
  }

  /**
   * Returns the transformation from the last run. It is null before any run, after a run with an
   * unknown type, and after a run that reached the message-2 branch.
   */
  public Transformation getTransformation()
  {
    return t;
  }

  /**
   * Speichern der transformierten Punkte
   */
  public boolean saveFileActionPerformed(File f)
  {
    // The method returns true only when every point has been written. It returns false if no run
    // has set transPoints, or if an IOException occurs.
    boolean isComplete = false;
    if(transPoints == null) // Soll keine leere Datei gespeichert werden
      return isComplete;

    PrintWriter pw = null;
    
    // The target separator is inserted into the format string. For example, with ";" the point
    // "12" at x = 1234.5 begins as "        12;      +1234.500000": the name padded to 10
    // characters, then the separator and a space, then the signed value in 17 characters with six
    // decimals.
    String sep = seperatorTextfields.get(1).getText();

    try
    {
      // Only this constructor chain can throw an IOException here, for example when the path is a
      // directory or cannot be created. PrintWriter's own print methods record errors internally
      // and do not throw.
      pw = new PrintWriter(new BufferedWriter(new FileWriter(f)));

      for(int i = 0; i < transPoints.size(); i++)
      {
        Point23 p = transPoints.get(i);
        // Locale.ENGLISH forces a decimal point whatever the platform locale is. 3D points get a
        // third coordinate, and their line ends with one extra space.
        if(!p.is3DPoint())//2D Punkt
          pw.printf(Locale.ENGLISH, "%10s" + sep + " %+17.6f" + sep + " %+17.6f", p.getPKT(), p.getX(), p.getY());
        else
          pw.printf(Locale.ENGLISH, "%10s" + sep + " %+17.6f" + sep + " %+17.6f" + sep + " %+17.6f ", p.getPKT(), p.getX(), p.getY(), p.getZ());

        pw.println();
      }
      isComplete = true;
    }catch(IOException e)
    {
      // Write errors are printed here; the save dialog reports the false return to the user.
      e.printStackTrace();
    }finally
    {
      // Closing in finally also flushes the BufferedWriter; without the close, buffered lines
      // could stay unwritten.
      if(pw != null)
        pw.close();
    }
    return isComplete;
  }

  /**
   * Einlesen der angegebenen Punktdateien
   */
  public void readFilesActionPerformed(ActionEvent evt)
  {

// Einlesen der Daten in den Punktspeicher
// Beide Dateien werden eingelesen, um die Punkttabelle erstellen zu können, die
// zum festlegen der Punktgewichte der separaten Transformation dient.
    if(evt.getSource() == startButton.get(0) && sourceFile1 != null && sourceFile2 != null && !approxValueRadio.get(2).isSelected())
    {
      // This branch needs both files and any option except option 2; both point vectors are
      // cleared before reading.
      pointsS = null;
      pointsZ = null;
      CSVFileReader csvfr = new CSVFileReader(sourceFile1);
      // Spinner values are turned into Integers through their text. The fourth column is passed
      // only in 3D mode; in 2D mode null is passed for it.
      pointsS = csvfr.getPointsFromFile(seperatorTextfields.get(0).getText(), new Integer(csvSettingsSpinner.get(0).getValue().toString()), new Integer(csvSettingsSpinner.get(1).getValue().toString()), new Integer(csvSettingsSpinner.get(2).getValue().toString()),
                                        p.transSettingP.is3DTransformation?new Integer(csvSettingsSpinner.get(3).getValue().toString()):null);
      csvfr = new CSVFileReader(sourceFile2);
      pointsZ = csvfr.getPointsFromFile(seperatorTextfields.get(1).getText(), new Integer(csvSettingsSpinner.get(4).getValue().toString()), new Integer(csvSettingsSpinner.get(5).getValue().toString()), new Integer(csvSettingsSpinner.get(6).getValue().toString()),
                                        p.transSettingP.is3DTransformation?new Integer(csvSettingsSpinner.get(7).getValue().toString()):null);
      // A null result from either file counts as a read error. The return skips the final
      // is3DTrans update and leaves ppS, ppZ and the table as they were.
      if(pointsS == null || pointsZ == null)
      {
        JOptionPane.showMessageDialog(null, p.lc.getEntry("Message", 1), p.lc.getEntry("Message", 0), JOptionPane.ERROR_MESSAGE);
        return;
      }
        
// Gemeinsame Passpunkte beider Dateien bestimmen
      ppS = new Vector<Point23>();
      ppZ = new Vector<Point23>();

      for(int i = 0; i < pointsS.size(); i++)
      {
        for(int j = 0; j < pointsZ.size(); j++)
        {
          if(pointsS.get(i).getPKT().equals(pointsZ.get(j).getPKT()) && (p.transSettingP.is3DTransformation == pointsS.get(i).is3DPoint()))
          {
            ppS.add(pointsS.get(i));
            ppZ.add(pointsZ.get(j));
          }
        }
      }
      
      // If there is no common point, ppS and ppZ stay as empty vectors, and the run button keeps
      // whatever state it had.
      if(ppS.size() == 0)
      {
        JOptionPane.showMessageDialog(null, p.lc.getEntry("Message", 2), p.lc.getEntry("Message", 0), JOptionPane.ERROR_MESSAGE);
        return;
      }
        
// Hinzufügen der Points hinzu der Punkttabelle
      p.passpointPanel.jSP.remove(p.passpointPanel.passPointTable);
      p.passpointPanel.passPointTable.setModel(new PPTableModel(ppS.size(), p.transSettingP.is3DTransformation));

// Befüllen der Tabelle
      for(int i = 0; i < ppS.size(); i++)
      {
// Schreibe die Punktnummer in die Punkttabelle
        p.passpointPanel.passPointTable.setValueAt(ppS.get(i).getPKT(), i, 0);
// Punktgewichte der Source immer auf 1
        p.passpointPanel.passPointTable.setValueAt("1", i, 1);
        // The cells hold text, which saveAndRunActionPerformed parses back with new Double. The
        // z-weight columns 3 and 6 get "0" in 2D mode.
        p.passpointPanel.passPointTable.setValueAt("1", i, 2);
// Nur bei 3d Transformation aktivieren
        if(p.transSettingP.is3DTransformation)
          p.passpointPanel.passPointTable.setValueAt("1", i, 3);
        else
         p.passpointPanel.passPointTable.setValueAt("0", i, 3);
// Punktgewichte der Target immer auf 1
        p.passpointPanel.passPointTable.setValueAt("1", i, 4);
        p.passpointPanel.passPointTable.setValueAt("1", i, 5);
// Nur bei 3d Transformation aktivieren
        if(p.transSettingP.is3DTransformation)
          p.passpointPanel.passPointTable.setValueAt("1", i, 6);
        else
          p.passpointPanel.passPointTable.setValueAt("0", i, 6);
        // Column 7 starts ticked, so every pair is used until the user unticks a row.
        p.passpointPanel.passPointTable.setValueAt(true, i, 7);
      }
      p.passpointPanel.jSP.getViewport().add(p.passpointPanel.passPointTable);
      // Enabling run here makes a successful read the precondition for running.
      startButton.get(1).setEnabled(true);
    }
    else if(evt.getSource() == startButton.get(0) && sourceFile1 != null && approxValueRadio.get(2).isSelected())
    {
      // Given-parameter mode needs only the source file; pointsZ is left unchanged.
      pointsS = null;
      CSVFileReader csvfr = new CSVFileReader(sourceFile1);
      pointsS = csvfr.getPointsFromFile(seperatorTextfields.get(0).getText(), new Integer(csvSettingsSpinner.get(0).getValue().toString()), new Integer(csvSettingsSpinner.get(1).getValue().toString()), new Integer(csvSettingsSpinner.get(2).getValue().toString()),
                                        p.transSettingP.is3DTransformation?new Integer(csvSettingsSpinner.get(3).getValue().toString()):null);
      if(pointsS == null)
      {
        JOptionPane.showMessageDialog(null, p.lc.getEntry("Message", 1), p.lc.getEntry("Message", 0), JOptionPane.ERROR_MESSAGE);
        return;
      }
        
// Alle Punkte der Quelldatei übernehmen
      ppS = new Vector<Point23>();
      // With ppZ null, a later run with option 2 deselected reaches the message-2 branch until the
      // files are read again in estimation mode.
      ppZ = null;

      for(int i = 0; i < pointsS.size(); i++)
      {
        // The same Point23 objects are added, not copies made in this method, so flags set through
        // ppS are visible through pointsS.
        ppS.add(pointsS.get(i));
      }
      
      // An empty source file gives an empty ppS and stops here with message 2.
      if(ppS.size() == 0)
      {
        JOptionPane.showMessageDialog(null, p.lc.getEntry("Message", 2), p.lc.getEntry("Message", 0), JOptionPane.ERROR_MESSAGE);
        return;
      }
        
// Hinzufügen der Points hinzu der Punkttabelle
      p.passpointPanel.jSP.remove(p.passpointPanel.passPointTable);
      // The table layout is the same as in estimation mode, but a run in this mode reads only
      // columns 1 to 3 and 7.
      p.passpointPanel.passPointTable.setModel(new PPTableModel(ppS.size(), p.transSettingP.is3DTransformation));

// Befüllen der Tabelle
      for(int i = 0; i < ppS.size(); i++)
      {
// Schreibe die Punktnummer in die Punkttabelle
        p.passpointPanel.passPointTable.setValueAt(ppS.get(i).getPKT(), i, 0);
// Punktgewichte der Source immer auf 1
        p.passpointPanel.passPointTable.setValueAt("1", i, 1);
        p.passpointPanel.passPointTable.setValueAt("1", i, 2);
// Nur bei 3d Transformation aktivieren
        if(p.transSettingP.is3DTransformation)
          p.passpointPanel.passPointTable.setValueAt("1", i, 3);
        else
         p.passpointPanel.passPointTable.setValueAt("0", i, 3);
// Punktgewichte der Target immer auf 1
        p.passpointPanel.passPointTable.setValueAt("1", i, 4);
        p.passpointPanel.passPointTable.setValueAt("1", i, 5);
// Nur bei 3d Transformation aktivieren
        if(p.transSettingP.is3DTransformation)
          p.passpointPanel.passPointTable.setValueAt("1", i, 6);
        else
          p.passpointPanel.passPointTable.setValueAt("0", i, 6);
        p.passpointPanel.passPointTable.setValueAt(true, i, 7);
      }
      p.passpointPanel.jSP.getViewport().add(p.passpointPanel.passPointTable);
      startButton.get(1).setEnabled(true);
    }
    else
    {
      // Message 3 covers a missing file for the chosen mode and any event that does not come from
      // the read button.
      JOptionPane.showMessageDialog(null, p.lc.getEntry("Message", 3), p.lc.getEntry("Message", 0), JOptionPane.ERROR_MESSAGE);
    }
    // This is reached after either successful read and after the message-3 branch, but not after
    // the early returns above.
    is3DTrans = p.transSettingP.is3DTransformation;
  }

  /**
   * Speichern-Dialog anzeigen und transformierte Punkte speichern
   */
  public void saveDialogActionPerformed(ActionEvent evt)
  {
    // Only the parent's save menu item triggers saving.
    if(evt.getSource() == p.spTransItem)
    {
      if(sourceFile1 != null)
      {
        // JFileChooser opens in the parent folder of a plain file, and the source file's name is
        // preselected.
        jFC.setCurrentDirectory(sourceFile1);
        jFC.setSelectedFile(sourceFile1);
      }
      jFC.setDialogType(JFileChooser.SAVE_DIALOG);
      jFC.setDialogTitle(p.lc.getEntry("Savedialog", 0));
      jFC.setApproveButtonText(p.lc.getEntry("Savedialog", 1));

      // A false return from saveFileActionPerformed, caused by no transformed points or a write
      // failure, shows message 6.
      if(jFC.showSaveDialog(this) == JFileChooser.APPROVE_OPTION)
      {
        if(!saveFileActionPerformed(jFC.getSelectedFile()))
          JOptionPane.showMessageDialog(null, p.lc.getEntry("Message", 6), p.lc.getEntry("Message", 0), JOptionPane.ERROR_MESSAGE);
      }
    }
  }

  /**
   * Öffnen-Dialog zur angegebenen Datei
   */
  public void openDialogActionPerformed(ActionEvent evt)
  {
    // The source file can be chosen with its panel button or with the parent's menu item. The
    // chooser opens at the source file, or at the target file if no source file has been set yet.
    if(evt.getSource() == sourcefilesButton.get(0) || evt.getSource() == p.opSItem)
    {
      if(sourceFile1 != null)
      {
        jFC.setCurrentDirectory(sourceFile1);
        jFC.setSelectedFile(sourceFile1);
      }
      else if(sourceFile2 != null)
      {
        jFC.setCurrentDirectory(sourceFile2);
        jFC.setSelectedFile(sourceFile2);
      }
      jFC.setDialogType(JFileChooser.OPEN_DIALOG);
      jFC.setDialogTitle(p.lc.getEntry("Opendialog", 0));
      jFC.setApproveButtonText(p.lc.getEntry("Opendialog", 1));

      if(jFC.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
      {
        // Only the name is shown, while sourceFile1 keeps the full path. A new choice takes effect
        // at the next read; ppS and the table still hold the old data until then.
        sourceFile1 = jFC.getSelectedFile();
        sourcefilesTextfields.get(0).setText(sourceFile1.getName());
      }
    }
    else if(evt.getSource() == sourcefilesButton.get(1) || evt.getSource() == p.opZItem)
    {
      // The target file works the same way, preferring its own last file and then the source
      // file's location.
      if(sourceFile2 != null)
      {
        jFC.setCurrentDirectory(sourceFile2);
        jFC.setSelectedFile(sourceFile2);
      }
      else if(sourceFile1 != null)
      {
        jFC.setCurrentDirectory(sourceFile1);
        jFC.setSelectedFile(sourceFile1);
      }
      jFC.setDialogType(JFileChooser.OPEN_DIALOG);
      jFC.setDialogTitle(p.lc.getEntry("Opendialog", 0));
      jFC.setApproveButtonText(p.lc.getEntry("Opendialog", 1));

      if(jFC.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
      {
        sourceFile2 = jFC.getSelectedFile();
        sourcefilesTextfields.get(1).setText(sourceFile2.getName());
      }
    }
  }

  /**
   * Einstellen der Startparameter, aktiveren und deaktivieren der Textfelder
   * @param flag : "true" Werte werden durch Benutzer eingegeben.
   */
  private void enableApproxValueTextfields(boolean flag)
  {
    // Passing false locks all nine fields. Passing true unlocks only those used by the current
    // type, through setApproxValueVisible.
    if(!flag)
    {
      for(int i = 0; i < approxValueTextfields.size(); i++)
        approxValueTextfields.get(i).setEditable(flag);

    }
    else
    {
      // setApproxValueVisible returns at once while option 0 is selected, so this path changes
      // nothing in default mode.
      setApproxValueVisible();
    }
  }
  /**
   * Option 0 locks every field; options 1 and 2 unlock the fields needed by the current
   * transformation type.
   */
  public void approxValueActionPerformed(ActionEvent evt)
  {
    if(approxValueRadio.get(0).isSelected())
    {
      enableApproxValueTextfields(false);
    }
    else
    {
      enableApproxValueTextfields(true);
    }
  }

  /**
   * Freischalten der für den Transformationstyp benötigten Startwert-Textfelder
   */
  public void setApproxValueVisible()
  {
    // Returning early keeps all fields locked while the defaults are in use, whoever calls this
    // method.
    if(approxValueRadio.get(0).isSelected())
      return;

    String s = p.transSettingP.getTransType();

    // All fields are locked first, so switching to a type with fewer parameters leaves none of the
    // previous type's fields editable.
    for(int i = 0; i < approxValueTextfields.size(); i++)
      approxValueTextfields.get(i).setEditable(false);

    // Each branch unlocks exactly the values that saveAndRunActionPerformed passes for that code.
    // For example, "4P2D1" unlocks fields 0, 1, 2 and 5, which are Mx, Rx, Tx and Ty. Poly2D,
    // Bili2D and Proj2D match no branch, so all fields stay locked for them.
    if(s.equals("2P2D1"))
    {
      approxValueTextfields.get(1).setEditable(true);
      approxValueTextfields.get(4).setEditable(true);
    }
    else
    if(s.equals("3P2D1"))
    {
      approxValueTextfields.get(1).setEditable(true);
      approxValueTextfields.get(2).setEditable(true);
      approxValueTextfields.get(5).setEditable(true);
    }
    else
    if(s.equals("4P2D1"))
    {
      approxValueTextfields.get(0).setEditable(true);
      approxValueTextfields.get(1).setEditable(true);
      approxValueTextfields.get(2).setEditable(true);
      approxValueTextfields.get(5).setEditable(true);
    }
    else
    if(s.equals("4P2D2"))
    {
      approxValueTextfields.get(1).setEditable(true);
      approxValueTextfields.get(4).setEditable(true);
      approxValueTextfields.get(2).setEditable(true);
      approxValueTextfields.get(5).setEditable(true);
    }
    else
    if(s.equals("5P2D1"))
    {
      approxValueTextfields.get(0).setEditable(true);
      approxValueTextfields.get(3).setEditable(true);
      approxValueTextfields.get(1).setEditable(true);
      approxValueTextfields.get(2).setEditable(true);
      approxValueTextfields.get(5).setEditable(true);
    }
    else
    if(s.equals("5P2D2"))
    {
      approxValueTextfields.get(0).setEditable(true);
      approxValueTextfields.get(1).setEditable(true);
      approxValueTextfields.get(4).setEditable(true);
      approxValueTextfields.get(2).setEditable(true);
      approxValueTextfields.get(5).setEditable(true);
    }
    else
    if(s.equals("5P2D3"))
    {
      approxValueTextfields.get(0).setEditable(true);
      approxValueTextfields.get(3).setEditable(true);
      approxValueTextfields.get(1).setEditable(true);
      approxValueTextfields.get(2).setEditable(true);
      approxValueTextfields.get(5).setEditable(true);
    }
    else
    if(s.equals("6P2D1"))
    {
      approxValueTextfields.get(0).setEditable(true);
      approxValueTextfields.get(3).setEditable(true);
      approxValueTextfields.get(1).setEditable(true);
      approxValueTextfields.get(4).setEditable(true);
      approxValueTextfields.get(2).setEditable(true);
      approxValueTextfields.get(5).setEditable(true);
    }
    else
    if(s.equals("3P3D1"))
    {
      // The rotation-only 3D type unlocks the three rotation fields 1, 4 and 7.
      approxValueTextfields.get(1).setEditable(true);
      approxValueTextfields.get(4).setEditable(true);
      approxValueTextfields.get(7).setEditable(true);
    }
    else
    if(s.equals("4P3D1"))
    {
      approxValueTextfields.get(0).setEditable(true);
      approxValueTextfields.get(1).setEditable(true);
      approxValueTextfields.get(4).setEditable(true);
      approxValueTextfields.get(7).setEditable(true);
    }
    else
    if(s.equals("6P3D1"))
    {
      approxValueTextfields.get(1).setEditable(true);
      approxValueTextfields.get(4).setEditable(true);
      approxValueTextfields.get(7).setEditable(true);
      approxValueTextfields.get(2).setEditable(true);
      approxValueTextfields.get(5).setEditable(true);
      approxValueTextfields.get(8).setEditable(true);
    }
    else
    if(s.equals("7P3D1"))
    {
      approxValueTextfields.get(0).setEditable(true);
      approxValueTextfields.get(1).setEditable(true);
      approxValueTextfields.get(4).setEditable(true);
      approxValueTextfields.get(7).setEditable(true);
      approxValueTextfields.get(2).setEditable(true);
      approxValueTextfields.get(5).setEditable(true);
      approxValueTextfields.get(8).setEditable(true);
    }
    else
    if(s.equals("9P3D1"))
    {
      // 9P3D1 is the only type that unlocks all nine fields, with a separate scale for each axis.
      approxValueTextfields.get(0).setEditable(true);
      approxValueTextfields.get(3).setEditable(true);
      approxValueTextfields.get(6).setEditable(true);
      approxValueTextfields.get(1).setEditable(true);
      approxValueTextfields.get(4).setEditable(true);
      approxValueTextfields.get(7).setEditable(true);
      approxValueTextfields.get(2).setEditable(true);
      approxValueTextfields.get(5).setEditable(true);
      approxValueTextfields.get(8).setEditable(true);
    }
  }

  /**
   * liefert den Modeltyp des gewählten RadioButtons, "GMM" oder "GHM"
   */
  public String getModelType()
  {
    // The two radios share one ButtonGroup, so when the first is not selected the second's name is
    // returned, giving either "GMM" or "GHM".
    return modelTypes.get(0).isSelected() ? modelTypes.get(0).getName() : modelTypes.get(1).getName();
  }
}
