/*
 * Presents an array of Externals as a seven-column table, one row per leg, reading and writing
 * each cell through the matching Externals getter or setter. Cells stay read-only until
 * setViewOnly(false). After each cell write, the whole array is pushed to the owning
 * STASContractDate, if setAso gave one, and every listener gets a row-updated event. addRow grows
 * the array by one leg and sends an insert event.
 */
package com.peltalor.stas;

import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

public class ExternalsTableModel implements TableModel {
	private Externals[] externals;
	private AbstractStasObject aso;

	public ExternalsTableModel(Externals[] externals) {
		this.externals = externals;
	}

	public ExternalsTableModel(Externals externals) {
		this.externals = new Externals[] { externals };
	}

	@Override
	public int getRowCount() {
		return externals.length;
	}

	@Override
	public int getColumnCount() {
		return 7;
	}

	@Override
	public String getColumnName(int columnIndex) {
		switch (columnIndex) {
		case 0:
			return "Contract Type";
		case 1:
			return "Commodity Code";
		case 2:
			return "Maturity";
		case 3:
			return "Leg Type";
		case 4:
			return "Strike";
		case 5:
			return "Ratio";
		case 6:
			return "B/S";
		default:
			return "col" + columnIndex;
		}
	}

	/**
	 * Column 5 is an Integer and column 6 a LegSide; every other column is a String.
	 */
	@Override
	public Class<?> getColumnClass(int columnIndex) {
		switch (columnIndex) {
		case 5:
			return Integer.class;
		case 6:
			return Externals.LegSide.class;
		}
		return String.class;
	}

	/**
	 * Defaults to true, so a new model refuses edits.
	 */
	private boolean viewOnly = true;

	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		return !viewOnly;
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		switch (columnIndex) {
		case 0:
			return externals[rowIndex].getContractType();
		case 1:
			return externals[rowIndex].getCommodityCode();
		case 2:
			return externals[rowIndex].getMaturity();
		case 3:
			return externals[rowIndex].getStrategyLegType();
		case 4:
			return externals[rowIndex].getStrike();
		case 5:
			return externals[rowIndex].getLegRatio();
		case 6:
			return externals[rowIndex].getBuySell().toString();
		}
		return null;
	}

	@Override
	public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
		switch (columnIndex) {
		case 0:
			externals[rowIndex].setContractType((String) aValue);
			break;
		case 1:
			externals[rowIndex].setCommodityCode((String) aValue);
			break;
		case 2:
			externals[rowIndex].setMaturity((String) aValue);
			break;
		case 3:
			externals[rowIndex].setStrategyLegType((String) aValue);
			break;
		case 4:
			externals[rowIndex].setStrike((String) aValue);
			break;
		case 5:
			// The current side is read back first, so rewriting X5 keeps it.
			externals[rowIndex].setLegRatio((Integer) aValue, externals[rowIndex].getBuySell());
			break;
		case 6:
			// The B/S column holds a LegSide, as getColumnClass declares, or its name; the ratio is
			// re-read so only the side changes.
			externals[rowIndex].setLegRatio(externals[rowIndex].getLegRatio(), aValue instanceof Externals.LegSide
					? (Externals.LegSide) aValue : Externals.LegSide.valueOf(aValue.toString()));
			break;
		}
		// Arrays.asList wraps the current array, so the contract date sees the edited legs. Rows
		// added by addRow reach it only at the next cell edit.
		if (aso instanceof STASContractDate) {
			STASContractDate date = (STASContractDate) aso;
			date.setExternals(Arrays.asList(externals));
		}
		// Locks the same monitor as addTableModelListener and removeTableModelListener, so the
		// list cannot change during the loop.
		synchronized (this) {
			for (TableModelListener l : listeners) {
				l.tableChanged(new TableModelEvent(this, rowIndex));
			}
		}
	}

	ArrayList<TableModelListener> listeners = new ArrayList<TableModelListener>();

	@Override
	public synchronized void addTableModelListener(TableModelListener l) {
		listeners.add(l);
	}

	@Override
	public synchronized void removeTableModelListener(TableModelListener l) {
		listeners.remove(l);
	}

	public void setViewOnly(boolean viewOnly) {
		this.viewOnly = viewOnly;
	}

	/**
	 * Returns the live array. addRow swaps in a new one, so an array fetched earlier misses the
	 * added rows.
	 */
	public Externals[] getExternals() {
		return externals;
	}

	public void addRow() {
		Externals[] newExternals = new Externals[externals.length + 1];
		System.arraycopy(externals, 0, newExternals, 0, externals.length);
		// The new leg's index is the old row count and its exchange name is "?".
		newExternals[externals.length] = new Externals(externals.length, "?");
		externals = newExternals;
		synchronized (this) {
			for (TableModelListener l : listeners) {
				l.tableChanged(new TableModelEvent(this, externals.length - 1, externals.length - 1,
						TableModelEvent.ALL_COLUMNS, TableModelEvent.INSERT));
			}
		}
	}

	public void setAso(AbstractStasObject abstractStasObject) {
		aso = abstractStasObject;
	}

}
