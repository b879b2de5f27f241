/* Stand-in for OpenXES (org.deckfour.xes.out.XesXmlSerializer): writes a log as an XES 1.0 XML document. */
package org.deckfour.xes.out;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Map;

import org.deckfour.xes.model.XAttribute;
import org.deckfour.xes.model.XAttributeMap;
import org.deckfour.xes.model.XAttributeTimestamp;
import org.deckfour.xes.model.XEvent;
import org.deckfour.xes.model.XLog;
import org.deckfour.xes.model.XTrace;

/**
 * Writes the log, each trace and each event with their attributes: dates as date attributes,
 * everything else as string attributes holding the attribute's text.
 */
public class XesXmlSerializer {

	/**
	 * Writes the log as UTF-8 XES to the stream, which is flushed but left open.
	 */
	public void serialize(XLog log, OutputStream out) throws IOException {
		Writer w = new BufferedWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8));
		w.write("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n");
		w.write("<log xes.version=\"1.0\" xmlns=\"http://www.xes-standard.org/\">\n");
		String[][] extensions = {{"Concept", "concept"}, {"Time", "time"}, {"Organizational", "org"}, {"Lifecycle", "lifecycle"}};
		for (String[] ext : extensions)
			w.write("\t<extension name=\"" + ext[0] + "\" prefix=\"" + ext[1] + "\" uri=\"http://www.xes-standard.org/" + ext[1] + ".xesext\"/>\n");
		writeAttributes(w, log.getAttributes(), "\t");
		for (XTrace trace : log) {
			w.write("\t<trace>\n");
			writeAttributes(w, trace.getAttributes(), "\t\t");
			for (XEvent event : trace) {
				w.write("\t\t<event>\n");
				writeAttributes(w, event.getAttributes(), "\t\t\t");
				w.write("\t\t</event>\n");
			}
			w.write("\t</trace>\n");
		}
		w.write("</log>\n");
		w.flush();
	}

	private void writeAttributes(Writer w, XAttributeMap attributes, String indent) throws IOException {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
		for (Map.Entry<String, XAttribute> entry : attributes.entrySet()) {
			XAttribute attribute = entry.getValue();
			if (attribute instanceof XAttributeTimestamp)
				w.write(indent + "<date key=\"" + escape(entry.getKey()) + "\" value=\"" + format.format(((XAttributeTimestamp) attribute).getValue()) + "\"/>\n");
			else
				w.write(indent + "<string key=\"" + escape(entry.getKey()) + "\" value=\"" + escape(attribute.toString()) + "\"/>\n");
		}
	}

	/**
	 * Escapes text for a double-quoted XML attribute value. Control characters that XML 1.0 cannot
	 * hold are left out.
	 */
	private static String escape(String text) {
		StringBuilder sb = new StringBuilder();
		for (char c : text.toCharArray()) {
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\t': sb.append("&#9;"); break;
			case '\n': sb.append("&#10;"); break;
			case '\r': sb.append("&#13;"); break;
			default:
				if (c >= 0x20 && c != 0xFFFE && c != 0xFFFF)
					sb.append(c);
			}
		}
		return sb.toString();
	}
}
