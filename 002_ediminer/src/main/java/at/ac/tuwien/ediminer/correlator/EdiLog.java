package at.ac.tuwien.ediminer.correlator;

import at.ac.tuwien.ediminer.Event;
import at.ac.tuwien.ediminer.Events;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

import org.deckfour.xes.model.XAttributeLiteral;
import org.deckfour.xes.model.XAttributeMap;
import org.deckfour.xes.model.XEvent;
import org.deckfour.xes.model.XLog;
import org.deckfour.xes.model.XTrace;
import org.deckfour.xes.model.impl.XAttributeLiteralImpl;
import org.deckfour.xes.model.impl.XAttributeMapImpl;
import org.deckfour.xes.model.impl.XAttributeTimestampImpl;
import org.deckfour.xes.model.impl.XEventImpl;
import org.deckfour.xes.model.impl.XLogImpl;
import org.deckfour.xes.model.impl.XTraceImpl;

/**
 * Class representation of the event log annotated with EDI raw data.
 */
public class EdiLog {

	/**
	 * XLog representing the correlated message clusters.
	 */
	public XLog xlog;
	
	/**
	 * The list of processed messages (i.e. messages belonging to a cluster having a minimal
	 * number of events).
	 */
	protected Events processedMessages;
	
	/**
	 * The list of all input messages, whether they could be correlated or not.
	 */
	protected Events allMessages;
	
	/**
	 * The list of calculated trace groups.
	 */
	protected Hashtable<XTrace, Integer> traceGroups;
	
	/**
	 * The set of calculated correlator coverages.
	 */
	protected Vector<Float> correlatorCoverages;
	
	/**
	 * The set of calculated correlator average trace lengths.
	 */
	protected Vector<Float> correlatorAverageTraceLengths;
	
	/**
	 * The list of correlators, sorted by average trace length.
	 */
	protected Vector<String> sortedCorrelators;
	
	/**
	 * The number of traces which are currently visible (depends on the minimal trace length).
	 */
	
	public int visibleTraceCount=0;
	
	/**
	 * Gets the sorted correlator list.
	 * 
	 * @return the sorted correlator list
	 */
	public String[] getSortedCorrelators() {
		return this.sortedCorrelators.toArray(new String[0]);
	}
	
	/**
	 * Gets the list of correlator coverages.
	 * 
	 * @return the list of correlator coverages
	 */
	public Float[] getCorrelatorCoverages() {
		return this.correlatorCoverages.toArray(new Float[0]);
	}
	
	/**
	 * Calculates the coverage and average trace length of a correlator.
	 * 
	 * @param correlator the correlator to be tested
	 * @return a float array containing two values, the coverage (in the range of 0..1) and the average trace length.
	 */
	
	private float[] coverageAndAverageTraceLength(String correlator) {
		// Progress is ignored while only measuring coverage.
		Hashtable<String,Events> clusters = allMessages.correlateBy(correlator, new Events.ProgressCallback() {
			@Override
			public void callback(float percentage) {
			}
		});
		
		HashSet<Event> messages = new HashSet<Event>();
		
		int sumTraceLengths = 0;
		
		// Iterate through all clusters and add all messages to a set
		// in order to eliminate any duplicates
		
		for (Events cluster : clusters.values()) {
			messages.addAll(cluster);
			
			sumTraceLengths += cluster.size();
			
			
			if (correlator.equalsIgnoreCase("quantityDifference_shortShipped")) {
				System.out.println("clusters.size"+clusters.size());
				System.out.println("cluster.size"+cluster.size());
				System.out.println("sunTraceLengths"+sumTraceLengths);
				System.out.println("numMessages"+messages.size());
			}
			
			
		}
		
		int numMessages = messages.size();
		
		// Return the coverage and the average trace length
		
		return new float[]{(float)numMessages/(float)allMessages.size(), (float)sumTraceLengths/(float)clusters.size()};
	}
	
	private float[][] calculateCorrelatorDistances(String[] sortedCorrelators, Events messages) {
		float[][] result = new float[sortedCorrelators.length][sortedCorrelators.length];
		
		System.out.println("Calculating Bhattacharyya Coefficients for correlators");
		
		// Find classes for each correlator
		
		@SuppressWarnings("unchecked")
		HashSet<String>[] correlatorValues = new HashSet[sortedCorrelators.length];
		
		for(int i=0;i<sortedCorrelators.length;i++) {
			correlatorValues[i]= new HashSet<String>();
			
			for (Event message : messages) {
				// Only the first value of each concept is taken.
				correlatorValues[i].add(message.getConcept(sortedCorrelators[i])[0].toString());
			}
			
			// Remove "(unknown)" value
			
			correlatorValues[i].remove("(unknown)");
		}
		
		for (int i=0;i<sortedCorrelators.length;i++) {
			System.out.print(sortedCorrelators[i]+"\t");
			for (int j = i ; j < sortedCorrelators.length; j++) {
				float sum = 0;
				
				HashSet<String> values = new HashSet<String>(correlatorValues[i]);
				values.addAll(correlatorValues[j]);
				for (String x : values)
					sum += Math.sqrt(probability(messages, sortedCorrelators[i], x) * probability(messages, sortedCorrelators[j], x));
						
				result[i][j] = sum;
				result[j][i] = sum;
			}
		}
		
		System.out.print("\t\t");
		
		for (int i=0;i<sortedCorrelators.length;i++) {
			if (sortedCorrelators[i].length()>=10)
				System.out.print(sortedCorrelators[i].substring(0,10)+"\t");
			else
				System.out.println(sortedCorrelators[i]);
		}
		
		System.out.println();
		
		
		for (int i=0;i<sortedCorrelators.length;i++) {
			if (sortedCorrelators[i].length()>=10)
				System.out.print(sortedCorrelators[i].substring(0,10)+"\t");
			else
				System.out.println(sortedCorrelators[i]);
			for (int j = 0 ; j < sortedCorrelators.length; j++) {
				System.out.printf("%1$.2f", result[i][j]);
				System.out.print("\t\t");
			}
			System.out.println();
		}
	
		return result;
		
	}
	
	// Chance that a certain message from a message set M will have value x in correlator c
	
	private float probability(Events M, String c, Object x) {
		float numerator =0;
		float denominator=0;
		
		
		for (Event m : M)
		{
			if (Arrays.asList(m.getConcept(c)).contains(x))
				numerator++;
			
			if (!m.getConcept(c)[0].equals("(unknown)"))
			{
				// This adds the number of distinct values the message holds for c.
				denominator+=new HashSet<Object>(Arrays.asList(m.getConcept(c))).size();
			}
		}
		
		return numerator/denominator;
	}
	
	/**
	 * Create a new empty EdiLog.
	 * 
	 * @param xlog an existing event log (in case XES file has been loaded)
	 * @param allMessages a list of all messages
	 * @param progress the progress callback
	 * @param initForCorrelationFrame determines whether correlators will be immediately initialized - useful for launching the correlation frame
	 */
	public EdiLog(XLog xlog, Events allMessages, Progress progress, boolean initForCorrelationFrame) {
		this.xlog = xlog;
		this.allMessages = allMessages;
		this.processedMessages = new Events();
		this.traceGroups = new Hashtable<XTrace, Integer>();
		this.correlatorCoverages = new Vector<Float>();
		this.correlatorAverageTraceLengths = new Vector<Float>();
		this.sortedCorrelators = new Vector<String>();
		
		if (initForCorrelationFrame)
			this.initForCorrelationFrame();
	}
	
	/**
	 * Initializes the coverages for all correlators.
	 */
	
	public void initForCorrelationFrame() {
		// Resetting matters because addCorrelator calls this again, and appending would duplicate
		// entries.
		this.correlatorCoverages = new Vector<Float>();
		this.correlatorAverageTraceLengths = new Vector<Float>();
		this.sortedCorrelators = new Vector<String>();
		
		// For all correlators, calculate the coverages and positions in the lists sorted by average trace length
		for(String correlator : allMessages.getCorrelators()) {
			System.out.print("Coverage for correlator <" + correlator + ">: ");
			float[] f = coverageAndAverageTraceLength(correlator);
			float coverage = f[0];
			float traceLength = f[1];
			System.out.printf("%1$.2f",coverage*100f);
			System.out.print("%, average trace length: "); System.out.printf("%1$.2f", traceLength);
			// A NaN coverage also fails this test, so such correlators never enter the lists. The
			// three vectors are kept parallel: index i refers to the same correlator in each.
			if (coverage > 0) {
				// Check where the correlator trace length fits in the other results
				boolean inserted = false;
				for (int i = 0; i < this.correlatorAverageTraceLengths.size(); i++) {
					float value = this.correlatorAverageTraceLengths.elementAt(i);
					// The strict comparison keeps the lists in descending order of trace length,
					// with ties placed after earlier equal entries. For example, lengths 4, 2 plus
					// a new 3 puts the 3 at index 1.
					if (traceLength > value) {
						this.correlatorCoverages.insertElementAt(coverage, i);
						this.correlatorAverageTraceLengths.insertElementAt(traceLength, i);
						this.sortedCorrelators.insertElementAt(correlator, i);
						inserted = true;
						break;
					}
				}
				if (! inserted) {
					this.correlatorCoverages.add(coverage);
					this.correlatorAverageTraceLengths.add(traceLength);
					this.sortedCorrelators.add(correlator);
				}				
			}
			System.out.println();
		}
		System.out.println("Number of tested correlators: " + allMessages.getCorrelators().length);
		
		// Calculate the correlator distances
		
		this.correlatorDistances = calculateCorrelatorDistances(this.getSortedCorrelators(), this.getAllMessages());
	}
	
		
	// Pairwise distances between the sorted correlators
	
	protected float[][] correlatorDistances;
	
	
	/**
	 * Add message to processed messages list. (Messages which have been correlated into a minimal-sized cluster.)
	 */
	public void addEdiMessage(Event m) {
		// The check keeps each message at most once in the processed list.
		if (!this.processedMessages.contains(m))
			this.processedMessages.add(m);
	}
	
	/**
	 * Gets all processed messages. (Messages which have been correlated into a minimal-sized cluster.)
	 */
	public Events getProcessedMessages() {
		return this.processedMessages;
	}
	
	/**
	 * Gets all messages.
	 */
	public Events getAllMessages() {
		return this.allMessages;
	}

	/**
	 * Test if a certain trace contains a particular message.
	 */
	public static boolean isUIDContainedInTrace(XTrace t, Event m) {
		for(XEvent xe : t) {
			// Every event must carry a literal edimine:eventUID attribute. A missing one throws
			// here.
			if (((XAttributeLiteral)xe.getAttributes().get("edimine:eventUID")).getValue().equals(m.id))
				return true;
		}
		return false;
	}
	
	/**
	 * Finds the corresponding XEvent to an Event from an existing trace.
	 */
	public static XEvent getEventForMessage(XTrace t, Event m) {
		for(XEvent xe : t) {
			if (((XAttributeLiteral)xe.getAttributes().get("edimine:eventUID")).getValue().equals(m.id))
				return xe;
		}
		return null;
	}

	/**
	 * Extracts the message objects that belong to the specified trace.
	 *
	 * @param t the trace
	 * @param allMessages all available messages
	 * @return a list of all messages that belong to the trace
	 */
	public static Events getMessagesForTrace(XTrace t, Events allMessages) {
		Events resultSet = new Events();
		for(XEvent xe : t)
			for (Event m : allMessages) 
				if (((XAttributeLiteral)xe.getAttributes().get("edimine:eventUID")).getValue().equals(m.id)) {
					// This writes into the shared Event, so a message found in several traces
					// keeps the last trace name.
					m.traceid = ((XAttributeLiteral)t.getAttributes().get("concept:name")).getValue();
					resultSet.add(m);
				}
		return resultSet;
	}
	
	/**
	 * Process and correlate messages, storing the results as traces.
	 *
	 * @param parameters the correlation parameters
	 * @param progress the progress callback
	 */
	public void process(final Properties parameters, final Progress progress) {		
		final boolean includeBusinessInformation = true;
		
		this.processedMessages = new Events();
		
		// This replaces any log passed to the constructor.
		xlog = new XLogImpl(new XAttributeMapImpl());
		XAttributeMap lattr = new XAttributeMapImpl();
		lattr.put("concept:name",new XAttributeLiteralImpl("concept:name", "Log from correlated EDI messages " + new Date()));
		xlog.setAttributes(lattr);
		
		
		// Put each correlation resulting in the corresponding cluster
		
		final Hashtable<String, Hashtable<String, Events>> allClusters = new Hashtable<String, Hashtable<String, Events>>(); 
		int correlatorNumber = 0;
		final int numCorrelators;
		
		// Build the comma-separated list of all correlators
		
		String allCorrelators="";
		
		for(String correlator : allMessages.getCorrelators()) {
			allCorrelators+=","+correlator;
		}
		
		// This drops the leading comma the loop adds. For example, ",a,b" becomes "a,b".
		allCorrelators=allCorrelators.substring(1);
		
		// This counts the listed entries minus one. With "a,b,c" it gives 2, so correlator number
		// 2 reports 50 + 2/2*35 = 85, and progress stays within 50..85.
		numCorrelators = parameters.getProperty("correlators", allCorrelators).split(",").length-1;

		// Set message type filter
		
		if (!(parameters.getProperty("messageTypes","").equals(""))) {
			// The filter is set on allMessages itself and stays in effect after this call.
			String[] messageTypes = parameters.getProperty("messageTypes").split(",");
			this.allMessages.setMessageTypeFilter(messageTypes);
		}
		
		for(String correlator : parameters.getProperty("correlators", allCorrelators).split(",")) {
			// Empty entries from a trailing or doubled comma are skipped, and they do not advance
			// correlatorNumber.
			if (correlator.length() == 0) continue;
			
			// The anonymous callback can only capture a final copy of the loop counter.
			final int finalCorrelatorNumber = correlatorNumber;
			System.out.println("Correlator " + correlatorNumber + ": " + correlator);
			
			Hashtable<String, Events> clusters = allMessages.correlateBy(correlator, new Events.ProgressCallback() {
				@Override
				public void callback(float percentage) {
					if (progress != null)
						progress.setValue(50+(int)(((float)finalCorrelatorNumber / numCorrelators) * 35));
				}
			});
			
			allClusters.put(correlator, clusters);
			correlatorNumber++;
		}
		if (progress != null)
			progress.setValue(85);
		
		
		
		
		
		/*
		 * Build one trace per cluster, named "<correlator> <value>"
		 */
		
		for(String correlator : parameters.getProperty("correlators", allCorrelators).split(",")) {	
			if (correlator.length() == 0) continue;
			
			Hashtable<String, Events> clusters = allClusters.get(correlator);
			
			for(String refNumber : clusters.keySet()) {
				// The cluster is sorted in place before its events are appended, so each new trace
				// starts out in date order.
				clusters.get(refNumber).sortByDate();
				
				if (progress != null)
					progress.inc();
				
				XAttributeMap tattr = new XAttributeMapImpl();
				// Later code splits names at the first space, so the correlator part must contain
				// no space, while the value part may.
				String traceid = correlator+" "+refNumber;
				tattr.put("concept:name", new XAttributeLiteralImpl("concept:name", traceid));
				XTrace t = new XTraceImpl(tattr);
				
				Events relatedMessages = allClusters.get(correlator).get(refNumber);
				
				for(Event m : relatedMessages) {
					XAttributeMap evattr = new XAttributeMapImpl();
					String messageType = m.getMessageType();
					String sender = m.getSender();
					Date interchangeTimestamp = m.getTimestamp();
					
					evattr.put("concept:name", new XAttributeLiteralImpl("concept:name", messageType));
					evattr.put("lifecycle:transition", new XAttributeLiteralImpl("lifecycle:transition", "complete"));
					evattr.put("org:resource", new XAttributeLiteralImpl("org:resource", sender));				
					evattr.put("time:timestamp",new XAttributeTimestampImpl("time:timestamp", interchangeTimestamp));
					evattr.put("edimine:eventUID", new XAttributeLiteralImpl("edimine:eventUID", m.id));
					
					if (includeBusinessInformation) {
						
						for(String concept :  m.getConcepts())
							{
							if (concept == null)
								continue;
							
							for(Object o : m.getConcept(concept))
								if (o != null) {
									// The same key is written once per value, so for a
									// multi-valued concept the last non-empty value wins.
									if (o instanceof Date)
										evattr.put(concept, new XAttributeTimestampImpl(concept, ((Date)o)));
									else
										if(concept != null && o.toString() != null && !o.toString().equals(""))
											evattr.put(concept, new XAttributeLiteralImpl(concept, o.toString()));
								}
						}
					}
					XEvent e = new XEventImpl(evattr);
					t.add(e);
				}
				xlog.add(t);
			}
		}				
			
		
		// Merge traces based on parameters (pairs of correlators the traces of which should be merged).
		// Take all traces from the first correlator and for each of them, take all traces from the second correlator.
		// Two traces are merged if the value parts of their names are equal.


		String[] identities = new String[0];
		if (parameters.getProperty("identities")!=null && !parameters.getProperty("identities").equals(""))
			identities = parameters.getProperty("identities").split(",");
		
		for(String ids : identities) {
			boolean modificationOfTraces = true;
			XTrace tt=null,tf=null;
			String newName = null;
			
			// Each entry must have the form "keep/discard". An entry without a slash throws here.
			String keepCorrelator = ids.split("/")[0];
			String discardCorrelator = ids.split("/")[1];
			
			// Each merge removes a trace and shifts indices, so the scan restarts from the start
			// after every merge and stops only when a full pass finds nothing. A merged name still
			// matches both correlators, so it can merge again.
			while(modificationOfTraces) {
				
				modificationOfTraces = false;
				
				for (int i = 0; i < xlog.size(); i++) {
					XTrace t = xlog.get(i);
					String name = ((XAttributeLiteral)t.getAttributes().get("concept:name")).getValue();
					
						/* Traces of the kept correlator are compared with traces of the discarded correlator.
						 * For example, if keepCorrelator == "receiver" and discardCorrelator == "sender",
						 * traces named "receiver 12" and "sender 12" are merged, while "receiver 12" and "sender 13" are not.
						 */
						if(correlatorInTraceName(name,keepCorrelator)) {										
							for(int j=0;j<xlog.size(); j++) {
								XTrace t2 = xlog.get(j);
								
								if (t == t2) continue;
								
								String name2 = ((XAttributeLiteral)t2.getAttributes().get("concept:name")).getValue();
								 										
								if(correlatorInTraceName(name2,discardCorrelator))
									if (name.substring(name.indexOf(" ")).equals(name2.substring(name2.indexOf(" ")))) {
										// Ok, two traces with identical values can be merged!
										
										tt=t;
										tf=t2;
										modificationOfTraces = true;
										
										// For example, "receiver 12" and "sender 12" become
										// "receiver/sender 12".
										newName = name.substring(0,name.indexOf(" "))+"/"+name2.substring(0,name2.indexOf(" "))+name2.substring(name2.indexOf(" "));
										
										break;
									}
								}
							}								
						if (modificationOfTraces)
							break;
				}		
				
				if (modificationOfTraces) {
					// Merge traces!
					
					// Move all events of the discarded trace into the kept trace
					
					for (XEvent e : tf)
						tt.insertOrdered(e);
					
					// tf is removed only after its events are copied. tt keeps its identity, which
					// matters because trace groups are keyed by trace object further down.
					xlog.remove(xlog.indexOf(tf));
					
					// Change the trace name
					
					tt.getAttributes().remove("concept:name");
					tt.getAttributes().put("concept:name", new XAttributeLiteralImpl("concept:name",newName));
				}
				
			}			
		}				
		
		// Connect overlapping traces (if they have overlapping edimine:eventUID attributes),
		// based on the pairs from the connectTraces table
		
		String[] connectTraces = new String[0];
		
		if (parameters.getProperty("connectTraces")!=null && !parameters.getProperty("connectTraces").equals(""))
			connectTraces = parameters.getProperty("connectTraces").split(",");
		
		System.out.println("Processing trace overlaps");
		
		for(String refs : connectTraces) {
			boolean modificationOfTraces = true;
			XTrace tt=null,tf=null;
			String newName = null;
			
			
			String keepCorrelator = refs.split("/")[0];
			String discardCorrelator = refs.split("/")[1];
			
			while(modificationOfTraces) {				
				modificationOfTraces = false;
				
				for (int i = 0; i < xlog.size(); i++) {
					XTrace t = xlog.get(i);
					String name = ((XAttributeLiteral)t.getAttributes().get("concept:name")).getValue();
					
					if(correlatorInTraceName(name,keepCorrelator)) {										
						for(int j=0;j<xlog.size(); j++) {
							XTrace t2 = xlog.get(j);
							String name2 = ((XAttributeLiteral)t2.getAttributes().get("concept:name")).getValue();
							
							if(correlatorInTraceName(name2,discardCorrelator)) {
								// A trace never merges with itself, even when its merged name
								// matches both correlators.
								if (t != t2) {
									// Check for overlapping events
									for(XEvent xe1 : t) {
										for (XEvent xe2 : t2) {
											String uid1 = ((XAttributeLiteral)xe1.getAttributes().get("edimine:eventUID")).getValue();
											String uid2 = ((XAttributeLiteral)xe2.getAttributes().get("edimine:eventUID")).getValue();
											
											if (uid1.equals(uid2)) {
												// Ok, two traces which have identical messages should be merged into a new trace!
												tt=t;
												tf=t2;
												modificationOfTraces = true;
												// Both value parts are kept. For example, "order 5"
												// and "invoice 9" become "order/invoice 5 9".
												newName = name.substring(0,name.indexOf(" "))+"/"+name2.substring(0,name2.indexOf(" "))+name.substring(name.indexOf(" "))+name2.substring(name2.indexOf(" "));
												
												break;
											}
										}
										if (modificationOfTraces)
											break;
									}
									
								}
							}
							if (modificationOfTraces)
								break;
						}								
					}							
					if (modificationOfTraces)
						break;
				}
				
				if (modificationOfTraces) {
					// Merge traces!
					
					// Move all events of the discarded trace into the kept trace
					
					for (XEvent e : tf)
						tt.insertOrdered(e);
					
					xlog.remove(xlog.indexOf(tf));
					
					// Change the trace name
					
					tt.getAttributes().remove("concept:name");
					tt.getAttributes().put("concept:name", new XAttributeLiteralImpl("concept:name",newName));
					
				}
				
			}			
		}		

		
		// Count number of visible traces (depending on minMessagesPerTrace)
		this.visibleTraceCount = 0;
		
		for (XTrace t : xlog) {			
			// The default is 1, so every non-empty trace counts. A non-numeric value throws
			// NumberFormatException.
			if (t.size()>=Integer.parseInt(parameters.getProperty("minMessagesPerTrace","1")))
			{
				this.visibleTraceCount++;
				
				// Count and process messages, based on minMessagesPerTrace
				
				Events msgs = new Events();
				
				for (XEvent x : t) {
					String messageId = ((XAttributeLiteral)x.getAttributes().get("edimine:eventUID")).getValue();
					for (Event m : this.allMessages)
						if (m.id==messageId) {
							msgs.add(m);
							break;
						}
				}
				
				// Messages of each visible trace are added in date order. addEdiMessage skips
				// messages already added from an earlier trace.
				msgs.sortByDate();
				for (Event m : msgs)
					this.addEdiMessage(m);
				
			}
		}
		
		// Fill trace groups
		
		int cx=0;
		for (int i=0;i<xlog.size();i++) {
			XTrace ti = xlog.get(i);
			String traceiName = ((XAttributeLiteral)ti.getAttributes().get("concept:name")).getValue();
			String tiRef = traceiName.substring(traceiName.indexOf(' '));
			
			// j starts at i so each unordered pair is visited once, and ti != tj skips the trace
			// itself.
			for (int j=i;j<xlog.size();j++) {
				XTrace tj = xlog.get(j);
				String tracejName = ((XAttributeLiteral)tj.getAttributes().get("concept:name")).getValue();
								
				String tjRef = tracejName.substring(tracejName.indexOf(' '));				
				
				if (ti != tj && tiRef.equals(tjRef))
				{
					// Traces sharing a value part form one group: ti keeps the index it got with
					// an earlier trace, so three traces sharing " 7" all get index 0.
					if (!this.traceGroups.containsKey(ti)) this.traceGroups.put(ti, cx++);
					this.traceGroups.put(tj, this.traceGroups.get(ti));
				}
				
			}
		}		
	}
	
	/**
	 * Gets the list of message types, along with the message counts.
	 */
	public Hashtable<String, Integer> getMessageTypes() {
		Hashtable<String, Integer> messageTypes = new Hashtable<String, Integer>();
		for (Event m : this.allMessages) {
			if (!messageTypes.containsKey(m.getMessageType()))
				messageTypes.put(m.getMessageType(), 1);
			else
				messageTypes.put(m.getMessageType(), messageTypes.get(m.getMessageType())+1);
		}
		return messageTypes;	
	}
	
	/**
	 * Gets the trace group index for the trace at the specified position, or -1 if the trace
	 * shares its value with no other trace.
	 */
	
	public int getTraceGroupIndex(int i) {
		XTrace theTrace = xlog.get(i);
		
		for (XTrace t : this.traceGroups.keySet()) {
			if (theTrace == t) return traceGroups.get(t);
		}		
		
		return -1;
	}
	
	/**
	 * Tests if the trace name contains a certain correlator.
	 */
	private boolean correlatorInTraceName(String name, String correlator) {
		// A slash anywhere in the name, the value part included, takes this branch. Splitting only
		// the part before the first space still gives the right answer. Every name must contain a
		// space.
		if (name.indexOf("/")>0)
		{
			// Merged traces
			
			String[] names = name.substring(0,name.indexOf(" ")).split("/");								
						
			for (String n : names)
				if (n.equals(correlator)) return true;
			
			return false;
			
		}
		else // Non-merged traces
		{
			String n = name.substring(0,name.indexOf(" "));								
			if (n.equals(correlator))
				return true;
			else
				return false;
		}
	}
	
	/**
	 * Gets the trace group index of a grouped trace whose name starts with the specified correlator,
	 * or -1 if there is none.
	 */
	
	public int getTraceGroupIndex(String traceCorrelator) {						
		for (XTrace t : this.traceGroups.keySet()) {
			String name = ((XAttributeLiteral)t.getAttributes().get("concept:name")).getValue();
			
			// Hashtable iteration order decides which trace answers when several grouped traces
			// share the correlator.
			if (name.substring(0,name.indexOf(" ")).equals(traceCorrelator)) return traceGroups.get(t);
		}		
		
		return -1;
	}
	
	/**
	 * Gets the list of correlator average trace lengths.
	 */
	public Float[] getAverageTraceLengths() {
		return correlatorAverageTraceLengths.toArray(new Float[0]);
	}
	
	/**
	 * Adds a user-defined correlator to the list of all available correlators.
	 * 
	 * @param compoundCorrelator the user-defined correlator
	 */
	public void addCorrelator(String compoundCorrelator) {		
		this.allMessages.addCorrelator(compoundCorrelator);
		this.initForCorrelationFrame();
	}
	
	/**
	 * This method post-processes the log, moving any non-standard event-level literal attributes which hold
	 * one and the same value in all events of every trace to the case level. The value of the first event
	 * of each trace is used and the attribute is removed from the events.
	 *
	 * @param eventLog the event log that is being post-processed
	 */
	public static void postProcessLog(XLog eventLog) {
		
		// These keys always stay on the events. edimine:eventUID differs per event, so it normally
		// stays too.
		String[] standardAttributes = new String[]{"lifecycle:transition", "concept:name", "time:timestamp", "org:group", "org:role", "org:resource"};
		
		// Detect the list of attributes to move
		
		HashSet<String> attributes = new HashSet<String>();
		
		for (XTrace trace : eventLog)
			for (XEvent event : trace) 
				for(String key : event.getAttributes().keySet())
					if (!Arrays.asList(standardAttributes).contains(key))
						attributes.add(key);
		
		for (XTrace trace : eventLog)
			for (Iterator<String> i = attributes.iterator(); i.hasNext();) {
				String attribute = i.next();
				
				HashSet<String> values = new HashSet<String>();
				
				try {
					for (XEvent event : trace)
						// If an event does not have a literal value, we will detect this with an exception
						values.add(((XAttributeLiteral)event.getAttributes().get(attribute)).getValue());
					
					// Only attributes with a single value across the trace are kept
					if (values.size() != 1)
						i.remove();
						
				} catch (Exception e) {
					i.remove();
				}
			}
				

		
		// Move the attributes
		
		for(String attribute : attributes)
			for (XTrace trace : eventLog) {
				XAttributeMap traceAttributes = trace.getAttributes();
				
				// This never runs on an empty trace: such a trace adds no values, so every
				// candidate attribute is removed above and this loop has nothing to move.
				traceAttributes.put(attribute, trace.get(0).getAttributes().get(attribute));
				
				for (XEvent event : trace) {
					try {
						event.getAttributes().remove(attribute);
					} catch (Exception e) {
						// Control should never reach this point!
						System.out.println("--------------------------------------------------------------------");
						System.out.println("UNEXPECTED ERROR: something went wrong while post-processing the log");
						System.out.println("--------------------------------------------------------------------");
					}
				}
			}
	}
}
