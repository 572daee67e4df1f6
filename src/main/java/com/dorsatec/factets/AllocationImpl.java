/*
 * Manages which users currently hold a document. Parties (users, groups, routes, workflows) become
 * one DocumentAllocation row per user; filing or recall ends those rows, and the document's status
 * and its current and past user text fields are kept in step. Adding runs from add(Object) through
 * the resolver to add(Party, opts), which branches on party type. Users end in createAllocation,
 * which applies out-of-office delegation, checks that the user is active and has READ access, then
 * hands off to addAllocation for insertion, caching and event dispatch. The current allocations
 * are loaded once, then edited in place as allocations are added and removed. One
 * AllocationOptions instance is passed down through group and route expansion.
 */
package com.dorsatec.factets;

import com.dorsatec.AllocationOptions;
import com.dorsatec.DocumentLogger;
import com.dorsatec.DocumentModel;
import com.dorsatec.allocation.QueueService;
import com.dorsatec.allocation.RotationalDistributionEngine;
import com.dorsatec.data.Workflow;
import com.dorsatec.data.document.Document;
import com.dorsatec.data.document.DocumentAllocation;
import com.dorsatec.data.document.DocumentAudit;
import com.dorsatec.data.document.DocumentStatus;
import com.dorsatec.data.node.Node;
import com.dorsatec.data.party.DistributionMethod;
import com.dorsatec.data.party.Group;
import com.dorsatec.data.party.Party;
import com.dorsatec.data.party.Route;
import com.dorsatec.data.party.RoutePosition;
import com.dorsatec.data.party.User;
import com.dorsatec.data.security.Permission;
import com.dorsatec.data.security.PermissionContext;
import com.dorsatec.document.facets.Allocations;
import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.db.DbManager;
import com.dorsatec.kernel.di.In;
import com.dorsatec.kernel.messaging.EventDef;
import com.dorsatec.kernel.messaging.EventDefs;
import com.dorsatec.notification.NotificationService;
import com.dorsatec.resolvers.PartyResolver;
import com.dorsatec.security.AccessDeniedException;
import com.dorsatec.security.SecurityService;
import com.dorsatec.utils.DateUtils;
import com.dorsatec.utils.Is;
import com.dorsatec.utils.Utils;
import com.dorsatec.utils.ValidationException;
import com.dorsatec.utils.ValidationUtils;
import com.dorsatec.workflow.WorkflowEngine;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Declares the Document events and the properties each carries; the dispatch calls below use the
 * short names such as "allocate".
 */
@EventDefs({
  @EventDef(value="Document.allocate",   properties={"user","allocationId"}),
  @EventDef(value="Document.unallocate", properties={"user","allocationId"}),
  @EventDef(value="Document.activate",   properties={"user","allocationId"}),
  @EventDef(value="Document.diarize",    properties={"user","allocationId","date","comment"}),
  @EventDef(value="Document.file",       properties={"user","allocationId"}),
  @EventDef(value="Document.recall",     properties={"user","allocationId"}),
  @EventDef(value="Document.read",       properties={"user","allocationId"})
})
public class AllocationImpl implements Allocations {

  private static final Logger log = LoggerFactory.getLogger(AllocationImpl.class);
  // Number of failed attempts getNextUserFromGroup allows, read from the
  // rotational.distribution.tries property with 5 as the default.
  private static final int MAX_TRIES = Utils.prop(5, "rotational.distribution.tries");

  private DocumentModel model;
  private Document doc;
  // Session user captured at construction; serves as the diarize target, the recall ownership
  // check, the rotational engine argument and the fallback creator in addAllocation.
  private User user;

  @In private PartyResolver partyResolver;
  @In private NotificationService notification;
  @In private SecurityService security;
  @In private WorkflowEngine workflowEngine;
  @In private DbManager db;
  @In private RotationalDistributionEngine distributionEngine;

  // Cache of current allocations; null until getAllocations first runs, then changed in place by
  // addAllocation and remove rather than requeried.
  private List<DocumentAllocation> _allocations;

  public AllocationImpl(DocumentModel model) {
    this.model = model;
    this.doc = model.getDoc();
    this.user = model.getSession().getUser();
  }

  @Override
  public void add(Object party) {
    add(party, new AllocationOptions());
  }

  @Override
  public void add(Object party, AllocationOptions opts) {
    List<Party> parties = partyResolver.resolveParties(party);

    // Throws only when every resolved entry is null; a mix of nulls and parties passes on to
    // addAll.
    if (parties.stream().allMatch(p -> p == null)) {
      throw new RuntimeException("Unable to resolve parties: " + party);
    }

    addAll(parties, opts);
  }

  @Override
  public void addAll(List<Party> parties, AllocationOptions opts) {
    for (Party party : parties) {
      add(party, opts);
    }
  }

  @Override
  public void addAll(List<Party> parties) {
    addAll(parties, new AllocationOptions());
  }

  @Override
  public void add(Party party, AllocationOptions opts) {
    // Logged before the duplicate check, so a party that already holds the document is still
    // recorded.
    DocumentLogger.update(model, "allocate", party);

    // An already allocated party is skipped silently; createAllocation checks again after
    // delegation, since the delegate may differ from the party passed in.
    if (contains(party)) {
      return;
    }

    if (party instanceof User) {
      createAllocation((User) party, opts);
    }
    else
    if (party instanceof Group) {
      allocateToGroup((Group) party, opts);
    }
    else
    if (party instanceof Route) {
      allocateToRoute((Route) party, opts);
    }
    else
    if (party instanceof Workflow) {
      allocateToWorkflow((Workflow) party, opts);
    }

    // Runs even when no type branch matched, rebuilding the current users text from the cache.
    recheckCurrentUsers();
  }

  @Override
  public void remove(Object parties) {
    DocumentLogger.update(model, "file", parties);

    // Parties with no current allocation are skipped. For each allocated one, the lock is released
    // if they hold it, the allocation is closed in the database and dropped from the cache, and
    // the user is appended to the past users record.
    for (Party party : partyResolver.resolveParties(parties)) {
      DocumentAllocation alloc = getAllocation(party);

      if (alloc == null) {
        // party holds no current allocation
        continue;
      }

      if (party.equals(doc.getLockOwner())) {
        model.content().checkin();
      }

      alloc.setEndDate(DateUtils.now());
      alloc.setCurrent(false);
      db.update(alloc);
      getAllocations().remove(alloc);

      // Past users is a space-separated list of name|startdate tokens, and spaces are stripped
      // from the name so tokens stay separable. For example, "Ann Lee" is appended as "AnnLee|"
      // followed by the formatted start date.
      String pastUsers =  (Utils.isEmpty(doc.getPastUsers()) ? "" : doc.getPastUsers() + " ");
      pastUsers += alloc.getUser().getName().replaceAll(" ","") + "|" + DateUtils.getDate(alloc.getStartDate());
      doc.setPastUsers(pastUsers);

      model.dispatch("unallocate", Utils.toMap("user", alloc.getUser().getName(), "allocationId", alloc.getAllocationId()));
    }

    recheckCurrentUsers();

    // Filed only when nothing current remains, so removing one of two holders leaves the status
    // unchanged.
    if (getAllocations().isEmpty()) {
      doc.setStatus(DocumentStatus.Filed);
    }
    model.markDirty();
  }

  @Override
  public List<Party> getAll() {
    List<Party> list = new ArrayList<>();

    for (DocumentAllocation alloc : getAllocations()) {
      list.add(alloc.getUser());
    }

    return list;
  }

  @Override
  public List<User> getPastUsers() {
    // Reads closed allocations from the database rather than the cache; the query has no DISTINCT,
    // so a user allocated more than once can appear more than once.
    return db.query(User.class, "SELECT user FROM DocumentAllocation da WHERE da.document = :doc and da.current = false",
        "doc", doc);
  }

  @Override
  public boolean contains(Object party) {
    // Resolves the argument to a Party first, then compares it with the users of current
    // allocations only.
    return getAll().contains(db.resolve(Party.class, party));
  }

  @Override
  public void update(User user, AllocationOptions options) {
    // Expects the user to hold a current allocation, since getAllocation returns null otherwise.
    // Only options that are set overwrite fields: read when non-null, comment when non-empty, and
    // a start date, which also moves the document to Diarized.
    DocumentAllocation alloc = getAllocation(user);

    if (options.isRead() != null) {
      alloc.setRead(options.isRead());
    }
    
    if (!Utils.isEmpty(options.getInstruction())) {
      alloc.setComment(options.getInstruction());
    }

    if ((options.getStart() != null)) {
      alloc.setStartDate(options.getStart());
      doc.setStatus(DocumentStatus.Diarized);
    }
  }

   @Override
  public DocumentAllocation getAllocationForUser() {
    return getAllocationForUser(user);
  }

  @Override
  public DocumentAllocation getAllocationForUser(User user) {
    // Linear scan of the cached current allocations; returns the first match or null.
    for (DocumentAllocation alloc : getAllocations()) {
      if (user.equals(alloc.getUser())) {
        return alloc;
      }
    }
    return null;
  }

  // Builds permission contexts for the target user, not the session user: ALL and USER always,
  // plus CREATOR and OWNER when the target created or owns the document. It then requires READ on
  // the document for that user under those contexts.
  private void checkAccess(User to) {
    List<PermissionContext> contexts = new ArrayList<>();

    contexts.add(PermissionContext.ALL);

    if (to.equals(doc.getCreatedBy())) {
      contexts.add(PermissionContext.CREATOR);
    }

    if (to.equals(doc.getOwner())) {
      contexts.add(PermissionContext.OWNER);
    }

    contexts.add(PermissionContext.USER);

    if (!security.has(to, doc, Permission.READ, null, contexts.toArray(new PermissionContext[]{}))) {
      throw new AccessDeniedException("Access denied for: " + to.getName());
    }
  }

  private DocumentAllocation createAllocation(User to, AllocationOptions options) {
    to = db.ensureConnected(to);
    String delegate = (String) to.getProperties().get("out_of_office_delegate");

    // Delegation applies only when the user is out of office and has a non-empty delegate
    // property. It is a single hop, so a delegate who is also out of office still receives the
    // allocation.
    if ((to.getOutOfOffice() != null) && !Is.empty(delegate)) {
      log.debug("{} delegating to {}", to, delegate);
      to = db.resolve(User.class, delegate);
      ValidationUtils.notNull(to, "Invalid delegate: " + delegate);
    }

    // Checked after delegation so a delegate who already holds the document gets no second
    // allocation; null is returned then.
    if (contains(to)) {
      log.debug("Not allocating to: " + to + " as they are already allocated the document: " + doc);
      return null;
    }

    // Deactivated targets, including a resolved delegate, cause an exception rather than being
    // skipped.
    if (!to.isActive()) {
      throw new ValidationException("Cannot allocate a document to deactivated user: " + to.getName());
    }

    checkAccess(to);

    DocumentAllocation alloc = new DocumentAllocation();

    // Null options default to fresh options sent from the session user.
    if (options == null) {
      options = new AllocationOptions();
      options.setFrom(model.getSession().getUser());
    }

    alloc.setUser(to);
    // addAllocation later sets createdBy again to the session user, or the captured user when the
    // session has none.
    alloc.setCreatedBy(options.getFrom());
    alloc.setRouteCreatedBy(options.getRouteCreatedBy());
    alloc.setCurrent(true);
    // Read defaults to false when unset; an allocation to the session user is always marked read.
    alloc.setRead(options.isRead() == null ? false : options.isRead());

    if (to.equals(model.getSession().getUser())) {
      alloc.setRead(true);
    }

    alloc.setCreatedDate(DateUtils.now());
    // Without a start date the allocation begins now and the document becomes Current; a given
    // start date diarizes the document instead. The status is document-wide, so the last
    // allocation created decides it.
    if (options.getStart() == null) {
      doc.setStatus(DocumentStatus.Current);
      alloc.setStartDate(DateUtils.now());
    }
    else {
      doc.setStatus(DocumentStatus.Diarized);
      alloc.setStartDate(options.getStart());
    }

    alloc.setComment(options.getInstruction());

    if (options.getTimeout() != null) {
      // Expiry is measured from the start date, so a diarized allocation's timeout runs from when
      // it starts, not from creation.
      alloc.setExpireDate(options.getTimeout().add(alloc.getStartDate()));
      alloc.setExpireAction(options.getTimeoutAction());
    }

    if (options.getPosition() != null) {
      alloc.setRoutePosition(options.getPosition());
    }

    if (options.getGroup() != null) {
      alloc.setGroup(options.getGroup());
    }

    addAllocation(alloc, options);
    // Records the allocation and target on the shared options, so whoever holds the options can
    // see every allocation made through it.
    options.getAllocations().add(alloc);
    options.getParties().add(to);

    return alloc;
  }

  // Inserts the row and adds it to the cache and the document's own list. It then either
  // dispatches allocate or just marks the model dirty, and in both cases flags permissions for
  // recheck, since a new holder changes who holds the document.
  private void addAllocation(DocumentAllocation alloc, AllocationOptions options) {
    alloc.setDocument(doc);
    alloc.setCreatedDate(DateUtils.now());
    alloc.setCreatedBy(model.getSession().getUser());
    // Falls back to the user captured at construction when the session has no user.
    if (alloc.getCreatedBy() == null) {
      alloc.setCreatedBy(user);
    }

    db.insert(alloc);

    // Prevents a second entry when the cache already holds this allocation.
    if (!getAllocations().contains(alloc)) {
      getAllocations().add(alloc);
      doc.getAllocations().add(alloc);
    }

    if (options.isFireEvent()) {
      model.dispatch("allocate", Utils.toMap(
          "isOutOfOffice", alloc.getUser().getOutOfOffice() != null, 
          "user", alloc.getUser().getName(),
          "allocatedBy", alloc.getCreatedBy().getName(), 
          "allocationId", alloc.getAllocationId()));
    }
    else {
      model.markDirty();
    }

    model.security().needsPermissionRecheck();
  }

  private DocumentAllocation getAllocation(Party party) {
    for (DocumentAllocation alloc : getAllocations()) {
      // Calls equals on the allocation's user with the given party, so any party type can be
      // passed.
      if (alloc.getUser().equals(party)) {
        return alloc;
      }
    }
    return null;
  }

  @Override
  public List<DocumentAllocation> getAllocations() {
    // Loaded once per instance; later additions and removals edit this list directly.
    if (_allocations == null) {
      _allocations =  db.query(DocumentAllocation.class, 
          "FROM DocumentAllocation da WHERE da.document = :doc and da.current = true",
          "doc", doc);
    }
    return _allocations;
  }

  public void recheckCurrentUsers() {
    // Rebuilds the document's current users field from its current allocations
    String currentUsers = "";
    // Names are joined with comma-space in cache order, e.g. Ann and Bob give "Ann, Bob"; no
    // current allocations give an empty string.
    for (DocumentAllocation alloc : getAllocations()) {
      if (currentUsers.length() != 0) {
        currentUsers += ", ";
      }
      currentUsers += alloc.getUser().getName();
    }
    doc.setCurrentUsers(currentUsers);
  }
  
  private void allocateToGroup(Group group, AllocationOptions options) {
    // Stored on the options so every allocation created for the group carries it.
    options.setGroup(group);

    // Rotational distribution, requested directly or through the route position, gives the
    // document to one member chosen by the engine. Otherwise every active member of the freshly
    // loaded group is allocated.
    if (DistributionMethod.ROTATIONAL == options.getDistribution() ||
        (options.getPosition() != null && options.getPosition().getDistribution() == DistributionMethod.ROTATIONAL)) {
      User to = getNextUserFromGroup(doc.getNode(), group);
      createAllocation(to, options);
    }
    else {
      List<User> users = db.load(Group.class, group.getGroupId()).getUsers();
      for (User user : users) {
        // a deactivated member stays in the group but is allocated nothing
        if (user.isActive()) {
          createAllocation(user, options);
        }
      }
    }
  }

  private void allocateToWorkflow(Workflow workflow, AllocationOptions opts) {
    // Only the workflow's name is used; the options are not read and no allocation is made here.
    model.workflow().startWorkflow(workflow.getName());
  }

  private void allocateToRoute(Route route, AllocationOptions options) {
    route = db.ensureConnected(route);

    if (route.getPositions().isEmpty()) {
      throw new ValidationException("Unable to allocate to an empty route: " + route.getName());
    }

    RoutePosition first = null;
    int position = 1;

    // Takes the first non-null entry from get with positions 1 up to the position count; if all
    // are null, the check below rejects the route.
    while (first == null && position <= route.getPositions().size()) {
      first = route.getPositions().get(position++);
    }

    if (first == null) {
      throw new ValidationException("Route has no positions");
    }

    // The first position's timeout, if any, replaces any timeout already on the options.
    if (first.getTimeout() != null) {
      options.setTimeout(first.getTimeout());
    }

    options.setPosition(first);
    // Marks the route as started by the session user, then re-enters add so the position's target
    // is expanded by its own party type.
    options.setRouteCreatedBy(user);
    add(first.getRouteTo(), options);
  }

  // Asks the rotational engine for the next member and retries after an exception until MAX_TRIES
  // failures. A failure caused by a ValidationException is rethrown at once, wrapped. With
  // MAX_TRIES 5, the fifth failing call logs the error and the method then throws.
  public User getNextUserFromGroup(Node node, Group group) {
    int tries = 0;

    User u = null;

    do {
      try {
        u = distributionEngine.getNextUserFromGroup(user, node, group);
      } 
      catch (Exception e) {
        if (Utils.getCause(e, ValidationException.class) != null) throw new RuntimeException(e);
        // retry up to MAX_TRIES times
        tries++;
        if (tries == MAX_TRIES) {
          log.error("Failed to get next member of group", e);
        }
      }
    } while (u == null && tries < MAX_TRIES);

    if (u == null) {
      throw new RuntimeException("Exceeded maxTries=" + MAX_TRIES + " attempts");
    }

    return u;
  }

  @Override
  public void activate(User user) {
    DocumentAllocation alloc = getAllocationForUser(user);
    // Starts the allocation now and makes the document Current; the user must hold a current
    // allocation.
    alloc.setStartDate(DateUtils.now());
    doc.setStatus(DocumentStatus.Current);
    model.dispatch("activate", Utils.toMap(
        "user", user.getName(), 
        "allocatedBy", alloc.getCreatedBy().getName(),
        "allocationId", alloc.getAllocationId()));
  }

  @Override
  public void diarize(Date date, String comment) {
    AllocationOptions options = new AllocationOptions();
    options.setStart(date);
    options.setInstruction(comment);

    // Updates the session user's existing allocation or creates one starting at the given date;
    // either path sets the document to Diarized.
    if (contains(user)) {
      update(user, options);
    }
    else {
      add(user, options);
    }

    model.dispatch("diarize", Utils.toMap("user", user.getName(), "date", DateUtils.getISO(date), "comment", comment));
  }

  @Override
  public int recall(Object from) {
    // The caller needs RECALL for any allocation, or RECALL_OWN for allocations they created. The
    // denial names RECALL_OWN as well only when the allocation was the caller's own.
    boolean hasAll = model.security().has(Permission.RECALL);
    boolean hasOwn = model.security().has(Permission.RECALL_OWN);

    int recalled = 0;

    for (Party party : partyResolver.resolveParties(from)) {
      if (party == null) {
        throw new ValidationException("Invalid user: " + from);
      }

      DocumentAllocation alloc = model.parties().getAllocationForUser((User) party);
      if (alloc == null) {
        // not currently allocated
        continue;
      }

      recalled++;

      if (!hasAll && (!hasOwn || !alloc.getCreatedBy().equals(user))) {
        if (alloc.getCreatedBy().equals(user)) {
          throw new AccessDeniedException(doc, Permission.RECALL, Permission.RECALL_OWN);
        } 
        else {
          throw new AccessDeniedException(doc, Permission.RECALL);
        }
      }

      // if party currently is the lock owner, unlock
      if (party.equals(doc.getLockOwner())) {
        model.content().checkin();
      }

      // Removal goes through the model's parties facet. The recall event's user is the original
      // argument's text, not the resolved party's name.
      model.parties().remove(party);

      model.dispatch("recall", Utils.toMap(
          "user", from.toString(),
          "allocationId", alloc.getAllocationId()));
    }

    return recalled;
  }

  @Override
  public boolean inRoute() {
    // True only when the session user holds a current allocation on a route position that is not
    // the last.
    DocumentAllocation alloc = getAllocationForUser(user);

    return alloc != null &&
        alloc.getRoutePosition() != null &&
        !alloc.getRoutePosition().isLast();
  }

  @Override
  public void markAsRead() {
    markAsRead(getAllocationForUser());
  }

  @Override
  public void endQueueHistory(DocumentAudit audit) {
    // Looks up QueueService from the kernel at call time rather than through injection.
    Kernel.get(QueueService.class).endHistory(doc.getDocId(), audit, model.getSession().getUser());
  }

  @Override
  public void markAsRead(DocumentAllocation alloc) {
    // Persists the read flag, then records a DOCUMENT_READ audit and a read event. The allocation
    // must be non-null, so markAsRead() requires the session user to be allocated.
    alloc.setRead(true);
    db.update(alloc);

    // and create an audit
    model.audits().add("DOCUMENT_READ");
    model.dispatch("read", Utils.toMap(
        "allocationId", alloc.getAllocationId(),
        "user", alloc.getUser().getName()));
  }
}
