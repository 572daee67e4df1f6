/*
 * Holds the settings for one allocation, set either through the chaining methods or the plain
 * setters, plus two result lists that start empty and are handed out as they are by their getters.
 * The sender is fixed once, when the object is built, from the User the kernel has bound at that
 * moment.
 */
package com.dorsatec;

import com.dorsatec.data.document.DocumentAllocation;
import com.dorsatec.data.party.DistributionMethod;
import com.dorsatec.data.party.Group;
import com.dorsatec.data.party.Party;
import com.dorsatec.data.party.RoutePosition;
import com.dorsatec.data.party.User;
import com.dorsatec.kernel.Kernel;
import com.dorsatec.utils.TimePeriod;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * How parties are allocated a document. Allocations are made by the current user and fire the
 * allocate event unless told otherwise; the allocations made and the parties allocated are added
 * to getAllocations and getParties.
 */
public class AllocationOptions {

	private String instruction;
	/**
	 * Boxed so that it can stay unset; setRead stores only true or false, so only a fresh object
	 * holds null here.
	 */
	private Boolean read;
	private Date start;
	/**
	 * Read at construction, not when the allocation runs, so options built under one user and used
	 * later still name that user. Null when no User is bound to the kernel.
	 */
	private User from = Kernel.safeGet(User.class);
	private User routeCreatedBy;
	private RoutePosition position;
	private Group group;
	private DistributionMethod distribution;
	private TimePeriod timeout;
	private String timeoutAction;
	/**
	 * True by default; fireEvent(false) makes the allocation without raising the allocate event.
	 */
	private boolean fireEvent = true;
	/**
	 * Non-null from the start, and getAllocations returns this same list, not a copy, so the
	 * allocating code adds to it and the caller reads the results back from it.
	 */
	private List<DocumentAllocation> allocations = new ArrayList<>();
	private List<Party> parties = new ArrayList<>();

	/**
	 * Each chaining method returns this, e.g. new
	 * AllocationOptions().instruction(text).fireEvent(false).
	 */
	public AllocationOptions instruction(String instruction) {
		this.instruction = instruction;
		return this;
	}

	public AllocationOptions distribution(DistributionMethod distribution) {
		this.distribution = distribution;
		return this;
	}

	public AllocationOptions fireEvent(boolean fireEvent) {
		this.fireEvent = fireEvent;
		return this;
	}

	public String getInstruction() {
		return instruction;
	}

	public void setInstruction(String instruction) {
		this.instruction = instruction;
	}

	/**
	 * Null when the read flag is not to be changed.
	 */
	public Boolean isRead() {
		return read;
	}

	public void setRead(boolean read) {
		this.read = read;
	}

	public Date getStart() {
		return start;
	}

	public void setStart(Date start) {
		this.start = start;
	}

	public User getFrom() {
		return from;
	}

	public void setFrom(User from) {
		this.from = from;
	}

	public User getRouteCreatedBy() {
		return routeCreatedBy;
	}

	public void setRouteCreatedBy(User routeCreatedBy) {
		this.routeCreatedBy = routeCreatedBy;
	}

	public RoutePosition getPosition() {
		return position;
	}

	public void setPosition(RoutePosition position) {
		this.position = position;
	}

	public Group getGroup() {
		return group;
	}

	public void setGroup(Group group) {
		this.group = group;
	}

	public DistributionMethod getDistribution() {
		return distribution;
	}

	public TimePeriod getTimeout() {
		return timeout;
	}

	public void setTimeout(TimePeriod timeout) {
		this.timeout = timeout;
	}

	/**
	 * What happens when the timeout passes ("returnToSender" or "notification").
	 */
	public String getTimeoutAction() {
		return timeoutAction;
	}

	public void setTimeoutAction(String timeoutAction) {
		this.timeoutAction = timeoutAction;
	}

	public boolean isFireEvent() {
		return fireEvent;
	}

	public List<DocumentAllocation> getAllocations() {
		return allocations;
	}

	public List<Party> getParties() {
		return parties;
	}
}
