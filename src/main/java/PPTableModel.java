import java.util.Hashtable;

import javax.swing.table.AbstractTableModel;

/**
 * The table model for pass points
 */
class PPTableModel extends AbstractTableModel {
  private int row_length;
  private int col_length;
  private Hashtable<String,Object> data;
  private String ppcolheads[] = {"Pkt", "SPx", "SPy", "SPz", "ZPx", "ZPy", "ZPz", "PP"};
  private boolean is3DPoint = false;

  public PPTableModel() {
    super();
  }
  
  /**
   * Konstruktor des PPTableModels
   * @param row_length Anzahl der Zeilen der Tabelle
   * @param is3DPoint Ob die z-Spalten bearbeitet werden koennen
   */
  public PPTableModel(int row_length, boolean is3DPoint) {
    super();
    
    this.row_length = row_length;
    this.col_length = this.ppcolheads.length;
    this.data = new Hashtable<String,Object>();
    this.is3DPoint = is3DPoint;
    
    //Erstellen der Hashtabelle mit Einträgen
    for(int i=0;i<=row_length;i++) {
      this.data.put("["+i+",0]", "");
      this.data.put("["+i+",1]", "");
      this.data.put("["+i+",2]", "");
      this.data.put("["+i+",3]", "");
      this.data.put("["+i+",4]", "");
      this.data.put("["+i+",5]", "");
      this.data.put("["+i+",6]", "");
      // Column 7 holds a Boolean for the check-box column; all other columns hold Strings.
      this.data.put("["+i+",7]", new Boolean(false));
    }
  }
  
  /** 
   * Wandelt ein String in einen Double um. Ist der String keine Zahl, so wird elseval zurueckgegeben
   * @param item String -> String
   * @param elseval double
   * @return double
   */
  public double String2Double(String item,double elseval) {
    double val;    
    val = elseval;    
    if(item!=null) {
      try {
        val = (Double.parseDouble(item));
      }
      catch(NumberFormatException er) {
        val = elseval;
      }
    }
    return(val);
  }

  /** 
   * Wandelt ein String in einen boolean um. Ist der String null, so wird elseval zurueckgeliefert
   * @param item String -> String
   * @param elseval boolean
   * @return boolean
   */
  public boolean String2Boolean(String item,boolean elseval) {
    boolean val;
    val = elseval;
    if(item!=null) {
      try {
        // Any text other than "true", ignoring case, yields false; this call does not throw
        // NumberFormatException.
        val = (Boolean.parseBoolean(item));
      }
      catch(NumberFormatException er) {
        val = elseval;
      }
    }
    return(val);
  }
  
  @Override
  public int getRowCount() {
    return(this.row_length);
  }
  @Override
  public int getColumnCount() {
	return(this.col_length);
  }
  @Override
  public boolean isCellEditable(int rowIndex, int columnIndex) {
    // The name column is never editable, and the z columns are locked when the table is not 3D.
    if(columnIndex==0 || (!this.is3DPoint && columnIndex==3) || (!this.is3DPoint && columnIndex==6)) return(false);
    return(true);
  }
  @Override
  public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
    String key = "["+rowIndex+","+columnIndex+"]";
    String value = aValue.toString();
    // Clearing a cell removes the key, so getValueAt then returns null instead of an empty string.
    if(value.length()<=0) {
    	this.data.remove(key);
    }
    else if(columnIndex==0) {
      this.data.put(key,value);
    }
	else if(columnIndex==1 || columnIndex==2 || columnIndex==3 || columnIndex==4 || columnIndex==5 || columnIndex==6) {
		// Coordinates are stored as the absolute value of the parsed number in string form; text
		// that does not parse becomes "1.0".
		this.data.put(key,new Double(Math.abs(this.String2Double(value,1.))).toString());
	}
	else if(columnIndex==7) {
		this.data.put(key,new Boolean(this.String2Boolean(value,false)));
	}
    fireTableCellUpdated(rowIndex, columnIndex);
  }
  @Override
  public Object getValueAt(int rowIndex, int columnIndex) {
    String key = "["+rowIndex+","+columnIndex+"]";
    return(this.data.get(key));
  }
  @Override
  public Class getColumnClass(int columnIndex) {
	  switch(columnIndex) {
		  case 7:
		      return(Boolean.class);	    
	    default:
	      return(String.class);
	  }    
  }
  @Override
  public String getColumnName(int columnIndex) {
	  return(this.ppcolheads[columnIndex]);
  }
}
