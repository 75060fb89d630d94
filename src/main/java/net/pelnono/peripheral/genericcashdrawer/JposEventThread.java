package net.pelnono.peripheral.genericcashdrawer;

import jpos.events.DirectIOEvent;
import jpos.events.JposEvent;
import jpos.events.StatusUpdateEvent;
import jpos.services.EventCallbacks;

/**
 * This class presents the communication engine between a thread which generates
 * JavaPOS events and the upper layers (application, JavaPOS framework). The
 * thread is able to generate an event stack to hold JavaPOS events during a
 * "freeze event" time, so that the events are not yet send to the upper layers. 
 * If the stack is full, new events are supressed.
 * 
 * The current version of the thread is only controlled by the freeze
 * property.
 */

public class JposEventThread implements Runnable {
	
	// It is recommended (in the sense of "defensive programming"), that the event stack is
	// a bounded buffer. Overflow behavior is not clearly defined by the JavaPOS / JPASS specification.
	// Anyway, in case of a full stack we should always reject new events instead of trying to
	// leave older events in the stack.
	private static final int MAX_CONCURRENT_EVENTS = 30; 
	
	private EventCallbacks cb = null;
	private boolean freezeEvents = false;
	/**
	 * Holds the events queued while frozen, in posting order; evLevel counts the used slots.
	 */
	private JposEvent[] eventStack = new JposEvent[MAX_CONCURRENT_EVENTS];
	private int evLevel = 0;
	
	/**
	 * eventCallbacks must be non-null by the time any event fires, because it is never checked.
	 */
	public JposEventThread( EventCallbacks eventCallbacks ) {
		cb = eventCallbacks; //capability-object that implements the EventCallback-interface
		initialize();
	}
	
	private void initialize() {
		evLevel = 0;
		for( int i=0; i<MAX_CONCURRENT_EVENTS; i++) {
			eventStack[i] = null;
		}
	}
	
	public void suspend() {
		freezeEvents = true;
	}
	
	/**
	 * Replays queued events oldest first, then empties the queue. The freeze flag is cleared
	 * first, so events posted during the replay are fired directly.
	 */
	public void resume() {
		freezeEvents = false;
		if( evLevel > MAX_CONCURRENT_EVENTS ) {
			evLevel = MAX_CONCURRENT_EVENTS;
		}
		for( int i=0; i<evLevel; i++ ){
			fireEvent( eventStack[i] );
		}
		initialize();
	}
	
	public void terminate() {
		//TODO: to what extend might we have to terminate the Timer thread ?
	}
	
	public void postEvent( JposEvent jposEvent ) {
		if( freezeEvents ) {
			// a full stack rejects new events
			if( evLevel<MAX_CONCURRENT_EVENTS ) {
				eventStack[evLevel] = jposEvent;
				evLevel++;
			}
		}
		else {
			fireEvent( jposEvent );
		}
	}
	
	@Override
	public void run() {
		//TODO: to what extend might we have to supply a run-method for the Timer thread ?
	}
	
	/**
	 * Only DirectIO and StatusUpdate events reach the callbacks; any other JposEvent is dropped.
	 */
	private void fireEvent( JposEvent jposEvent ) {
		//Note: The specification does not lay down any ways of treatment of errors caused by event calls
		
		// check if jposEvent is a DirectIO event (or might it have to be tread differently?)
		if( jposEvent instanceof DirectIOEvent ) {
			fireDirectIOEvent( (DirectIOEvent)jposEvent );
		}
		if( jposEvent instanceof StatusUpdateEvent ) {
			fireStatusUpdateEvent( (StatusUpdateEvent)jposEvent );
		}
	}
	
	private void fireDirectIOEvent( DirectIOEvent directIOEvent ) {
		cb.fireDirectIOEvent(directIOEvent);
	}
	
	private void fireStatusUpdateEvent( StatusUpdateEvent statusUpdateEvent ) {
		cb.fireStatusUpdateEvent( statusUpdateEvent );
	}
}
