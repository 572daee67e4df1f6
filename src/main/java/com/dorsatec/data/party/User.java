/*
 * Maps a user account to the users table, together with its string properties, its group
 * memberships through user_group, and who created it and when. It also serves as the principal and
 * as a variable source through resolveVariable, and it sorts by name. The userType and tenant seen
 * at load time are copied into transient fields by loaded, so getOldUserType and isTenantChanged
 * can compare them with the current values before the row is saved. The transient addToGroup
 * carries a group alongside the user without being stored.
 */
package com.dorsatec.data.party;

import com.dorsatec.kernel.marshal.Exclude;
import com.dorsatec.data.Audit;
import com.dorsatec.data.interceptors.Auditable;
import com.dorsatec.data.interceptors.AuditableCreatedBy;
import com.dorsatec.kernel.Principal;
import com.dorsatec.utils.Utils;
import com.dorsatec.utils.ValueResolver;
import org.apache.commons.beanutils.PropertyUtils;
import org.hibernate.annotations.ResultCheckStyle;
import org.hibernate.annotations.SQLInsert;

import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.MapKeyColumn;
import javax.persistence.PostLoad;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Entity
@Table(name = "users")
@Audit
public class User extends Party implements Principal, ValueResolver, Comparable<User>, Auditable, AuditableCreatedBy {

    /**
     * Generated on insert; 0 marks a user not yet saved, which isTenantChanged relies on.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private int userId;

    @Column(unique = true)
    private String name;

    private String login;
    @Exclude
    private String password;
    private String email;
    private String mobile;
    private String phone;
    private String fax;
    private String title;
    private String division;
    private String additional;
    private String idnumber;
    private String tenant;

    /**
     * Stored as the constant's name in up to 32 characters; new users start as FULL, and loaded
     * rows take the stored value.
     */
    @Enumerated(EnumType.STRING)
    @Column(length = 32)
    private UserType userType = UserType.FULL;

    /**
     * New users start active; a loaded row overrides this default.
     */
    private boolean active = true;
    private boolean activeDirectory;
    /**
     * Nullable; isNeedsPassword treats null the same as false.
     */
    private Boolean passwordExpired;

    @Temporal(TemporalType.TIMESTAMP)
    private Date outOfOffice;

    @Temporal(TemporalType.TIMESTAMP)
    private Date createdDate;

    /**
     * Loaded lazily, so reading its fields may need an open persistence session.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "createdBy")
    private User createdBy;

    /**
     * Eagerly loaded from user_properties, one row per key; resolveVariable falls back to it for
     * keys that are not bean properties.
     */
    @ElementCollection(fetch = FetchType.EAGER)
    @CollectionTable(name = "user_properties", joinColumns = @JoinColumn(name = "userId"))
    @MapKeyColumn(name = "property")
    @Column(name = "value", columnDefinition = "TEXT")
    private Map<String, String> properties = new HashMap<>();

    /**
     * Same join table as Group.users; both sides write it. The Everyone rows are also written by the
     * database, so rows are inserted only when missing.
     */
    @ManyToMany(fetch = FetchType.LAZY)
    @SQLInsert(sql = "INSERT IGNORE INTO user_group (userId, groupId) VALUES (?, ?)", check = ResultCheckStyle.NONE)
    @JoinTable(name = "user_group", joinColumns = @JoinColumn(name = "userId"), inverseJoinColumns = @JoinColumn(name = "groupId"))
    private List<Group> groups = new ArrayList<>();

    /**
     * Filled only by loaded, so it is null on a user created in memory.
     */
    @Transient
    private UserType oldUserType;

    /**
     * Like oldUserType, it is set only by loaded, so it is null for a new user and isTenantChanged
     * then stays false.
     */
    @Transient
    private String oldTenant;

    /**
     * Not persisted; a value set here is lost when the user is reloaded.
     */
    @Transient
    private Group addToGroup;

    public User() {
    }

    /**
     * A reference to a stored user by id.
     */
    public User(int userId) {
        this.userId = userId;
    }

    /**
     * Runs after the row is loaded and before any setter, so the copied values are the stored
     * ones.
     */
    @PostLoad
    private void loaded() {
        oldUserType = userType;
        oldTenant = tenant;
    }

    @Override
    public Serializable getId() {
        return userId;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getFax() {
        return fax;
    }

    public void setFax(String fax) {
        this.fax = fax;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDivision() {
        return division;
    }

    public void setDivision(String division) {
        this.division = division;
    }

    public String getAdditional() {
        return additional;
    }

    public void setAdditional(String additional) {
        this.additional = additional;
    }

    public String getIdnumber() {
        return idnumber;
    }

    public void setIdnumber(String idnumber) {
        this.idnumber = idnumber;
    }

    public String getTenant() {
        return tenant;
    }

    public void setTenant(String tenant) {
        this.tenant = tenant;
    }

    /**
     * Uses Utils.isEmpty, so a tenant it treats as empty counts as not tenanted.
     */
    public boolean isTenanted() {
        return !Utils.isEmpty(tenant);
    }

    /**
     * True when a stored user's tenant was changed since it was loaded.
     */
    public boolean isTenantChanged() {
        // All three must hold: a stored user, a non-empty loaded tenant and a different current
        // one. Loaded with "a" and set to "b" gives true; loaded with no tenant and set to "a"
        // gives false; loaded with "a" and cleared to null gives true.
        return userId != 0 && !Utils.isEmpty(oldTenant) && !oldTenant.equals(tenant);
    }

    public UserType getUserType() {
        return userType;
    }

    public void setUserType(UserType userType) {
        this.userType = userType;
    }

    public UserType getOldUserType() {
        return oldUserType;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isActiveDirectory() {
        return activeDirectory;
    }

    public void setActiveDirectory(boolean activeDirectory) {
        this.activeDirectory = activeDirectory;
    }

    /**
     * Returns the raw Boolean, which may be null.
     */
    public Boolean isPasswordExpired() {
        return passwordExpired;
    }

    /** a user whose password has expired must set a new one before going on */
    public boolean isNeedsPassword() {
        return Boolean.TRUE.equals(passwordExpired);
    }

    public void setPasswordExpired(Boolean passwordExpired) {
        this.passwordExpired = passwordExpired;
    }

    public Date getOutOfOffice() {
        return outOfOffice;
    }

    public void setOutOfOffice(Date outOfOffice) {
        this.outOfOffice = outOfOffice;
    }

    @Override
    public Date getCreatedDate() {
        return createdDate;
    }

    @Override
    public void setCreatedDate(Date createdDate) {
        this.createdDate = createdDate;
    }

    @Override
    public User getCreatedBy() {
        return createdBy;
    }

    @Override
    public void setCreatedBy(User createdBy) {
        this.createdBy = createdBy;
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    public void setProperties(Map<String, String> properties) {
        this.properties = properties;
    }

    public List<Group> getGroups() {
        return groups;
    }

    public void setGroups(List<Group> groups) {
        this.groups = groups;
    }

    public Group getAddToGroup() {
        return addToGroup;
    }

    public void setAddToGroup(Group addToGroup) {
        this.addToGroup = addToGroup;
    }

    /**
     * A bean property of the user (name, email, tenant...) or else one of its properties.
     */
    @Override
    public Object resolveVariable(String key) {
        // The key "password" skips the bean lookup and goes straight to the properties map.
        if (!"password".equals(key)) {
            try {
                // Reads the value through the matching getter. A key with no getter, or a nested
                // or indexed name, throws and drops to the properties map; a getter that returns
                // null returns null here, so a null email is not looked up in the properties.
                return PropertyUtils.getSimpleProperty(this, key);
            } catch (Exception e) {
                // not a bean property
            }
        }
        // Returns null when the key is in neither place.
        return properties.get(key);
    }

    @Override
    public int compareTo(User o) {
        // Compares names ignoring case; a null name on either side compares as the text "null".
        return String.valueOf(name).compareToIgnoreCase(String.valueOf(o.getName()));
    }
}
