/*
 * Presents a list of EventMapping rows as a Swing table. The first four columns show the trigger,
 * timestamp, activity label and resource fields. Any further column, added by name, reads and
 * writes the row's data map under that column name. Values come in through createEntry and
 * setValueAt, which wrap each value in a new SingleMapping and fire the matching table event so
 * views repaint.
 */
package at.ac.tuwien.ediminer.edimapper;

import java.util.Arrays;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;

public class EdimapperTableModel extends AbstractTableModel {
	/**
	 * Appends a row whose trigger wraps the given value; the other fields keep their empty
	 * fixed-string defaults. The row count is read after the add, so the event names the new last
	 * row.
	 */
	public EventMapping createEntry(Object trigger) {
		EventMapping newMapping = new EventMapping();
		newMapping.trigger = new SingleMapping(trigger);
		entries.add(newMapping);
		fireTableRowsInserted(getRowCount() -1 , getRowCount() - 1);
		return newMapping;
	}

	Vector<EventMapping> entries = new Vector<EventMapping>();
	
	public Vector<String> getColumnNames() {
		return columnNames;
	}

	public void setColumnNames(Vector<String> columnNames) {
		this.columnNames = columnNames;
	}
	
	public void setEntries(Vector<EventMapping> entries) {
		this.entries = entries;
	}

	Vector<String> columnNames = new Vector<String>(Arrays.asList(new String[] {"Event trigger","Timestamp","Activity label","Resource"}));

    
    

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		switch (columnIndex) {
		case 0: return entries.elementAt(rowIndex).trigger;
		case 1: return entries.elementAt(rowIndex).timestamp;
		case 2: return entries.elementAt(rowIndex).conceptname;
		case 3: return entries.elementAt(rowIndex).orgresource;
		default:
			// A row with no entry for this extra column yields null.
			return entries.elementAt(rowIndex).data.get(this.getColumnName(columnIndex));
		}
		
		
	}

	@Override
	public int getRowCount() {
		return entries.size();
	}

	@Override
	public int getColumnCount() {
		return columnNames.size();
	}
    public String getColumnName(int col) {
        return columnNames.elementAt(col);
    }
    
	
	public Class<?> getColumnClass(int columnIndex) {
	    return SingleMapping.class;

	}
	/**
	 * No cell is editable, so the table itself never calls setValueAt; values arrive only through
	 * direct calls.
	 */
	public boolean isCellEditable(int rowIndex, int columnIndex) {
	    return false;
	}
	
    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
    	EventMapping em = entries.get(rowIndex);
    	
    	switch (columnIndex) {
		case 0:
			em.trigger = new SingleMapping(aValue);
			break;
		case 1:
			em.timestamp = new SingleMapping(aValue);
			break;
		case 2:
			em.conceptname = new SingleMapping(aValue);
			break;
		case 3:
			em.orgresource = new SingleMapping(aValue);
			break;

		default: 
			em.data.put(this.getColumnName(columnIndex), new SingleMapping(aValue));
			
		}
    	this.fireTableCellUpdated(rowIndex, columnIndex);
    }
	public Vector<EventMapping> getEntries() {
		return entries;
	}
	public void addColumn(String columnName) {
		columnNames.add(columnName);
		fireTableStructureChanged();
		
	}
	public void removeEntry(int tableIndex) {
		System.out.println("Remove element " + tableIndex);
		entries.remove(tableIndex);
		fireTableDataChanged();
	}
	public void deleteColumn(String toDelete) {
		try {
			// An unknown name makes indexOf return -1, so remove throws before anything changes
			// and the catch only prints the trace.
			columnNames.remove(columnNames.indexOf(toDelete));
			for (EventMapping em: entries) {
				em.data.remove(toDelete);
			}
			fireTableStructureChanged();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
}
