package at.ac.tuwien.ediminer.correlator;

/**
 * An entry of a CheckBoxList: the shown value, its checked state and a tag the caller keeps with it.
 */
public class CheckBoxListEntry {
	protected Object value;
	protected boolean checked;
	protected Object tag;

	public CheckBoxListEntry(Object value, boolean checked) {
		this.value = value;
		this.checked = checked;
	}

	public Object getValue() {
		return value;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	public Object getTag() {
		return tag;
	}

	public void setTag(Object tag) {
		this.tag = tag;
	}
}
