/*
 * Builds a panel that shows a pass-point table in a scroll pane, inside an inner panel with a
 * titled border and GridBag layout. The constructor reads the border title from the given main
 * object.
 */
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

/**
 * JPanel for Passpoints
 */
public class PasspointPanel extends JPanel {

	public KoordTrans p = null;
	private JPanel tablePanel = new JPanel();

	/**
	 * The model has 15 rows, and passing true leaves the z columns of both point sets editable.
	 */
	public JTable passPointTable = new JTable(new PPTableModel(15, true));
	public JScrollPane jSP = new JScrollPane();

	/**
	 * The constructor for the Passpoint Panel
	 * @param p Die Hauptklasse KoordTrans
	 */
	public PasspointPanel(KoordTrans p) {
		super();

		this.p = p;

		GridBagLayout gbl = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.HORIZONTAL;
		c.anchor = GridBagConstraints.CENTER;
		c.weightx = 0.0;
		c.weighty = 0.0;
		c.insets = new Insets(5, 5, 5, 5);

		this.tablePanel.setLayout(gbl);
		// The title comes from p, so p must be set first; a null p fails here.
		this.tablePanel.setBorder(BorderFactory.createTitledBorder(this.p.lc.getEntry("BorderTitle",3)));

		this.jSP.setViewportView(this.passPointTable);
		c.gridx = 0;
		c.gridy = 0;
		c.gridwidth = 2;
		c.gridheight = 1;
		c.weightx = 0.0;
		gbl.setConstraints(this.jSP,c);
		this.tablePanel.add(this.jSP);
		
		this.add(this.tablePanel);
	}
}
