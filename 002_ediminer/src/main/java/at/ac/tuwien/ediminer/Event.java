/*
 * Holds one message event as a table from attribute names to value arrays, with typed accessors
 * for concept:name, org:resource, edimine:receiver and time:timestamp. getConcept maps four short
 * aliases onto those keys and builds compound values for names joined by '&'. Events are ordered
 * by timestamp.
 */
package at.ac.tuwien.ediminer;

import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

public class Event implements Comparable<Event> {
	/**
	 * Values are arrays so that one concept can carry several keys for clustering; the setters
	 * store one-element arrays.
	 */
	protected Hashtable<String, Object[]> conceptCache = new Hashtable<String, Object[]>(128);
	public String id;
	public String traceid;
	
	public Object[] getConcept(String Xconcept) {
		String concept = Xconcept;
		
		if (Xconcept.equals("messageType"))
			concept = "concept:name";
		if (Xconcept.equals("sender"))
			concept = "org:resource";
		if (Xconcept.equals("interchangeTimestamp"))
			concept = "time:timestamp";
		if (Xconcept.equals("receiver"))
			concept = "edimine:receiver";

		// A stored value wins even when the name contains '&', so a compound is only built for
		// names that were never set directly.
		if (this.conceptCache.containsKey(concept) && this.conceptCache.get(concept) != null)
			return this.conceptCache.get(concept);
		
		// The name is split at its first '&' and the right side recurses, so with sender A and
		// receiver B, "sender&receiver" gives {"A&B"}; if one side is missing, the result is for
		// example {"A&(unknown)"}.
		if (concept.indexOf("&") != -1) {
			String part1 = this.getConcept(concept.substring(0, concept.indexOf('&')))[0].toString();
			String part2 = this.getConcept(concept.substring(concept.indexOf('&')+1))[0].toString();
			return new String[] {part1 + "&" + part2};
		}
		return new String[] {"(unknown)"};
	}
	
	public String getMessageType() {
		// This assumes setConceptName has run; otherwise get returns null and indexing it throws a
		// NullPointerException, and the other getters behave the same way.
		return (String) this.conceptCache.get("concept:name")[0];
	}
	
	public void setConceptName(String messageType) {
		if (messageType == null)
			this.conceptCache.put("concept:name", new String[] {"(unknown)"});
		else
			this.conceptCache.put("concept:name", new String[] {messageType});
	}
	
	public String getSender() {
		return (String) this.conceptCache.get("org:resource")[0];
	}
	
	public void setOrgResource(String sender) {
		if (sender == null)
			this.conceptCache.put("org:resource", new String[] {"(unknown)"});
		else
			this.conceptCache.put("org:resource", new String[] {sender});
	}

	public String getReceiver() {
		return (String) this.conceptCache.get("edimine:receiver")[0];
	}
	
	public void setReceiver(String receiver) {
		if (receiver == null)
			this.conceptCache.put("edimine:receiver", new String[] {"(unknown)"});
		else
			this.conceptCache.put("edimine:receiver", new String[] {receiver});
	}

	public Date getTimestamp() {
		return (Date) this.conceptCache.get("time:timestamp")[0];
	}
	
	public void setTimestamp(Date timestamp) {
		// A null timestamp is replaced with the time of this call, so compareTo always has a date
		// to compare.
		if (timestamp == null)
			this.conceptCache.put("time:timestamp", new Date[] {new Date()});
		else
			this.conceptCache.put("time:timestamp", new Date[] {timestamp});
	}

	public String toXML() {
		return "";
	}

	public void setConcept(String concept, Object object) {
		this.conceptCache.put(concept, new Object[]{object});
	}

	public Collection<? extends String> getConcepts() {
		// The key set is copied, so callers can change the returned set without touching the
		// cache.
		Set<String> concepts = new HashSet<String>(this.conceptCache.keySet());
		return concepts;
	}
	
	public int compareTo(Event o) {
		// Both events need timestamps; sortByDate relies on this order.
		return this.getTimestamp().compareTo(o.getTimestamp());
	}

}
