/*
 * Creates repository nodes by path on one background thread, so concurrent requests for the same
 * or overlapping paths are handled one after another. createNode puts a request on a bounded queue
 * and polls it until the worker fills in nodeId or exception. run takes requests one at a time,
 * opens a transaction with the requesting user bound to the thread, and creates any missing
 * ancestors before the node itself. Each created node is added to NodeResolver after commit, and a
 * path that already resolves returns the existing node's id.
 */
package com.dorsatec.jobs;

import com.dorsatec.Repository;
import com.dorsatec.Session;
import com.dorsatec.dao.NodeDaoImpl;
import com.dorsatec.data.node.Node;
import com.dorsatec.data.node.NodeType;
import com.dorsatec.data.party.User;
import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.db.DbManager;
import com.dorsatec.kernel.di.In;
import com.dorsatec.kernel.di.Property;
import com.dorsatec.kernel.service.Binder;
import com.dorsatec.kernel.service.Service;
import com.dorsatec.kernel.service.Start;
import com.dorsatec.resolvers.NodeResolver;
import com.dorsatec.utils.DateUtils;
import com.dorsatec.utils.ExecutorUtils;
import com.dorsatec.utils.Handler;
import com.dorsatec.utils.Identifiable;
import com.dorsatec.utils.Utils;
import com.dorsatec.utils.ValidationException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.hibernate.Hibernate;

@Service
public class NodeFactory implements Runnable, Identifiable {

	/**
	 * Holds up to 5000 waiting requests; put in createNode blocks while it is full.
	 */
	private BlockingQueue<NodeCreationRequest> queue = new ArrayBlockingQueue<NodeCreationRequest>(5000);

	/**
	 * Milliseconds createNode waits for a result, default 10000, overridable by
	 * node.creation.timeout.
	 */
	@Property ("node.creation.timeout")
	private int NODE_CREATION_TIMEOUT = 10000;

	@In
	private DbManager db;

	@In
	private Repository repo;

	@Start
	public void start() {
		// Hands the endless run loop to ExecutorUtils at service start; without it, queued
		// requests are never taken.
		ExecutorUtils.execute(this);
	}

	@Override
	public Serializable getId() {
		return "Node Factory";
	}

	@Override
	public void run() {

		try {
			for (; ; ) {

				// while there is something on the queue
				// try and create the node and mark the element with the id of the created node (or the exception)
				NodeCreationRequest request = queue.take();

				// check to see if node was maybe created by another thread whilst it was in queue
				try {
					// A node already at this path is reported by id without opening a transaction.
					if (db.resolve(Node.class, request.path) != null) {
						request.nodeId = db.resolve(Node.class, request.path).getNodeId();
						continue;
					}
				}
				catch (RuntimeException e) {
					// A lookup failure is handed back to the waiting caller instead of ending the
					// worker loop.
					request.exception = e;
					continue;
				}

				Binder binder = null;
				try {
					db.beginTx();
					// The requesting user is bound to this thread while the node is created, and
					// unbound in finally whether or not creation succeeds.
					binder = Kernel.bind(User.class).toThreadLocal(request.user);
					Node node = _create(request);
					db.commitTx();
					db.close();
					// nodeId is set last, after commit and resolver insert, so a caller woken by
					// it can already resolve the path.
					Kernel.get(NodeResolver.class)._insert(node);
					request.nodeId = node.getNodeId();
				}
				catch (RuntimeException e) {
					request.exception = e;
					// Any runtime failure rolls the transaction back and is handed to the waiting
					// caller.
					db.rollbackTx();
					db.close();
				}
				finally {
					if (binder != null) {
						binder.unbind();
					}
				}
			}
		}
		catch (InterruptedException e) {
			// Interruption ends the worker; later requests then only time out.
			throw new RuntimeException(e);
		}
	}

	private Node _create(NodeCreationRequest request) {

		Node parent = null;

		// Example: "a//b/c" becomes "a/b/c", giving parent path "a/b" and name "c".
		String workPath = Utils.trimPath(request.path.replaceAll("//", "/"));
		if (workPath.contains("/")) {
			String parentPath = workPath.substring(0, workPath.lastIndexOf("/"));
			// keep only the last path segment
			workPath = workPath.substring(workPath.lastIndexOf("/") + 1, workPath.length());

			parent = db.resolve(Node.class, parentPath);

			if (parent == null) {

				// recurse and create the parent path
				String current = "";
				// Walks "a/b" as "a" then "a/b", resolving each prefix and creating the missing
				// ones as nodes of the same type, with their own name as description.
				for (String node : parentPath.split("/")) {

					// check resolver
					parent = db.resolve(Node.class, current + node);

					if (parent == null) {
						// try and create
						try {
							parent = _create(new NodeCreationRequest(request.user, current + node, null, request.type));
							parent.getFullPath();

							// new tx for the new node
							db.newTx();

							Kernel.get(NodeResolver.class)._insert(parent);
						}
						catch (ValidationException e) {
							// Another writer may have created the same parent in between; that
							// case is recovered by resolving again, while any other validation
							// error is rethrown.
							if (e.getMessage().startsWith("Node already exists")) {
								parent = db.resolve(Node.class, current + node);
								if (parent == null) {
									throw e;
								}
							}
							else {
								throw e;
							}
						}
					}

					current += node + "/";
				}
			}
		}

		Node node = new Node();
		node.setName(workPath);
		node.setCreatedBy(request.user);
		// An empty description defaults to the node's own name, e.g. "c".
		node.setDescription(Utils.isEmpty(request.description) ? workPath : request.description);
		node.setParentNode(parent);
		NodeType nt = db.find(NodeType.class, request.type);

		// An unknown type stops creation before this node is written.
		if (nt == null) {
			throw new RuntimeException("Unknown node type: " + request.type);
		}

		node.setNodeType(nt);

		// check resolver status again, and return the existing node if one was created meanwhile
		if (db.resolve(Node.class, request.path) != null) {
			return db.resolve(Node.class, request.path);
		}

		NodeDaoImpl dao = (NodeDaoImpl) db.getDao(Node.class);

		// call _create directly rather than create
		node = dao._create(node, request.user);

		node.setLinks(new ArrayList());
		Hibernate.initialize(node);

		node.getFullPath();

		return node;
	}

	/**
	 * will block until the node is created or fails if it took > NODE_CREATION_TIMEOUT ms to create the node
	 */
	public Integer createNode(User user, String path, String description, String type) {

		NodeCreationRequest request = new NodeCreationRequest(user, path, description, type);

		long start = DateUtils.epoch();
		try {
			queue.put(request);

			// Checks the result before the first sleep, then every 100 ms; a request that times
			// out stays queued and may still be created later.
			do {
				if (request.nodeId != null) {
					return request.nodeId;
				}
				if (request.exception != null) {
					// Wraps the worker's exception, so callers get it as the cause.
					throw new RuntimeException(request.exception);
				}
				Thread.sleep(100);
			}
			while (DateUtils.epoch() - start <= NODE_CREATION_TIMEOUT);
		}
		catch (InterruptedException e) {
			throw new RuntimeException("Node creation interrupted", e);
		}

		throw new RuntimeException("Node creation timed out after: " + (DateUtils.epoch() - start) + "ms");
	}

	private class NodeCreator implements Handler<Session> {

		private NodeCreationRequest request;

		private NodeCreator(NodeCreationRequest request) {
			this.request = request;
		}

		@Override
		public void handle(Session object) throws Exception {
			request.nodeId = _create(request).getNodeId();
		}
	}

	/**
	 * Carries the inputs of one creation and, once processed, either the new node's id or the
	 * failure.
	 */
	public static class NodeCreationRequest {

		public User user;
		public String path;
		public String description;
		public String type;

		/**
		 * Written by the worker thread and polled by the caller thread, hence volatile.
		 */
		public volatile Integer nodeId;
		public RuntimeException exception;

		public NodeCreationRequest(User user, String path, String description, String type) {
			this.user = user;
			this.path = path;
			this.description = description;
			this.type = type;
		}

		@Override
		public String toString() {
			return "NodeCreationRequest{" +
					"user=" + user +
					", path='" + path + '\'' +
					", description='" + description + '\'' +
					", type='" + type + '\'' +
					", nodeId=" + nodeId +
					'}';
		}
	}
}
