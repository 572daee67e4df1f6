/*
 * Maps one row of route_position, a single step of a route. The owning route is written through
 * routeId, while route only reads that same column, and setRoute copies the id across.
 * routePosition is the step number that Route's list uses as its index. Three user, group and
 * route references say where the document is sent, and three more say where it escalates.
 * getRouteTo and getEscalateTo each reduce their three references to one Party by a fixed
 * priority. The timeout is stored as text and converted to and from TimePeriod in its accessors.
 */
package com.dorsatec.data.party;

import com.dorsatec.data.EntityUtils;
import com.dorsatec.utils.Identifiable;
import com.dorsatec.utils.TimePeriod;
import com.dorsatec.utils.Utils;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import java.io.Serializable;

/**
 * A step of a route: who the document goes to, and what happens when it times out there.
 */
@Entity
@Table(name = "route_position")
public class RoutePosition implements Identifiable, Serializable {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer routePositionId;

    /**
     * The stored route column; route below reads the same column but is never written through.
     */
    private Integer routeId;

    @ManyToOne
    @JoinColumn(name = "routeId", insertable = false, updatable = false)
    private Route route;

    /**
     * Route's positions list uses this column as its index, so this number, not any list order,
     * decides where the step appears there.
     */
    private int routePosition;

    @Column(name = "last")
    private boolean last;

    @ManyToOne
    @JoinColumn(name = "routeToUser")
    private User routeToUser;

    @ManyToOne
    @JoinColumn(name = "routeToGroup")
    private Group routeToGroup;

    @ManyToOne
    @JoinColumn(name = "routeToRoute")
    private Route routeToRoute;

    @ManyToOne
    @JoinColumn(name = "escalateToUser")
    private User escalateToUser;

    @ManyToOne
    @JoinColumn(name = "escalateToGroup")
    private Group escalateToGroup;

    @ManyToOne
    @JoinColumn(name = "escalateToRoute")
    private Route escalateToRoute;

    private boolean escalateFirst;
    private boolean escalateNext;
    private boolean escalatePrev;
    /**
     * Boxed, so it can be null as well as true or false, and the getter returns that null
     * unchanged.
     */
    private Boolean sendNotification;

    /**
     * A time period such as "2d" or "4h".
     */
    private String timeout;

    /**
     * Stored as the enum constant's name, so renaming a constant leaves existing rows without a
     * matching value.
     */
    @Enumerated(EnumType.STRING)
    @Column(length = 32)
    private DistributionMethod distribution;

    @Override
    public Serializable getId() {
        return routePositionId;
    }

    public Integer getRouteId() {
        // Prefers the stored id and falls back to the related route's id when the field is null.
        return routeId != null || route == null ? routeId : route.getRouteId();
    }

    public Route getRoute() {
        return route;
    }

    public void setRoute(Route route) {
        this.route = route;
        // An unsaved route has a null id, so routeId stays null; once the route has an id,
        // getRouteId picks it up through the fallback.
        this.routeId = route == null ? null : route.getRouteId();
    }

    public int getRoutePosition() {
        return routePosition;
    }

    public void setRoutePosition(int routePosition) {
        this.routePosition = routePosition;
    }

    public boolean isLast() {
        return last;
    }

    public void setLast(boolean last) {
        this.last = last;
    }

    /**
     * The user, group or route the position allocates to.
     */
    public Party getRouteTo() {
        // When more than one target is set, the user wins over the group and the group over the
        // route; with none set the result is null.
        return routeToUser != null ? routeToUser : routeToGroup != null ? routeToGroup : routeToRoute;
    }

    public User getRouteToUser() {
        return routeToUser;
    }

    public void setRouteToUser(User routeToUser) {
        this.routeToUser = routeToUser;
    }

    public Route getRouteToRoute() {
        return routeToRoute;
    }

    public void setRouteToRoute(Route routeToRoute) {
        this.routeToRoute = routeToRoute;
    }

    public Party getEscalateTo() {
        // Same priority as getRouteTo: user first, then group, then route, and null when none is
        // set.
        return escalateToUser != null ? escalateToUser : escalateToGroup != null ? escalateToGroup : escalateToRoute;
    }

    public User getEscalateToUser() {
        return escalateToUser;
    }

    public void setEscalateToUser(User escalateToUser) {
        this.escalateToUser = escalateToUser;
    }

    public Route getEscalateToRoute() {
        return escalateToRoute;
    }

    public void setEscalateToRoute(Route escalateToRoute) {
        this.escalateToRoute = escalateToRoute;
    }

    public boolean isEscalateFirst() {
        return escalateFirst;
    }

    public void setEscalateFirst(boolean escalateFirst) {
        this.escalateFirst = escalateFirst;
    }

    public boolean isEscalateNext() {
        return escalateNext;
    }

    public void setEscalateNext(boolean escalateNext) {
        this.escalateNext = escalateNext;
    }

    public boolean isEscalatePrev() {
        return escalatePrev;
    }

    public void setEscalatePrev(boolean escalatePrev) {
        this.escalatePrev = escalatePrev;
    }

    public Boolean getSendNotification() {
        return sendNotification;
    }

    public void setSendNotification(Boolean sendNotification) {
        this.sendNotification = sendNotification;
    }

    public TimePeriod getTimeout() {
        // Null or empty text gives null; otherwise a new TimePeriod is parsed on each call, so
        // changing the returned object does not change the stored text.
        return Utils.isEmpty(timeout) ? null : new TimePeriod(timeout);
    }

    public void setTimeout(TimePeriod timeout) {
        // Stores the period in its toString form, so whatever TimePeriod writes is what getTimeout
        // parses back.
        this.timeout = timeout == null ? null : timeout.toString();
    }

    public DistributionMethod getDistribution() {
        return distribution;
    }

    public void setDistribution(DistributionMethod distribution) {
        this.distribution = distribution;
    }

    public Group getRouteToGroup() {
        return routeToGroup;
    }

    public void setRouteToGroup(Group routeToGroup) {
        this.routeToGroup = routeToGroup;
    }

    public Group getEscalateToGroup() {
        return escalateToGroup;
    }

    public void setEscalateToGroup(Group escalateToGroup) {
        this.escalateToGroup = escalateToGroup;
    }

    @Override
    public boolean equals(Object o) {
        return EntityUtils.sameEntity(this, o);
    }

    @Override
    public int hashCode() {
        return EntityUtils.hash(this);
    }

    @Override
    public String toString() {
        // Formats as the step number and the target, for example "3: " followed by the party; with
        // no target set it reads "3: null".
        return routePosition + ": " + getRouteTo();
    }
}
