package at.ac.tuwien.ediminer.correlator;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * A list of CheckBoxListEntry items shown as check boxes. A click on an entry toggles it.
 */
public class CheckBoxList extends JList<CheckBoxListEntry> {

	private static final long serialVersionUID = 1L;

	public CheckBoxList() {
		setCellRenderer(new ListCellRenderer<CheckBoxListEntry>() {
			public Component getListCellRendererComponent(JList<? extends CheckBoxListEntry> list, CheckBoxListEntry entry, int index, boolean isSelected, boolean cellHasFocus) {
				JCheckBox checkBox = new JCheckBox(String.valueOf(entry.getValue()), entry.isChecked());
				checkBox.setBackground(isSelected ? list.getSelectionBackground() : list.getBackground());
				checkBox.setForeground(isSelected ? list.getSelectionForeground() : list.getForeground());
				checkBox.setFont(list.getFont());
				return checkBox;
			}
		});
		addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				int index = locationToIndex(e.getPoint());
				// locationToIndex answers the nearest entry, so a click below the last one is ignored.
				if (index == -1 || !getCellBounds(index, index).contains(e.getPoint())) return;
				CheckBoxListEntry entry = getModel().getElementAt(index);
				entry.setChecked(!entry.isChecked());
				repaint(getCellBounds(index, index));
			}
		});
	}

	/**
	 * The checked entries, in list order.
	 */
	public List<CheckBoxListEntry> getCheckedItems() {
		List<CheckBoxListEntry> checked = new Vector<CheckBoxListEntry>();
		for (int i = 0; i < getModel().getSize(); i++)
			if (getModel().getElementAt(i).isChecked())
				checked.add(getModel().getElementAt(i));
		return checked;
	}

	/**
	 * The positions of the checked entries, in list order.
	 */
	public int[] getCheckedIndexes() {
		int[] indexes = new int[getCheckedItems().size()];
		int n = 0;
		for (int i = 0; i < getModel().getSize(); i++)
			if (getModel().getElementAt(i).isChecked())
				indexes[n++] = i;
		return indexes;
	}
}
