/*
 * Client-scoped REST resource for the current user's inbox. The inbox call returns queue items
 * when the filter is QUEUE, and otherwise flattens the session's grouped document allocations into
 * InboxItem rows tagged with their group key and a display label. readItem marks one allocation as
 * read on its document and saves the document.
 */
package com.dorsatec.web;

import com.dorsatec.AllocationGrouping;
import com.dorsatec.AllocationType;
import com.dorsatec.DocumentModel;
import com.dorsatec.Session;
import com.dorsatec.allocation.QueueService;
import com.dorsatec.data.document.Document;
import com.dorsatec.data.document.DocumentAllocation;
import com.dorsatec.data.node.Node;
import com.dorsatec.kernel.db.DbManager;
import com.dorsatec.kernel.db.dao.ListWrapper;
import com.dorsatec.kernel.di.In;
import com.dorsatec.kernel.marshal.Inline;
import com.dorsatec.kernel.service.ClientScopedService;
import com.dorsatec.utils.DateUtils;
import com.dorsatec.utils.Utils;
import com.dorsatec.utils.collections.MapList;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

@ClientScopedService
@Path("user")
@Produces(MediaType.APPLICATION_JSON)
@Authenticate
public class UserManager {

    @In
    private Session session;
    @In
    private DbManager db;
    @In
    private QueueService queue;

    @Path("inbox")
    @GET
    @Inline(false)
    public ListWrapper<InboxItem> getAllocatedItems(@QueryParam("filter") @DefaultValue("CURRENT")
    AllocationType filter,
            @QueryParam("grouping") @DefaultValue("NODE") AllocationGrouping grouping) {

        List<InboxItem> items = new ArrayList<>();

        if (filter == AllocationType.QUEUE) {
            // The queue path ignores grouping and builds no InboxItem rows.
            return new ListWrapper(queue.getQueueItems(session.getUser()));
        }

        MapList<String, DocumentAllocation> groupedAllocations = session.getAllocatedItems(filter, grouping);
        for (String key : groupedAllocations.keySet()) {
            if (groupedAllocations.get(key).isEmpty()) {
                continue;
            }
            for (DocumentAllocation allocation : groupedAllocations.get(key)) {
                Document doc = allocation.getDocument();
                InboxItem item = new InboxItem();
                item.setAllocationId(allocation.getAllocationId());
                item.setRead(allocation.isRead());
                item.setComment(allocation.getComment());
                item.setReceived(DateUtils.getDate(allocation.getStartDate()));
                item.setDocId(allocation.getDocId());
                // The group key comes from the requested grouping, NODE by default.
                item.setGroup(key);
                item.setFrom(allocation.getCreatedBy().getName());
                item.setFilename(doc.getFilename());
                Node node = doc.getNode();
                // The node's primary index name picks the label; a node without one uses its
                // primary node's.
                String primaryIndex = node.getPrimaryIndex();
                if (Utils.isEmpty(primaryIndex)) {
                    primaryIndex = node.getPrimaryNode().getPrimaryIndex();
                }
                // E.g. index "subject" with an empty subject falls back to the filename.
                if ("title".equalsIgnoreCase(primaryIndex) && !Utils.isEmpty(doc.getTitle())) {
                    item.setIndex(doc.getTitle());
                }
                else if ("subject".equalsIgnoreCase(primaryIndex) && !Utils.isEmpty(doc.getSubject())) {
                    item.setIndex(doc.getSubject());
                }
                else {
                    item.setIndex(item.getFilename());
                }
                items.add(item);
            }
        }

        // The count is the number of rows built; nothing is paged here.
        return new ListWrapper<>(items.size(), items);
    }

    @Path("readItem/{itemId}")
    @POST
    public void readItem(@PathParam("itemId") long allocationId) {
        // The allocation is loaded by id; its document is marked read through parties() and then
        // saved to persist the change.
        DocumentAllocation alloc = db.load(DocumentAllocation.class, allocationId);
        DocumentModel doc = session.getDocument(alloc.getDocId());
        doc.parties().markAsRead(alloc);
        doc.save();
    }

}
