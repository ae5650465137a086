package org.pelnovia.warped.smartplugs.events;

// marker class for events
public class Event {
}
