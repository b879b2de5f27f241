/*
 * A list of events that can be grouped into clusters by the value of one concept, optionally
 * keeping only given message types. It also holds the attribute names offered as correlators.
 * initializeCorrelators must run before getCorrelators or addCorrelator, since both read the array
 * it sets.
 */
package at.ac.tuwien.ediminer;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

public class Events extends Vector<Event> {
	String[] correlators;

	private static final long serialVersionUID = 1L;
	/**
	 * Null means no filtering by message type.
	 */
	protected String[] messageTypesFilter = null;

	public Hashtable<String, Events> correlateBy(String concept) {
		return correlateBy(concept, new ProgressCallback() {
			@Override
			public void callback(float percentage) { }
		});
	}
	
	/**
	 * An event joins one cluster for each key in its concept array, so it can appear in several
	 * clusters. Events whose first key is "(unknown)" are skipped.
	 */
	public Hashtable<String, Events> correlateBy(String concept, ProgressCallback progress) {
		
		Hashtable<String, Events> clusters = new Hashtable<String, Events>();
		int c=0; int n = this.size();
		
		List<String> messageTypesFilterList = (messageTypesFilter == null) ? null : Arrays.asList(messageTypesFilter);
		// Progress is reported before each event, so it runs from 0 to (n-1)/n; an empty list
		// never divides by zero because the loop body does not run.
		for (Event m : this) { progress.callback((float)c/n);
			c++;
			if (this.messageTypesFilter != null && !messageTypesFilterList.contains(m.getMessageType()))
				continue;
			
			Object[] keys = m.getConcept(concept);
			if (keys[0].toString().equals("(unknown)"))
				continue;
			
			for (Object key : keys) {
				if (clusters.containsKey(key.toString())) {
					// The contains check keeps an event from being added twice when its array
					// repeats a key, as in {"X","X"}.
					if (!clusters.get(key.toString()).contains(m))
						clusters.get(key.toString()).add(m);
				} else {
					Events newCluster = new Events();
					newCluster.add(m);
					clusters.put(key.toString(), newCluster);
				}
			}
		}
		
		return clusters;
	}
	
	public void initializeCorrelators() {
		Set<String> correlators = new HashSet<String>();
		for (Event e : this) {
			correlators.addAll(e.getConcepts());
		}
		
		Iterator<String> it = correlators.iterator();
		while (it.hasNext()) {
			String item = it.next();
			// Attribute names starting with "ediminer:" and the timestamp are removed;
			// "edimine:receiver" does not match that prefix and stays a correlator.
			if (item.startsWith("ediminer:") || item.startsWith("time:timestamp")) {
				it.remove();
			}
		}
		this.correlators = correlators.toArray(new String[0]);
	}
	
	public String[] getCorrelators() {
		return this.correlators;
	}

	public Events sortByDate() {
		Event[] msgs = this.toArray(new Event[]{});
		// The sort is stable, so events with equal timestamps keep their order, and the list is
		// refilled in place and returned for chaining.
		Arrays.sort(msgs);
		this.clear();
		this.addAll(Arrays.asList(msgs));
		return this;
	}
	
	public void setMessageTypeFilter(String[] messageTypes) {
		this.messageTypesFilter = messageTypes;
	}

	public static String[] getBusinessConceptsForMessage (Event message) {
		return new String[] {};
	}

	public void addCorrelator(String compoundCorrelator) {
		// Going through a set removes duplicates, but the order of the existing correlators is not
		// kept.
		Set<String> setOfCorrelators = new HashSet<String>(Arrays.asList(this.correlators));
		setOfCorrelators.add(compoundCorrelator);
		this.correlators = setOfCorrelators.toArray(new String[0]);
	}

	public interface ProgressCallback {
		void callback(float percentage);
	}

}
