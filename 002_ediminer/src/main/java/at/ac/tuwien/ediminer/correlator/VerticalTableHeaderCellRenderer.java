package at.ac.tuwien.ediminer.correlator;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;

import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;

/**
 * Column header renderer that writes the column name bottom to top, cut to a maximum length, on the
 * trace group colour when one is set.
 */
public class VerticalTableHeaderCellRenderer extends DefaultTableCellRenderer {

	private static final long serialVersionUID = 1L;
	protected int maxLength = Integer.MAX_VALUE;
	protected Color traceGroupColor = null;

	public void setMaxLength(int maxLength) {
		this.maxLength = maxLength;
	}

	public void setTraceGroupColor(Color traceGroupColor) {
		this.traceGroupColor = traceGroupColor;
	}

	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		String text = value == null ? "" : value.toString();
		if (text.length() > maxLength) text = text.substring(0, maxLength);
		setText(text);
		JTableHeader header = table.getTableHeader();
		if (header != null) setFont(header.getFont());
		// The group colours are dark, so their names are written in white.
		setBackground(traceGroupColor != null ? traceGroupColor : header != null ? header.getBackground() : UIManager.getColor("TableHeader.background"));
		setForeground(traceGroupColor != null ? Color.WHITE : header != null ? header.getForeground() : UIManager.getColor("TableHeader.foreground"));
		setBorder(UIManager.getBorder("TableHeader.cellBorder"));
		return this;
	}

	public Dimension getPreferredSize() {
		FontMetrics fm = getFontMetrics(getFont());
		Insets insets = getInsets();
		return new Dimension(fm.getHeight() + insets.left + insets.right, fm.stringWidth(getText()) + insets.top + insets.bottom + 6);
	}

	protected void paintComponent(Graphics g) {
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setColor(getBackground());
		g2.fillRect(0, 0, getWidth(), getHeight());
		g2.setColor(getForeground());
		g2.setFont(getFont());
		FontMetrics fm = g2.getFontMetrics();
		Insets insets = getInsets();
		// Turned a quarter to the left, x runs upwards from the bottom edge.
		g2.rotate(-Math.PI / 2);
		g2.drawString(getText(), -(getHeight() - insets.bottom - 3), (getWidth() + fm.getAscent() - fm.getDescent()) / 2);
		g2.dispose();
	}
}
