/*
 * Tests EdiLog, which turns a set of EDI message events into an XES log. events() builds seven
 * synthetic messages, and traces() runs process with rules parsed from a semicolon string, then
 * reads each trace back as its name and its event ids. The first test checks the traces that the
 * rules correlators, minMessagesPerTrace, messageTypes, identities and connectTraces give. The
 * second builds the log with its last constructor argument true and reads the correlator distance
 * matrix.
 */
package at.ac.tuwien.ediminer.correlator;

import static org.junit.Assert.assertEquals;

import at.ac.tuwien.ediminer.Event;
import at.ac.tuwien.ediminer.Events;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.TreeMap;

import org.deckfour.xes.model.XEvent;
import org.deckfour.xes.model.XTrace;
import org.deckfour.xes.model.impl.XAttributeMapImpl;
import org.deckfour.xes.model.impl.XLogImpl;
import org.junit.Test;

public class EdiLogTest {

	/**
	 * Seven messages of two orders (the first despatched and invoiced) and a third order.
	 */
	static Events events() {
		// Each row is a message type followed by concept key/value pairs, and row i becomes event
		// i + 1; every row has odd length, so the j + 1 index below stays in range.
		String[][] rows = {{"ORDERS", "orderNumber", "4711", "currency", "EUR"}, {"ORDRSP", "orderNumber", "4711", "currency", "EUR"},
				{"DESADV", "orderNumber", "4711", "despatchNumber", "D1"}, {"INVOIC", "despatchNumber", "D1", "invoiceNumber", "I9"},
				{"ORDERS", "orderNumber", "4712", "currency", "USD"}, {"ORDRSP", "orderNumber", "4712"}, {"ORDERS", "orderNumber", "4713"}};
		Events events = new Events();
		for (int i = 0; i < rows.length; i++) {
			Event e = new Event();
			// The id is type, position and position again: the third row gives DESADV-3@3, the
			// form the expected strings use.
			e.id = rows[i][0] + "-" + (i + 1) + "@" + (i + 1);
			// Timestamps lie one day (86400000 ms) apart, starting at day 1, so time order within
			// a trace matches row order.
			e.setTimestamp(new Date(86400000L * (i + 1)));
			e.setConceptName(rows[i][0]);
			// ORDERS go from BUYER1 to SUPPLIER1 and every other type goes the other way, giving 3
			// and 4 messages per sender; the Bhattacharyya expectations rest on that split.
			boolean buyer = rows[i][0].equals("ORDERS");
			e.setOrgResource(buyer ? "BUYER1" : "SUPPLIER1");
			e.setReceiver(buyer ? "SUPPLIER1" : "BUYER1");
			for (int j = 1; j < rows[i].length; j += 2)
				e.setConcept(rows[i][j], rows[i][j + 1]);
			events.add(e);
		}
		events.initializeCorrelators();
		return events;
	}

	/**
	 * Processes fresh messages with the given rules ("key=value;key=value") and gives each trace's
	 * name with its event ids.
	 */
	static TreeMap<String, String> traces(String rules, EdiLog[] out) throws Exception {
		Properties props = new Properties();
		// Properties.load reads one key=value per line, so each semicolon becomes a line break and
		// no rule value can hold a semicolon itself.
		props.load(new java.io.StringReader(rules.replace(';', '\n')));
		// A new event set on every call means the four rule sets in the test run on independent
		// data.
		EdiLog log = new EdiLog(new XLogImpl(new XAttributeMapImpl()), events(), new Progress(), false);
		log.process(props, new Progress());
		TreeMap<String, String> result = new TreeMap<String, String>();
		// TreeMap orders the traces by name, which keeps the toString comparisons stable.
		for (XTrace t : log.xlog) {
			String ids = "";
			for (XEvent e : t)
				ids += " " + e.getAttributes().get("edimine:eventUID");
			result.put(t.getAttributes().get("concept:name").toString(), ids.trim());
		}
		// The log goes back through the one-element array so that the caller can also check
		// visibleTraceCount and the processed messages.
		out[0] = log;
		return result;
	}

	@Test
	public void processBuildsTracesFromTheRules() throws Exception {
		EdiLog[] log = new EdiLog[1];
		// With a minimum of 2, the single-message 4713 trace still appears in xlog, but it is not
		// counted among the visible traces.
		assertEquals("{orderNumber 4711=ORDERS-1@1 ORDRSP-2@2 DESADV-3@3, orderNumber 4712=ORDERS-5@5 ORDRSP-6@6, orderNumber 4713=ORDERS-7@7}",
				traces("correlators=orderNumber;minMessagesPerTrace=2", log).toString());
		assertEquals(2, log[0].visibleTraceCount);
		// The 5 processed messages are 3 + 2, the events of the two traces that reach the minimum.
		assertEquals(5, log[0].getProcessedMessages().size());

		// INVOIC carries no orderNumber, so with only ORDERS and INVOIC kept, each trace holds
		// just its ORDERS message.
		assertEquals("{orderNumber 4711=ORDERS-1@1, orderNumber 4712=ORDERS-5@5, orderNumber 4713=ORDERS-7@7}",
				traces("correlators=orderNumber;messageTypes=ORDERS,INVOIC", log).toString());

		// synonymous correlators merge the traces of equal values
		assertEquals("{edimine:receiver/org:resource BUYER1=ORDERS-1@1 ORDRSP-2@2 DESADV-3@3 INVOIC-4@4 ORDERS-5@5 ORDRSP-6@6 ORDERS-7@7,"
				+ " edimine:receiver/org:resource SUPPLIER1=ORDERS-1@1 ORDRSP-2@2 DESADV-3@3 INVOIC-4@4 ORDERS-5@5 ORDRSP-6@6 ORDERS-7@7}",
				traces("correlators=org:resource,edimine:receiver;identities=edimine:receiver/org:resource", log).toString());

		// connected correlators merge traces sharing a message, the events kept in time order
		assertEquals("{despatchNumber/orderNumber D1 4711=ORDERS-1@1 ORDRSP-2@2 DESADV-3@3 DESADV-3@3 INVOIC-4@4,"
				+ " orderNumber 4712=ORDERS-5@5 ORDRSP-6@6, orderNumber 4713=ORDERS-7@7}",
				traces("correlators=orderNumber,despatchNumber;connectTraces=despatchNumber/orderNumber", log).toString());
	}

	/**
	 * The Bhattacharyya coefficient of two correlators, as the correlation frame gets it.
	 */
	@Test
	public void correlatorDistancesAreBhattacharyyaCoefficients() {
		EdiLog log = new EdiLog(new XLogImpl(new XAttributeMapImpl()), events(), new Progress(), true);
		// The matrix is indexed by position in getSortedCorrelators, so indexes are looked up by
		// name and not fixed.
		List<String> c = Arrays.asList(log.getSortedCorrelators());
		float[][] d = log.correlatorDistances;
		// org:resource: BUYER1 3/7, SUPPLIER1 4/7; edimine:receiver the other way round
		assertEquals(2 * Math.sqrt(12) / 7, d[c.indexOf("org:resource")][c.indexOf("edimine:receiver")], 1e-5);
		// A correlator compared with itself gives 1.
		assertEquals(1, d[c.indexOf("orderNumber")][c.indexOf("orderNumber")], 1e-5);
		// orderNumber and despatchNumber share no value, so the sum is exactly 0, hence the zero
		// tolerance.
		assertEquals(0, d[c.indexOf("orderNumber")][c.indexOf("despatchNumber")], 0);
	}
}
