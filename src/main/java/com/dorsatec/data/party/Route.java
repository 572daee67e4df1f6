/*
 * Maps a named route row as a Party, with its positions loaded lazily from route_position and
 * placed at the index held in their routePosition column. The list may have gaps, so
 * getLastPosition scans backwards past nulls, and getNextPosition numbers a new position one past
 * the highest one present. oldName holds the name as loaded, so a later setName can be detected.
 */
package com.dorsatec.data.party;

import com.dorsatec.data.Audit;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.OrderColumn;
import javax.persistence.PostLoad;
import javax.persistence.Table;
import javax.persistence.Transient;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A sequence of positions a document is passed along.
 */
@Entity
@Table(name = "route")
@Audit
public class Route extends Party {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer routeId;

    @Column(unique = true)
    private String name;

    /**
     * Indexed by the position number; index 0 and removed positions are null. The number is the position's own
     * (RoutePositionDao sets it), never written from the list's index.
     */
    @OneToMany(mappedBy = "route", fetch = FetchType.LAZY)
    @OrderColumn(name = "routePosition", insertable = false, updatable = false)
    private List<RoutePosition> positions = new ArrayList<>();

    @Transient
    private String oldName;

    @PostLoad
    private void loaded() {
        oldName = name;
    }

    @Override
    public Serializable getId() {
        // An unsaved route has a null routeId, and it reports 0 here rather than null.
        return routeId == null ? 0 : routeId;
    }

    public Integer getRouteId() {
        return routeId;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getOldName() {
        return oldName;
    }

    public List<RoutePosition> getPositions() {
        return positions;
    }

    public RoutePosition getLastPosition() {
        // Scans from the end and skips nulls; with positions [null, p1, null, p3], where p2 was
        // removed, it returns p3.
        for (int i = positions.size() - 1; i >= 0; i--) {
            if (positions.get(i) != null) {
                return positions.get(i);
            }
        }
        return null;
    }

    public int getNextPosition() {
        RoutePosition last = getLastPosition();
        // An empty route, or one with only nulls, starts at 1; after p3 the next number is 4.
        return last == null ? 1 : last.getRoutePosition() + 1;
    }
}
