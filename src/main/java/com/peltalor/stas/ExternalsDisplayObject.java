/*
 * Shows one or more Externals as a Swing table in a property panel and passes edits back to the
 * play item. setDisplayValue wraps the value in an ExternalsTableModel, registers this panel as
 * its listener and rebuilds the panel. Each change reported by the model re-creates the play
 * item's message and fires a "dingo" property change. setDisplayValue must run before
 * setLogPlayItem and setDingoAnnotiation, which use the model, and setLogPlayItem must run before
 * any edit.
 */
package com.peltalor.stas;

import com.peltalor.util.dingo.DingoPlayItem;
import com.peltalor.util.dingo.DingoPropertyComponent;
import com.peltalor.util.dingo.dingo;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

@SuppressWarnings("serial")
public class ExternalsDisplayObject extends JPanel implements DingoPropertyComponent, TableModelListener {
	private JTable table;
	private ExternalsTableModel model = null;
	private DingoPlayItem logItem;

	private void setModel(ExternalsTableModel externalsTableModel) {
		removeAll();
		setLayout(new BorderLayout());

		table = new JTable(externalsTableModel);
		add(table);
		// The header is added by hand because the table is not inside a scroll pane, which would
		// otherwise show it.
		add(table.getTableHeader(), BorderLayout.NORTH);
		
		JButton plus = new JButton("+");
		add(plus, BorderLayout.EAST);
		plus.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				model.addRow();
				Container c = getParent();
				if (c != null) {
					c.invalidate();
					c.repaint();
				}
			}
		});
		
		this.model = externalsTableModel;
	}

	@Override
	public Object getDisplayValue() {
		return model.getExternals();
	}

	@Override
	public void setDisplayValue(Object value) {
		if (value instanceof Externals) {
			model = new ExternalsTableModel((Externals) value);
		} else if (value instanceof Externals[]) {
			model = new ExternalsTableModel((Externals[]) value);
		} else if (value == null) {
			model = new ExternalsTableModel(new Externals[0]);
		}
		model.addTableModelListener(this);
		setModel(model);
	}

	@Override
	public void setLogPlayItem(DingoPlayItem value, String propertyName) {
		logItem = value;
		model.setAso((AbstractStasObject) logItem.getObject());
		setName(propertyName);
	}

	@Override
	public DingoPlayItem getLogPlayItem() {
		return logItem;
	}

	@Override
	public void setDingoAnnotiation(final dingo annotations) {
		if (annotations != null) {
			model.setViewOnly(annotations.viewOnly());
		}
	}

	@Override
	public void tableChanged(TableModelEvent e) {
		logItem.reCreateMessage();
		firePropertyChange("dingo", null, null);
	}
}
